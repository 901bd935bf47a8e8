/*
 * Prefixes each print call with the source location of the first stack frame that is outside this
 * stream's runtime class and outside the java. and javax. packages. A class-name prefix can narrow
 * which frames count. Every overridden print method, and the no-argument println, writes that
 * location before delegating to PrintStream.
 */
package com.dorbevel.tools.io;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class is a subclass of PrintStream that prefixes printed output with the calling source location for debugging
 * 
 */
public class SourceLogPrintStream extends PrintStream {

	/**
	 * When non-null, only frames whose class name starts with this string are reported; null lets
	 * any caller outside the JDK qualify.
	 */
	protected String classPrefix;

	public SourceLogPrintStream(OutputStream target) {
		super(target);
	}

	public void setClassPrefix(String classPrefix) {
		this.classPrefix = classPrefix;
	}

	protected void printSource() {
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		String thisClassName = this.getClass().getName();
		for (StackTraceElement s : stackTrace) {

			String cn = s.getClassName();
			if (cn.equals(thisClassName)) {
				continue;
			}
			if (cn.startsWith("java.") || cn.startsWith("javax.")) 
				{
				continue;
			}

			if (classPrefix != null) {
				if (!cn.startsWith(classPrefix)) {
					continue;
				}
			}

			// Uses super.print so the location text is not itself prefixed, since calling
			// this.print here would recurse. If no frame qualifies, nothing is written.
			super.print("[at " + s + " ]");
			break;
		}

	}

	@Override
	public void print(String x) {
		printSource();
		super.print(x);
	}

	@Override
	public void print(boolean b) {
		printSource();
		super.print(b);
	}

	@Override
	public void print(char c) {
		printSource();
		super.print(c);
	}

	@Override
	public void print(char[] s) {
		printSource();
		super.print(s);
	}

	@Override
	public void print(double d) {
		printSource();
		super.print(d);
	}

	@Override
	public void print(float f) {
		printSource();
		super.print(f);
	}

	@Override
	public void print(int i) {
		printSource();
		super.print(i);
	}

	@Override
	public void print(long l) {
		printSource();
		super.print(l);
	}

	@Override
	public void print(Object obj) {
		printSource();
		super.print(obj);
	}

	@Override
	public void println() {
		printSource();
		super.println();
	}
}

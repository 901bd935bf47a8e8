/*
 * Converts any throwable into a requested exception type and returns it unchanged when it already
 * is one. Otherwise it builds a new exception whose message records the wrapped class and which
 * takes over the source's stack trace and cause.
 */
package com.dorbevel.tools.exceptions;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class ExceptionWrapper {

	public static <T extends Throwable> T wrap(Throwable th, Class<T> targetException) {
		if (targetException.isInstance(th))
			return (T) th;

		try {
			Constructor<T> constr = targetException.getConstructor(String.class);
			T ret = constr.newInstance(wrapMessage(th, targetException));
			fill(th, ret);
			return ret;
		} catch (Exception ex) {
			// Yields null when the type has no public String constructor or building it fails.
			return null;
		}
	}

	public static SAXException asSAXException(Throwable th) {
		if (th instanceof SAXException)
			return (SAXException) th;

		SAXException ret = new SAXException(wrapMessage(th, SAXException.class));
		fill(th, ret);
		return ret;
	}

	public static IOException asIOException(Throwable th) {
		if (th instanceof IOException)
			return (IOException) th;

		IOException ret = new IOException(wrapMessage(th, IOException.class));
		fill(th, ret);
		return ret;
	}

	public static RuntimeException asRuntimeException(Throwable th) {
		if (th instanceof RuntimeException)
			return (RuntimeException) th;

		RuntimeException ret = new RuntimeException(wrapMessage(th, RuntimeException.class));
		fill(th, ret);
		return ret;
	}



	private final static Pattern wrappedPattern = Pattern.compile("^(.*) \\[wrapped (.*)\\]$");

	private static String wrapMessage(Throwable source, Class dest) {
		if (source.getMessage() == null)
			return "[wrapped " + source.getClass().getName() + "]";

		// Example: an IOException "disk full" wrapped as RuntimeException reads "disk full
		// [wrapped java.io.IOException]". Wrapping that back into IOException strips the suffix to
		// "disk full", while other targets keep the message without adding a second suffix.
		Matcher m = wrappedPattern.matcher(source.getMessage());
		if (m.matches()) {
			if (m.group(2).equals(dest.getName()))
				return m.group(1);

			return source.getMessage();
		}

		return source.getMessage() + " [wrapped " + source.getClass().getName() + "]";
	}

	private static void fill(Throwable source, Throwable dest) {
		// The source's own cause, not the source itself, becomes the new exception's cause.
		dest.setStackTrace(source.getStackTrace());
		dest.initCause(source.getCause());
	}

}

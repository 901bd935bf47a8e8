package com.dorbevel.tools.wrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This can execute any command, feed its input and get its output and error.
 */
public class ShellCommandWrapper {
	/**
	 * Simple class to indicate the command did not finish in time. Catch it on timeout.
	 */
	public static class ProcessTimedOutException extends IOException {
		static final long serialVersionUID = 892420644258946182L;

		public ProcessTimedOutException(String msg) {
			super(msg);
		}
	}

	/**
	 * Makes it easy to execute a process of command line.<br/>
	 * This function reads the output and error as soon as possible, opposite to reading first the
	 * error, then the output stream. The latter can block the first if its not consumed from the
	 * beginning.
	 * 
	 * @param timeoutMS
	 *            <=0 means no timeout
	 * @param command
	 *            the commandline with parameters (first String is the command itself)
	 * @param env
	 *            may be null, the environment data to hand over to the new process
	 * @param workdir
	 *            may be null, starting directory of the new process
	 * @param inputSource
	 *            may be null, the stream to consume as input for the processes input stream, e.g.
	 *            for the SUDO PWD
	 * @param outputTarget
	 *            may be null, where to write the processes output (stdout)
	 * @param errorTarget
	 *            may be null, where to write the processes error (resp. stderr)
	 * <br/>
	 *            outputTarget and errorTarget are flushed but NOT closed
	 * @return the exit code of the process (e.g. "0" for OK)
	 * 
	 * @exception IOException
	 *                some IO exception
	 * @exception ProcessTimedOutException
	 *                if the process didn't finish in time (see timeoutMS)
	 */
	public static int executeCommand(long timeoutMS, String[] command, String[] env, File workdir,
			InputStream inputSource, OutputStream outputTarget, OutputStream errorTarget)
			throws IOException {
		Process p = Runtime.getRuntime().exec(command, env, workdir);

		// Zero marks "no deadline"; otherwise this is the absolute deadline in milliseconds since
		// the epoch.
		long timeout = timeoutMS > 0 ? System.currentTimeMillis() + timeoutMS : 0L;

		// One buffer is shared by all three copies; this is fine because each copy is written out
		// before the next read.
		byte[] buffer = new byte[65535];

		InputStream procIn = p.getInputStream();
		InputStream procErr = p.getErrorStream();
		// The process's stdin is closed as soon as inputSource has nothing available, so input
		// must be ready up front or it gets cut short.
		OutputStream procOut = p.getOutputStream();

		while (true) {
			// The loop counts as idle only when no stream moved any bytes this round.
			boolean done = true;

			// first feed the process
			if (copyChunk(inputSource, procOut, buffer) > 0)
				done = false;
			else
				procOut.close();

			// now get output or errors
			if (copyChunk(procIn, outputTarget, buffer) > 0)
				done = false;

			// Both pipes are drained in the same loop, so a process that fills either one cannot
			// stall.
			if (copyChunk(procErr, errorTarget, buffer) > 0)
				done = false;

			// did we get a timeout?
			if (timeout > 0 && timeout < System.currentTimeMillis()) {
				p.destroy();
				throw new ProcessTimedOutException("The command timed out after " + timeoutMS + " ms.");
			} else if (done) {
				int exitValue;
				try {
					exitValue = p.exitValue();
				} catch (IllegalThreadStateException ex) {
					// not completed - wait
					try {
						// The process is idle but still running, so poll again after a short pause
						// instead of spinning.
						Thread.sleep(50);
					} catch (Exception ex2) {
						// ignore
					}

					continue;
				}

				// done - copy the rest and return the exit value
				copyAll(procIn, outputTarget, buffer);
				copyAll(procErr, errorTarget, buffer);

				return exitValue;
			}
		}
	}

	private static int copyChunk(InputStream source, OutputStream target, byte[] buffer)
			throws IOException {
		if (source == null)
			return 0;

		// available() avoids blocking on a pipe, so a source that reports 0 while data is still
		// coming is treated as having nothing to copy this round.
		if (source.available() <= 0)
			return 0;

		int read = source.read(buffer);
		if (read <= 0)
			return 0;

		// When there is no target the chunk is still read and dropped, so the pipe keeps draining.
		if (target == null)
			return read;

		target.write(buffer, 0, read);
		target.flush();

		return read;
	}

	private static void copyAll(InputStream source, OutputStream target, byte[] buffer) throws IOException {
		if (source == null)
			return;

		while (source.available() > 0)
			copyChunk(source, target, buffer);
	}
}

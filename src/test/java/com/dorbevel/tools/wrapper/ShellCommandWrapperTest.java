/*
 * Runs real commands through ShellCommandWrapper.executeCommand(timeout, command, environment,
 * directory, input, output, error). It checks the exit code, the captured streams, the working
 * directory and the timeout. The commands rely on /bin/sh, true and sleep being present.
 */
package com.dorbevel.tools.wrapper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class ShellCommandWrapperTest {

	@Test
	public void exitCodeOutputErrorInputWorkdirAndEnvironment() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Uses the canonical path so it matches what pwd prints when the temp directory is reached
		// through a symbolic link.
		File dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		int exit = ShellCommandWrapper.executeCommand(10000,
				new String[] { "/bin/sh", "-c", "read line; echo \"in:$line $GREETING $(pwd)\"; echo oops >&2; exit 3" },
				new String[] { "GREETING=hallo" }, dir, new ByteArrayInputStream("zeile\n".getBytes()), out, err);
		assertEquals(3, exit);
		assertEquals("in:zeile hallo " + dir.getPath() + "\n", out.toString());
		assertEquals("oops\n", err.toString());
		// A timeout of 0, together with null environment, directory and streams, is accepted for a
		// command that prints nothing.
		assertEquals(0, ShellCommandWrapper.executeCommand(0, new String[] { "true" }, null, null, null, null, null));
	}

	@Test
	public void timeout() throws Exception {
		long start = System.currentTimeMillis();
		try {
			ShellCommandWrapper.executeCommand(300, new String[] { "sleep", "5" }, null, null, null, null, null);
			fail();
		} catch (ShellCommandWrapper.ProcessTimedOutException ex) {
			assertEquals("The command timed out after 300 ms.", ex.getMessage());
		}
		// The 3000 ms bound shows that the 5 s sleep was stopped near the 300 ms timeout, not
		// waited out.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}
}

/*
 * Starts the clamd stub from stubs/ClamdStub.java as a separate Java process on a free port. It
 * then checks CLAMDWrapper's ping, its one-shot scans of strings, byte streams and readers, and
 * incremental scans through ScanStream. A scan result is the reported signature name, or null when
 * nothing is found. main is run against the stub by pointing the static DEFAULT_CLAMD_PORT at it
 * for one call, and a last test runs its own one-connection server to see how a refused STREAM
 * command is reported.
 */
package com.dorbevel.tools.wrapper;

import static org.junit.Assert.*;

import com.dorbevel.tools.StdErr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs CLAMDWrapper against the clamd stand-in from stubs/, started as its README says.
 */
public class CLAMDWrapperTest {
	private static final String EICAR = "X5O!P%@AP[4\\PZ".concat("X54(P^)7CC)7}$EICAR-STANDARD")
			.concat("-ANTIVIRUS-TEST-FILE!$H+H*");

	private static Process clamd;
	private static int port;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 picks a free port. The socket is closed again so the stub can bind that port;
		// another process could take it in the meantime.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		clamd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ClamdStub.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, so tests start only once it listens. Error
		// output is merged into this stream, so a startup error shows up in this line and fails
		// the assertion.
		String line = new BufferedReader(new InputStreamReader(clamd.getInputStream())).readLine();
		assertEquals("clamd stand-in listening on port " + port, line);
	}

	@AfterClass
	public static void stopStandIn() {
		clamd.destroy();
	}

	@Test
	public void pingAndScans() throws Exception {
		assertTrue(CLAMDWrapper.ping("127.0.0.1", port));
		assertEquals("Eicar-Test-Signature", CLAMDWrapper.scan("127.0.0.1", port, "before " + EICAR + " after"));
		assertNull(CLAMDWrapper.scan("127.0.0.1", port, "harmless"));
		assertEquals("Eicar-Test-Signature", CLAMDWrapper.scan("127.0.0.1", port, new ByteArrayInputStream(EICAR.getBytes("ISO-8859-1"))));
		// 100000 zero bytes must give no finding.
		assertNull(CLAMDWrapper.scan("127.0.0.1", port, new ByteArrayInputStream(new byte[100000])));
		assertEquals("Eicar-Test-Signature", CLAMDWrapper.scan("127.0.0.1", port, new StringReader(EICAR)));
		assertNull(CLAMDWrapper.scan("127.0.0.1", port, new StringReader("clean")));
		// A null string is expected to give null rather than throw.
		assertNull(CLAMDWrapper.scan("127.0.0.1", port, (String) null));

		CLAMDWrapper.ScanStream stream = CLAMDWrapper.createScanStream("127.0.0.1", port);
		// The signature is split over two writes, and must still be found. The result is the same
		// before and after close.
		stream.write(EICAR.substring(0, 10).getBytes("ISO-8859-1"));
		stream.write(EICAR.substring(10).getBytes("ISO-8859-1"));
		assertEquals("Eicar-Test-Signature", stream.getScanResult());
		stream.close();
		assertEquals("Eicar-Test-Signature", stream.getScanResult());
		CLAMDWrapper.ScanStream clean = CLAMDWrapper.createScanStream("127.0.0.1", port);
		clean.write('x');
		assertNull(clean.getScanResult());
	}

	@Test
	public void mainReportsOkForAllChecks() throws Exception {
		// DEFAULT_CLAMD_PORT is static and shared across tests, so the finally block restores the
		// old value.
		int old = CLAMDWrapper.DEFAULT_CLAMD_PORT;
		CLAMDWrapper.DEFAULT_CLAMD_PORT = port;
		try {
			String out = StdErr.capture(() -> CLAMDWrapper.main(new String[0]));
			assertTrue(out, out.startsWith("CLAMD is running - OK"));
			// Exactly six checks must report "' - OK".
			assertEquals(out, 6, out.split("' - OK").length - 1);
			assertFalse(out, out.contains("FAILED"));
		} finally {
			CLAMDWrapper.DEFAULT_CLAMD_PORT = old;
		}
	}

	@Test
	public void clamdWithoutStreamCommandIsReported() throws Exception {
		// Debian's clamd answers STREAM like this
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Serves a single connection: it reads the command line and answers with a line that is
		// not "PORT xxxx".
		new Thread(() -> {
			try (Socket con = server.accept()) {
				new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();
				OutputStream out = con.getOutputStream();
				out.write("UNKNOWN COMMAND\n".getBytes());
				out.flush();
			} catch (IOException ex) {
			}
		}).start();
		try {
			CLAMDWrapper.scan("127.0.0.1", server.getLocalPort(), "data");
			// fail is reached only if scan returns without throwing.
			fail();
		} catch (IOException ex) {
			assertEquals("Invalid response from clamd. Expected: 'PORT xxxx'. Was: 'UNKNOWN COMMAND'", ex.getMessage());
		} finally {
			server.close();
		}
	}
}

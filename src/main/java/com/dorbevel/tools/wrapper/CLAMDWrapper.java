package com.dorbevel.tools.wrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple class for scanning data using clamav. It uses just the clamd service and can deal with
 * String, Stream and Reader objects.
 * <p>
 * It doesn't use any third-party java project; the data is sent to clamd with its STREAM command.
 */
public class CLAMDWrapper {
	private static final String EICAR = "X5O!P%@AP[4\\PZ".concat("X54(P^)7CC)7}$EICAR-STANDARD")
			.concat("-ANTIVIRUS-TEST-FILE!$H+H*");

	private static final String NOVIRUS = "This string contains no virus!";

	public static int DEFAULT_CLAMD_PORT = 3310;

	/**
	 * Just shows how it can be used
	 */
	public static void main(String[] args) throws IOException {
		if (ping("127.0.0.1")) {
			System.err.println("CLAMD is running - OK");

			String virus;

			long start = System.currentTimeMillis();
			System.err.println();
			System.err.println("Testing STRING-scans...");
			virus = scan("127.0.0.1", EICAR);
			System.err.println("Eicar test : '" + virus + "' - " + (virus == null ? "FAILED" : "OK"));
			virus = scan("127.0.0.1", NOVIRUS);
			System.err.println("Novirus test : '" + virus + "' - " + (virus != null ? "FAILED" : "OK"));
			System.err.println("Scann time: " + (System.currentTimeMillis() - start) + " ms");

			start = System.currentTimeMillis();
			System.err.println();
			System.err.println("Testing STREAM-scans...");
			virus = scan("127.0.0.1", new StringBufferInputStream(EICAR));
			System.err.println("Eicar test : '" + virus + "' - " + (virus == null ? "FAILED" : "OK"));
			virus = scan("127.0.0.1", new StringBufferInputStream(NOVIRUS));
			System.err.println("Novirus test : '" + virus + "' - " + (virus != null ? "FAILED" : "OK"));
			System.err.println("Scann time: " + (System.currentTimeMillis() - start) + " ms");

			start = System.currentTimeMillis();
			System.err.println();
			System.err.println("Testing READER-scans...");
			virus = scan("127.0.0.1", new StringReader(EICAR));
			System.err.println("Eicar test : '" + virus + "' - " + (virus == null ? "FAILED" : "OK"));
			virus = scan("127.0.0.1", new StringReader(NOVIRUS));
			System.err.println("Novirus test : '" + virus + "' - " + (virus != null ? "FAILED" : "OK"));
			System.err.println("Scann time: " + (System.currentTimeMillis() - start) + " ms");
		} else {
			System.err.println("CLAMD is not running - FAILED");
		}
	}

	/**
	 * Sends a PING to the clamd service
	 * 
	 * @param host
	 * 
	 * @return true if clamd answered with "PONG", otherwise false
	 * 
	 * @exception IOException
	 */
	public static boolean ping(String host) throws IOException {
		return ping(host, DEFAULT_CLAMD_PORT);
	}

	/**
	 * Sends a PING to the clamd service
	 * 
	 * @return true if clamd answered with "PONG", otherwise false
	 * 
	 * @exception IOException
	 */
	public static boolean ping(String host, int port) throws IOException {
		CLAMDConnection con = new CLAMDConnection(host, port);

		try {
			con.send("PING");

			return "PONG".equals(con.read());
		} finally {
			con.close();
		}
	}

	/**
	 * Creates a ScanStream object and starts the scan-process immediately. Send the data you want
	 * to scan thru the ScanStream, and check for virus by calling getScanResult on ScanStream.
	 * <b>Do not forget to close the ScanStream.</b>
	 * 
	 * @return the ScanStream object to send the data over, to get virus results from
	 * 
	 * @exception IOException
	 */
	public static ScanStream createScanStream(String host) throws IOException {
		return createScanStream(host, DEFAULT_CLAMD_PORT);
	}

	/**
	 * Creates a ScanStream object and starts the scan-process immediately. Send the data you want
	 * to scan thru the ScanStream, and check for virus by calling getScanResult on ScanStream.
	 * <b>Do not forget to close the ScanStream.</b>
	 * 
	 * @return the ScanStream object to send the data over, to get virus results from
	 * 
	 * @exception IOException
	 */
	public static ScanStream createScanStream(String host, int port) throws IOException {
		return new ScanStream(host, port);
	}

	public static String scan(String host, int port, String data) throws IOException {
		return scanData(host, port, data);
	}

	public static String scan(String host, String data) throws IOException {
		return scanData(host, DEFAULT_CLAMD_PORT, data);
	}

	public static String scan(String host, int port, InputStream data) throws IOException {
		return scanData(host, port, data);
	}

	public static String scan(String host, InputStream data) throws IOException {
		return scanData(host, DEFAULT_CLAMD_PORT, data);
	}

	public static String scan(String host, int port, Reader data) throws IOException {
		return scanData(host, port, data);
	}

	public static String scan(String host, Reader data) throws IOException {
		return scanData(host, DEFAULT_CLAMD_PORT, data);
	}

	/**
	 * clamd answers STREAM with the data port to connect to, e.g. "PORT 1234".
	 */
	private static final Pattern portPattern = Pattern.compile("^PORT (\\d+)$");

	/**
	 * Group 2 is "OK" or " FOUND"; group 1 holds the virus name when found, and is empty when
	 * clean.
	 */
	private static final Pattern scanPattern = Pattern.compile("^stream: (.*)((?: FOUND)|(?:OK))$");

	private static String scanData(String host, int port, Object data) throws IOException {
		if (data == null)
			return null;

		CLAMDConnection con = new CLAMDConnection(host, port);

		try {
			// Order matters: STREAM, read the port, send the data on a second socket, close it,
			// then read the result on the command connection.
			con.send("STREAM");
			String dataPortStr = con.read();

			Matcher m = (dataPortStr == null ? null : portPattern.matcher(dataPortStr));

			if (m == null || !m.matches()) {
				throw new IOException("Invalid response from clamd. Expected: 'PORT xxxx'. Was: '"
						+ dataPortStr + "'");
			}

			Socket dataCon = null;
			try {
				// The data socket goes to the same host; only the port comes from clamd's reply.
				dataCon = new Socket(host, Integer.parseInt(m.group(1)));
			} catch (Exception ex) {
				throw new IOException("Error creating data connection: " + ex);
			}

			try {
				OutputStream dataOut = dataCon.getOutputStream();

				if (data instanceof String) {
					// Uses the platform default charset, so the scanned bytes can differ between
					// machines for non-ASCII text.
					dataOut.write(((String)data).getBytes());
					dataOut.flush();
				} else if (data instanceof InputStream) {
					byte[] buffer = new byte[1024 * 4];

					int read;
					InputStream in = (InputStream)data;

					while ((read = in.read(buffer)) > -1)
						dataOut.write(buffer, 0, read);

					dataOut.flush();
				} else if (data instanceof Reader) {
					char[] buffer = new char[1024 * 4];

					int read;
					Reader in = (Reader)data;
					// This writer is only flushed, never closed; closing it would close dataOut,
					// and dataCon is closed below anyway.
					Writer dataOutWriter = new OutputStreamWriter(dataOut);

					while ((read = in.read(buffer)) > -1)
						dataOutWriter.write(buffer, 0, read);

					dataOutWriter.flush();
				} else {
					throw new IOException("BUG: unsupported object for scanning: "
							+ data.getClass().getName());
				}
			} finally {
				try {
					// Closing the data socket marks the end of the stream; clamd sends the scan
					// result only after that.
					dataCon.close();
				} catch (Exception ex) {
					// ignore
				}
			}

			// The read is limited by the 10 s socket timeout, so scanning large data can end with
			// a timeout exception.
			String scanResponse = con.read();
			m = (scanResponse == null ? null : scanPattern.matcher(scanResponse));

			if (m == null || !m.matches()) {
				throw new IOException(
						"Invalid response from clamd. Expected: 'stream: OK' or 'stream: (virusname) FOUND'. Was: '"
								+ scanResponse + "'");
			} else if (m.group(2).equals("OK")) {
				// no virus
				return null;
			} else {
				// virus found (group(1))
				return m.group(1);
			}

		} finally {

			con.close();
		}
	}

	/**
	 * Encapsulation of a line based command connection to the clamd service.
	 */
	protected static class CLAMDConnection {
		private final Socket sock;

		private BufferedReader in;

		private PrintStream out;

		protected CLAMDConnection(String host, int port) throws IOException {
			sock = new Socket(host, port);
			// A 10 s read timeout means a silent clamd ends in an exception instead of blocking
			// forever.
			sock.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			out = new PrintStream(sock.getOutputStream());
		}

		protected void close() {
			if (sock != null && !sock.isClosed()) {
				try {
					sock.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}

		protected void send(String line) {
			out.print(line);
			// Printed separately so the line ends with "\n" on every platform, unlike println.
			out.print('\n');
			out.flush();
		}

		protected String read() throws IOException {
			return in.readLine();
		}
	}

	/**
	 * Wraps an OutputStream to perform scan actions over clamav hidden. Do not forget to close
	 * this stream after scanning e.g. with getScanResult.
	 */
	public static class ScanStream extends OutputStream {
		/**
		 * The ScanStream owns both sockets; close() or getScanResult() must be called to release
		 * them and to fetch the result.
		 */
		private CLAMDConnection con;

		private Socket dataCon;

		private OutputStream dataOut;

		private String scanResult;

		private boolean closed;

		private ScanStream(String host, int port) throws IOException {
			con = new CLAMDConnection(host, port);
			con.send("STREAM");
			String dataPortStr = con.read();

			Matcher m = (dataPortStr == null ? null : portPattern.matcher(dataPortStr));

			if (m != null && m.matches()) {
				try {
					dataCon = new Socket(host, Integer.parseInt(m.group(1)));
				} catch (Exception ex) {
					con.close();
					throw new IOException("Error creating data connection: " + ex);
				}

				dataOut = dataCon.getOutputStream();
			} else {
				con.close();
				throw new IOException("Invalid response from clamd. Expected: 'PORT xxxx'. Was: '"
						+ dataPortStr + "'");
			}
		}

		public String getScanResult() throws IOException {
			// Closing ends the data stream, which clamd needs before it answers, so no more data
			// can be written after this call.
			close();

			return scanResult;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			dataOut.write(b, off, len);
		}

		@Override
		public void write(byte[] b) throws IOException {
			dataOut.write(b);
		}

		@Override
		public void write(int b) throws IOException {
			dataOut.write(b);
		}

		@Override
		synchronized public void close() throws IOException {
			// The close can happen only once; later calls return at once and leave scanResult as
			// it was set before.
			if (closed)
				return;

			closed = true;

			try {
				dataOut.flush();
			} catch (Exception ex) {
				// ignore
			}

			try {
				// The data socket must be closed before reading the answer, otherwise clamd waits
				// for more data and the read times out.
				dataCon.close();
			} catch (Exception ex) {
				// ignore
			}

			try {
				String scanResponse = con.read();
				Matcher m = (scanResponse == null ? null : scanPattern.matcher(scanResponse));

				if (m == null || !m.matches()) {
					throw new IOException(
							"Invalid response from clamd. Expected: 'stream: OK' or 'stream: (virusname) FOUND'. Was: '"
									+ scanResponse + "'");
				} else if (m.group(2).equals("OK")) {
					// no virus
					scanResult = null;
				} else {
					// virus found (group(1))
					scanResult = m.group(1);
				}
			} finally {
				con.close();
			}
		}

		@Override
		public void flush() throws IOException {
			dataOut.flush();
		}
	}
}

/*
 * Stand-in for clamd, the ClamAV daemon, so that CLAMDWrapper can be tried on this machine:
 * Debian's clamd no longer knows the STREAM command. It is no virus scanner. It answers PING with
 * PONG, answers STREAM with "PORT n", takes the data on that port and looks for the EICAR test
 * string in it, answering "stream: Eicar-Test-Signature FOUND" or "stream: OK". Any other command
 * gets "UNKNOWN COMMAND". It listens on the loopback address only.
 *
 * Start: java stubs/ClamdStub.java [port]      (port 3310 by default)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClamdStub {
	private static final String EICAR = "X5O!P%@AP[4\\PZ".concat("X54(P^)7CC)7}$EICAR-STANDARD")
			.concat("-ANTIVIRUS-TEST-FILE!$H+H*");

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 3310, 50,
				InetAddress.getLoopbackAddress());
		System.out.println("clamd stand-in listening on port " + server.getLocalPort());
		while (true) {
			final Socket con = server.accept();
			new Thread(() -> handle(con)).start();
		}
	}

	private static void handle(Socket con) {
		try (con) {
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = con.getOutputStream();
			String command = in.readLine();
			// Only the bare command is matched here. Real clamd also takes n- and z-prefixed forms
			// such as nPING.
			if ("PING".equals(command)) {
				reply(out, "PONG");
			} else if ("STREAM".equals(command)) {
				try (ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
					reply(out, "PORT " + data.getLocalPort());
					try (Socket dataCon = data.accept()) {
						String content = new String(dataCon.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
						reply(out, content.contains(EICAR) ? "stream: Eicar-Test-Signature FOUND" : "stream: OK");
					}
				}
			} else {
				reply(out, "UNKNOWN COMMAND");
			}
		} catch (IOException ex) {
			System.err.println("clamd stand-in: " + ex);
		}
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}

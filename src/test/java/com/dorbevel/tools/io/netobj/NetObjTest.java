package com.dorbevel.tools.io.netobj;

import static org.junit.Assert.*;

import com.dorbevel.tools.io.StreamHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetObjTest {

	/**
	 * Binds port 0 to get a free port number, then releases it for the server to bind.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Test
	public void clientSendsAndServerPushes() throws Exception {
		int port = freePort();
		NetObjServer server = new NetObjServer(port);
		final BlockingQueue<Object> atServer = new LinkedBlockingQueue<Object>();
		// Listeners run on the receiving thread. The queue hands each object over to the test
		// thread.
		server.addListener(o -> atServer.add(o));

		NetObjClient client = new NetObjClient("localhost", port);
		final BlockingQueue<Object> atClient = new LinkedBlockingQueue<Object>();
		client.addListener(o -> atClient.add(o));

		client.sendToServer("Hello");
		client.sendToServer(42);
		// each connection is read on its own thread, so the order is not fixed
		HashSet<Object> received = new HashSet<Object>();
		// poll returns null after 5 s, so a missing message shows up as null in the set.
		received.add(atServer.poll(5, TimeUnit.SECONDS));
		received.add(atServer.poll(5, TimeUnit.SECONDS));
		assertEquals(new HashSet<Object>(Arrays.asList("Hello", 42)), received);

		// the sign-on is handled on its own thread, so push until the client has it
		Object pushed = null;
		// This is at most 50 polls of 100 ms, or about 5 s, for the sign-on to take effect.
		for (int i = 0; i < 50 && pushed == null; i++) {
			server.sendToClients("push");
			pushed = atClient.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("push", pushed);
		// Pushes to clients are not delivered to the server's own listeners.
		assertNull(atServer.poll(200, TimeUnit.MILLISECONDS));
	}

	/**
	 * Registers the ServerSocket's port as a client address, so the test receives pushes by
	 * accepting on it.
	 */
	private static void signOn(ObjectSender toServer, ServerSocket client) throws IOException {
		InternalMessage signon = new InternalMessage("signon");
		signon.data = client.getLocalPort();
		toServer.send(signon);
	}

	/**
	 * Each push opens a connection to the client port. accept waits 100 ms per try, for at most 50
	 * tries.
	 */
	private static Socket pushUntilAccepted(NetObjServer server, ServerSocket client) throws IOException {
		client.setSoTimeout(100);
		for (int i = 0; i < 50; i++) {
			server.sendToClients("push");
			try {
				return client.accept();
			} catch (SocketTimeoutException notYet) {
			}
		}
		throw new AssertionError("no push arrived");
	}

	@Test
	public void signOnDuringAPushWaitsForIt() throws Exception {
		int port = freePort();
		final NetObjServer server = new NetObjServer(port);
		ObjectSender toServer = new ObjectSender("localhost", port);
		ServerSocket slow = new ServerSocket(0);
		signOn(toServer, slow);
		pushUntilAccepted(server, slow).close();

		// A lambda cannot assign a local variable, so this array carries the push thread's
		// Throwable back.
		final Throwable[] failure = new Throwable[1];
		Thread push = new Thread(() -> {
			try {
				// 32 << 20 is 33,554,432 bytes, more than socket buffers hold. The send blocks
				// until the receiver reads.
				server.sendToClients(new byte[32 << 20]);
			} catch (Throwable th) {
				failure[0] = th;
			}
		});
		push.start();
		// From here accept waits without a limit, because the push is known to be underway.
		slow.setSoTimeout(0);
		Socket blocked = slow.accept();
		// the push waits for the slow client to read while another client signs on
		try (ServerSocket late = new ServerSocket(0)) {
			signOn(toServer, late);
			// time for the sign-on to reach the server before the push goes on
			Thread.sleep(300);
			// Reading to the end drains the large push and lets the send finish.
			StreamHelper.readBinaryStream(blocked.getInputStream());
			blocked.close();
			slow.close();
			push.join();
			// The push must finish without error, even though a client signed on while it was
			// blocked.
			assertNull(failure[0]);
			// the sign-on was taken after the push
			pushUntilAccepted(server, late).close();
		}
	}
}

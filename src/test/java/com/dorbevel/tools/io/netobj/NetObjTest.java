package com.dorbevel.tools.io.netobj;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetObjTest {

	@Test
	public void clientSendsAndServerPushes() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		NetObjServer server = new NetObjServer(port);
		final BlockingQueue<Object> atServer = new LinkedBlockingQueue<Object>();
		server.addListener(o -> atServer.add(o));

		NetObjClient client = new NetObjClient("localhost", port);
		final BlockingQueue<Object> atClient = new LinkedBlockingQueue<Object>();
		client.addListener(o -> atClient.add(o));

		client.sendToServer("Hello");
		client.sendToServer(42);
		assertEquals("Hello", atServer.poll(5, TimeUnit.SECONDS));
		assertEquals(42, atServer.poll(5, TimeUnit.SECONDS));

		// the sign-on is handled on its own thread, so push until the client has it
		Object pushed = null;
		for (int i = 0; i < 50 && pushed == null; i++) {
			server.sendToClients("push");
			pushed = atClient.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("push", pushed);
		assertNull(atServer.poll(200, TimeUnit.MILLISECONDS));
	}
}

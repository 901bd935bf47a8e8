/*
 * Tests HttpHelper page fetching against an in-process JDK HTTP server, and NetHelper's check for
 * local addresses. The server is bound to loopback on a port the system picks. It serves a fixed
 * body at one path and a delayed empty reply at another. It is stopped in a finally block, so a
 * failed assertion does not leave it running.
 */
package com.dorbevel.tools.io;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class HttpAndNetTest {

	@Test
	public void getPageWithAndWithoutTimeouts() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/page", exchange -> {
			byte[] body = "hello page".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow", exchange -> {
			try {
				// Sleeping 2000 ms outlasts both timeouts passed for this path, so the client
				// gives up before any headers arrive.
				Thread.sleep(2000);
				exchange.sendResponseHeaders(200, -1);
			} catch (Exception ex) {
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("hello page", HttpHelper.getPage(base + "/page"));
			assertEquals("hello page", HttpHelper.getPage(base + "/page", 1000, 1000));
			try {
				HttpHelper.getPage(base + "/slow", 1000, 200);
				fail();
			} catch (SocketTimeoutException expected) {
			}
			// The server has no context for this path and answers 404, which the helper is
			// expected to surface as FileNotFoundException.
			try {
				HttpHelper.getPage(base + "/missing");
				fail();
			} catch (java.io.FileNotFoundException expected) {
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void isLocalIP() throws Exception {
		assertTrue(NetHelper.isLocalIP("127.0.0.1"));
		assertFalse(NetHelper.isLocalIP("192.0.2.77"));
	}
}

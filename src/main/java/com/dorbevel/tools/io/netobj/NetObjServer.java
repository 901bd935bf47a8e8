/*
 * Listens on a given port, registers clients from their signon and ping messages, and pushes
 * objects to every registered client. A client is keyed by its source address plus the receiving
 * port it reports. It is dropped after three failed sends without a success or ping in between, or
 * after 130 seconds without contact. Ordinary objects from clients reach listeners through the
 * inherited dispatcher.
 */
package com.dorbevel.tools.io.netobj;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetObjServer extends IncomingObjectDispatcher implements InternalMessageListener {

	private final List<Client> clients = new ArrayList<Client>();

	/**
	 * A client pinging every 60 seconds, as NetObjClient does by default, gets two pings within
	 * this window.
	 */
	private long maxClientAge = 130 * 1000; // 130s

	private int maxClientFailures = 3;

	public static void main(String[] args) throws Exception {
		NetObjServer server = new NetObjServer(3000);
		while (true) {
			Thread.sleep(1000);
			server.sendToClients("test from server");
		}
	}

	public synchronized void sendToClients(Serializable object) {

		Iterator<Client> i = clients.iterator();
		while (i.hasNext()) {
			Client cl = i.next();
			// Expired clients are pruned only here, during a send, so an idle server keeps stale
			// entries.
			if (!cl.isValid(maxClientAge, maxClientFailures)) {
				System.err.println("Client removed.");
				i.remove();
			} else {
				try {
					cl.target.send(object);
					cl.errorCounter = 0;
					cl.lastAlive = System.currentTimeMillis();
				} catch (Throwable th) {
					cl.errorCounter++;
					System.err.println("unable to send to client: " + th);
				}
			}
		}
	}

	public NetObjServer(int listeningPort) throws IOException {
		IncomingThread incoming = new IncomingThread(listeningPort);
		incoming.setIncomingObjectListener(this);
		incoming.setInternalMessageListener(this);
		incoming.start();
	}

	@Override
	public void incomingInternalMessage(InternalMessage msg) {
		if (msg.type.equals("signon") || msg.type.equals("ping")) {

			try {
				// data must be an Integer port; anything else throws and the message is only
				// logged.
				Client cl = getOrCreateClient(msg.source, (Integer) msg.data);
				cl.errorCounter = 0;
				cl.lastAlive = System.currentTimeMillis();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	private synchronized Client getOrCreateClient(InetAddress addr, int port) {
		Iterator<Client> i = clients.iterator();
		while (i.hasNext()) {
			Client cl = i.next();
			if (cl.target.getTargetHost().equals(addr) && cl.target.getTargetPort() == port) { return cl; }
		}

		Client cl = new Client();
		cl.target = new ObjectSender(addr, port);
		System.err.println("New Client: " + addr + ":" + port);

		clients.add(cl);

		return cl;
	}

	private static class Client {
		private long lastAlive = System.currentTimeMillis();

		private int errorCounter = 0;

		private ObjectSender target;

		private boolean isValid(long maxAge, int maxErrors) {
			// Example: a client last heard at t with two errors stays valid until t+130000 ms, and
			// a third failure makes it invalid at once.
			return errorCounter < maxErrors && lastAlive + maxAge > System.currentTimeMillis();
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Client) && ((Client) o).target.equals(target);
		}
	}
}

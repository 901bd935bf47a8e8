/*
 * Sends serializable objects to a fixed server, one connection per object, and receives server
 * objects on its own system-chosen port. It signs on with that port and then pings every
 * pingInterval so the server keeps it registered. Received objects are queued through the
 * inherited dispatcher to listeners added with addListener.
 */
package com.dorbevel.tools.io.netobj;

import java.io.IOException;
import java.io.Serializable;

public class NetObjClient extends IncomingObjectDispatcher {

	public static void main(String[] args) throws Exception {

		// the first argument names the server's host
		NetObjClient client = new NetObjClient(args.length > 0 ? args[0] : "host.example", 3000);
		client.addListener(new IncomingObjectListener() {

			@Override
			public void incomingObject(Object o) {
				System.err.println("From server: " + o);
			}
		});
		client.sendToServer("X");
		client.sendToServer("Hello");
		client.sendToServer("Hello World");
		client.sendToServer("Sample Test Blah laber");

		Thread.sleep(36000 * 1000);
	}

	private int pingInterval = 60 * 1000;

	private final ObjectSender sender;

	private final IncomingThread receiver;

	public NetObjClient(String targetHost, int targetPort) throws IOException {
		this.sender = new ObjectSender(targetHost, targetPort);

		receiver = new IncomingThread(0);
		// Only the object listener is set, so internal messages reaching the client are discarded.
		receiver.setIncomingObjectListener(this);
		receiver.setDaemon(true);
		receiver.start();

		InternalMessage signon = new InternalMessage("signon");
		signon.data = new Integer(receiver.getPort());
		// Sent after the receiver has started so replies to the reported port can be accepted; a
		// send failure escapes the constructor.
		sender.send(signon);

		Thread pingThread = new Thread() {

			@Override
			public void run() {
				InternalMessage ping = new InternalMessage("ping");
				ping.data = new Integer(receiver.getPort());

				while (true) {
					try {
						sleep(pingInterval);
					} catch (InterruptedException ex) {
					}

					try {
						sender.send(ping);
					} catch (Throwable th) {
						// nicht weiter beachten
					}
				}

			}
		};
		pingThread.setDaemon(true);
		pingThread.start();
	}

	public void sendToServer(Serializable o) throws IOException {
		sender.send(o);
	}

}

/*
 * Accepts TCP connections on a server socket and reads one serialized object from each connection
 * on its own short-lived thread. Internal messages are stamped with the sender's address and
 * handed to the internal listener. Everything else goes to the external listener, and an object
 * whose listener is unset is dropped.
 */
package com.dorbevel.tools.io.netobj;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class IncomingThread extends Thread {

	private final ServerSocket sock;

	private IncomingObjectListener externalListener;

	private InternalMessageListener internalListener;

	private final static int READ_TIMEOUT = 10000;

	/**
	 * Port 0 lets the system pick a free port, which getPort then reports.
	 */
	public IncomingThread(int port) throws IOException {
		this.sock = new ServerSocket(port);
	}

	public int getPort() {
		return sock.getLocalPort();
	}

	public void setIncomingObjectListener(IncomingObjectListener listener) {
		this.externalListener = listener;
	}

	public void setInternalMessageListener(InternalMessageListener listener) {
		this.internalListener = listener;
	}

	private void incomingObject(Object o, InetAddress source) {

		if (o instanceof InternalMessage) {
			if (internalListener != null) {
				InternalMessage msg = (InternalMessage) o;
				msg.source = source;
				internalListener.incomingInternalMessage(msg);
			}
		} else {
			if (externalListener != null) {
				externalListener.incomingObject(o);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				final Socket con = sock.accept();
				new Thread() {
					@Override
					public void run() {
						try {
							// A sender that connects but stalls for 10 seconds fails with a
							// timeout instead of holding its thread indefinitely.
							con.setSoTimeout(READ_TIMEOUT);
							ObjectInputStream in = new ObjectInputStream(con.getInputStream());
							incomingObject(in.readObject(), con.getInetAddress());
							in.close();
						} catch (Throwable th) {
							th.printStackTrace();
						} finally {
							if (!con.isClosed()) {
								try {
									con.close();
								} catch (Exception ex) {
								}
							}
						}
					}

				}.start();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}
}

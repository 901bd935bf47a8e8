package com.dorbevel.tools.io.netobj;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends Objects to a certain ip address and port once 
 * 
 */
class ObjectSender {

	private final InetAddress targetHost;

	private final int targetPort;

	/**
	 * The host name is resolved once here. An unknown host throws an IOException.
	 */
	public ObjectSender(String targetHost, int targetPort) throws IOException {
		this(InetAddress.getByName(targetHost), targetPort);
	}

	public ObjectSender(InetAddress targetHost, int targetPort) {
		this.targetHost = targetHost;
		this.targetPort = targetPort;
	}

	/**
	 * Sends the object to the target host and port, requires unhindered connection to the port specified
	 * 
	 * @param o
	 *            Object
	 * @throws IOException
	 *             e.g. unable to connect
	 */
	public void send(Serializable o) throws IOException {
		// Opens a new connection for each object. The receiver reads exactly one object per
		// connection.
		Socket con = new Socket(targetHost, targetPort);
		try {
			ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream());
			out.writeObject(o);
			out.flush();
			// Closing the stream also closes the socket, so finally usually finds it closed.
			out.close();
		} finally {
			if (!con.isClosed()) {
				try {
					con.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Equal when target address and port match.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ObjectSender)) { return false; }

		ObjectSender os = (ObjectSender) o;

		return os.targetHost.equals(targetHost) && (os.targetPort == targetPort);
	}

	public InetAddress getTargetHost() {
		return targetHost;
	}

	public int getTargetPort() {
		return targetPort;
	}
}

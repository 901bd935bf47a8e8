package com.dorbevel.tools.io.netobj;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Internal message format for communication between server and client
 * 
 */
class InternalMessage implements Serializable {

	/**
	 * Both ends must share this value, or reading the message fails.
	 */
	private static final long serialVersionUID = 1619674849854841783L;

	public InternalMessage(String type) {
		this.type = type;
	}

	/**
	 * message type, e.g. "ping"
	 */
	public String type;

	/**
	 * data - for instance sender port
	 */
	public Object data;

	/**
	 * Sender address - filled by the receiving part
	 */
	public InetAddress source;

}

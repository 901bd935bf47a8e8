package com.dorbevel.tools.io.netobj;

/**
 * Listener for InternalMessages (Server-Client-Communication)
 * 
 */
public interface InternalMessageListener {

	/**
	 * msg.source already holds the sender's address.
	 */
	public void incomingInternalMessage(InternalMessage msg);

}

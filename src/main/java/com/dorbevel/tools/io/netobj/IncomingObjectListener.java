/*
 * Callback receiving each object delivered from the network or a dispatcher.
 */
package com.dorbevel.tools.io.netobj;

public interface IncomingObjectListener {

	public void incomingObject(Object o);

}

package com.dorbevel.tools.io.netobj;

import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of IncomingObjectListener that buffers arriving objects and passes them to a collection of sub-listeners
 *
 */
public class IncomingObjectDispatcher extends Thread implements IncomingObjectListener {

	private final Vector<IncomingObjectListener> listeners = new Vector<IncomingObjectListener>();

	private final Vector<Object> objects = new Vector<Object>();

	/**
	 * A daemon, so a pending dispatcher never keeps the JVM alive. The thread starts at once.
	 */
	public IncomingObjectDispatcher() {
		this.setDaemon(true);
		this.start();
	}

	public void addListener(IncomingObjectListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(IncomingObjectListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void run() {
		while (true) {
			try {
				// The sleep is only a wait. incomingObject interrupts it so the queue is drained
				// at once.
				sleep(60 * 1000);
			} catch (InterruptedException ex) {
				// woken up by incomingObject
			}

			// Delivers objects in arrival order.
			while (!objects.isEmpty()) {
				Object o = objects.remove(0);

				try {
					// a copy, so listeners added or removed meanwhile do not break the loop
					Iterator<IncomingObjectListener> i = new Vector<IncomingObjectListener>(listeners).iterator();
					while (i.hasNext()) {
						i.next().incomingObject(o);
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}

		}
	}

	@Override
	public void incomingObject(Object o) {
		objects.add(o);
		// Wakes run from its sleep.
		interrupt();
	}
}

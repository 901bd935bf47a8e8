package com.dorbevel.tools.thread;

/**
 * Simple interface for objects which may be added to a ThreadLocal map with ThreadLocalMap.put()
 * and thus the ThreadLocalMaps destroy handling.
 * 
 * @see ThreadLocalMap#put(String, Object)
 * @see ThreadLocalMap#destroy()
 */
public interface IDestroyable {
	/**
	 * Exceptions thrown here are caught and dropped by ThreadLocalMap.destroy, so one failing
	 * object does not stop the others.
	 */
	public void destroy() throws Throwable;
}

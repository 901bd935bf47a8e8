package com.dorbevel.tools.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for collecting different thread local objects. In contrast to a normal thread
 * local object this implementation doesn't necessarily create anything for future initialization.
 * <p>
 * Additional features over plain thread locals:
 * <ul>
 * <li>collection of different thread objects with static access methods</li> 
 * <li>single destroy method to cleanup all added objects</li>
 * </ul>
 */
public class ThreadLocalMap extends ThreadLocal<Map<String, Object>> {
	protected static final ThreadLocalMap instance = new ThreadLocalMap();

	@Override
	protected Map<String, Object> initialValue() {
		// No map is created up front; put creates it on first use, so get and remove must handle a
		// null map.
		return null;
	}

	/**
	 * Simple object to synchronize on as all specific objects doesn't need/should to be synchronized
	 */
	public static Object threadLock() {
		// Callers share this single static instance as a lock object; nothing in this class
		// synchronizes on it.
		return instance;
	}

	public static void put(String id, Object object) {
		Map<String, Object> map = instance.get();
		if (map == null)
			instance.set(map = new HashMap<String, Object>());

		// A second put with the same id replaces the earlier object without destroying it.
		map.put(id, object);
	}

	public static Object get(String id) {
		Map<String, Object> map = instance.get();
		return map == null ? null : map.get(id);
	}

	public static void remove(String key) {
		Map<String, Object> map = instance.get();
		if (map != null)
			map.remove(key);
	}

	public static void remove(Class<?> key) {
		remove(key.getName());
	}

	public static void put(Class<?> key, Object o) {
		put(key.getName(), o);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Class<? extends T> key) {
		// The cast is unchecked; a value stored under this key with another type fails only at the
		// caller's assignment.
		return (T)get(key.getName());
	}

	/**
	 * Call this at the end of the thread: it calls destroy on every IDestroyable object added to
	 * this ThreadLocalMap
	 * 
	 * @see IDestroyable
	 */
	public static void destroy() {
		Map<String, Object> map = instance.get();
		if (map != null) {
			try {
				// The order in which objects are destroyed follows HashMap iteration and is not
				// defined.
				for (Object o : map.values())
					if (o instanceof IDestroyable) {
						try {
							((IDestroyable)o).destroy();
						} catch (Throwable e) {
							// ignore
						}
					}
			} finally {
				// Removing the map even when a destroy fails lets a pooled thread start with an
				// empty map next time.
				instance.remove();
			}
		}
	}
}

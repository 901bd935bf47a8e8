package com.dorbevel.tools.event;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Fans one call on the proxy returned by target() out to every registered listener; the return
 * value is that of the last listener, or null when none are registered.
 */
public class ListenerSupport<T> implements InvocationHandler, Serializable {
	protected final T target;

	@SuppressWarnings("unchecked")
	public ListenerSupport(Class<? extends T> listenerInterface) {
		target = (T) Proxy.newProxyInstance(
			listenerInterface.getClassLoader(),
			new Class[] {listenerInterface},
			this);
	}

	public static <T> ListenerSupport<T> create(Class<? extends T> listenerInterface) {
		return new ListenerSupport<T>(listenerInterface);
	}

	protected List<T> listeners = new ArrayList<T>();

	/**
	 * Duplicate listeners are ignored, so each is notified at most once per call.
	 */
	public void add(T listener) {
		synchronized (listeners) {
			if (listeners.contains(listener))
				return;

			listeners.add(listener);
		}
	}

	public void remove(T listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Rückgabwert von der letzten Invokation
		Object ret = null;

		// Listeners are called while holding the lock, so add and remove from another thread wait
		// until dispatch ends. A copy is walked, so a listener may add or remove listeners itself.
		synchronized (listeners) {
			try {
				for (T l : new ArrayList<T>(listeners)) {
					ret = method.invoke(l, args);
				}
			} catch (InvocationTargetException ex) {
				// Rethrows the listener's own exception instead of the reflection wrapper, and
				// stops notifying the remaining listeners.
				throw ex.getCause();
			}
		}
		return ret;
	}

	public T target() {
		return target;
	}
}

/*
 * Tests three helpers: ListenerSupport, whose target object implements a listener interface and
 * passes each call to every registered listener; ThreadLocalMap, a per-thread key/value store
 * whose destroy step calls IDestroyable values; and ExceptionWrapper, which converts exceptions
 * between types while carrying message, cause and stack trace across.
 */
package com.dorbevel.tools.event;

import static org.junit.Assert.*;

import com.dorbevel.tools.exceptions.ExceptionWrapper;
import com.dorbevel.tools.thread.IDestroyable;
import com.dorbevel.tools.thread.ThreadLocalMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.SAXException;

public class EventThreadExceptionTest {

	public interface Listener {
		String changed(String value) throws IOException;
	}

	@Test
	public void listenerSupportReachesEveryListenerOnce() throws Exception {
		final List<String> calls = new ArrayList<String>();
		ListenerSupport<Listener> support = ListenerSupport.create(Listener.class);
		// With no listeners the target returns null.
		assertNull(support.target().changed("nobody"));
		Listener first = v -> { calls.add("first " + v); return "1"; };
		Listener second = v -> { calls.add("second " + v); return "2"; };
		support.add(first);
		support.add(second);
		support.add(first);
		// Adding the same listener twice registers it once, listeners run in the order added, and
		// the target returns the last listener's result.
		assertEquals("2", support.target().changed("x"));
		assertEquals("[first x, second x]", calls.toString());
		support.remove(first);
		final IOException failure = new IOException("listener failed");
		support.add(v -> { throw failure; });
		try {
			support.target().changed("y");
			fail();
		} catch (IOException ex) {
			// A checked exception declared by the interface reaches the caller as the very same
			// instance, not wrapped.
			assertSame(failure, ex);
		}

		// a listener that removes itself while it is called
		ListenerSupport<Listener> once = ListenerSupport.create(Listener.class);
		once.add(new Listener() {
			public String changed(String value) {
				once.remove(this);
				return "once";
			}
		});
		once.add(second);
		// During the first call the listener removes itself, yet second still runs in that same
		// call; the second call reaches only second. Both calls return second's result.
		assertEquals("2", once.target().changed("z"));
		assertEquals("2", once.target().changed("z"));
		assertEquals("[first x, second x, second y, second z, second z]", calls.toString());
	}

	@Test
	public void threadLocalMapPerThreadAndDestroy() throws Exception {
		final List<String> destroyed = new ArrayList<String>();
		// The cast makes the lambda an IDestroyable, so destroy calls it.
		ThreadLocalMap.put("a", (IDestroyable) () -> destroyed.add("a"));
		// b throws during destroy, yet a is still destroyed; the test sorts because it does not
		// rely on the call order.
		ThreadLocalMap.put("b", (IDestroyable) () -> { destroyed.add("b"); throw new IllegalStateException(); });
		ThreadLocalMap.put(String.class, "typed");
		ThreadLocalMap.put("c", "plain");
		assertEquals("typed", ThreadLocalMap.<String>get(String.class));
		final Object[] seen = new Object[1];
		// Another thread has its own empty map, so c is null there.
		Thread other = new Thread(() -> seen[0] = ThreadLocalMap.get("c"));
		other.start();
		other.join();
		assertNull(seen[0]);
		ThreadLocalMap.remove(String.class);
		assertNull(ThreadLocalMap.get(String.class.getName()));
		ThreadLocalMap.destroy();
		destroyed.sort(null);
		assertEquals("[a, b]", destroyed.toString());
		// destroy also empties the map; removing a missing key and destroying again must not
		// throw.
		assertNull(ThreadLocalMap.get("c"));
		ThreadLocalMap.remove("c");
		ThreadLocalMap.destroy();
		assertNotNull(ThreadLocalMap.threadLock());
	}

	@Test
	public void exceptionWrapperMessagesGoAndComeBack() {
		IOException io = new IOException("disk", new IllegalStateException("root"));
		SAXException sax = ExceptionWrapper.asSAXException(io);
		// The wrapper's message is the original's plus '[wrapped ' and the class name; it takes
		// over the original's cause and stack trace, not the original as cause.
		assertEquals("disk [wrapped java.io.IOException]", sax.getMessage());
		assertSame(io.getCause(), sax.getCause());
		assertArrayEquals(io.getStackTrace(), sax.getStackTrace());
		IOException back = ExceptionWrapper.asIOException(sax);
		// Converting back strips the suffix and restores the original message.
		assertEquals("disk", back.getMessage());
		RuntimeException runtime = ExceptionWrapper.asRuntimeException(sax);
		// Wrapping the already wrapped exception keeps its message as it is, with no second
		// suffix.
		assertEquals("disk [wrapped java.io.IOException]", runtime.getMessage());
		assertSame(sax, ExceptionWrapper.asSAXException(sax));
		assertSame(io, ExceptionWrapper.asIOException(io));
		assertSame(runtime, ExceptionWrapper.asRuntimeException(runtime));
		// An exception without a message gets only the suffix.
		assertEquals("[wrapped java.lang.NullPointerException]", ExceptionWrapper.asIOException(new NullPointerException()).getMessage());
		IllegalArgumentException wrapped = ExceptionWrapper.wrap(io, IllegalArgumentException.class);
		assertEquals("disk [wrapped java.io.IOException]", wrapped.getMessage());
		assertSame(io, ExceptionWrapper.wrap(io, IOException.class));
		// wrap returns null for a target class that has no String constructor.
		assertNull(ExceptionWrapper.wrap(io, NoStringConstructor.class));
	}

	public static class NoStringConstructor extends Exception {
		private static final long serialVersionUID = 1L;
	}
}

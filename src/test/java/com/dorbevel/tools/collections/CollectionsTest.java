/*
 * Checks behavior through assertions: CollectionHelper, StringMap, CollectionCaster,
 * ParentChildSorter, and ParameterMap's typed getters and write modes. request() builds a fresh
 * map of sample request values for each use, so tests can compare against an untouched copy. The
 * ParameterMap tests cover copy on write, writing in place and the read-only mode, which must
 * reject every write path, views and iterators included.
 */
package com.dorbevel.tools.collections;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionsTest
{
	@Test
	public void collectionHelper()
	{
		// join renders each element with its string form, null as "null".
		assertEquals("a, 1, null", CollectionHelper.join(Arrays.asList("a", 1, null), ", "));
		assertArrayEquals(new String[] { "a", null, "2" }, CollectionHelper.toStringArray(Arrays.asList("a", null, 2)));
		// A null collection gives an empty array, not null.
		assertArrayEquals(new String[0], CollectionHelper.toStringArray(null));
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b", "a", "c"));
		// subtract removes every occurrence ("a" twice) and ignores "x", which is absent.
		CollectionHelper.subtract(list, Arrays.asList("a", "x"));
		assertEquals(Arrays.asList("b", "c"), list);
		assertEquals(Arrays.asList("x"), CollectionHelper.asList("x"));
		assertEquals(Arrays.asList("x", "y"), CollectionHelper.asList("x", "y"));
		assertEquals(Arrays.asList("q", "p"), CollectionHelper.asList((Iterable<String>) Arrays.asList("q", "p")));
		assertEquals(new LinkedHashSet<String>(Arrays.asList("b", "a")), CollectionHelper.asSet("b", "a", "b"));
		// asLinkedSet keeps first-seen order, so "b", "a", "b" gives [b, a].
		assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(CollectionHelper.asLinkedSet("b", "a", "b")));
		assertEquals(Arrays.asList("z", "y"), new ArrayList<String>(CollectionHelper.asLinkedSet((Iterable<String>) Arrays.asList("z", "y", "z"))));
		assertEquals(2, CollectionHelper.asSet((Iterable<String>) Arrays.asList("z", "y", "z")).size());
		assertArrayEquals(new Integer[] { 1, 2 }, CollectionHelper.toTypedArray(Integer.class, Arrays.asList(1, 2)));
		// A repeated key takes the later value but keeps its first position: b=3, then a=2.
		Map<String, String> map = CollectionHelper.asLinkedMap("b", "1", "a", "2", "b", "3");
		assertEquals("{b=3, a=2}", map.toString());
		assertEquals("2", CollectionHelper.asMap("a", "2").get("a"));
		try
		{
			// An odd number of arguments cannot form key-value pairs, so asMap must throw.
			CollectionHelper.asMap("odd");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}

		// The default encoding is base 36: 35 gives "z", 36 gives "10", 0 gives "0". false selects
		// decimal.
		assertEquals("z,10,0", CollectionHelper.encodeLongCollection(Arrays.asList(35L, 36L, 0L)));
		assertEquals("35,36", CollectionHelper.encodeLongCollection(Arrays.asList(35L, 36L), false));
		assertEquals(Arrays.asList(35L, 36L), CollectionHelper.decodeLongCollection("z,10"));
		// In decimal, "x" is not a number and is skipped, leaving [35, 36].
		assertEquals(Arrays.asList(35L, 36L), CollectionHelper.decodeLongCollection("35,x,36", false));
		assertEquals(Collections.emptyList(), CollectionHelper.decodeLongCollection(""));
		assertNull(CollectionHelper.encodeLongCollection(null));
		assertNull(CollectionHelper.decodeLongCollection(null));

		StringMap strings = new StringMap();
		strings.put("z", "1");
		strings.put("a", "2");
		assertEquals("2", strings.getString("a"));
		// StringMap keeps insertion order, so z comes before a.
		assertEquals(Arrays.asList("z", "a"), new ArrayList<String>(strings.keySet()));
		assertEquals("x", CollectionCaster.<String>cast("x"));
	}

	@Test
	public void parentChildSorter()
	{
		final Map<String, String> parents = new HashMap<String, String>();
		parents.put("b1", "b");
		parents.put("a2", "a");
		parents.put("a1", "a");
		parents.put("a1x", "a1");
		parents.put("orphan", "missing");
		// The relator maps each item to its parent, or to null for a root.
		ParentChildSorter.ParentChildRelator<String> relator = item -> parents.get(item);
		List<String> items = Arrays.asList("a1x", "b1", "b", "a2", "a1", "a", "orphan");
		// Each parent is followed depth-first by its children, with siblings in input order: a,
		// then a2, then a1 and its child a1x. "orphan" is dropped because its parent is not in the
		// list.
		assertEquals(Arrays.asList("b", "b1", "a", "a2", "a1", "a1x"), ParentChildSorter.sortByParentChildRelation(items, relator));
		// With a comparator, roots and siblings are sorted, so a1 comes before a2 and a before b.
		assertEquals(Arrays.asList("a", "a1", "a1x", "a2", "b", "b1"),
				ParentChildSorter.sortByParentChildRelation(items, relator, Comparator.<String>naturalOrder()));
	}

	enum Mode { ON, OFF }

	private static Map<String, Object> request()
	{
		Map<String, Object> values = new HashMap<String, Object>();
		// The leading null is skipped, so single-value getters see "Anna".
		values.put("name", new String[] { null, "Anna", "Bert" });
		values.put("blank", "  ");
		values.put("id", "42");
		values.put("bad", "x");
		values.put("flag", new String[] { "TRUE" });
		values.put("day", "05.03.2024");
		values.put("mode", "ON");
		values.put("modes", new String[] { "OFF", "ON" });
		return values;
	}

	@Test
	public void parameterMapGetters() throws Exception
	{
		ParameterMap map = new ParameterMap(request());
		assertEquals("Anna", map.getObject("name"));
		// getObjects returns the whole array, null included.
		assertEquals(3, map.getObjects("name").length);
		// A single value comes back wrapped in a one-element array.
		assertArrayEquals(new Object[] { "42" }, map.getObjects("id"));
		assertNull(map.getObjects("none"));
		assertEquals("Anna", map.getString("name"));
		assertEquals("dflt", map.getString("none", "dflt"));
		assertEquals("  ", map.getString("blank"));
		// A whitespace-only value counts as missing for getNonemptyString but not for getString.
		assertNull(map.getNonemptyString("blank"));
		assertEquals("dflt", map.getNonemptyString("blank", "dflt"));
		assertEquals(Long.valueOf(42), map.getLong("id"));
		// A getter with a default returns the default instead of throwing when it cannot convert.
		assertEquals(7L, map.getLong("bad", 7L));
		assertEquals(Long.valueOf(8), map.getLong("none", Long.valueOf(8)));
		assertEquals(Boolean.TRUE, map.getBoolean("flag"));
		assertFalse(map.getBoolean("bad", false));
		assertEquals(Boolean.TRUE, map.getBoolean("none", Boolean.TRUE));
		assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").parse("05.03.2024"), map.getDate("day", "dd.MM.yyyy"));
		java.util.Date fallback = new java.util.Date(0);
		// assertSame: the default object itself is returned, not a copy.
		assertSame(fallback, map.getDate("bad", "dd.MM.yyyy", fallback));
		assertEquals(Mode.ON, map.getEnumByName("mode", Mode.class));
		assertEquals(Mode.OFF, map.getEnumByName("bad", Mode.class, Mode.OFF));
		assertEquals(Mode.OFF, map.getEnumByName("none", Mode.class, Mode.OFF));
		assertArrayEquals(new Mode[] { Mode.OFF, Mode.ON }, map.getEnumsByName("modes", Mode.class, true));
		// Without throwing, "x" becomes a null element, and the array length is kept.
		assertArrayEquals(new Mode[] { null }, map.getEnumsByName("bad", Mode.class, false));
		// Each getter without a default must throw an IllegalArgumentException on "x".
		for (String failing : new String[] { "getLong", "getBoolean", "getDate", "getEnumByName", "getEnumsByName" })
		{
			try
			{
				if (failing.equals("getLong"))
					map.getLong("bad");
				else if (failing.equals("getBoolean"))
					map.getBoolean("bad");
				else if (failing.equals("getDate"))
					map.getDate("bad", "dd.MM.yyyy");
				else if (failing.equals("getEnumByName"))
					map.getEnumByName("bad", Mode.class);
				else
					map.getEnumsByName("bad", Mode.class, true);
				fail(failing);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void parameterMapCopyOnWriteModifiableAndReadOnly()
	{
		Map<String, Object> source = request();
		ParameterMap copy = new ParameterMap(source);
		// This ParameterMap copies before writing, so none of the writes below may reach source.
		copy.put("new", "1");
		copy.remove("id");
		Iterator<String> keys = copy.keySet().iterator();
		// Which key goes first depends on HashMap order, so the assertions below check only sizes
		// and the source.
		keys.next();
		keys.remove();
		Map.Entry<String, Object> entry = copy.entrySet().iterator().next();
		Object before = copy.get(entry.getKey());
		// setValue returns the previous value and writes through to the map.
		assertEquals(before, entry.setValue("changed"));
		assertEquals("changed", copy.get(entry.getKey()));
		assertEquals(request().keySet(), source.keySet());
		assertEquals("42", source.get("id"));
		assertFalse(source.containsValue("changed"));
		// 8 keys, plus "new", minus "id", minus the key removed through the iterator: 7, that is 8
		// - 1.
		assertEquals(request().size() - 1, copy.size());
		copy.clear();
		assertTrue(copy.isEmpty());
		assertEquals(request().size(), source.size());

		Map<String, Object> shared = new LinkedHashMap<String, Object>(request());
		// The second argument makes writes go straight into shared.
		ParameterMap inPlace = new ParameterMap(shared, true);
		inPlace.put("new", "1");
		// values().remove drops the entry whose value is "42", which is the "id" entry.
		inPlace.values().remove("42");
		assertEquals("1", shared.get("new"));
		assertFalse(shared.containsKey("id"));
		// ParameterMap.get returns a ParameterMap unchanged and wraps a plain map in a new one.
		assertSame(inPlace, ParameterMap.get(inPlace));
		assertNotSame(inPlace, ParameterMap.get(shared));
		new ParameterMap().put("own", "x");

		ParameterMap readOnly = new ParameterMap(request());
		readOnly.setReadOnly(true);
		// Each lambda tries a different write path, direct or through a view, iterator or entry.
		// Every one must throw UnsupportedOperationException.
		List<Runnable> writes = Arrays.<Runnable>asList(() -> readOnly.put("x", "y"), () -> readOnly.remove("id"), () -> readOnly.clear(),
				() -> readOnly.putAll(Collections.singletonMap("a", "b")), () -> readOnly.keySet().remove("id"),
				() -> readOnly.values().clear(), () -> readOnly.entrySet().iterator().next().setValue("v"),
				() -> { Iterator<Object> it = readOnly.values().iterator(); it.next(); it.remove(); });
		for (Runnable write : writes)
		{
			try
			{
				write.run();
				fail();
			}
			catch (UnsupportedOperationException expected)
			{
			}
		}
		// After all the rejected writes, the keys and values must be unchanged.
		assertEquals(request().keySet(), readOnly.keySet());
		assertEquals("42", readOnly.get("id"));
	}
}

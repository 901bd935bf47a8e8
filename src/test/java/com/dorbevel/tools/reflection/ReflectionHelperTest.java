/*
 * Tests ReflectionHelper's type checks, cloning, field and bean access, method lookup and overload
 * ranking, and its enum and generic type helpers. It also tests the code generator's printed
 * output. The nested classes are fixtures. Child adds overloads and fields over a Serializable
 * Base, while Plain is not Serializable, so cloning one of each shows both copy paths. Generator
 * output is captured with StdErr.capture, and line separators are normalized to \n.
 */
package com.dorbevel.tools.reflection;

import static org.junit.Assert.*;

import com.dorbevel.tools.StdErr;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReflectionHelperTest {

	/**
	 * Serializable, so a Child takes cloneObject's deep-copy path.
	 */
	public static class Base implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Found by value 17 through the Child subclass in the constant-name lookup.
		 */
		public static final int CONST_A = 17;
		protected String inherited = "base";

		public String getInherited() { return inherited; }

		/**
		 * Private and declared here, so invoking it through Child needs a superclass search and
		 * access to a private member.
		 */
		private String secret(String prefix) { return prefix + inherited; }

		/**
		 * The pick overloads in Base and Child let overload matching be checked by closeness of
		 * parameter type.
		 */
		public String pick(Object o) { return "object"; }

		public String pick(Number n) { return "number"; }
	}

	public static class Child extends Base {
		private static final long serialVersionUID = 1L;
		protected int count = 3;
		protected List<String> items = new ArrayList<String>();
		/**
		 * Transient and never assigned; only its generic type Map<String, Integer> is read.
		 */
		protected transient Map<String, Integer> typed;

		public int getCount() { return count; }

		public void setCount(int count) { this.count = count; }

		public boolean isActive() { return true; }

		public String pick(Integer i) { return "integer"; }

		/**
		 * For two Integer arguments neither overload is more specific, so matching has to report
		 * them as ambiguous.
		 */
		public void both(Integer a, Number b) { }

		public void both(Number a, Integer b) { }
	}

	/**
	 * Not Serializable, so Plain takes cloneObject's other path.
	 */
	public static class PlainBase {
		protected String inherited = "plain";
	}

	public static class Plain extends PlainBase {
		public static final int MAX = 5;
		protected List<String> items = new ArrayList<String>();
	}

	enum Color { RED, GREEN }

	@Test
	public void typesAndCloning() throws Exception {
		assertTrue(ReflectionHelper.isInstanceOf(new Child(), "java.io.Serializable"));
		assertTrue(ReflectionHelper.isInstanceOf(new Child(), Base.class.getName()));
		assertFalse(ReflectionHelper.isInstanceOf(new Child(), "java.lang.Runnable"));
		// A null object counts as an instance of nothing.
		assertFalse(ReflectionHelper.isInstanceOf((Object) null, "x"));

		Child child = new Child();
		child.items.add("a");
		child.inherited = "changed";
		// The cast picks the Serializable overload; the copy gets its own list but keeps the
		// changed inherited value.
		Child deep = (Child) ReflectionHelper.cloneObject((Serializable) child);
		assertNotSame(child.items, deep.items);
		assertEquals("changed", deep.inherited);
		Plain plain = new Plain();
		plain.items.add("a");
		plain.inherited = "changed";
		// The Object overload shares the list with the original, and the superclass field keeps
		// its initial value "plain", so only fields declared in Plain are copied, by reference.
		Plain shallow = (Plain) ReflectionHelper.cloneObject((Object) plain);
		assertSame(plain.items, shallow.items);
		assertEquals("plain", shallow.inherited);
	}

	@Test
	public void fieldsAndGetters() throws Exception {
		Child child = new Child();
		assertEquals("base", ReflectionHelper.getFieldValue(child, "inherited"));
		// The int field comes back in its string form.
		assertEquals("3", ReflectionHelper.getFieldValueAsString(child, "count"));
		assertNull(ReflectionHelper.getFieldValue(child, "none"));
		ReflectionHelper.setFieldValue(child, "inherited", "set");
		assertEquals("set", child.inherited);
		// The match ignores case: "SE" is found in the field now holding "set".
		assertTrue(ReflectionHelper.containsFieldWithContent(child, "SE"));
		assertFalse(ReflectionHelper.containsFieldWithContent(child, "zzz"));

		assertEquals("getInherited", ReflectionHelper.findGetter(Child.class, "inherited").getName());
		// A boolean property is found through its is-prefixed getter.
		assertEquals("isActive", ReflectionHelper.findGetter(Child.class, "active").getName());
		// An Integer value finds the setter taking a primitive int, and null still finds setCount;
		// a String finds none and throws.
		assertEquals(int.class, ReflectionHelper.findSetter(Child.class, "count", 5).getParameterTypes()[0]);
		assertEquals("setCount", ReflectionHelper.findSetter(Child.class, "count", null).getName());
		try {
			ReflectionHelper.findSetter(Child.class, "count", "text");
			fail();
		} catch (NoSuchMethodException expected) {
		}
		try {
			ReflectionHelper.findGetter(Child.class, "none");
			fail();
		} catch (NoSuchMethodException ex) {
			// The message names the getter name it searched for.
			assertTrue(ex.getMessage(), ex.getMessage().contains("getNone"));
		}
		assertEquals(3, ReflectionHelper.getPropertyByGetter(child, "count"));
		// Unlike findGetter, a missing getter here gives null, and runSetter reports a missing
		// setter with false.
		assertNull(ReflectionHelper.getPropertyByGetter(child, "none"));
		assertTrue(ReflectionHelper.runSetter(child, "setCount", 9));
		assertEquals(9, child.count);
		assertFalse(ReflectionHelper.runSetter(child, "setNone", 9));

		StringWriter out = new StringWriter();
		ReflectionHelper.printBeanGetterValues(new PrintWriter(out), child);
		// Getter names are padded to the same width before the colon.
		assertTrue(out.toString(), out.toString().contains("getCount()     : 9"));
		assertTrue(out.toString(), out.toString().contains("isActive()     : true"));
	}

	@Test
	public void methodsAndRanking() throws Exception {
		// The lookup has to search up to Base and reach a private method.
		assertEquals("xbase", ReflectionHelper.executeMethod(new Child(), "secret", new Class[] { String.class }, new Object[] { "x" }));
		assertEquals(Base.class, ReflectionHelper.getMethod(Child.class, "secret", new Class[] { String.class }).getDeclaringClass());
		try {
			ReflectionHelper.getMethod(Child.class, "none", new Class[0]);
			fail();
		} catch (NoSuchMethodException expected) {
		}
		Child child = new Child();
		// For an Integer argument Child's pick(Integer) wins. Starting from Base, only
		// pick(Number) and pick(Object) are seen, and Number is one step closer.
		assertEquals("integer", ReflectionHelper.getMatchingMethod(Child.class, "pick", new Object[] { 1 }).invoke(child, 1));
		assertEquals("number", ReflectionHelper.getMatchingMethod(Base.class, "pick", new Object[] { 1 }).invoke(child, 1));
		assertEquals("object", ReflectionHelper.getMatchingMethod(Base.class, "pick", new Class[] { Object.class }).invoke(child, "s"));
		// A String fits only pick(Object).
		assertEquals("object", ReflectionHelper.getMatchingMethod(Child.class, "pick", new Object[] { "s" }).invoke(child, "s"));
		try {
			ReflectionHelper.getMatchingMethod(Child.class, "both", new Object[] { 1, 2 });
			fail();
		} catch (NoSuchMethodException ex) {
			// The message gives the class, the method name and the argument classes.
			assertEquals("ambigous method signature: " + Child.class.getName() + ".both(java.lang.Integer,java.lang.Integer", ex.getMessage());
		}
		// The difference counts steps up the hierarchy: Integer to Number is 1 and to Object is 2.
		// ArrayList implements List directly, so that is 1, and unrelated classes give -1.
		assertEquals(0, ReflectionHelper.getClassHierarchyDifference(Number.class, Number.class));
		assertEquals(1, ReflectionHelper.getClassHierarchyDifference(Number.class, Integer.class));
		assertEquals(2, ReflectionHelper.getClassHierarchyDifference(Object.class, Integer.class));
		assertEquals(1, ReflectionHelper.getClassHierarchyDifference(List.class, ArrayList.class));
		assertEquals(-1, ReflectionHelper.getClassHierarchyDifference(String.class, Integer.class));
		assertEquals("CONST_A", ReflectionHelper.getStaticConstantName(Child.class, 17));
		assertNull(ReflectionHelper.getStaticConstantName(Child.class, 99));
	}

	@Test
	public void enumsAndGenericTypes() throws Exception {
		assertArrayEquals(new Color[] { Color.RED, Color.GREEN }, ReflectionHelper.getEnumValues(Color.class));
		assertArrayEquals(new String[] { "RED", "GREEN" }, ReflectionHelper.getEnumNames(Color.class));
		java.lang.reflect.Type listType = Child.class.getDeclaredField("items").getGenericType();
		java.lang.reflect.Type mapType = Child.class.getDeclaredField("typed").getGenericType();
		// Index 0 is the raw type and higher indexes are the type arguments in order, so for
		// Map<String, Integer> index 2 is Integer.
		assertEquals(List.class, ReflectionHelper.getComponentType(listType, 0));
		assertEquals(String.class, ReflectionHelper.getComponentType(listType, 1));
		assertEquals(Integer.class, ReflectionHelper.getComponentType(mapType, 2));
		// For an array class, index 1 is the component type.
		assertEquals(String.class, ReflectionHelper.getComponentType(String[].class, 1));
		assertEquals(List.class, ReflectionHelper.getClassForType(listType));
		// Primitive types map to their wrapper classes.
		assertEquals(Integer.class, ReflectionHelper.getObjectClassForType(int.class));
		assertNull(ReflectionHelper.getClassForType(null));
		try {
			// A plain class has no type arguments, so index 1 is out of range.
			ReflectionHelper.getComponentType(String.class, 1);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void codeGenerator() throws Exception {
		// Only Child's own instance fields count and items appear; the static fields, the
		// transient map and Base's field do not.
		assertEquals("count=cgi.getParameter(\"count\",count);\nitems=cgi.getParameter(\"items\",items);\n",
				StdErr.capture(() -> ReflectionCodeGenerator.generateCGICode(Child.class)).replace(System.lineSeparator(), "\n"));
		// Base's mapping lists only its instance field; its static fields are left out.
		assertEquals("<property name=\"inherited\"/>\n",
				StdErr.capture(() -> ReflectionCodeGenerator.generateHibernateMapping(Base.class)).replace(System.lineSeparator(), "\n"));
	}
}

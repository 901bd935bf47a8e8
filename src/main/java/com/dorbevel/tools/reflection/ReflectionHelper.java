/*
 * Reflection utilities that look up fields, methods, getters and setters by name across a class
 * and its superclasses, read and write fields regardless of access modifiers, invoke methods, copy
 * objects, print bean getter values and resolve generic type arguments. Most lookups try the given
 * class first and recurse through getSuperclass() until a match or the top of the hierarchy.
 * getMatchingMethod builds on getMethod and then on _getMatchingMethod, which ranks candidates
 * with getClassHierarchyDifference. Many read helpers swallow exceptions and return null or false
 * instead of throwing.
 */
package com.dorbevel.tools.reflection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class ReflectionHelper {

	/**
	 * Returns false for a null object; otherwise the name check runs on the object's runtime
	 * class.
	 */
	public static boolean isInstanceOf(Object o, String classOrInterface) {
		if (o == null)
			return false;
		return isInstanceOf(o.getClass(), classOrInterface);
	}

	/**
	 * Compares fully qualified names, searching the class, then each directly implemented
	 * interface recursively, then the superclass chain until it reaches null. Example: an Integer
	 * matches "java.lang.Comparable" through its interfaces and "java.lang.Number" through its
	 * superclass.
	 */
	public static boolean isInstanceOf(Class c, String classOrInterface) {
		if (c == null)
			return false;
		if (c.getName().equals(classOrInterface))
			return true;
		Class[] interfaces = c.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (isInstanceOf(interfaces[i], classOrInterface))
				return true;
		}

		if (isInstanceOf(c.getSuperclass(), classOrInterface))
			return true;
		return false;
	}

	/**
	 * Creates a deep copy by serializing and deserializing the object.
	 */
	public static Object cloneObject(Serializable object) {
		// Overloads are chosen by the argument's static type: a reference typed as Serializable
		// comes here for a deep copy, one typed as Object goes to the shallow field copy below.
		// Every object reachable from the argument must be serializable; any failure is printed to
		// System.out and null is returned.
		try {
			// Write the object out to a byte array
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bOut);
			out.writeObject(object);
			out.flush();
			// The bytes are taken after flush() so that the buffered object data has reached the
			// byte array before it is read back.
			byte[] data = bOut.toByteArray();
			out.close();
			// Make an input stream from the byte array and read
			// a copy of the object back in.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object copy = in.readObject();
			in.close();
			return copy;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Creates a shallow copy by copying the declared fields into a new instance.
	 */
	public static Object cloneObject(Object object) throws IllegalAccessException, InstantiationException, NoSuchFieldException {
		// Needs a no-argument constructor reachable through newInstance(); only fields declared by
		// the runtime class itself are copied, not those of its superclasses, and each value is
		// shared by reference rather than copied.
		Class clazz = object.getClass();
		// try the default constructor:
		Object newObject = clazz.newInstance();

		Field[] fields = clazz.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				// getFieldValue yields null when a read fails, so such a field is set to null in
				// the copy instead of stopping the copy here.
				Object value = ReflectionHelper.getFieldValue(object, field.getName());
				ReflectionHelper.setFieldValue(newObject, field.getName(), value);
			}
		}
		return newObject;
	}

	/**
	 * Returns null both for a null value and for a failed lookup, since getFieldValue does not
	 * distinguish the two.
	 */
	public static String getFieldValueAsString(Object source, String fieldName) {
		Object value = getFieldValue(source, fieldName);
		return (value == null ? null : value.toString());
	}

	public static Object getFieldValue(Object source, String fieldName) {
		// Finds the field in the class or any superclass via getField and forces access; a missing
		// field, a null source or any other failure returns null, the same as a field holding
		// null.
		try {
			Field fld = getField(source.getClass(), fieldName);
			if (!fld.isAccessible())
				fld.setAccessible(true);

			return fld.get(source);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Like Class.getDeclaredField(String) but search recursively in superclasses.
	 */
	public static Field getField(Class c, String name) throws NoSuchFieldException {
		// Walks up one superclass per recursion; once the search passes Object, the
		// NoSuchFieldException from that last level is rethrown.
		try {
			return c.getDeclaredField(name);
		} catch (NoSuchFieldException ex) {
			c = c.getSuperclass();
			if (c == null)
				throw ex;
			return getField(c, name);
		}
	}

	/**
	 * Needs a non-null object and query; matching is a case-insensitive substring search over
	 * toString() of every declared field, static ones included, in the class and each superclass.
	 * An empty query matches as soon as any field is non-null, since indexOf("") is 0.
	 */
	public static boolean containsFieldWithContent(Object o, String query) {
		return containsFieldWithContent(o, o.getClass(), query);
	}

	private static boolean containsFieldWithContent(Object o, Class clazz, String query) {
		query = query.toLowerCase();
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (!field.isAccessible())
				field.setAccessible(true);
			// Fields whose read fails are skipped silently and the search continues with the next
			// field.
			try {
				Object value = field.get(o);
				if (value != null && value.toString().toLowerCase().indexOf(query) > -1)
					return true;
			} catch (Exception e) {
			}
		}
		clazz = clazz.getSuperclass();
		if (clazz != null) {
			return containsFieldWithContent(o, clazz, query);
		}
		return false;
	}

	public static void printBeanGetterValues(PrintWriter out, Object o) {
		printBeanGetterValues(out, o, 0);
	}

	/**
	 * Prints out the values of all "getters" (all public accessor methods of a class that do not take a parameters).
	 */
	public static void printBeanGetterValues(PrintWriter out, Object o, int extraIndent) {
		// Collects all public zero-argument instance methods named get* or is*, inherited ones
		// included, except getClass; getMethods() returns them in no particular order, so the
		// printed order may vary.
		Method[] methods = o.getClass().getMethods();
		Object[] noParams = new Object[0];
		// count the longest method name:
		ArrayList<String> names = new ArrayList<String>(methods.length);
		ArrayList<Object> values = new ArrayList<Object>(methods.length);
		// The first pass invokes every getter and records the longest name so the second pass can
		// pad names and align the colons. Example: getName (7) and isActive (8) give maxLength 8,
		// so getName() gets one space of padding.
		int maxLength = 0;
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (Modifier.isStatic(m.getModifiers()))
				continue;
			if (m.getParameterTypes().length > 0)
				continue;
			String name = m.getName();
			if (name.equals("getClass"))
				continue;
			if (!(name.startsWith("get") || name.startsWith("is")))
				continue;

			maxLength = Math.max(maxLength, name.length());
			names.add(name);
			try {
				values.add(m.invoke(o, noParams));
			} catch (Exception ex) {
				// A getter that throws contributes its exception text, which is then printed like
				// any other String value.
				values.add(ex.toString());
			}
		}

		int count = names.size();
		for (int i = 0; i < count; i++) {
			String name = names.get(i);
			for (int j = 0; j < extraIndent; j++)
				out.print(" ");
			out.print(name);
			out.print("()");
			for (int j = name.length(); j < maxLength; j++) {
				out.print(" ");
			}
			out.print(" : ");
			Object value = values.get(i);
			if (value == null)
				out.println("null");
			else if (value.equals(o)) {
				// A getter returning the bean itself is skipped to avoid infinite recursion; its
				// name and separator are already printed, so only the line is ended.
				out.println();
				continue;
			} else if (value instanceof Enumeration) {
				out.print("[");
				// The enumeration is consumed while printing, so the enumeration object returned
				// by the getter is exhausted afterwards.
				Enumeration e = (Enumeration) value;
				while (e.hasMoreElements()) {
					out.print(e.nextElement());
					if (e.hasMoreElements())
						out.print(", ");
				}
				out.println("]");
			} else if (value instanceof Map) {
				Map map = (Map) value;
				out.print("[");
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					out.print(key);
					out.print("=");
					out.print(map.get(key));
					if (it.hasNext()) {
						out.print(", ");
					}
				}
				out.println("]");
			} else if (value instanceof String || value instanceof Integer || value instanceof Boolean)
				out.println(value);
			else {
				// Any other type, such as Long or Double, is expanded by recursing into its own
				// getters; the indent maxLength + extraIndent + 5 adds the 2 characters of "()"
				// and the 3 of " : ", so nested lines start under this value's column.
				out.println(value.getClass().getName() + ":");
				printBeanGetterValues(out, value, maxLength + extraIndent + 5);
			}
		}
		out.flush();
	}

	public static boolean runSetter(Object target, String methodName, int value) {
		// Looks for a method taking exactly a primitive int, not Integer, through executeMethod;
		// returns false on any failure, including a missing method or an exception thrown by the
		// setter itself.
		try {
			executeMethod(target, methodName, new Class[] { int.class }, new Object[] { new Integer(value) });
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Reflectionhelper to execute methods. Also works on private and protected methods.
	 */
	public static Object executeMethod(Object target, String methodName, Class[] paramTypes, Object[] params) throws NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {
		// getMethod matches declared parameter types exactly and searches superclasses, so private
		// methods of an ancestor are found as well.
		Method m = getMethod(target.getClass(), methodName, paramTypes);
		try {
			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			return m.invoke(target, params);
		} finally {
			if (!m.isAccessible()) {
				m.setAccessible(false);
			}
		}
	}

	/**
	 * Like Class.getDeclaredMethod(String, Class[]) but searches in superclasses recursively.
	 */
	public static Method getMethod(Class clazz, String methodName, Class[] paramTypes) throws NoSuchMethodException {
		// Tries the class's own declared methods first, then recurses to the superclass; if no
		// ancestor has the method, the exception from the starting class is rethrown.
		try {
			return clazz.getDeclaredMethod(methodName, paramTypes);
		} catch (NoSuchMethodException e) {
			Class superclazz = clazz.getSuperclass();
			if (superclazz != null) {
				try {
					return getMethod(superclazz, methodName, paramTypes);
				} catch (NoSuchMethodException inner) {
					// ignore...
				}
			}
			throw e;
		}
	}

	public static Method getMatchingMethod(Class clazz, String methodName, Class[] paramTypes) throws NoSuchMethodException {
		// An exact signature match wins; only when none exists is the best-ranked compatible
		// method searched, with Integer.MAX_VALUE meaning no candidate yet. If that also finds
		// nothing, the exact lookup's exception is thrown.
		try {
			return getMethod(clazz, methodName, paramTypes);
		} catch (NoSuchMethodException e) {
			Method m = _getMatchingMethod(clazz, methodName, paramTypes, Integer.MAX_VALUE, null);
			if (m == null) {
				throw e;
			}
			return m;
		}
	}

	public static Method getMatchingMethod(Class clazz, String methodName, Object[] paramValues) throws NoSuchMethodException {
		// Argument types come from the runtime classes, so primitive values arrive as wrapper
		// types (5 becomes Integer) and null stays null; the ranking step handles both.
		Class[] paramTypes = new Class[paramValues.length];
		for (int i = 0; i < paramValues.length; i++) {
			Object value = paramValues[i];
			paramTypes[i] = (value == null ? null : value.getClass());
		}
		return getMatchingMethod(clazz, methodName, paramTypes);
	}

	protected static Method _getMatchingMethod(Class clazz, String methodName, Class[] paramTypes, int currentBestRank, Method currentBestMethod)
			throws NoSuchMethodException {
		// Ranks each method with the same name and parameter count by summing, per parameter, the
		// hierarchy steps from the argument type up to the parameter type; the lowest sum wins.
		Method[] methods = clazz.getDeclaredMethods();
		int localBestRank = Integer.MAX_VALUE;
		methods:
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			Class[] params = m.getParameterTypes();
			if (params.length != paramTypes.length || !m.getName().equals(methodName))
				continue;

			// Example: with an Integer argument, m(Number) sums 1 and m(Object) sums 2, so
			// m(Number) is chosen.
			int difference = 0;
			for (int j = 0; j < params.length; j++) {
				// Negative means the argument type is not assignable, which disqualifies the method;
				// a null argument and a primitive parameter are skipped instead.
				int diff = getClassHierarchyDifference(params[j], paramTypes[j]);
				// Since no class chain reaches a primitive type, a primitive parameter adds 0 for
				// any non-null argument.
				if (diff >= 0)
					difference += diff;
				else if (paramTypes[j] != null && !params[j].isPrimitive())
					continue methods;
			}
			// Only a tie with the lowest sum seen so far in this class counts as ambiguous; a tie
			// with a superclass method or with a rank already beaten does not.
			if (difference == localBestRank) {
				// duplicate difference... throw exception
				StringBuilder sb = new StringBuilder("ambigous method signature: ");
				sb.append(clazz.getName()).append('.').append(methodName).append('(');
				for (int x = 0; x < paramTypes.length; x++) {
					if (x > 0)
						sb.append(',');
					sb.append(paramTypes[x] == null ? "null" : paramTypes[x].getName());
				}

				throw new NoSuchMethodException(sb.toString());
			}
			if (difference < localBestRank)
				localBestRank = difference;

			// currentBestRank carries the best rank across the whole walk and is replaced only on
			// a strictly lower sum, so a subclass method beats an equally ranked superclass
			// method.
			if (difference < currentBestRank) {
				currentBestRank = difference;
				currentBestMethod = m;
			}

		}

		// Continues in the superclass with the best so far; a final null means no compatible
		// method exists anywhere in the hierarchy.
		clazz = clazz.getSuperclass();
		if (clazz != null) {
			currentBestMethod = _getMatchingMethod(clazz, methodName, paramTypes, currentBestRank, currentBestMethod);
		}

		return currentBestMethod;
	}

	/**
	 * Returns how many steps lead up from subclass to superclassOrInterface, or -1 when none do or
	 * subclass is null. Equal classes give 0; Integer to Number gives 1 and Integer to Object
	 * gives 2. For an interface target, the first directly implemented interface that reaches it
	 * decides, plus one step, before superclasses are tried.
	 */
	public static int getClassHierarchyDifference(Class superclassOrInterface, Class subclass) {
		if (subclass == null) {
			return -1;
		} else if (superclassOrInterface.equals(subclass))
			return 0;
		else if (superclassOrInterface.equals(Object.class) && subclass.isInterface()) {
			// Interfaces have no superclass, so without this case an interface-typed argument
			// could never reach an Object parameter.
			return 1;
		} else if (superclassOrInterface.isInterface()) {
			Class[] interfaces = subclass.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				int diff = getClassHierarchyDifference(superclassOrInterface, interfaces[i]);
				if (diff >= 0)
					return diff + 1;
			}

		}

		// When the target is a primitive type, the climb ends at Object's null superclass and
		// yields -1.
		int diff = getClassHierarchyDifference(superclassOrInterface, subclass.getSuperclass());
		if (diff >= 0)
			return diff + 1;
		return -1;
	}

	public static String getStaticConstantName(Class onClass, int value) {
		// Boxes to Integer, so only constants whose value is an Integer match; a long or short
		// constant with the same number does not, because Integer.equals requires an Integer.
		return getStaticConstantName(onClass, new Integer(value));
	}

	/**
	 * 
	 * @param onClass -
	 *            the class to search the field
	 * @param value -
	 *            the value of the static constant to search the field for
	 * @return the name of the field that contains a static field with the given value
	 */
	public static String getStaticConstantName(Class onClass, Object value) {
		// Reads each declared field with the class object as the instance: static fields ignore
		// that argument, while instance fields fail and are skipped, so only static fields can
		// match. The first match in getDeclaredFields() order is returned, else the superclass is
		// searched; null results if nothing matches, including when value is null.
		Field[] fields = onClass.getDeclaredFields();
		// General fields analyse
		for (int i = 0; i < fields.length; i++) {
			Field fld = fields[i];

			fld.setAccessible(true);
			try {
				if (!value.equals(fld.get(onClass)))
					continue;
				return fld.getName();
			} catch (Exception e) {
			}
		}

		onClass = onClass.getSuperclass();
		if (onClass != null) {
			return getStaticConstantName(onClass, value);
		}
		return null;
	}

	public static void setFieldValue(Object target, String fieldName, Object value) throws NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
		// Unlike getFieldValue, lookup and write failures propagate to the caller; the field may
		// be declared in any superclass.
		Field fld = getField(target.getClass(), fieldName);
		fld.setAccessible(true);
		fld.set(target, value);
	}

	/**
	 * 
	 * @param clazz -
	 *            the class that has the getter
	 * @param propertyName -
	 *            the internal name of the property without the get-/is- prefix (like lastName for attribute getLastName())
	 * @return the getter Method object
	 */
	public static Method findGetter(Class clazz, String propertyName) throws NoSuchMethodException {
		// Tries the get prefix first, then is; if both fail, the exception from the get attempt is
		// thrown. Example: property active finds getActive() if present, otherwise isActive().
		try {
			return findGetter(clazz, propertyName, "get");
		} catch (NoSuchMethodException ex) {
			try {
				return findGetter(clazz, propertyName, "is");
			} catch (NoSuchMethodException ex2) {
				throw ex;
			}
		}

	}

	public static Method findGetter(Class clazz, String propertyName, String prefix) throws NoSuchMethodException {
		// Capitalizes only the first character, so lastName becomes getLastName; an empty property
		// name throws StringIndexOutOfBoundsException from substring.
		String getterName = prefix + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
		return ReflectionHelper._findGetter(clazz, getterName);
	}

	protected static Method _findGetter(Class c, String getterName) throws NoSuchMethodException {
		// Only a method with no parameters matches, of any visibility, searched from c upward; the
		// exception from the class first asked is rethrown when no ancestor has the method.
		try {
			return c.getDeclaredMethod(getterName);
		} catch (NoSuchMethodException ex) {
			c = c.getSuperclass();
			if (c != null) {
				try {
					return _findGetter(c, getterName);
				} catch (NoSuchMethodException ex2) {
				}
			}
			throw ex;
		}
	}

	public static Method findSetter(Class clazz, String propertyName, Object value) throws NoSuchMethodException {
		String setterName = "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);

		// A null value leaves the argument type unknown, so the setter is then chosen by name and
		// parameter count alone.
		Class argType = (value == null ? null : value.getClass());
		return _findSetter(clazz, setterName, argType);
	}

	protected static Method _findSetter(Class c, String setterName, Class argType) throws NoSuchMethodException {
		// The first one-parameter method with the right name whose parameter type, boxed via
		// getObjectClassForType, accepts argType is returned; an Integer value matches
		// setCount(int) because int maps to Integer. When this class has no match, the thrown
		// NoSuchMethodException is caught by the same try, which moves on to the superclass.
		try {
			Method[] methods = c.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equals(setterName)
						&& m.getParameterTypes().length == 1) {
					if (argType == null)
						return m; // TODO check more precisely
					// the first setter whose parameter type accepts the argument type:
					Class setterArgType = m.getParameterTypes()[0];
					setterArgType = getObjectClassForType(setterArgType);
					if (setterArgType.isAssignableFrom(argType))
						return m;
				}
			}
			throw new NoSuchMethodException(c.getName() + "." + setterName + "(" + (argType == null ? "null" : argType.getName()) + ")");
		} catch (NoSuchMethodException ex) {
			c = c.getSuperclass();
			if (c != null) {
				try {
					return _findSetter(c, setterName, argType);
				} catch (NoSuchMethodException ex2) {
				}
			}
			throw ex;
		}
	}

	/**
	 * void.class is primitive but not listed, so it is returned unchanged like every reference
	 * type.
	 */
	public static Class getObjectClassForType(Class c) {
		if (!c.isPrimitive())
			return c;
		if (c == boolean.class)
			return Boolean.class;
		else if (c == byte.class)
			return Byte.class;
		else if (c == char.class)
			return Character.class;
		else if (c == short.class)
			return Short.class;
		else if (c == int.class)
			return Integer.class;
		else if (c == long.class)
			return Long.class;
		else if (c == float.class)
			return Float.class;
		else if (c == double.class)
			return Double.class;
		return c;
	}

	/**
	 * ONLY java5 compliant!
	 * 
	 * @return <code>T[] myEnum.values()</code> of the given enum class
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T[] getEnumValues(Class<T> enumClass) {
		try {
			// Invokes the public static values() method with a null target, which works because
			// the method is static; any failure is rethrown wrapped in a RuntimeException.
			return (T[]) enumClass.getMethod("values").invoke(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static <T extends Enum<T>> String[] getEnumNames(Class<T> enumClass) {
		T[] values = getEnumValues(enumClass);
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Uses name(), the declared constant name, not toString(), which an enum may override.
			names[i] = values[i].name();
		}
		return names;
	}

	public static Object getPropertyByGetter(Object source, String propertyName) {
		try {
			// Any failure, from a null source, a missing getter or an exception inside the getter,
			// returns null, the same as a getter returning null.
			Method getter = findGetter(source.getClass(), propertyName);
			getter.setAccessible(true);
			return getter.invoke(source);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Answers for class <code>ParamClass&lt;T1,T2&gt;</code> the following:
	 * How to define <code>ParamClass&lt;Double, Integer&gt;</code> in a class like this: <br>
	 * 
	 * <pre>
	 * class ClassExtendingLikeThis extends ParamClass&lt;Double, Integer&gt; {
	 * }
	 * </pre>
	 * 
	 * @param type the generic type, e.g. the generic superclass of <code>ClassExtendingLikeThis</code>
	 * @param componentNumber 0 for the raw class, 1 for <code>Double</code>, 2 for <code>Integer</code>
	 * @return the type of the component, Double for componentNumber=1, Integer for 2
	 */
	public static Type getComponentType(Type type, int componentNumber) {
		// Example: for the parameterized type Map<String, Integer>, 0 gives Map, 1 gives String
		// and 2 gives Integer, because component n reads type argument n - 1. A plain class
		// supports only 0, or 1 for an array's element type; other numbers throw
		// ArrayIndexOutOfBoundsException, as does an index past the type arguments. Other Type
		// kinds throw IllegalArgumentException.
		if (type instanceof Class) {
			Class c = (Class) type;
			if (componentNumber == 0)
				return c;
			if (c.isArray() && componentNumber == 1)
				return c.getComponentType();
			throw new ArrayIndexOutOfBoundsException(componentNumber);
		} else if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			if (componentNumber == 0)
				return pt.getRawType();
			else
				return pt.getActualTypeArguments()[componentNumber - 1];
		}

		throw new IllegalArgumentException("Unimplemented: " + type.getClass());
	}

	public static Class<?> getClassForType(Type type) {
		// Null maps to null; a parameterized type resolves through its raw type, so List<String>
		// gives List, and other Type kinds throw IllegalArgumentException.
		if (type == null)
			return null;

		else if (type instanceof Class)
			return (Class<?>) type;
		else if (type instanceof ParameterizedType) {
			return getClassForType((((ParameterizedType) type).getRawType()));
		} else
			throw new IllegalArgumentException("Unimplemented: " + type.getClass());
	}
}

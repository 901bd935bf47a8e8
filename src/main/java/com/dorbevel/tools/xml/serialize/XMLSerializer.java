/*
 * Turns objects into SAX events and XML back into objects, using reflection on fields in both
 * directions. Writing starts from toXML, which handles XMLSerializable objects, Long, Integer,
 * String, List and StringMap values and nests each field as an element named after the field.
 * Reading parses the input into a DOM with fromXML and then either fills an existing root object
 * or builds a new one, with getObject choosing how to convert each element from the declared field
 * type. Both directions share one naming rule: an unnamed object's element is its simple class
 * name, and its package comes from a "package" attribute or from defaultPackage.
 */
package com.dorbevel.tools.xml.serialize;

import com.dorbevel.tools.collections.StringMap;
import com.dorbevel.tools.reflection.ReflectionHelper;
import com.dorbevel.tools.xml.DOMHelper;
import com.dorbevel.tools.xml.SAXHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serializes and parses an XMLObject.
 */
public class XMLSerializer extends DefaultHandler {
	
	
	public static void toXML(Object o, ContentHandler target, String defaultPackage) throws XMLSerializationException {
		toXML(o, new SAXHelper(target), defaultPackage);
	}
	
	/**
	 * The startDocument and endDocument calls bracket the whole tree, and any SAXException from
	 * the target is rethrown as an XMLSerializationException.
	 */
	public static void toXML(Object o, SAXHelper target, String defaultPackage) throws XMLSerializationException {
		try {
			target.startDocument();
			toXML(null,o,target, defaultPackage);
			target.endDocument();
		} catch (SAXException ex) {
			throw new XMLSerializationException(ex);
		}
	}

	/**
	 * objectName is null for the top-level object and for list items, and a field name otherwise.
	 * A null object writes nothing, so null fields are left out of the XML.
	 */
	private static void toXML(String objectName, Object o, SAXHelper target, String defaultPackage) throws XMLSerializationException, SAXException {
		if (null == o) {
			return;
		}
		Class c = o.getClass();
		if (o instanceof XMLSerializable) {
			String packageName = null;
			// Example: class com.x.Foo with defaultPackage "com.x" gives element Foo and a null
			// package, while with defaultPackage "" it gives Foo and package "com.x".
			if (null == objectName) {
				objectName = c.getName();
				int pos = objectName.lastIndexOf(".");
				// A class with no package is rejected here because reading resolves a name against
				// the package attribute or defaultPackage, so it could only round-trip when
				// defaultPackage is empty.
				if (pos < 0 && defaultPackage.length() > 0) {
					throw new XMLSerializationException("Classes without package are not supported " +	"if serializing with a non-empty default package.");
				} else if (pos > -1) {
					packageName = objectName.substring(0, pos);
					objectName = objectName.substring(pos + 1);
				}
				if (null != packageName && packageName.equals(defaultPackage)) {
					packageName = null;
				}
			}
			target.startElement(objectName, target.atts().add("package", packageName));
			serializeChildren(o, c, target, defaultPackage);
			target.endElement(objectName);
		} else if (o instanceof Long || o instanceof Integer || o instanceof String) {
			if (null == objectName) {
				throw new XMLSerializationException("BUG: Object without name found.");
			}
			target.elementWithText(objectName, o.toString());
		} else if (o instanceof List) {
			if (null == objectName) {
				throw new XMLSerializationException("BUG: Object without name found.");
			}
			target.startElement(objectName);
			List l = (List) o;
			Iterator i = l.iterator();
			while (i.hasNext()) {
				// Items are written without a name, so each item must be XMLSerializable or this
				// call throws; null items are skipped.
				toXML(null, i.next(), target, defaultPackage);
			}
			target.endElement(objectName);
		} else if (o instanceof StringMap) {
			if (null == objectName) {
				throw new XMLSerializationException("BUG: Object without name found.");
			}
			target.startElement(objectName);
			StringMap m = (StringMap) o;
			Iterator i = m.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				String value = m.getString(key);
				// Each entry becomes an element named "element" with the key as its attribute and
				// the value as its text, which getObject reads back by the "key" attribute.
				target.elementWithText("element", value, target.atts().add("key", key));
			}
			target.endElement(objectName);
		} else {
			throw new XMLSerializationException("Unsupported type: " + c.getName());
		}
	}

	/**
	 * Writes the fields of c, then recurses to its superclass until getSuperclass returns null, so
	 * subclass fields come before inherited ones; static and transient fields are skipped.
	 */
	private static void serializeChildren(Object o, Class c, SAXHelper target, String defaultPackage) throws SAXException, XMLSerializationException {
		if (null == c) {
			return;
		}
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			int modifiers = fields[i].getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
				continue;
			}
			// Makes private fields readable; without this, field.get would throw
			// IllegalAccessException.
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			try {
				toXML(field.getName(), field.get(o), target, defaultPackage);
			} catch (IllegalAccessException e) {
				throw new XMLSerializationException("Unable to read field " + field, e);
			}
		}
		serializeChildren(o, c.getSuperclass(), target, defaultPackage);
	}

	public static Object fromXML(String source, String defaultPackage) throws SAXException, XMLSerializationException, IOException {
		// The text is read as its UTF-8 bytes, the encoding of XML without a declaration.
		return (fromXML(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), defaultPackage));
	}

	public static Object fromXML(InputStream source, String defaultPackage) throws SAXException, XMLSerializationException, IOException {
		return (fromXML(null, source, defaultPackage));
	}

	/**
	 * When root is non-null, the document element's children fill root's fields and the root
	 * element's own name is not checked against root's class.
	 */
	public static Object fromXML(Object root, InputStream source, String defaultPackage) throws XMLSerializationException {
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are never needed for serialized objects
			df.setFeature("http://xml.org/sax/features/external-general-entities", false);
			df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = df.newDocumentBuilder();
			Document doc = parser.parse(source);
			if (null != root) {
				fillProperties(root, doc.getDocumentElement(), defaultPackage);
				return root;
			} else {
				return (buildObjectTree(doc.getDocumentElement(), defaultPackage));
			}
		} catch (ParserConfigurationException e) {
			throw new XMLSerializationException("Unable to get a SAX parser", e);
		} catch (FactoryConfigurationError e) {
			throw new XMLSerializationException("Unable to get a SAX parser", e);
		} catch (SAXException ex) {
			// An XMLSerializationException that arrives wrapped in a SAXException is unwrapped, so
			// callers see the original error.
			if (ex.getCause() instanceof XMLSerializationException) {
				throw ((XMLSerializationException) ex.getCause());
			} else {
				throw new XMLSerializationException(ex);
			}
		} catch (XMLSerializationException ex) {
			throw (ex);
		} catch (Exception ex) {
			throw new XMLSerializationException(ex);
		}
	}

	private static String getAttribute(Element e, String name, String def) {
		Attr at = e.getAttributeNode(name);
		return (null == at) ? def : at.getValue();
	}

	private static Object buildObjectTree(Element e, String defaultPackage) throws Exception {
		return (getObject(null, e, defaultPackage));
	}

	private static String toText(Node node) {
		StringBuffer sb = new StringBuffer();
		toText(sb, node);
		return (sb.toString());
	}

	/**
	 * Only TEXT_NODE values are collected, recursing through child elements, so CDATA sections and
	 * comments add nothing to the result.
	 */
	private static void toText(StringBuffer sb, Node node) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			sb.append(node.getNodeValue());
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < (nodes.getLength()); i++) {
				toText(sb, nodes.item(i));
			}
		}
	}

	/**
	 * Each child element names a field of o, and its value is built from that field's declared
	 * type. Non-element children such as whitespace are skipped, and a repeated element overwrites
	 * the value set by an earlier one.
	 */
	private static void fillProperties(Object o, Node node, String defaultPackage) throws Exception {
		NodeList nodes = node.getChildNodes();
		Class c = o.getClass();
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Field field = ReflectionHelper.getField(c, node.getNodeName());
				if (!field.isAccessible()) {
					field.setAccessible(true);
				}
				Class type = field.getType();
				field.set(o, getObject(type, node, defaultPackage));
			}
		}
	}

	private static Object getObject(Class type, Node node, String defaultPackage) throws Exception {
		// With no declared type, the class comes from the element name. Example: <Foo> with no
		// package attribute and defaultPackage "com.x" loads com.x.Foo, and with defaultPackage ""
		// it loads Foo. The class is loaded without running its static initializers.
		if (null == type) {
			String packageName = getAttribute((Element) node, "package", defaultPackage);
			if (packageName.length() > 0) {
				packageName += ".";
			}
			type = Class.forName(packageName + node.getNodeName(), false, XMLSerializer.class.getClassLoader());
			if (!XMLSerializable.class.isAssignableFrom(type)) {
				throw new XMLSerializationException("Unsupported type: " + type.getName());
			}
		}
		if (XMLSerializable.class.isAssignableFrom(type)) {
			// A no-argument constructor is required, and it may be private.
			Constructor co = type.getDeclaredConstructor();
			if (!co.isAccessible()) {
				co.setAccessible(true);
			}
			Object o = co.newInstance();
			fillProperties(o, node, defaultPackage);
			return (o);
		} else if (type.equals(String.class)) {
			return (toText(node));
		} else if (type.equals(Long.class) || type.equals(long.class)) {
			// Example: text "42" gives 42L. Text that is empty or has surrounding whitespace
			// throws NumberFormatException, which fromXML wraps in an XMLSerializationException.
			return (new Long(toText(node)));
		} else if (type.equals(Integer.class) || type.equals(int.class)) {
			return (new Integer(toText(node)));
		} else if (List.class.isAssignableFrom(type)) {
			List list = new LinkedList();
			fillList(list, node, defaultPackage);
			return (list);
		} else if (type.equals(StringMap.class)) {
			StringMap map = new StringMap();
			NodeList elements = node.getChildNodes();
			for (int i = 0; i < elements.getLength(); i++) {
				Node n = elements.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;
					// The child element's name is not checked; only its "key" attribute and its
					// text are used.
					map.put(el.getAttribute("key"), DOMHelper.getNodeText(el));
				}
			}
			return (map);
		} else {
			throw new XMLSerializationException("Unsupported type: " + type.getName());
		}
	}

	/**
	 * Items have no field type, so each child element is resolved by its own name and package,
	 * matching how toXML writes unnamed list items.
	 */
	private static void fillList(List<Object> l, Node e, String defaultPackage) throws Exception {
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				l.add(getObject(null, node, defaultPackage));
			}
		}
	}
}

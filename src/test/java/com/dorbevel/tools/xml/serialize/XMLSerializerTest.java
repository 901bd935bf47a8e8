/*
 * Tests that XMLSerializer writes XMLSerializable objects as XML through a SAX serializer and
 * reads them back from a string, from a byte stream, or into a given root object. Element names
 * are simple class names resolved against a default package, unless a package attribute names
 * another one. Fields become child elements, a list holds typed children and a StringMap becomes
 * keyed element entries. Person, Address and Unsupported at the end of the file are the fixtures.
 */
package com.dorbevel.tools.xml.serialize;

import static org.junit.Assert.*;

import com.dorbevel.tools.collections.StringMap;
import com.dorbevel.tools.xml.SimpleSAXToStringSerializer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XMLSerializerTest {

	/**
	 * The default package passed to every call; classes in it are written without a package
	 * attribute.
	 */
	private static final String PKG = "com.dorbevel.tools.xml.serialize";

	private static String toXML(Object o, String defaultPackage) throws Exception {
		SimpleSAXToStringSerializer out = new SimpleSAXToStringSerializer();
		XMLSerializer.toXML(o, out, defaultPackage);
		return out.toString();
	}

	/**
	 * The name mixes non-ASCII and markup characters to test escaping and the UTF-8 stream path,
	 * and id lies beyond the int range so it has to come back as a Long.
	 */
	private static Person sample() {
		Person p = new Person();
		p.name = "Łódź € <&>";
		p.id = 12345678901L;
		p.age = 42;
		p.home = new Address("Weg 1");
		p.places = new ArrayList<Object>();
		p.places.add(new Address("A"));
		p.places.add(new Address("B"));
		p.attributes = new StringMap();
		p.attributes.put("k1", "v1");
		p.attributes.put("k2", "v2");
		return p;
	}

	/**
	 * The field nothing is never set by sample(), so it must still be null after reading.
	 */
	private static void assertSample(Person p) {
		assertEquals("Łódź € <&>", p.name);
		assertEquals(Long.valueOf(12345678901L), p.id);
		assertEquals(Integer.valueOf(42), p.age);
		assertEquals("Weg 1", p.home.street);
		assertEquals(2, p.places.size());
		assertEquals("B", ((Address) p.places.get(1)).street);
		assertEquals("v2", p.attributes.getString("k2"));
		assertNull(p.nothing);
	}

	@Test
	public void roundTripThroughStringStreamAndRoot() throws Exception {
		String xml = toXML(sample(), PKG);
		// The expected string follows Person's field declaration order and leaves out the null
		// field nothing and the transient field skipped.
		assertEquals("<Person><name>Łódź € &lt;&amp;&gt;</name><id>12345678901</id><age>42</age><home><street>Weg 1</street></home>"
				+ "<places><Address><street>A</street></Address><Address><street>B</street></Address></places>"
				+ "<attributes><element key=\"k1\">v1</element><element key=\"k2\">v2</element></attributes></Person>", xml);

		assertSample((Person) XMLSerializer.fromXML(xml, PKG));
		// The bytes are encoded as UTF-8 so that the non-ASCII name survives the stream path.
		assertSample((Person) XMLSerializer.fromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), PKG));
		Person root = new Person();
		// This overload fills the object it is given and returns that same instance.
		assertSame(root, XMLSerializer.fromXML(root, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), PKG));
		assertSample(root);
	}

	@Test
	public void packageAttributeOutsideTheDefaultPackage() throws Exception {
		// Address lies outside the default package "other", so the element carries a package
		// attribute, which lets reading with the same default package still find the class.
		String xml = toXML(new Address("S"), "other");
		assertEquals("<Address package=\"" + PKG + "\"><street>S</street></Address>", xml);
		assertEquals("S", ((Address) XMLSerializer.fromXML(xml, "other")).street);
	}

	@Test
	public void unsupportedTypesAreRefused() throws Exception {
		Unsupported u = new Unsupported();
		u.value = 1.5;
		try {
			// Double is refused as a field type, both when writing here and when reading below.
			toXML(u, PKG);
			fail();
		} catch (XMLSerializationException ex) {
			assertEquals("Unsupported type: java.lang.Double", ex.getMessage());
		}
		try {
			// A package attribute can name any class, and java.lang.Object is refused.
			XMLSerializer.fromXML("<Object package=\"java.lang\"/>", PKG);
			fail();
		} catch (XMLSerializationException ex) {
			assertEquals("Unsupported type: java.lang.Object", ex.getMessage());
		}
		try {
			// A plain String root has no element name to write, so the serializer throws instead.
			toXML("plain", PKG);
			fail();
		} catch (XMLSerializationException ex) {
			assertEquals("BUG: Object without name found.", ex.getMessage());
		}
		try {
			XMLSerializer.fromXML("<Unsupported><value>1.5</value></Unsupported>", PKG);
			fail();
		} catch (XMLSerializationException ex) {
			assertEquals("Unsupported type: java.lang.Double", ex.getMessage());
		}
	}
}

class Person implements XMLSerializable {
	String name;
	Long id;
	Integer age;
	Address home;
	List<Object> places;
	StringMap attributes;
	String nothing;
	/**
	 * Being transient, this field and its default "x" do not appear in the expected XML.
	 */
	transient String skipped = "x";
}

class Address implements XMLSerializable {
	String street;

	Address() {
	}

	Address(String street) {
		this.street = street;
	}
}

class Unsupported implements XMLSerializable {
	Double value;
}

/*
 * Exercises the io stream helpers. ReaderInputStream turns characters into bytes in a given
 * charset. StreamHelper copies, reads, serializes and loads properties. URLHelper resolves
 * relative resources and reports last-modified times for file, jar and http URLs.
 * SourceLogPrintStream prefixes each print with its caller's location. Files go in a JUnit
 * temporary folder that the rule deletes after each test.
 */
package com.dorbevel.tools.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readerInputStreamEncodesLongNonAsciiText() throws Exception {
		StringBuilder text = new StringBuilder();
		// ä, ö and ü take two UTF-8 bytes each and € takes three, so 300 repeats give 9 × 300 =
		// 2700 bytes.
		for (int i = 0; i < 300; i++)
			text.append("äöü€");
		InputStream in = new ReaderInputStream(new StringReader(text.toString()), "UTF-8");
		assertEquals(text.toString(), new String(StreamHelper.readBinaryStream(in), StandardCharsets.UTF_8));
		assertArrayEquals("aä".getBytes("ISO-8859-1"),
				StreamHelper.readBinaryStream(new ReaderInputStream(new StringReader("aä"), "ISO-8859-1")));
		// a read that ends on a high surrogate: the encoder holds it back for the next read
		String split = "a".repeat(254) + "\uD83D\uDE00" + "b".repeat(300);
		assertEquals(split, new String(StreamHelper.readBinaryStream(new ReaderInputStream(new StringReader(split), "UTF-16LE")),
				StandardCharsets.UTF_16LE));
		ReaderInputStream six = new ReaderInputStream(new StringReader("abcdef"), "UTF-8");
		six.read();
		six.read();
		// "abcdef" is one byte per character in UTF-8, so after two reads 6 − 2 = 4 bytes remain.
		assertEquals(4, six.available());
		// With empty input, available is 0 and the first read already reports end of stream.
		ReaderInputStream empty = new ReaderInputStream(new StringReader(""));
		assertEquals(0, empty.available());
		assertEquals(-1, empty.read());
	}

	@Test
	public void streamHelper() throws Exception {
		File file = folder.newFile("s.txt");
		// ä is two bytes in UTF-8, so reading it back with UTF-8 shows the bytes were copied
		// unchanged.
		StreamHelper.writeStream(new ByteArrayInputStream("äb".getBytes(StandardCharsets.UTF_8)), file);
		assertEquals("äb", StreamHelper.readStream(file.toURI().toURL(), "UTF-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamHelper.writeStream(file, out);
		assertEquals("äb", out.toString("UTF-8"));
		assertEquals("x", StreamHelper.readStream(new ByteArrayInputStream("x".getBytes())));
		// a failing read is reported, and the half-written file is gone
		InputStream failing = new InputStream() {
			public int read() throws IOException {
				throw new IOException("broken");
			}
		};
		try {
			StreamHelper.writeStream(failing, file);
			fail();
		} catch (IOException expected) {
			assertFalse(file.exists());
		}

		Date date = new Date(5);
		// The values come back in order as a list, with the boxed 5 and the Date equal to the
		// originals.
		assertEquals(Arrays.asList("a", 5, date), StreamHelper.deserialize(StreamHelper.serialize("a", 5, date)));
		// Two arbitrary bytes are not a serialized stream; deserialize returns null instead of
		// throwing.
		assertNull(StreamHelper.deserialize(new byte[] { 1, 2 }));

		File props = folder.newFile("p.properties");
		FileHelper.writeFile(props, "k=v\n");
		assertEquals("v", StreamHelper.readAsProperties(props.toURI().toURL()).getProperty("k"));
		// close accepts a null among its arguments and still closes the others.
		StreamHelper.close(null, out);
	}

	@Test
	public void urlHelper() throws Exception {
		URL relative = URLHelper.getRelativeUrl(StreamsTest.class, "StreamsTest.class");
		// The name resolves against the class's package, the same way Class.getResource does.
		assertEquals(StreamsTest.class.getResource("StreamsTest.class"), relative);
		File file = folder.newFile("f.txt");
		// 1000000000 ms is a whole number of seconds, so file systems with second resolution keep
		// the value exactly.
		file.setLastModified(1000000000L);
		assertEquals(1000000000L, URLHelper.getLastModified(file.toURI().toURL()));
		File dir = folder.newFolder("jar");
		FileHelper.writeFile(new File(dir, "e.txt"), "e");
		File jar = new File(folder.getRoot(), "x.jar");
		FileHelper.createJar(dir, jar);
		jar.setLastModified(2000000000L);
		// For a jar URL, the time reported is the jar file's own time, not the entry's.
		assertEquals(2000000000L, URLHelper.getLastModified(new URL("jar:" + jar.toURI() + "!/e.txt")));
		// Both an http URL and a null URL give 0.
		assertEquals(0, URLHelper.getLastModified(new URL("http://localhost/")));
		assertEquals(0, URLHelper.getLastModified(null));
	}

	@Test
	public void sourceLogPrintStream() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SourceLogPrintStream out = new SourceLogPrintStream(bytes);
		out.print("hi");
		out.print(3);
		out.flush();
		String text = bytes.toString();
		// Each print gets its own bracketed prefix naming the calling method, file and line; the
		// second prefix is matched loosely.
		assertTrue(text, text.matches("\\[at com\\.dorbevel\\.tools\\.io\\.StreamsTest\\.sourceLogPrintStream\\(StreamsTest\\.java:\\d+\\) \\]hi\\[at [^]]+\\]3"));
		bytes.reset();
		// With a class prefix set, the location is taken from code under that prefix, here JUnit's
		// own classes that call the test.
		out.setClassPrefix("org.junit.");
		out.print("x");
		out.flush();
		assertTrue(bytes.toString(), bytes.toString().startsWith("[at org.junit."));
	}
}

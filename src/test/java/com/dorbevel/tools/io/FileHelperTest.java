/*
 * Tests FileHelper's file reading, writing, copying, jar packing and deletion in a temporary
 * folder, its path and name functions, its named lock files, and FileComparator's orderings.
 */
package com.dorbevel.tools.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readWriteCopyAndDelete() throws Exception {
		File dir = folder.newFolder("src");
		File a = new File(dir, "a.txt");
		FileHelper.writeFile(a, "hello");
		new File(dir, "sub").mkdir();
		FileHelper.writeFile(new File(dir, "sub/b.bin"), new byte[] { 1, 2, 3 });
		assertEquals("hello", FileHelper.readFile(a));
		assertEquals("hello", FileHelper.readFile(a, "UTF-8"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileHelper.readBinaryFile(new File(dir, "sub/b.bin")));

		File target = new File(folder.getRoot(), "target.txt");
		FileHelper.writeFile(target, "a much longer old content");
		FileHelper.copy(a, target);
		// The longer old content is gone after the copy, so copy replaces the target's content.
		assertEquals("hello", FileHelper.readFile(target));
		File locked = new File(folder.getRoot(), "locked.txt");
		FileHelper.copy(a, locked, true);
		assertEquals("hello", FileHelper.readFile(locked));
		try {
			// A missing source fails with FileNotFoundException.
			FileHelper.copy(new File(dir, "missing"), new File(folder.getRoot(), "never.txt"));
			fail();
		} catch (java.io.FileNotFoundException expected) {
		}

		File existing = folder.newFolder("dest");
		// Copying into an existing directory puts the source inside it under its own name, while a
		// target that does not exist becomes the copy itself.
		FileHelper.copyRecursive(dir, existing);
		assertEquals("hello", FileHelper.readFile(new File(existing, "src/a.txt")));
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileHelper.readBinaryFile(new File(existing, "src/sub/b.bin")));
		File fresh = new File(folder.getRoot(), "fresh");
		FileHelper.copyRecursive(dir, fresh);
		assertTrue(new File(fresh, "sub/b.bin").isFile());

		File jar = new File(folder.getRoot(), "out.jar");
		FileHelper.createJar(dir, jar);
		JarFile jarFile = new JarFile(jar);
		List<String> names = new ArrayList<String>();
		for (java.util.jar.JarEntry e : Collections.list(jarFile.entries()))
			names.add(e.getName());
		jarFile.close();
		Collections.sort(names);
		// Entry names are relative to the packed directory, with '/' separators, and directories
		// get no entries of their own.
		assertEquals(Arrays.asList("a.txt", "sub/b.bin"), names);
		FileHelper.createJar(folder.newFolder("empty"), new File(folder.getRoot(), "none.jar"));
		// An empty directory produces no jar file.
		assertFalse(new File(folder.getRoot(), "none.jar").exists());

		assertTrue(FileHelper.deleteRecursive(dir));
		assertFalse(dir.exists());
		// Deleting a path that is already gone returns true.
		assertTrue(FileHelper.deleteRecursive(dir));
	}

	@Test
	public void pathsAndNames() {
		// '.' and '..' are resolved, and a '..' above the start is dropped, so '../' gives an
		// empty array.
		assertArrayEquals(new String[] { "b" }, FileHelper.splitCanonical("./a/../b/c/./d/../../"));
		assertArrayEquals(new String[0], FileHelper.splitCanonical("../"));
		// The String form drops the leading slash, while the File form keeps the root, and '/..'
		// stays at the root.
		assertEquals("b/c", FileHelper.makeCanonical("/a/../b/./c"));
		assertEquals(new File("/b/c"), FileHelper.makeCanonical(new File("/a/../b/./c")));
		assertEquals(new File("/"), FileHelper.makeCanonical(new File("/..")));
		assertEquals(new File("a"), FileHelper.makeCanonical(new File("a")));
		// The result is the path from the first file, taken as a directory, to the second. From
		// /x/a/b it goes up one level into c/d. A relative second file comes back unchanged, and
		// equal files give null.
		assertEquals(new File("../c/d"), FileHelper.getRelativeFile(new File("/x/a/b"), new File("/x/a/c/d")));
		assertEquals(new File("d"), FileHelper.getRelativeFile(new File("/x"), new File("d")));
		assertNull(FileHelper.getRelativeFile(new File("/x/a"), new File("/x/a")));
		// Leading dots are removed and '/', ':' and '?' become underscores.
		assertEquals("a_b_c_d.txt", FileHelper.fixFileForFilesystem("..a/b:c?d.txt"));
		// Umlauts and ß are spelled out, and spaces and other unsupported characters become '_'. A
		// '-' and a '.' inside the name are kept.
		assertEquals("Aeoe_ss-x.y_", FileHelper.fixFileName(".Äö ß-x.y€"));
		assertEquals("c.txt", FileHelper.getFileName("a/b/c.txt"));
		// A trailing slash is ignored.
		assertEquals("b", FileHelper.getFileName("a/b/"));
		assertNull(FileHelper.getFileName(null));
	}

	@Test
	public void locks() {
		String name = "dorbevel-test-" + System.nanoTime();
		assertTrue(FileHelper.getLock(name));
		// Taking a lock this process already holds succeeds again; the lock file exists while
		// held, and the static locks map holds the FileLock.
		assertTrue(FileHelper.getLock(name));
		assertTrue(FileHelper.getLockFile(name).exists());
		java.nio.channels.FileLock lock = FileHelper.locks.get(name);
		FileHelper.releaseLock(name);
		assertFalse(FileHelper.getLockFile(name).exists());
		// the lock's file is closed and forgotten
		assertFalse(lock.channel().isOpen());
		assertNull(FileHelper.locks.get(name));
		// Once released, the same name can be locked again.
		assertTrue(FileHelper.getLock(name));
		FileHelper.releaseLock(name);
	}

	@Test
	public void fileComparator() throws Exception {
		File upperB = folder.newFile("B");
		File a = folder.newFile("a");
		File dir = folder.newFolder("z");
		// sort puts directories first, then files by name regardless of case.
		assertArrayEquals(new File[] { dir, a, upperB }, FileComparator.sort(new File[] { upperB, a, dir }));
		List<File> list = new ArrayList<File>(Arrays.asList(dir, a, upperB));
		// With both flags false the order is plain by name, with upper case first and directories
		// not grouped. Setting the second flag makes the order ignore case.
		Collections.sort(list, new FileComparator(false, false));
		assertEquals(Arrays.asList(upperB, a, dir), list);
		Collections.sort(list, new FileComparator(false, true));
		assertEquals(Arrays.asList(a, upperB, dir), list);
	}
}

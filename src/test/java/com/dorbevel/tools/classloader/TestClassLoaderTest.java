package com.dorbevel.tools.classloader;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class TestClassLoaderTest {

	@Test
	public void childFirstThenParent() throws Exception {
		// The root of the test classes, which is also the loader's own path.
		File classes = new File(TestClassLoaderTest.class.getResource("/").toURI());
		TestClassLoader loader = new TestClassLoader(TestClassLoaderTest.class.getClassLoader(), classes);
		// not yet loaded by the parent: this loader defines it from its own path
		Class<?> own = loader.loadClass("com.dorbevel.tools.classloader.ChildFirstProbe");
		assertSame(loader, own.getClassLoader());
		// A second request returns the class already defined rather than defining it again.
		assertSame(own, loader.loadClass("com.dorbevel.tools.classloader.ChildFirstProbe"));
		// already loaded by the parent: the parent's class is used
		assertSame(TestClassLoaderTest.class, loader.loadClass(TestClassLoaderTest.class.getName()));
		// missing on its own path: the parent loads it
		assertSame(org.junit.Assert.class, loader.loadClass("org.junit.Assert"));
		try {
			// A class found neither on its own path nor by the parent must give
			// ClassNotFoundException.
			loader.loadClass("com.dorbevel.NoSuchClass");
			fail();
		} catch (ClassNotFoundException expected) {
		}
	}
}

/** loaded only through TestClassLoader */
class ChildFirstProbe {
}

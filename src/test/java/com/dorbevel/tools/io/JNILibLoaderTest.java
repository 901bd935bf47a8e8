package com.dorbevel.tools.io;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class JNILibLoaderTest {

	static native int answerRoot();

	static native int answerPackage();

	/** builds a JNI library with gcc into the test classes folder, which is on the classpath */
	private static void buildLibrary(String path, String function, int value) throws Exception {
		File classes = new File(JNILibLoaderTest.class.getResource("/").toURI());
		File source = File.createTempFile("jni", ".c");
		source.deleteOnExit();
		FileHelper.writeFile(source, "int Java_com_dorbevel_tools_io_JNILibLoaderTest_" + function + "(void *env, void *cls) { return " + value + "; }\n");
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(classes, path).getPath(), source.getPath()).inheritIO().start();
		assertEquals(0, gcc.waitFor());
	}

	@Test
	public void loadsLibrariesFromTheClasspath() throws Exception {
		buildLibrary("libdorbevelroot.so", "answerRoot", 42);
		buildLibrary("com/dorbevel/tools/io/libdorbevelpkg.so", "answerPackage", 7);
		JNILibLoader.loadLibraryFromClasspath("dorbevelroot");
		assertEquals(42, answerRoot());
		JNILibLoader.loadLibraryFromClasspath("com/dorbevel/tools/io/", "dorbevelpkg");
		assertEquals(7, answerPackage());
		try {
			JNILibLoader.loadLibraryFromClasspath("com/dorbevel", "missing");
			fail();
		} catch (UnsatisfiedLinkError ex) {
			assertEquals("Unable to find 'com/dorbevel/libmissing.so' in classpath.", ex.getMessage());
		}
	}
}

/*
 * Checks that JNILibLoader finds native libraries by name on the classpath and loads them, so the
 * static native methods bind. Each test compiles a one-line C function with gcc straight into the
 * test classes root, which is on the classpath. It then loads the library and calls the matching
 * native method. The tests therefore need gcc and a platform that names libraries lib*.so.
 */
package com.dorbevel.tools.io;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class JNILibLoaderTest {

	/**
	 * Bound by the library built from answerRoot; the space test also compiles a function under
	 * this name into its own library.
	 */
	static native int answerRoot();

	static native int answerPackage();

	/** builds a JNI library with gcc into the test classes folder, which is on the classpath */
	private static void buildLibrary(String path, String function, int value) throws Exception {
		File classes = new File(JNILibLoaderTest.class.getResource("/").toURI());
		File source = File.createTempFile("jni", ".c");
		source.deleteOnExit();
		// The symbol follows the JNI naming rule Java_, then the package with underscores, then
		// the class and method, so it binds to a native method of this class.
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
			// The file name shown is the prefix, then a slash added because the prefix lacks one,
			// then the name wrapped as lib...so.
			assertEquals("Unable to find 'com/dorbevel/libmissing.so' in classpath.", ex.getMessage());
		}
	}

	@Test
	public void loadsFromAFolderWithASpaceInItsPath() throws Exception {
		File folder = new File(new File(JNILibLoaderTest.class.getResource("/").toURI()), "with space");
		folder.mkdirs();
		buildLibrary("with space/libdorbevelspace.so", "answerRoot", 1);
		URL[] classpath = { folder.toURI().toURL(), JNILibLoader.class.getProtectionDomain().getCodeSource().getLocation() };
		// A null parent leaves only the bootstrap loader above, so this loader sees the folder
		// with a space and the main classes, and its JNILibLoader must find the library through
		// the folder's URL.
		try (URLClassLoader loader = new URLClassLoader(classpath, null)) {
			loader.loadClass(JNILibLoader.class.getName()).getMethod("loadLibraryFromClasspath", String.class).invoke(null, "dorbevelspace");
		}
	}
}

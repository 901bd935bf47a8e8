package com.dorbevel.tools.io;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class JNILibLoader {

	public final static int LINUX = 1;
	public final static int WINDOWS = 2;

	private final static int os;

	static {
		// Only Linux is recognized; any other os.name makes class loading fail with this
		// exception.
		int detectedOs = -1;
		String osName = System.getProperty("os.name", "unknown");
		if (osName.equalsIgnoreCase("linux"))
			detectedOs = LINUX;

		if (detectedOs < 1)
			throw new IllegalStateException("OS not supported by JNILibLoader: " + osName);

		os = detectedOs;
	}

	/**
	 * Lädt eine JNI Lib mit dem gegebenen Prefix, welche idealerweise platattformübergreifend aufgebaut ist:
	 * x.class
	 * x.dll
	 * libx.so <-- Muss angegeben werden
	 *
	 * @param libraryName
	 */
	public static void loadLibraryFromClasspath(String libraryName) {
		loadLibraryFromClasspath(null, libraryName);
	}

	/**
	 * Lädt eine JNI Lib mit dem gegebenen Prefix, welche idealerweise platattformübergreifend aufgebaut ist:
	 * packagePath/x.class
	 * packagePath/x.dll
	 * packagePath/libx.so <-- Muss angegeben werden
	 *
	 * @param packagePath optional, für spezifische ClassLoader
	 * @param libraryName
	 */
	public static void loadLibraryFromClasspath(String packagePath, String libraryName) {
		switch (os) {
			case LINUX:
				// The name gets the platform prefix and suffix, e.g. "x" becomes "libx.so" on
				// Linux.
				libraryName = "lib" + libraryName + ".so";
				break;
			case WINDOWS:
				libraryName = libraryName + ".dll";
				break;
		}

		if (packagePath != null && packagePath.length() > 0) {
			if (packagePath.endsWith("/")) {
				libraryName = packagePath + libraryName;
			} else {
				libraryName = packagePath + '/' + libraryName;
			}
		}

		ClassLoader cl = JNILibLoader.class.getClassLoader();
		URL lib = cl.getResource(libraryName);
		if (lib == null)
			throw new UnsatisfiedLinkError("Unable to find '" + libraryName + "' in classpath.");

		// System.load needs a real file, so libraries inside a jar cannot be loaded.
		if (!lib.getProtocol().equals("file"))
			throw new UnsatisfiedLinkError("Unsupportet protocol '" + lib.getProtocol() + "' for '" + libraryName + "'");

		// the URL's path is percent-encoded, the file's name is not
		System.load(new File(URI.create(lib.toString())).getPath());
	}
}

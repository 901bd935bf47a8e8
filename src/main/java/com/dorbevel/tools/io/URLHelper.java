/*
 * Resolves resources relative to a class file's location and reads modification times of file and
 * jar URLs.
 */
package com.dorbevel.tools.io;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLHelper {

	public static URL getRelativeUrl(Class<?> context, String relativePath) {
		// For com.x.Foo, the class URL ends in com/x/Foo.class, so "data.txt" resolves to
		// com/x/data.txt beside it.
		final URL classUrl = context.getResource(context.getSimpleName() + ".class");

		try {
			return new URL(classUrl, relativePath);
		} catch (MalformedURLException ex) {
			return context.getResource(relativePath);
		}
	}

	public static long getLastModified(URL resource) {

		if (resource == null) {
			return 0;
		}

		String proto = resource.getProtocol();
		// Only file and jar URLs give a time; null and other protocols give 0, as does a file that
		// File.lastModified cannot find.
		if (proto.equals("file")) {
			return new File(resource.getPath()).lastModified();
		} else if (proto.equals("jar")) {
			try {
				// strip the entry part after '!' to get the URL of the archive itself
				String path = resource.getPath();
				int splitPos = path.indexOf('!');
				if (splitPos > -1) {
					path = path.substring(0, splitPos);
				}
				URL inner = new URL(path);
				return getLastModified(inner);
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

}

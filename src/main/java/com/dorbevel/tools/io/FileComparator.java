/*
 * Orders files by name, optionally putting directories before files and optionally ignoring case.
 * The static sort helpers use a shared default with both options on, sort the given array or list
 * in place and return it.
 */
package com.dorbevel.tools.io;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Vergleicht FileObjekte.
 */
public class FileComparator implements Comparator<File> {
	private final boolean foldersFirst;
	private final boolean ignoreCase;

	public FileComparator() {
		this(true, true);
	}

	public FileComparator(boolean foldersFirst, boolean ignoreCase) {
		this.foldersFirst = foldersFirst;
		this.ignoreCase = ignoreCase;
	}

	protected static FileComparator DEFAULT;

	public static FileComparator getDefault() {
		if (DEFAULT == null) {
			DEFAULT = new FileComparator();
		}
		return DEFAULT;
	}

	public static File[] sort(File[] files) {
		Arrays.sort(files, getDefault());
		return files;
	}

	public static List<File> sort(List<File> files) {
		Collections.sort(files, getDefault());
		return files;
	}

	@Override
	public int compare(File f1, File f2) {
		// When both or neither are directories, the name comparison decides, so directory "b"
		// sorts before file "a".
		if (foldersFirst) {
			if (f1.isDirectory() && !f2.isDirectory())
				return -1;

			if (!f1.isDirectory() && f2.isDirectory())
				return 1;
		}

		// Only the last name element is compared, so same-named files from different directories
		// compare as equal.
		if (ignoreCase) {
			return f1.getName().compareToIgnoreCase(f2.getName());
		} else {
			return f1.getName().compareTo(f2.getName());
		}
	}
}

package com.dorbevel.tools.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class FileHelper {
	/**
	 * Returns true if f is already gone; stops at the first child that cannot be deleted, leaving
	 * the rest.
	 */
	public static boolean deleteRecursive(File f) {
		if (!f.exists())
			return true;

		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (!deleteRecursive(children[i]))
						return false;
				}
			}
		}
		return f.delete();
	}

	public static String readFile(File file) throws IOException {
		return FileHelper.readFile(file, null);
	}

	public static String readFile(File file, String encoding) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return StreamHelper.readStream(in, encoding);
		} finally {
			in.close();
		}
	}

	public static byte[] readBinaryFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		// Lengths above Integer.MAX_VALUE overflow the cast; a single read must fill the buffer or
		// an IOException is thrown.
		byte[] data = new byte[(int) file.length()];
		try {
			if (in.read(data) != data.length) {
				throw new IOException("File was not read fully.");
			}

			return data;
		} finally {
			in.close();
		}
	}

	public static void writeFile(File file, String content) throws IOException {
		// Uses the platform default charset.
		FileHelper.writeFile(file, content.getBytes());
	}

	public static void writeFile(File file, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	/**
	 * Kopiert ein FileObjekt rekursiv inklusive Directories.
	 *
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void copyRecursive(File source, File target) throws IOException {
		if (source.isDirectory()) {
			// Copying into an existing directory creates a subdirectory named like the source, as
			// with cp -r.
			if (target.isDirectory()) {
				target = new File(target, source.getName());
			}
			target.mkdirs();

			File[] children = source.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File child = children[i];
					copyRecursive(child, target);
				}
			}
		} else {
			if (target.isDirectory()) {
				copy(source, new File(target, source.getName()));
			} else {
				copy(source, target);
			}
		}
	}

	/**
	 * Kopiert ein File.
	 *
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void copy(File source, File target) throws IOException {
		FileHelper.copy(source, target, false);
	}

	/**
	 * Kopiert ein File.
	 *
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void copy(File source, File target, boolean lockTarget) throws IOException {
		FileChannel inChannel = null, outChannel = null;

		inChannel = new FileInputStream(source).getChannel();

		FileLock lock = null;
		RandomAccessFile outRAF = null;
		// A target created here is deleted again if copying fails; an existing target is left in
		// place.
		boolean createAndDelete = !target.exists();
		try {
			if (createAndDelete)
				target.createNewFile();
			outRAF = new RandomAccessFile(target, "rw");
			outChannel = outRAF.getChannel();

			if (lockTarget) {
				lock = outChannel.lock();
				if (lock == null)
					throw new RuntimeException(target.getAbsolutePath() + " - FileLock konnte nicht erstellt werden.");
			}

			long totalSize = inChannel.size();
			// Each transferTo call is capped at 64 MiB minus 32 KiB, i.e. 67,076,096 bytes; the
			// loop advances by the bytes actually moved.
			int maxCount = 64 * 1024 * 1024 - (32 * 1024);
			long position = 0;
			while (position < totalSize) {
				position += inChannel.transferTo(position, maxCount, outChannel);
			}
			// Reste einer vorher längeren Zieldatei abschneiden
			outChannel.truncate(totalSize);
			outChannel.close();
			outRAF.close();
			// Cleared only after a complete copy so the finally block keeps the new file.
			createAndDelete = false;
		} finally {
			if (lock != null && lock.isValid())
				lock.release();

			StreamHelper.close(inChannel);
			StreamHelper.close(outChannel);
			StreamHelper.close(outRAF);

			if (createAndDelete)
				target.delete();
		}
	}

	/**
	 * Erstellt ein JarFile und kopiert alle Dateien rekursiv dort herein. Verzeichnishierarchie wird dabei mit
	 * uebernommen.
	 *
	 * @param source source Datei
	 * @param target ziel Datei
	 * @throws IOException IOException
	 */
	public static void createJar(File source, File target) throws IOException {
		// Nichts vorhanden, also erstmal auch nichts zu tun
		File[] children = source.listFiles();
		if (children == null || children.length == 0)
			return;

		JarOutputStream jar = new JarOutputStream(new FileOutputStream(target));
		try {
			// Entry names are paths relative to source: the +1 drops the separator after the
			// source path.
			appendToJar(jar, source, source.toString().length() + 1);
		} finally {
			jar.close();
		}
	}

	private static void appendToJar(JarOutputStream jar, File source, int baseLength) throws IOException {
		if (source.isFile()) {
			JarEntry entry = new JarEntry(source.toString().substring(baseLength).replace(File.separatorChar, '/'));
			jar.putNextEntry(entry);

			FileInputStream in = new FileInputStream(source);
			try {
				StreamHelper.writeStream(in, jar);
			} finally {
				in.close();
			}
		} else {
			File[] children = source.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					appendToJar(jar, children[i], baseLength);
				}
			}
		}
	}

	/**
	 * Teilt einen Pfad an "/" auf und entfernt dabei alle Elemente "..", ".", "" die sich
	 * mil dem "/" nicht auflösen lassen.
	 * <p/>
	 * / -> ""
	 * / -> ""
	 * /./ -> ""
	 * ./ -> ""
	 * ../ -> ""
	 * ./a/../b/c/./d/../../ -> b
	 *
	 * @param path der AuszudrückendePfad
	 * @return eine Liste von Elementen
	 */
	public static String[] splitCanonical(String path) {
		return splitCanonical(path, File.separator);
	}

	/**
	 * Teilt einen Pfad an "/" auf und entfernt dabei alle Elemente "..", ".", "" die sich
	 * mil dem "/" nicht auflösen lassen.
	 * <p/>
	 * / -> ""
	 * / -> ""
	 * /./ -> ""
	 * ./ -> ""
	 * ../ -> ""
	 * ./a/../b/c/./d/../../ -> b
	 *
	 * @param path der AuszudrückendePfad
	 * @return eine Liste von Elementen
	 */
	public static String[] splitCanonical(String path, String separator) {
		// Splits on "/" only; the separator argument is not used. "./a/../b" yields {"b"}, and
		// ".." above the start is dropped.
		String[] elements = path.split("/");
		int pos = 0;
		for (int i = 0; i < elements.length; i++) {
			String el = elements[i];
			if (el.equals(".") || el.length() == 0) {
			} else if (el.equals("..")) {
				if (pos > 0)
					pos--;
			} else {
				elements[pos] = el;
				pos++;
			}
		}
		if (pos < elements.length) {
			String[] ret = new String[pos];
			System.arraycopy(elements, 0, ret, 0, pos);
			return ret;
		} else {
			return elements;
		}
	}

	/**
	 * Locks held by this JVM, keyed by name, so a repeated getLock for the same name succeeds
	 * without relocking.
	 */
	protected static Map<String, FileLock> locks = new HashMap<String, FileLock>();

	/**
	 * Versucht für den gegebenen Dateinamen einen Lock zu setzen. War der Lock in der selben VM bereits vorhanden, gilt
	 * er trotzdem als gesetzt.
	 *
	 * @param name der Name einer Datei
	 * @return ob ein Lock für diese Datei gesetzt wurde.
	 */
	public static synchronized boolean getLock(String name) {
		FileLock lock = locks.get(name);
		if (lock != null && lock.isValid()) {
			return true;
		}
		try {
			File lockFile = getLockFile(name);
			if (!lockFile.exists())
				lockFile.createNewFile();
			// The channel stays open while the lock is held; the lock file lives in java.io.tmpdir
			// and is removed on exit.
			FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
			try {
				lock = channel.tryLock();
				if (lock == null) {
					channel.close();
					return false;
				}
				locks.put(name, lock);
			} catch (OverlappingFileLockException e) {
				// Thrown when this JVM already holds an overlapping lock on the file outside the
				// map.
				return false;
			}
			lockFile.deleteOnExit();
			return true;
		} catch (IOException ex) {
		}
		return false;
	}

	/**
	 * Gibt einen vorher gesetzten Lock wieder frei.
	 *
	 * @param name der Name einer Datei
	 */
	public static synchronized void releaseLock(String name) {
		FileLock lock = locks.remove(name);
		if (lock != null && lock.isValid()) {
			try {
				lock.release();
				lock.channel().close();
			} catch (Exception ex) {
			}
			File lockFile = getLockFile(name);
			if (lockFile.exists())
				lockFile.delete();
		}
	}

	/**
	 * Erstellt den Dateinamen für einen Locks.
	 *
	 * @param name
	 * @return
	 */
	protected static File getLockFile(String name) {
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		return new File(tempDir, "lock." + name.replace(File.separatorChar, '_'));
	}

	/**
	 * Gibt eine relative FileObjekt von den Parametern zurück.
	 *
	 * @param base der Bezugspunkt
	 * @param f    der andere Dateipfad
	 * @return ein relativer Dateipfad
	 */
	public static File getRelativeFile(File base, File f) {
		// Both paths are made absolute and target is normalized; the common leading elements are
		// removed, one ".." added per remaining base element, then the rest of target appended.
		// Base /a/b and /a/c/d give ../c/d; equal paths give null.
		File target = f;

		if (!base.isAbsolute())
			base = base.getAbsoluteFile();

		if (!target.isAbsolute())
			target = new File(base, target.getPath());

		target = makeCanonical(target);

		List<String> baseElements = splitPath(base);
		List<String> targetElements = splitPath(target);

		while (!baseElements.isEmpty() && !targetElements.isEmpty()) {
			String baseEl = baseElements.get(0);
			String targetEl = targetElements.get(0);
			if (baseEl.equals(targetEl)) {
				baseElements.remove(0);
				targetElements.remove(0);
			} else {
				break;
			}
		}

		target = null;

		while (!baseElements.isEmpty()) {
			target = new File(target, "..");
			baseElements.remove(0);
		}

		while (!targetElements.isEmpty()) {
			target = new File(target, targetElements.remove(0));
		}
		return target;
	}

	protected static List<String> splitPath(File path) {
		List<String> elements = new LinkedList<String>();
		do {
			// Empty names, such as that of the filesystem root, are skipped.
			if (path.getName().length() > 0)
				elements.add(0, path.getName());
			path = path.getParentFile();
		} while (path != null);
		return elements;
	}

	/**
	 * Resolves "." and ".." purely by name without touching the filesystem; ".." at the root stays
	 * at the root.
	 */
	public static File makeCanonical(File f) {
		String name = f.getName();
		File parent = f.getParentFile();
		if (parent != null) {
			f = makeCanonical(parent);
		}

		if (name.equals(".")) {
			return f;
		} else if (name.equals("..")) {
			parent = f.getParentFile();
			return parent == null ? f : parent;
		} else {
			return parent == null ? f : new File(f, name);
		}
	}

	/**
	 * Same as splitCanonical but rejoined with "/", without a leading slash; "/./" gives "".
	 */
	public static String makeCanonical(String s) {
		String[] elements = s.split("/");
		int pos = 0;

		for (int i = 0; i < elements.length; i++) {
			String el = elements[i];
			if (el.equals(".") || el.length() == 0) {
			} else if (el.equals("..")) {
				if (pos > 0)
					pos--;
			} else {
				elements[pos++] = el;
			}
		}

		StringBuilder sb = new StringBuilder(47);
		for (int i = 0; i < pos; i++) {
			if (i > 0)
				sb.append('/');
			sb.append(elements[i]);
		}
		return sb.toString();
	}

	/**
	 * Characters not allowed in file names become "_", and leading dots are dropped so the result
	 * is never a hidden or relative name.
	 */
	public static String fixFileForFilesystem(final String fileName) {
		final StringBuilder out = new StringBuilder();
		final int end = fileName.length();
		for (int i = 0; i < end; i++) {
			final char c = fileName.charAt(i);
			switch (c) {
				case '/':
				case '\\':
				case '*':
				case '?':
				case '\"':
				case '<':
				case '>':
				case '|':
				case ':':
					out.append('_');
					break;
				case '.':
					if (out.length() > 0)
						out.append(c);
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Keeps only ASCII letters, digits, "-", "_" and non-leading dots, spells out German umlauts
	 * and sharp s, and turns everything else into "_".
	 */
	public static String fixFileName(final String fileName) {
		final StringBuilder out = new StringBuilder();
		final int end = fileName.length();

		for (int i = 0; i < end; i++) {
			final char c = fileName.charAt(i);
			if ('a' <= c && c <= 'z') {
				out.append(c);
			} else if ('A' <= c && c <= 'Z') {
				out.append(c);
			} else if ('0' <= c && c <= '9') {
				out.append(c);
			} else {
				switch (c) {
					case '-':
					case '_':
						out.append(c);
						break;
					case '.':
						if (out.length() > 0)
							out.append(c);
						break;
					case '\u00e4':
						out.append("ae");
						break;
					case '\u00f6':
						out.append("oe");
						break;
					case '\u00fc':
						out.append("ue");
						break;
					case '\u00c4':
						out.append("Ae");
						break;
					case '\u00d6':
						out.append("Oe");
						break;
					case '\u00dc':
						out.append("Ue");
						break;
					case '\u00df':
						out.append("ss");
						break;
					default:
						out.append('_');
				}
			}
		}
		return out.toString();
	}

	public static String getFileName(String filePath) {
		if (filePath == null)
			return null;
		String[] parts = filePath.split("/");
		// Returns the part after the last "/"; a path ending in "/" gives the last non-empty
		// element because split drops trailing empty strings, and "/" alone gives "".
		return parts.length == 0 ? "" : parts[parts.length - 1];
	}
}

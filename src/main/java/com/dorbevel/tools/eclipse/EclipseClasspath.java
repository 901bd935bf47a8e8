/*
 * Prints the combined classpath of an Eclipse project and every project it references, read from
 * their .classpath files and joined with the platform path separator. main takes the project
 * directory (the current one by default), treats its parent as the workspace root and starts
 * parse. parse walks the entries in file order, recurses depth-first into referenced projects and
 * appends everything to one shared list.
 */
package com.dorbevel.tools.eclipse;

import com.dorbevel.tools.collections.CollectionHelper;
import com.dorbevel.tools.config.Configuration;
import com.dorbevel.tools.config.ConfigurationHelper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Erstellt einen kompletten Classpath für ein Eclipse Projekt anhand der .classpath Dateien und gibt ihn auf
 * System.out aus.<br/>
 * Argument: das Projektverzeichnis (Standard: aktuelles Verzeichnis)
 */
@SuppressWarnings("unchecked")
public class EclipseClasspath {

	public static void main(final String[] args) throws Exception {
		final String start = args.length == 0 ? "." : args[0];
		final File current = new File(start).getCanonicalFile();
		final List<File> classpath = new LinkedList<File>();
		final String project = current.getName();
		// Paths beginning with "/" in any .classpath resolve against this root, so
		// "/other/lib/a.jar" becomes root/other/lib/a.jar.
		final File root = new File(current, "..").getCanonicalFile();
		parse(root, project, classpath, new LinkedList<String>());
		System.out.print(CollectionHelper.join(classpath, File.pathSeparator));
	}

	private static void parse(final File root, final String project,
			final List<File> classpath, final List done) throws Exception {
		// The shared done list stops cyclic or repeated project references, and a project without
		// a .classpath is still marked done.
		if (done.contains(project)) {
			return;
		}
		done.add(project);
		final File projectRoot = new File(root, project);
		final File meta = new File(projectRoot, ".classpath");
		if (!meta.exists()) {
			return;
		}
		final Configuration[] entries = ConfigurationHelper.read(meta)
				.getChildren();
		for (int i = 0; i < entries.length; i++) {
			final Configuration entry = entries[i];
			final String name = entry.getName();
			if (!name.equals("classpathentry")) {
				System.err.println("Invalid entry '" + name + "' in " + meta);
			}
			final String kind = entry.getAttribute("kind");
			final String path = entry.getAttribute("path");
			if (kind.equals("output") || kind.equals("lib")) {
				if (path.startsWith("/")) {
					classpath.add(new File(root, path.substring(1).replace('/',
							File.separatorChar)));
				} else {
					classpath.add(new File(projectRoot, path.replace('/',
							File.separatorChar)));
				}
			} else if (kind.equals("src")) {
				// Only "/"-prefixed src entries, which name other projects, are followed; relative
				// source folders add nothing.
				if (path.startsWith("/")) {
					parse(root, path.substring(1), classpath, done);
				}
			}
		}
	}
}

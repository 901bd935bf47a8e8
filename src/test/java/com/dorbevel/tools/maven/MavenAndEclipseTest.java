/*
 * Tests reading an artifact version from Maven's pom.properties on the classpath, and printing an
 * Eclipse project's runtime classpath. The Eclipse test writes .classpath files for two projects
 * that refer to each other into a temporary folder. It then runs EclipseClasspath.main with
 * System.out captured and compares the printed list, joined with the path separator.
 */
package com.dorbevel.tools.maven;

import static org.junit.Assert.*;

import com.dorbevel.tools.eclipse.EclipseClasspath;
import com.dorbevel.tools.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MavenAndEclipseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionFromPomProperties() throws Exception {
		assertEquals("1.2.3", MavenArtefactHelper.getArtefactVersion("com.example", "demo"));
		File props = new File(getClass().getResource("/META-INF/maven/com.example/demo/pom.properties").toURI());
		// The timestamped form appends the pom.properties file's modification time, formatted down
		// to the second.
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(props.lastModified());
		assertEquals("1.2.3-" + date, MavenArtefactHelper.getArtefactVersion("com.example", "demo", true));
		assertEquals("1.2.3-" + date, MavenArtefactHelper.createTapestryVersionString("com.example", "demo"));
		assertNull(MavenArtefactHelper.getArtefactVersion("com.example", "none"));
		// With no pom.properties for the artifact, the Tapestry version falls back to a string
		// starting with devel-.
		assertTrue(MavenArtefactHelper.createTapestryVersionString("com.example", "none").startsWith("devel-"));
	}

	/**
	 * Entries come in kind and path pairs, so the count must be even or the loop reads past the
	 * array.
	 */
	private void project(String name, String... entries) throws Exception {
		File dir = new File(folder.getRoot(), name);
		dir.mkdir();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
		for (int i = 0; i < entries.length; i += 2)
			xml.append("\t<classpathentry kind=\"").append(entries[i]).append("\" path=\"").append(entries[i + 1]).append("\"/>\n");
		FileHelper.writeFile(new File(dir, ".classpath"), xml.append("</classpath>\n").toString());
	}

	@Test
	public void eclipseClasspathFollowsReferencedProjects() throws Exception {
		// app depends on core, and core points back at app and at a project that does not exist,
		// so the walk has to end at cycles and skip missing projects.
		project("app", "src", "src", "src", "/core", "lib", "lib/a.jar", "con", "org.eclipse.jdt.launching.JRE_CONTAINER", "output", "bin");
		project("core", "src", "/app", "src", "/missing", "lib", "/shared/lib/c.jar", "output", "classes");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			EclipseClasspath.main(new String[] { new File(folder.getRoot(), "app").getPath() });
		} finally {
			System.setOut(old);
		}
		String root = folder.getRoot().getCanonicalPath();
		// Core's entries come before app's, and within each project the library comes before the
		// output folder; the JRE container and source folders add nothing.
		assertEquals(String.join(File.pathSeparator, root + "/shared/lib/c.jar", root + "/core/classes", root + "/app/lib/a.jar", root + "/app/bin"),
				out.toString());
	}
}

package com.dorbevel.tools.maven;

import com.dorbevel.tools.db.UniqueID;
import com.dorbevel.tools.io.URLHelper;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class MavenArtefactHelper
{

	/**
	 * Create version string usable for resources in JARs:
	 * {@link Thread#currentThread()}.getContextClassLoader().getResource(...)
	 * When building the WAR with maven, a pom.properties is
	 * generated automatically. This way we can append this version string to
	 * the resource. If no version is found, a "devel-" string with a unique id is returned.
	 */
	public static String createTapestryVersionString(String groupId, String artefactId) {
		String version = getArtefactVersion(groupId, artefactId, true);
		// With no version found each call yields a new id, so callers should compute this once and
		// reuse it.
		return version == null ? "devel-" + UniqueID.getShort() : version;
	}

	/**
	 * Simply calls {@link #getArtefactVersion(String, String, boolean)}
	 * with the third parameter set to <code>false</code>.
	 */
	public static String getArtefactVersion(String groupId, String artefactId) {
		return getArtefactVersion(groupId, artefactId, false);
	}

	/**
		* Reads the version from META-INF/maven/groupId/artefactId/pom.properties
		* found by the class loader of this class.
		* If <code>appendBuildDate</code> is set, the last modification date of
		* that file is appended at the end.
		* Example outputs:
		* <ul>
		*	<li>version = 1.0.3 or</li>
		*	<li>version = 1.0.3-20061206214321 // with date yyyyMMddHHmmss appended</li>
		* </ul>
		*
		* @return The version from the pom.properties
		* or <code>null</code> if the file is missing or cannot be read.
		*/
	public static String getArtefactVersion(String groupId, String artefactId, boolean appendBuildDate) {
		try {
			// A null from getResource means the artefact was not packaged with a pom.properties,
			// which is an expected case rather than an error.
			URL url = MavenArtefactHelper.class.getClassLoader().getResource("META-INF/maven/" + groupId + "/" + artefactId + "/pom.properties");
			if(url == null)
				return null;
			Properties p = new Properties();
			InputStream in = url.openStream();
			try {
				p.load(in);
			} finally {
				// Closed in finally so the stream is released even if the properties file is
				// malformed.
				in.close();
			}
			String version = p.getProperty("version");
			if(version != null && appendBuildDate) {
				// A zero or negative last-modified value means no date is known, so the plain
				// version is returned.
				long lastmod = URLHelper.getLastModified(url);
				if(lastmod > 0)
					version += "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(lastmod);
			}

			return version;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

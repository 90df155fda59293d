/* Stand-in for the update library's ArtifactVersion, written from its callers. */
package com.sshtools.jaul;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Looks up the version of a Maven artifact on the class path.
 */
public final class ArtifactVersion {

	/**
	 * The version given when the artifact's metadata is not on the class path.
	 */
	private static final String DEVELOPMENT_VERSION = "DEV_VERSION";

	private ArtifactVersion() {
	}

	/**
	 * Get the version of an artifact.
	 * 
	 * @param name product name (not used by this stand-in)
	 * @param group group ID
	 * @param artifact artifact ID
	 * @return version
	 */
	public static String getVersion(String name, String group, String artifact) {
		try (var in = ArtifactVersion.class.getClassLoader()
				.getResourceAsStream("META-INF/maven/" + group + "/" + artifact + "/pom.properties")) {
			if (in == null) {
				return DEVELOPMENT_VERSION;
			}
			var props = new Properties();
			props.load(in);
			return props.getProperty("version", DEVELOPMENT_VERSION);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
}

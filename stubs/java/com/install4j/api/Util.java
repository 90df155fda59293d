/* Plain stand-in for the install4j runtime's Util. */
package com.install4j.api;

/**
 * Platform utilities.
 */
public final class Util {

	private Util() {
	}

	/**
	 * @return whether this is macOS
	 */
	public static boolean isMacOS() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}
}

package com.sshtools.jaul.toolbox.lib;

import java.util.HexFormat;

/**
 * Utilities.
 */
public final class ToolboxUtils {

	private ToolboxUtils() {
	}

	/**
	 * Encode bytes as lower-case hex.
	 * 
	 * @param bytes bytes
	 * @return hex
	 */
	public static String bytesToHex(byte[] bytes) {
		// Two lower-case digits per byte: {10, -1} gives "0aff".
		return HexFormat.of().formatHex(bytes);
	}
}

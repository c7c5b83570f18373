// Working replacement for the common library's string tools (hex and UTF-8 conversion): the library is not to be had.
package com.braledex.crossroads.phoenix.common;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class StringTools {

	// hex text to bytes; throws IllegalArgumentException on text that is not hex or of odd length
	public static byte[] packHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	public static String unpackHex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static byte[] toByteArray(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}

package com.novell.xml.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Stand-in for the Designer library's Base64Codec, which no registry serves: only the members
 * that B64Converter calls, handing the work to java.util.Base64.
 */
public class Base64Codec {

	/**
	 * Throws IOException when the text is not Base64.
	 */
	public static byte[] decode(String text) throws IOException {
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The Base64 text as characters, for String.valueOf.
	 */
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}

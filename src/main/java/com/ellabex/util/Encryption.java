/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders bytes as lowercase hex, so a 20-byte digest
 * becomes 40 characters.
 */
package com.ellabex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption {
	public static byte[] SHA1(String text) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(
					text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Formatter treats a negative byte as unsigned under %x, so -1 prints as "ff" and 10
			// as "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}

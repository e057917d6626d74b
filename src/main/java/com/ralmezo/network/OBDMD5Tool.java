/*
 * Hashes text with MD5 and prints the digest as lowercase hex.
 */
package com.ralmezo.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OBDMD5Tool {
	/**
	 * MD5 of the UTF-8 bytes, as 32 lowercase hex digits.
	 */
	public static String stringToMD5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so neither wrapped exception is
			// expected to be thrown.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Masking keeps each byte unsigned and %02x pads it to two digits, so -1 gives ff and
			// 10 gives 0a.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}

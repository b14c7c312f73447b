/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.ibm.mmms.utils;

import java.security.MessageDigest;

/**
 * MD5 digests as 32-character lowercase hex strings.
 */
public class MD5 {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	public static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// The mask maps a signed byte to 0 to 255 so that %02x gives two digits, e.g. -1
			// becomes ff.
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.dormedex.common;

import java.util.Base64;

/**
 * Plain Base64 (standard alphabet) for stored cipher text and purchase signatures.
 */
public class Base64Coder {

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}

	public static byte[] decode(byte[] in) {
		return Base64.getDecoder().decode(in);
	}

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}
}

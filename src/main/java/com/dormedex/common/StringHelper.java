package com.dormedex.common;

import java.text.Normalizer;

public class StringHelper {

	/**
	 * Composes accented letters (NFC), so that a tag typed with a combining mark equals the same tag
	 * typed with a precomposed letter.
	 */
	public static String normalize(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}
}

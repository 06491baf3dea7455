/*
 * Base64 conversions: encoding writes one unbroken line, and decoding returns null on malformed
 * input instead of throwing.
 */
package com.jallemex.common.utils;

import android.util.Base64;

public class HashUtils {

	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Null when the input is not Base64.
	 */
	public static byte[] base64Decode(byte[] data) {
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

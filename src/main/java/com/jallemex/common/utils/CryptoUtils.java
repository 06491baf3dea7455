/*
 * Encrypts and decrypts byte arrays with AES, both directions sharing one routine that turns key
 * text into the cipher key.
 */
package com.jallemex.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	/**
	 * AES with a 128-bit key made from the MD5 of the key text, PKCS5 padded.
	 */
	public static class AES {
		private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

		public static byte[] encrypt(String key, byte[] data) throws Exception {
			return run(Cipher.ENCRYPT_MODE, key, data);
		}

		public static byte[] decrypt(String key, byte[] data) throws Exception {
			return run(Cipher.DECRYPT_MODE, key, data);
		}

		private static byte[] run(int mode, String key, byte[] data) throws Exception {
			// MD5 always yields 16 bytes, so key text of any length gives a usable AES key;
			// decrypting needs the exact text used to encrypt.
			byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
			// Encrypted output is padded up to the next multiple of 16 bytes, so 20 bytes become
			// 32; unusable input for decryption surfaces as an exception from here.
			return cipher.doFinal(data);
		}
	}
}

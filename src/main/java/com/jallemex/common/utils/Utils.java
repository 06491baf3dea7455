package com.jallemex.common.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class Utils {

	/**
	 * Reads the stream as UTF-8 text and closes it; a read error ends the text where it happened.
	 */
	public static String getTextFromStream(InputStream in) {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		// Closing the reader also closes the stream, on error as well.
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
		} catch (IOException e) {
			// Text read before the error is kept.
			e.printStackTrace();
		}
		// An empty stream gives an empty string, never null.
		return sb.toString();
	}

	/**
	 * Writes the text as UTF-8 and closes the stream.
	 */
	public static void saveTextToStream(OutputStream out, String text) {
		// Binding out here closes it even when the write fails.
		try (OutputStream o = out) {
			o.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The number in the text, or the default when the text is no number.
	 */
	public static long toLong(String text, long defaultValue) {
		try {
			// Surrounding spaces are allowed. Null text, or a value outside the long range, gives
			// the default.
			return Long.parseLong(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	/**
	 * The bitmap as PNG bytes; recycles it when asked.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			// The bitmap is recycled only after compress has read it; the returned bytes do not
			// depend on it.
			bmp.recycle();
		}
		return out.toByteArray();
	}
}

/*
 * Static helpers that turn byte arrays into uppercase hexadecimal text and back, left-pad
 * one-character strings with a zero, and read a whole app asset into a UTF-8 string.
 */
package com.alvafen.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class DataUtils {

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two characters, high nibble first; masking with 0xFF stops negative bytes
	 * from sign-extending, so -1 gives "FF".
	 */
	public static String bytesToHex(byte[] b) {
		char[] hexChars = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			hexChars[i * 2] = hexArray[v >>> 4];
			hexChars[i * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


	/**
	 * Characters are read in pairs, so "1a" gives 0x1A; an odd trailing character is dropped
	 * because the length is halved, and any non-hex character throws IllegalArgumentException.
	 */
	public static byte[] hexToBytes(char[] hex) {
		byte[] bytes = new byte[hex.length / 2];
		int i = 0;
		for (int index = 0; index < bytes.length; index++) {
			int c1 = Character.digit(hex[i++], 16);
			int c2 = Character.digit(hex[i++], 16);
			if (c1 < 0 || c2 < 0)
				throw new IllegalArgumentException();
			bytes[index] = (byte) ((c1 << 4) | c2);
		}
		return bytes;
	}

	public static String hexTo2Char(String value) {
		if (value.length() == 1)
			return "0" + value;
		else return value;
	}

	/**
	 * Pads the decimal text, so 5 gives "05" and 12 stays "12".
	 */
	public static String hexTo2Char(int value) {
		return hexTo2Char(String.valueOf(value));
	}

	public static String loadJSONFromAsset(Context context, String filename) {
		String json;
		try {
			InputStream is = context.getAssets().open(filename);

			// The buffer is sized from available() and filled by one read; any IOException prints
			// its trace and yields null.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}
}

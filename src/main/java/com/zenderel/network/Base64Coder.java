package com.zenderel.network;

import android.util.Base64;

public class Base64Coder {

	/**
	 * Encodes the string's bytes on one line, as an Authorization header needs.
	 */
	public static String encodeString(String s) {
		// getBytes uses the platform charset, which is UTF-8 on Android.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}
}

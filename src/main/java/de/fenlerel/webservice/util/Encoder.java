/*
 * A single static helper: plain and key are both read as UTF-8 bytes, and the input string is left
 * unchanged.
 */
package de.fenlerel.webservice.util;

import java.nio.charset.Charset;

/**
 * Encodes the password the way the login methods send it: each UTF-8 byte of the text is XORed
 * with the key's bytes in turn, and the result is sent as Base64.
 */
public class Encoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encode(String plain, String key) {
		byte[] text = plain.getBytes(UTF8);
		byte[] k = key.getBytes(UTF8);
		for (int i = 0; i < text.length; i++) {
			// Byte i uses key byte i % key length. With a 2-byte key, text bytes 0 to 4 use key
			// bytes 0, 1, 0, 1, 0. The key must be non-empty whenever the text is, or the modulo
			// divides by zero.
			text[i] ^= k[i % k.length];
		}
		return java.util.Base64.getEncoder().encodeToString(text);
	}
}

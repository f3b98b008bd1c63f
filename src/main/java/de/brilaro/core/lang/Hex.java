/*
 * Converts bytes to lower-case hex text and back, two digits per byte.
 */
package de.brilaro.core.lang;

/**
 * Hexadecimal encoding of bytes.
 */
public final class Hex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * Two lower case digits per byte.
	 */
	public static String encodeHexString(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops sign extension: byte -1 shifts to -1 and masks to 15, so it prints as
			// "ff".
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * Decodes pairs of hex digits (either case).
	 *
	 * @throws DecoderException on an odd length or a character which is no hex digit
	 */
	public static byte[] decodeHex(char[] data) throws DecoderException {
		// Checked before allocating, since each byte needs exactly two chars.
		if ((data.length & 1) != 0) {
			throw new DecoderException("odd number of characters");
		}
		byte[] out = new byte[data.length / 2];
		for (int i = 0; i < out.length; i++) {
			// High digit first, e.g. "0A" gives 0x0A, that is 10.
			out[i] = (byte) ((digit(data[2 * i], 2 * i) << 4) | digit(data[2 * i + 1], 2 * i + 1));
		}
		return out;
	}

	private static int digit(char ch, int index) throws DecoderException {
		int d = Character.digit(ch, 16);
		if (d == -1) {
			// index is the char's position within data.
			throw new DecoderException("illegal hexadecimal character " + ch + " at index " + index);
		}
		return d;
	}

	public static class DecoderException extends Exception {
		private static final long serialVersionUID = 1L;

		public DecoderException(String message) {
			super(message);
		}
	}
}

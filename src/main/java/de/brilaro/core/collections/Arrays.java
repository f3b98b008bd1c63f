package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Arrays {

	private final static String HEXES = "0123456789ABCDEF";

	/**
	 * The delimiter goes only between elements, so {a, b} with "," gives "a,b" and an empty array
	 * gives "".
	 */
	public static String implode(char chars[], String delimiter) {
		StringBuilder sb = new StringBuilder(chars.length + chars.length * delimiter.length());
		for (int i = 0; i < chars.length; i++) {
			sb.append(chars[i]);
			if (i < chars.length - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	public static String implode(int numbers[], String delimiter) {
		StringBuilder sb = new StringBuilder(numbers.length + numbers.length * delimiter.length());
		for (int i = 0; i < numbers.length; i++) {
			sb.append(numbers[i]);
			if (i < numbers.length - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the src to dst or throws.
	 * @param src
	 * @param dst
	 */
	public static void copyAll(float[] src, float[] dst) {
		if (src.length != dst.length) {
			throw new IllegalArgumentException("src and dst lengths must be equal");
		}
		System.arraycopy(src, 0, dst, 0, src.length);
	}

	public static byte[] copyOf(byte[] original, int newLength) {
		// Negative lengths are rejected here; a newLength beyond the source zero-pads the copy.
		if (newLength < 0) {
			throw new NegativeArraySizeException();
		}
		return copyOfRange(original, 0, newLength);
	}

	/**
	 * Copies the bytes from start (inclusive) to end (exclusive) of the specified array into a new array of length
	 * end - start and returns it. Positions beyond the end of the source array are filled with zeroes.
	 * 
	 * @param original
	 *            The source array
	 * @param start
	 *            The first index to copy
	 * @param end
	 *            The index after the last one to copy
	 * @return A new array with the copied content of the source array
	 * 
	 * @throws IllegalArgumentException
	 *             if start is greater than end
	 * @throws ArrayIndexOutOfBoundsException
	 *             if start is negative or greater than the source length
	 */
	public static byte[] copyOfRange(byte[] original, int start, int end) {
		if (start > end) {
			throw new IllegalArgumentException();
		}
		int originalLength = original.length;
		if (start < 0 || start > originalLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Example: length 4, start 2, end 6 gives a 4-byte result with 2 copied bytes followed by
		// 2 zero bytes.
		int resultLength = end - start;
		int copyLength = Math.min(resultLength, originalLength - start);
		byte[] result = new byte[resultLength];
		System.arraycopy(original, start, result, 0, copyLength);
		return result;
	}

	public static boolean contains(int[] array, int value) {

		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	public static boolean contains(Object[] array, Object value) {

		for (int i = 0; i < array.length; i++) {
			// Matches by identity or by equals, so a null value matches a null entry.
			if (array[i] == value || (array[i] != null && array[i].equals(value))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests if an string array contains an entry, ignoring case sensitivity.
	 * 
	 * @param array
	 * @param expect
	 */
	public static boolean containsIgnoreCase(String[] array, String expect) {

		boolean result = false;

		for (String element : array) {

			// Null entries are skipped, and a null expect never matches.
			if (element != null) {

				if (element.equalsIgnoreCase(expect)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Create an implicit {@link ArrayList} for the passed elements. A null
	 * argument maps to null.
	 * 
	 * @param stuff
	 */
	public static <E> List<E> asList(E... stuff) {
		ArrayList<E> res = null;
		if (stuff == null) {
			res = null;
		} else {
			res = new ArrayList<E>(stuff.length);
			int s = stuff.length;
			for (int i = 0; i < s; i++) {
				res.add(stuff[i]);
			}
		}
		return res;
	}

	public static void shuffle(Object[] a) {

        Random rgen = new Random();  // Random number generator			
 
        for (int i=0; i< a.length; i++) {
        	
            int randomPosition = rgen.nextInt(i + 1);
            Object temp = a[i];		// swap the numbers at index i and the randomPosition
            a[i] = a[randomPosition];
            a[randomPosition] = temp;
        }
    }

	public static String getHex(byte[] raw) {

		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking before the shift avoids sign extension: byte -1 (0xFF) gives "FF", and 0x0A
			// gives "0A". A null array gives null, an empty one "".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Lexicographic compare of unsigned bytes, so 0x80 ranks above 0x7F. Missing bytes of the
	 * shorter array count as zero, so {1} and {1, 0} compare equal.
	 */
	public static int compareTo(byte[] data, byte[] o) {

		int len = data.length;

		int lenb = o.length;

		for (int i = 0; ; i++) {

			int byteA = 0;
			if (i < len) {
				byteA = data[i] & 0xFF;
			} else if (i >= lenb) {
				// Both arrays are exhausted without a difference.
				return 0;
			}
			int byteB = 0;
			if (i < lenb) {
				byteB = o[i] & 0xFF;
			}
			if (byteA > byteB) {
				return 1;
			}
			if (byteB > byteA) {
				return -1;
			}

		}
	}

}

/*
 * Checks conditions at run time and throws AssertionError when one fails; every check funnels into
 * assertTrue or fail, so a null message gives an error without a message.
 */
package de.brilaro.core.lang;

import java.util.Arrays;

/**
 * Assertions for production code; a failed one throws an {@link AssertionError}.
 */
public final class Assert {
	private Assert() {
	}

	public static void assertTrue(boolean condition) {
		assertTrue(null, condition);
	}

	public static void assertTrue(String message, boolean condition) {
		if (!condition) {
			fail(message);
		}
	}

	public static void assertFalse(boolean condition) {
		assertTrue(null, !condition);
	}

	public static void assertFalse(String message, boolean condition) {
		assertTrue(message, !condition);
	}

	public static void assertNotNull(Object object) {
		assertNotNull(null, object);
	}

	public static void assertNotNull(String message, Object object) {
		assertTrue(message, object != null);
	}

	public static void assertEquals(Object expected, Object actual) {
		assertEquals(null, expected, actual);
	}

	public static void assertEquals(String message, Object expected, Object actual) {
		// A null expected matches only a null actual; otherwise expected's equals decides, giving
		// e.g. "size: expected <1> but was <2>".
		if (expected == null ? actual != null : !expected.equals(actual)) {
			fail((message == null ? "" : message + ": ") + "expected <" + expected + "> but was <" + actual + ">");
		}
	}

	/**
	 * This overload compares primitive longs by value, with no boxing or equals involved.
	 */
	public static void assertEquals(String message, long expected, long actual) {
		if (expected != actual) {
			fail((message == null ? "" : message + ": ") + "expected <" + expected + "> but was <" + actual + ">");
		}
	}

	public static void assertArraysEquals(String message, byte[] expected, byte[] actual) {
		// Arrays.equals holds for two nulls or for equal contents.
		assertTrue(message, Arrays.equals(expected, actual));
	}

	private static void fail(String message) {
		throw message == null ? new AssertionError() : new AssertionError(message);
	}
}

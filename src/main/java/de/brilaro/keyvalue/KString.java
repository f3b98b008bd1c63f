package de.brilaro.keyvalue;

import java.nio.charset.StandardCharsets;

/**
 * Keys by the UTF-8 bytes of a string.
 */
public class KString extends Key {
	private static final long serialVersionUID = 1L;

	public KString(String s) {
		super(s.getBytes(StandardCharsets.UTF_8));
	}
}

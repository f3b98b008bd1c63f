/*
 * Lets the TagSoup parser read a stream in a charset chosen beforehand through setCharSet, instead
 * of detecting it.
 */
package de.brilaro.xml.serializer.reflection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.ccil.cowan.tagsoup.AutoDetector;

/**
 * A TagSoup AutoDetector that reads the input in one given charset instead of guessing it. Without
 * a charset the platform default is used.
 */
public class ForceCharsetReader implements AutoDetector {
	private String mCharSet;

	public void setCharSet(String charSet) {
		mCharSet = charSet;
	}

	@Override
	public Reader autoDetectingReader(InputStream i) {
		if (mCharSet == null) {
			return new InputStreamReader(i);
		}
		// The charset name is checked only here, when a reader is made, not in setCharSet. An
		// unknown name surfaces as IllegalArgumentException because autoDetectingReader cannot
		// throw checked exceptions.
		try {
			return new InputStreamReader(i, mCharSet);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unsupported charset " + mCharSet, e);
		}
	}
}

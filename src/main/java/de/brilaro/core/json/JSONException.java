/*
 * Carries a message and, for I/O failures, their cause; tokener syntax errors append the text
 * position.
 */
package de.brilaro.core.json;

/**
 * Thrown on malformed JSON text and on a missing or mistyped value. Unchecked, as its callers use it.
 */
public class JSONException extends RuntimeException
{
	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

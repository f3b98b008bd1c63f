/*
 * Walks a String with one cursor, pos, which every reader here advances; back steps it one char so
 * a caller can peek and let the next reader see the same char. nextValue dispatches on the first
 * non-blank char and builds objects and arrays through their constructors on this same tokener, so
 * one cursor runs through the whole nested text. Errors report the cursor index just after the
 * char that failed.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON values from a text. A stream is read whole as UTF-8 first.
 */
public class JSONTokener
{
	private final String text;
	private int pos;

	public JSONTokener(String text)
	{
		this.text = text;
	}

	public JSONTokener(InputStream in)
	{
		this(readAll(in));
	}

	private static String readAll(InputStream in)
	{
		try
		{
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1)
			{
				sb.append(buf, 0, n);
			}
			return sb.toString();
		}
		catch (IOException e)
		{
			throw new JSONException("cannot read JSON text", e);
		}
	}

	/**
	 * The next char that is not white space, or 0 at the end of the text.
	 */
	char nextClean()
	{
		// Every char up to ' ' counts as white space, control chars included, so a returned 0 can
		// only mean the end.
		while (pos < text.length())
		{
			char c = text.charAt(pos++);
			if (c > ' ')
			{
				return c;
			}
		}
		return 0;
	}

	void back()
	{
		pos--;
	}

	JSONException syntaxError(String message)
	{
		return new JSONException(message + " at " + pos);
	}

	/**
	 * Fails unless only white space follows.
	 */
	void end()
	{
		if (nextClean() != 0)
		{
			throw syntaxError("Unexpected text after the JSON value");
		}
	}

	Object nextValue()
	{
		char c = nextClean();
		switch (c)
		{
			case '"':
				return nextString();
			case '{':
				back();
				return new JSONObject(this);
			case '[':
				back();
				return new JSONArray(this);
			case 0:
				throw syntaxError("Missing value");
			default:
				break;
		}
		// pos has already passed the first char, so start points back at it.
		int start = pos - 1;
		// An unquoted token runs until a delimiter, white space or the end, e.g. true or -12.5.
		while (pos < text.length() && ",:]}/\\\"[{;=# \t\r\n".indexOf(text.charAt(pos)) < 0)
		{
			pos++;
		}
		String s = text.substring(start, pos);
		if (s.equals("true"))
		{
			return Boolean.TRUE;
		}
		if (s.equals("false"))
		{
			return Boolean.FALSE;
		}
		if (s.equals("null"))
		{
			return JSONObject.NULL;
		}
		char first = s.charAt(0);
		if ((first >= '0' && first <= '9') || first == '-')
		{
			try
			{
				long l = Long.parseLong(s);
				// Values that fit an int become Integer, larger ones Long, e.g. 3000000000 gives a
				// Long.
				return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			catch (NumberFormatException e)
			{
				// a fraction, an exponent or a long overflow: read as double below
			}
			try
			{
				Double d = Double.valueOf(s);
				// The digit test rejects forms Double accepts but JSON lacks, e.g. "1." or "1d";
				// overflow to infinity fails too.
				if (!d.isInfinite() && Character.isDigit(s.charAt(s.length() - 1)))
				{
					return d;
				}
			}
			catch (NumberFormatException e)
			{
				// fall through to the error
			}
		}
		throw syntaxError("Bad value '" + s + "'");
	}

	private String nextString()
	{
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			if (pos >= text.length())
			{
				throw syntaxError("Unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"')
			{
				return sb.toString();
			}
			// A raw line break ends the string with an error; other control chars are kept as they
			// are.
			if (c == '\n' || c == '\r')
			{
				throw syntaxError("Unterminated string");
			}
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
			{
				throw syntaxError("Unterminated string");
			}
			c = text.charAt(pos++);
			switch (c)
			{
				case 'b':
					sb.append('\b');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'u':
					try
					{
						// Fewer than four chars left, or chars that are not hex, throw and become
						// an illegal escape; pos moves past the digits only on success.
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					}
					catch (RuntimeException e)
					{
						throw syntaxError("Illegal escape");
					}
					pos += 4;
					break;
				case '"':
				case '\'':
				case '\\':
				case '/':
					sb.append(c);
					break;
				default:
					throw syntaxError("Illegal escape");
			}
		}
	}
}

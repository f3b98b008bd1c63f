/*
 * Keeps named values in a LinkedHashMap, so keys print in insertion order, parses them from
 * JSONTokener text and writes them back as compact or indented text. Parsing recurses: the tokener
 * builds nested objects and arrays through their tokener constructors, and only the outermost
 * entry point checks for trailing text with end. Getters share opt and get, which tell a missing
 * key (Java null) from a JSON null (NULL). The static helpers for number conversion, quoting and
 * writing also serve JSONArray.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An ordered map of names to JSON values: JSONObject, JSONArray, String, Number, Boolean or {@link #NULL}.
 */
public class JSONObject
{
	/**
	 * The JSON null; a Java null is never stored.
	 */
	public static final Object NULL = new Object()
	{
		@Override
		public boolean equals(Object o)
		{
			return o == null || o == this;
		}

		@Override
		public int hashCode()
		{
			return 0;
		}

		@Override
		public String toString()
		{
			return "null";
		}
	};

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject()
	{
	}

	/**
	 * Parses the text, which must hold one object and nothing else.
	 */
	public JSONObject(String json)
	{
		JSONTokener x = new JSONTokener(json);
		parse(x);
		// Only whole-text entry points call end; the tokener constructor leaves the position after
		// '}' for the enclosing value.
		x.end();
	}

	public JSONObject(JSONTokener x)
	{
		parse(x);
	}

	private void parse(JSONTokener x)
	{
		if (x.nextClean() != '{')
		{
			throw x.syntaxError("A JSONObject text must begin with '{'");
		}
		// An empty object returns; otherwise back undoes the read so the loop's first nextClean
		// sees the key's quote.
		if (x.nextClean() == '}')
		{
			return;
		}
		x.back();
		while (true)
		{
			if (x.nextClean() != '"')
			{
				throw x.syntaxError("Expected a quoted key");
			}
			// Stepping back lets nextValue see the quote and read a String, which makes the cast
			// hold.
			x.back();
			String key = (String) x.nextValue();
			if (x.nextClean() != ':')
			{
				throw x.syntaxError("Expected a ':' after a key");
			}
			// A repeated key fails instead of replacing the first, e.g. {"a":1,"a":2}.
			if (map.containsKey(key))
			{
				throw x.syntaxError("Duplicate key \"" + key + "\"");
			}
			map.put(key, x.nextValue());
			char c = x.nextClean();
			if (c == '}')
			{
				return;
			}
			if (c != ',')
			{
				throw x.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8; the stream stays open.
	 */
	public static JSONObject read(InputStream in)
	{
		// The tokener reads the whole stream into memory before parsing starts.
		JSONTokener x = new JSONTokener(in);
		JSONObject obj = new JSONObject(x);
		x.end();
		return obj;
	}

	/**
	 * Writes the compact text as UTF-8 and flushes; the stream stays open.
	 */
	public void write(OutputStream out)
	{
		try
		{
			out.write(toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		catch (IOException e)
		{
			throw new JSONException("cannot write JSON text", e);
		}
	}

	/**
	 * A null value removes the key.
	 */
	public JSONObject put(String key, Object value)
	{
		if (key == null)
		{
			throw new NullPointerException("Null key.");
		}
		// Unlike JSONArray.put, a null is not stored as NULL; pass NULL to keep a JSON null.
		if (value == null)
		{
			map.remove(key);
		}
		else
		{
			map.put(key, checkValid(value));
		}
		return this;
	}

	/**
	 * Puts only when both key and value are not null.
	 */
	public JSONObject putOpt(String key, Object value)
	{
		if (key != null && value != null)
		{
			put(key, value);
		}
		return this;
	}

	Object opt(String key)
	{
		// Null means the key is missing; a stored JSON null comes back as NULL, which get returns
		// without throwing.
		return key == null ? null : map.get(key);
	}

	public Object get(String key)
	{
		Object o = opt(key);
		if (o == null)
		{
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return o;
	}

	public boolean has(String key)
	{
		// True also for a key holding NULL.
		return map.containsKey(key);
	}

	/**
	 * The value's text; a number or boolean gives its JSON text.
	 */
	public String getString(String key)
	{
		Object o = get(key);
		if (o == NULL)
		{
			throw new JSONException("JSONObject[" + quote(key) + "] is null.");
		}
		// e.g. a Double 2.50 gives "2.5" and a nested object gives its compact text.
		return o instanceof String ? (String) o : valueToString(o);
	}

	public int getInt(String key)
	{
		// Goes through toNumber, so a string like "42" works; a Double 2.9 gives 2 through
		// intValue.
		return toNumber(get(key), key).intValue();
	}

	public long getLong(String key)
	{
		return toNumber(get(key), key).longValue();
	}

	public JSONObject getJSONObject(String key)
	{
		Object o = get(key);
		if (o instanceof JSONObject)
		{
			return (JSONObject) o;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(String key)
	{
		Object o = get(key);
		if (o instanceof JSONArray)
		{
			return (JSONArray) o;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	public JSONObject optJSONObject(String key)
	{
		Object o = opt(key);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	/**
	 * "" when the key is missing or null.
	 */
	public String optString(String key)
	{
		return optString(key, "");
	}

	public String optString(String key, String defaultValue)
	{
		Object o = opt(key);
		// A stored NULL also yields the default, not the text "null".
		if (o == null || o == NULL)
		{
			return defaultValue;
		}
		return o instanceof String ? (String) o : valueToString(o);
	}

	public Set<String> keySet()
	{
		// The map's own key view, so removing a key through it removes it from this object.
		return map.keySet();
	}

	/**
	 * The keys, or null for an empty object.
	 */
	public static String[] getNames(JSONObject obj)
	{
		if (obj.map.isEmpty())
		{
			return null;
		}
		return obj.map.keySet().toArray(new String[obj.map.size()]);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb, this, 0, 0);
		return sb.toString();
	}

	/**
	 * Pretty-printed, each level indented by the given number of spaces.
	 */
	public String toString(int indentFactor)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, this, indentFactor, 0);
		return sb.toString();
	}

	/**
	 * A Number is returned as is; a String without '.', 'e' or 'E' parses, trimmed, as a Long,
	 * otherwise as a Double, e.g. "1e3" gives 1000.0. key only names the value in the error
	 * message.
	 */
	static Number toNumber(Object o, Object key)
	{
		if (o instanceof Number)
		{
			return (Number) o;
		}
		if (o instanceof String)
		{
			try
			{
				String s = (String) o;
				return s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0 ? (Number) Long.valueOf(s.trim())
						: (Number) Double.valueOf(s.trim());
			}
			catch (NumberFormatException e)
			{
				// reported below
			}
		}
		throw new JSONException("JSON[" + key + "] is not a number.");
	}

	static Object checkValid(Object value)
	{
		// Rejects NaN and infinities, which have no JSON text; every other value passes unchanged,
		// whatever its type.
		if ((value instanceof Double && (((Double) value).isInfinite() || ((Double) value).isNaN()))
				|| (value instanceof Float && (((Float) value).isInfinite() || ((Float) value).isNaN())))
		{
			throw new JSONException("JSON does not allow non-finite numbers.");
		}
		return value;
	}

	/**
	 * Trims trailing zeros from plain doubles and floats, so 2.50 prints as 2.5 and 3.0 as 3; text
	 * with an exponent, such as 1.0E10, stays as Java prints it.
	 */
	static String valueToString(Object value)
	{
		if (value instanceof Double || value instanceof Float)
		{
			String s = value.toString();
			if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
			{
				while (s.endsWith("0"))
				{
					s = s.substring(0, s.length() - 1);
				}
				if (s.endsWith("."))
				{
					s = s.substring(0, s.length() - 1);
				}
			}
			return s;
		}
		return value.toString();
	}

	/**
	 * Appends value as JSON text; indentFactor 0 gives compact output, and each nesting level adds
	 * indentFactor spaces. With indentFactor 2, {"a":1} becomes '{', a newline, two spaces, "a":
	 * 1, a newline and '}'. An empty object or array stays {} or [] because the closing newline is
	 * written only after an entry.
	 */
	static void write(StringBuilder sb, Object value, int indentFactor, int indent)
	{
		if (value instanceof JSONObject)
		{
			Map<String, Object> m = ((JSONObject) value).map;
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : m.entrySet())
			{
				if (!first)
				{
					sb.append(',');
				}
				first = false;
				newline(sb, indentFactor, indent + indentFactor);
				sb.append(quote(e.getKey())).append(indentFactor > 0 ? ": " : ":");
				write(sb, e.getValue(), indentFactor, indent + indentFactor);
			}
			if (!first)
			{
				newline(sb, indentFactor, indent);
			}
			sb.append('}');
		}
		else if (value instanceof JSONArray)
		{
			JSONArray a = (JSONArray) value;
			sb.append('[');
			for (int i = 0; i < a.length(); i++)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				newline(sb, indentFactor, indent + indentFactor);
				write(sb, a.opt(i), indentFactor, indent + indentFactor);
			}
			if (a.length() > 0)
			{
				newline(sb, indentFactor, indent);
			}
			sb.append(']');
		}
		else if (value == null || value == NULL || value instanceof Number || value instanceof Boolean)
		{
			// A Java null prints as null, the same as NULL.
			sb.append(value == null ? "null" : valueToString(value));
		}
		else
		{
			// Anything else, a String included, is written as its toString() in quotes.
			sb.append(quote(value.toString()));
		}
	}

	private static void newline(StringBuilder sb, int indentFactor, int indent)
	{
		// Compact output gets neither the line break nor the spaces.
		if (indentFactor > 0)
		{
			sb.append('\n');
			for (int i = 0; i < indent; i++)
			{
				sb.append(' ');
			}
		}
	}

	/**
	 * The string in double quotes, with quotes, backslashes, "&lt;/" and control chars escaped.
	 */
	static String quote(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		char prev = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"':
				case '\\':
					sb.append('\\').append(c);
					break;
				case '/':
					// '/' is escaped only after '<', so "</" becomes "<\/".
					if (prev == '<')
					{
						sb.append('\\');
					}
					sb.append(c);
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\r':
					sb.append("\\r");
					break;
				default:
					if (c < ' ' || c == '\u2028' || c == '\u2029')
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
			prev = c;
		}
		return sb.append('"').toString();
	}
}

/*
 * Holds values in insertion order and parses them from a JSONTokener shared with the enclosing
 * value, so nested arrays and objects read from the same text position. Typed getters go through
 * get, which throws for an out-of-range index, and reuse JSONObject's number conversion, string
 * formatting and writer, so arrays print the same way objects do.
 */
package de.brilaro.core.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered sequence of JSON values.
 */
public class JSONArray
{
	private final List<Object> list = new ArrayList<Object>();

	public JSONArray()
	{
	}

	public JSONArray(JSONTokener x)
	{
		parse(x);
	}

	private void parse(JSONTokener x)
	{
		if (x.nextClean() != '[')
		{
			throw x.syntaxError("A JSONArray text must begin with '['");
		}
		// An empty array returns at once; a 0 here means the text ended right after '['.
		char first = x.nextClean();
		if (first == ']')
		{
			return;
		}
		if (first == 0)
		{
			throw x.syntaxError("A JSONArray text must end with ']'");
		}
		// Puts the char back so nextValue sees the start of the first value.
		x.back();
		while (true)
		{
			list.add(x.nextValue());
			char c = x.nextClean();
			if (c == ']')
			{
				return;
			}
			if (c != ',')
			{
				throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	/**
	 * Appends the value; a Java null is stored as {@link JSONObject#NULL}.
	 */
	public JSONArray put(Object value)
	{
		list.add(value == null ? JSONObject.NULL : JSONObject.checkValid(value));
		return this;
	}

	public int length()
	{
		return list.size();
	}

	Object opt(int index)
	{
		// Out of range gives null; put and parse never store a Java null, so null here always
		// means missing.
		return index < 0 || index >= list.size() ? null : list.get(index);
	}

	public Object get(int index)
	{
		Object o = opt(index);
		if (o == null)
		{
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return o;
	}

	public String getString(int index)
	{
		Object o = get(index);
		if (o == JSONObject.NULL)
		{
			throw new JSONException("JSONArray[" + index + "] is null.");
		}
		return o instanceof String ? (String) o : JSONObject.valueToString(o);
	}

	public int getInt(int index)
	{
		return JSONObject.toNumber(get(index), index).intValue();
	}

	public JSONObject getJSONObject(int index)
	{
		Object o = get(index);
		if (o instanceof JSONObject)
		{
			return (JSONObject) o;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(int index)
	{
		Object o = get(index);
		if (o instanceof JSONArray)
		{
			return (JSONArray) o;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this, 0, 0);
		return sb.toString();
	}
}

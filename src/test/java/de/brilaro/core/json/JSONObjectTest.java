package de.brilaro.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.brilaro.core.collections.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class JSONObjectTest
{
	/** The job: named maps written as JSON to a stream and read back, with text that needs escapes. */
	@Test
	public void mapsRoundTripThroughJSON() throws Exception
	{
		Map<String, String> map = new TreeMap<String, String>();
		map.put("text", "say \"hi\" \\ </b>\n\t\u00fc\u20ac\u0001\u2028");
		map.put("empty", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Maps.writeAsJSON("settings", map, out);
		assertEquals(Collections.singletonMap("settings", map), Maps.readAsJSON(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void nestedValuesAndNumbersSurviveCompactAndIndentedText()
	{
		JSONObject obj = new JSONObject().put("int", 42).put("long", 1L << 40).put("double", -2.5).put("whole", 3.0)
				.put("bool", true).putOpt("absent", null);
		obj.put("arr", new JSONArray().put("a").put(new JSONObject().put("k", "v")).put(new JSONArray().put(7)));
		for (String text : new String[] { obj.toString(), obj.toString(2) })
		{
			JSONObject back = new JSONObject(text);
			assertEquals(42, back.getInt("int"));
			assertEquals(1L << 40, back.getLong("long"));
			assertEquals("-2.5", back.getString("double"));
			assertEquals("3", back.getString("whole"));
			assertEquals("true", back.getString("bool"));
			assertEquals("v", back.getJSONArray("arr").getJSONObject(1).getString("k"));
			assertEquals(7, back.getJSONArray("arr").getJSONArray(2).getInt(0));
			assertFalse(back.has("absent"));
			assertEquals(obj.toString(), back.toString());
		}
	}

	@Test
	public void escapesNullsAndOptionalValuesAreRead()
	{
		JSONObject obj = new JSONObject(" {\"s\" : \"a\\\"b\\\\c\\/d\\u00e9\\n\", \"n\":null, \"num\":\"12\", \"e\":{}, \"big\":1e3} ");
		assertEquals("a\"b\\c/d\u00e9\n", obj.getString("s"));
		assertEquals("", obj.optString("n"));
		assertEquals("x", obj.optString("missing", "x"));
		assertEquals(12, obj.getInt("num"));
		assertEquals(1000, obj.getInt("big"));
		assertNull(obj.optJSONObject("s"));
		assertNull(JSONObject.getNames(obj.getJSONObject("e")));
		assertEquals("[s, n, num, e, big]", java.util.Arrays.toString(JSONObject.getNames(obj)));
	}

	@Test
	public void malformedTextAndMissingOrMistypedValuesThrowJSONException()
	{
		String[] bad = { "", "{", "[1]", "{a:1}", "{\"a\" 1}", "{\"a\":1,}", "{\"a\":\"x}", "{\"a\":tru}", "{\"a\":01x}",
				"{\"a\":\"\\q\"}", "{\"a\":1} x", "{\"a\":1,\"a\":2}", "{\"a\":[1 2]}", "{\"a\":[" };
		for (final String text : bad)
		{
			assertThrows(text, JSONException.class, () -> new JSONObject(text));
		}
		final JSONObject obj = new JSONObject("{\"s\":\"x\",\"n\":null}");
		assertThrows(JSONException.class, () -> obj.getInt("s"));
		assertThrows(JSONException.class, () -> obj.getJSONObject("missing"));
		assertThrows(JSONException.class, () -> obj.getString("n"));
		assertThrows(JSONException.class, () -> JSONObject.read(new ByteArrayInputStream("{\"a\":1".getBytes())));
	}
}

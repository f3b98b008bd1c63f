package de.brilaro.core.collections;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility methods for string to string maps: building them from alternating keys and values, and reading and writing
 * them either as JSON or in a compact binary form via {@link #read(DataInput)} and {@link #write(List, DataOutput)}.
 */
public class Maps
{

	/**
	 * Builds a map from alternating keys and values, so you don't have to call put() for each entry.
	 * ex.
	 * {@code Map<String, String> map = Maps.mapOf(key, value, key2, value2, key3, value3, key4, value4);}
	 *
	 * @param keyvalues alternating keys and values, the count must be even
	 * @return a <code>TreeMap</code>
	 */
	public static Map<String, String> mapOf(String... keyvalues)
	{

		// A null array or an odd count is rejected. With three arguments, for example, the third
		// key would have no value.
		if (keyvalues == null || keyvalues.length % 2 != 0) {
			throw new IllegalArgumentException();
		}
		Map<String, String> res = createMap();
		// A later duplicate key replaces the earlier value. The TreeMap keeps entries sorted by
		// key, so a null key throws NullPointerException.
		for (int i = 0; i < keyvalues.length; i += 2)
			res.put(keyvalues[i], keyvalues[i + 1]);
		return res;
	}

	/**
	 * The single map is wrapped under the given name, so the output has the same two-level layout
	 * that readAsJSON returns.
	 */
	public static void writeAsJSON(String name, Map<String, String> map, OutputStream out) throws JSONException,
			IOException
	{
		TreeMap<String, Map<String, String>> maps = new TreeMap<String, Map<String, String>>();
		maps.put(name, map);
		writeAsJSON(maps, out);
	}

	public static void writeAsJSON(Map<String, Map<String, String>> maps, OutputStream out) throws JSONException,
			IOException
	{
		JSONObject mainObj = new JSONObject();
		for (Map.Entry<String, Map<String, String>> namedMap : maps.entrySet()) {
			JSONObject obj = new JSONObject();
			mainObj.put(namedMap.getKey(), obj);
			for (Map.Entry<String, String> entry : namedMap.getValue().entrySet()) {
				obj.put(entry.getKey(), entry.getValue());
			}
		}
		mainObj.write(out);
	}

	public static Map<String, Map<String, String>> readAsJSON(InputStream in)
	{
		JSONObject mainObj = JSONObject.read(in);
		Map<String, Map<String, String>> res = new TreeMap<String, Map<String, String>>();
		for (Object mainKey : mainObj.keySet()) {
			String s = (String) mainKey;
			JSONObject obj = mainObj.getJSONObject(s);
			TreeMap<String, String> map = new TreeMap<String, String>();
			res.put(s, map);
			for (Object mapKey : obj.keySet()) {
				String key = (String) mapKey;
				map.put(key, obj.getString(key));
			}
		}
		return res;
	}

	/**
	 * Writes the given maps into the stream: first the number of maps, then for each map its number of entries
	 * followed by the keys and values. A null value is written as an empty string.
	 *
	 * @param maps the maps to write
	 * @param out
	 * @throws IOException
	 */
	public static void write(List<Map<String, String>> maps, DataOutput out) throws IOException
	{
		// Layout: an int map count, then for each map an int entry count followed by its key and
		// value pairs as writeUTF strings. read must mirror this exact order.
		int availableMaps = maps.size();
		out.writeInt(availableMaps);
		for (Map<String, String> keyspace : maps) {
			// write map
			int entries = keyspace.size();
			out.writeInt(entries);
			for (Map.Entry<String, String> entry : keyspace.entrySet()) {
				out.writeUTF(entry.getKey());
				String v = entry.getValue();
				// A null value is stored as an empty string, so after a round trip it comes back
				// as "", not null.
				if (v == null) {
					v = new String();
				}
				out.writeUTF(v);
			}
		}
	}

	/**
	 * Reads maps
	 *
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static List<Map<String, String>> read(DataInput in) throws IOException
	{
		ArrayList<Map<String, String>> maps = new ArrayList<Map<String, String>>();
		int totalMaps = in.readInt();
		// Both counts are taken as written. A map count of 0 yields an empty list.
		for (int i = 0; i < totalMaps; i++) {
			// a map
			Map<String, String> map = createMap();

			int entries = in.readInt();
			for (int kv = 0; kv < entries; kv++) {
				String key = in.readUTF();
				String value = in.readUTF();
				map.put(key, value);

			}
			maps.add(map);
		}
		return maps;
	}

	/**
	 * Delivers the defined standard {@link Map} implementation for this class.
	 */
	private static Map<String, String> createMap()
	{
		// TreeMap keeps keys sorted, so maps built here iterate, and are written, in key order.
		return new TreeMap<String, String>();
	}
}

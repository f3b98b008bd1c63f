/*
 * Static lookups that read a typed value from a JSONObject or a JSONArray and return the caller's
 * fallback when the key is absent, the value cannot be converted, or the lookup throws. The scalar
 * getters read the value as text through optString(key, null) and parse it themselves. The object,
 * array and date getters call the throwing getters and swallow any exception. The list getters
 * wrap the found JSONArray in a LazyImmutableAdapterList whose adapter converts each element only
 * when it is requested, so a bad element shows up later as a null entry rather than as a failure
 * here.
 */
package de.brilaro.core.json;

import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;

import java.util.Date;
import java.util.List;

public class JSONHelper {

    /**
     * Any present value other than "true" or "1", ignoring case, yields false rather than the
     * fallback: "yes" and "0" both return false, and only a null from optString returns fallback
     * unchanged.
     */
    public static final Boolean getBoolean(final JSONObject obj, final String key, Boolean fallback) {
        String value = obj.optString(key, null);
        if (value != null) {
            value = value.toLowerCase();
            if (value.equals("true")) {
                fallback = true;
            } else if (value.equals("1")) {
                fallback = true;
            } else {
                fallback = false;
            }
        }
        return fallback;
    }

    /**
     * Integer.parseInt throws on a null or non-numeric string, and the catch then leaves fallback
     * untouched: "12" gives 12, while "12.5" or "" gives fallback.
     */
    public static final Integer getInteger(final JSONObject obj, final String key, Integer fallback) {
        final String value = obj.optString(key, null);
        try {
            fallback = Integer.parseInt(value);
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * The literal text "null" is turned into a real null, so a stored "null" returns null instead
     * of the fallback, while a null from optString keeps the fallback.
     */
    public static final String getString(final JSONObject obj, final String key, String fallback) {
        String value = obj.optString(key, null);
        try {
            if (value != null) {
                if (value.equals("null")) {
                    value = null;
                }

                fallback = value;
            }
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * Follows the pattern of getInteger but parses with Float.parseFloat, so "1.5" gives 1.5f and
     * text such as "abc" gives fallback.
     */
    public static final Float getFloat(final JSONObject obj, final String key, Float fallback) {
        final String value = obj.optString(key, null);
        try {
            fallback = Float.parseFloat(value);
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * Any exception from getJSONObject, such as a missing key or a value of another type, leaves
     * the fallback as the result.
     */
    public static final JSONObject getJSONObject(final JSONObject obj, final String key, JSONObject fallback) {
        try {
            fallback = obj.getJSONObject(key);
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * Index-based variant: an index out of range or an element that is not an object returns the
     * fallback.
     */
    public static final JSONObject getJSONObject(final JSONArray obj, final int idx, JSONObject fallback) {
        try {
            fallback = obj.getJSONObject(idx);
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * On success the returned list is a view over the found array: its size and elements are read
     * from array on each access rather than copied here. An element that is not an object prints a
     * stack trace and appears as null. The fallback is returned only when the key itself cannot be
     * read as an array.
     */
    public static final List<JSONObject> getJSONObjects(final JSONObject obj, final String key, List<JSONObject> fallback) {
        try {
            final JSONArray array = obj.getJSONArray(key);

            fallback = new LazyImmutableAdapterList<JSONObject>(new ListAdapter<JSONObject>() {

                @Override
                public void close() {
                }

                @Override
                public int getCount() {
                    return array.length();
                }

                @Override
                public JSONObject get(final int position) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = array.getJSONObject(position);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return jsonObject;
                }

            });
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * Same lazy view as getJSONObjects, but each element is converted with getJSONArray, so an
     * element that is not an array comes back as null.
     */
    public static final List<JSONArray> getJSONArrays(final JSONObject obj, final String key, List<JSONArray> fallback) {
        try {
            final JSONArray array = obj.getJSONArray(key);

            fallback = new LazyImmutableAdapterList<JSONArray>(new ListAdapter<JSONArray>() {

                @Override
                public void close() {
                }

                @Override
                public int getCount() {
                    return array.length();
                }

                @Override
                public JSONArray get(final int position) {
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = array.getJSONArray(position);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return jsonArray;
                }

            });
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

    /**
     * Same lazy view, with elements read through getString; an element that getString rejects
     * prints a stack trace and comes back as null.
     */
    public static final List<String> getStringsFromArray(final JSONObject obj, final String key, List<String> fallback) {
        try {
            JSONArray array;

            array = obj.getJSONArray(key);

            fallback = new LazyImmutableAdapterList<String>(new ListAdapter<String>() {

                @Override
                public void close() {
                }

                @Override
                public int getCount() {
                    return array.length();
                }

                @Override
                public String get(final int position) {
                    String string = null;
                    try {
                        string = array.getString(position);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }

                    return string;
                }

            });
        } catch (final Exception ex) {
            // ignore
        }

        return fallback;
    }

    /**
     * The stored number is taken as milliseconds since the epoch, as java.util.Date expects; a
     * missing or non-numeric value returns the fallback.
     */
    public static final Date getDateFromLong(final JSONObject obj, final String key, Date fallback) {
        try {
            fallback = new Date(obj.getLong(key));
        } catch (final Exception ex) {
            // ignore
        }
        return fallback;
    }

}

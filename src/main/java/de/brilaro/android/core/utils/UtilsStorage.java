package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * This class provides a key/value map backed by the shared preferences of the given context.
 * It should be a replacement of
 * {@link android.app.Activity#getSharedPreferences(String, int)} but the context is clearer.
 * In addition, it provides some general type-safe functions for the most used data types.
 * <p/>
 * Note: This class is NOT safe for cross-app usage!
 * <p/>
 */
public class UtilsStorage {

    /**
     * the standard map key
     */
    private static final String PREFS_NAME = "wdyStorage";

    /**
     * the default float and int value
     */
    private static final int DEFAULT_VALUE = 0;

    /**
     * the default string value
     */
    private static final String DEFAULT_VALUE_STRING = String.valueOf(DEFAULT_VALUE);

    /**
     * Together with DEFAULT_VALUE, the missing-key defaults are 0, 0f, 0L, "0" and false.
     */
    private static final boolean DEFAULT_VALUE_BOOLEAN = false;

    private static SharedPreferences getSP(Context context) {
        // All values of this class share the single "wdyStorage" file.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        return editor;
    }

    /**
     * Sets a string value.
     *
     * @param context
     * @param stringValue the value to set
     * @param id          identifier
     */
    public static void setStringValue(Context context, String stringValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(id, stringValue);
        // commit() writes synchronously and its success result is ignored. The same holds for
        // every setter here.
        editor.commit();
    }

    /**
     * Removes the key and the corresponding value from the storage.
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.commit();
    }

    /**
     * Gets the current stored string value or DEFAULT_VALUE_STRING if not set.
     *
     * @param context
     * @return
     */
    public static String getStringValue(Context context, String id) {
        return getSP(context).getString(id, DEFAULT_VALUE_STRING);
    }

    /**
     * Gets the current stored string value or the default one if not set.
     *
     * @param context
     * @param id
     * @param defaultValue
     * @return
     */
    public static String getStringValue(Context context, String id, String defaultValue) {
        return getSP(context).getString(id, defaultValue);
    }

    /**
     * Sets a float value.
     *
     * @param context
     * @param floatValue the value to set
     * @param id         identifier
     */
    public static void setFloatValue(Context context, float floatValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putFloat(id, floatValue);
        editor.commit();
    }

    /**
     * Gets the current stored float value or DEFAULT_VALUE if not set.
     *
     * @param context
     * @param id
     * @return
     */
    public static float getFloatValue(Context context, String id) {
        // The int default widens to 0f. Reading a key that was stored with another type throws
        // ClassCastException.
        return getSP(context).getFloat(id, DEFAULT_VALUE);
    }

    /**
     * Gets the current stored float value or the default one if not set.
     *
     * @param context
     * @param id
     * @param defaultValue
     * @return
     */
    public static float getFloatValue(Context context, String id, float defaultValue) {
        return getSP(context).getFloat(id, defaultValue);
    }

    /**
     * Sets a boolean value.
     *
     * @param context
     * @param booleanValue the value to set
     * @param id         identifier
     */
    public static void setBooleanValue(Context context, boolean booleanValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(id, booleanValue);
        editor.commit();
    }

    /**
     * Gets the current stored boolean value or DEFAULT_VALUE_BOOLEAN if not set.
     *
     * @param context
     * @param id
     * @return
     */
    public static boolean getBooleanValue(Context context, String id) {
        return getSP(context).getBoolean(id, DEFAULT_VALUE_BOOLEAN);
    }

    /**
     * Gets the current stored boolean value or the default one if not set.
     *
     * @param context
     * @param id
     * @param defaultValue
     * @return
     */
    public static boolean getBooleanValue(Context context, String id, boolean defaultValue) {
        return getSP(context).getBoolean(id, defaultValue);
    }

    /**
     * Sets an int value.
     *
     * @param context
     * @param intValue the value to set
     * @param id       identifier
     */
    public static void setIntValue(Context context, int intValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(id, intValue);
        editor.commit();
    }

    /**
     * Gets the current stored int value or DEFAULT_VALUE if not set.
     *
     * @param context
     * @param id
     * @return
     */
    public static int getIntValue(Context context, String id) {
        return getSP(context).getInt(id, DEFAULT_VALUE);
    }

    /**
     * Gets the current stored int value or the default one if not set.
     *
     * @param context
     * @param id
     * @return
     */
    public static int getIntValue(Context context, String id, int defaultValue) {
        return getSP(context).getInt(id, defaultValue);
    }

    /**
     * Sets a double value.
     * <p/>
     *
     * @param context
     * @param doubleValue the value to set
     * @param id          identifier
     */
    public static void setDoubleValue(Context context, double doubleValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        // SharedPreferences has no double type, so the value is kept as its decimal string. Read
        // it back only with getDoubleValue.
        editor.putString(id, String.valueOf(doubleValue));
        editor.commit();
    }

    /**
     * Gets the current stored double value or the parsed DEFAULT_VALUE_STRING if not set.
     * <p/>
     *
     * @param context
     * @param id
     * @return
     */
    public static double getDoubleValue(Context context, String id) {
        String tmp = getSP(context).getString(id, DEFAULT_VALUE_STRING);
        // A missing key parses "0" to 0.0. A stored string that is not a number throws
        // NumberFormatException.
        return Double.valueOf(tmp);
    }

    /**
     * Sets a long value.
     *
     * @param context
     * @param longValue the value to set
     * @param id        identifier
     */
    public static void setLongValue(Context context, long longValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(id, longValue);
        editor.commit();
    }

    /**
     * Gets the current stored long value or DEFAULT_VALUE if not set.
     *
     * @param context
     * @param id
     * @return
     */
    public static long getLongValue(Context context, String id) {
        return getSP(context).getLong(id, DEFAULT_VALUE);
    }

    /**
     * Sets a date value. A null date is stored as time 0.
     *
     * @param context
     * @param dateValue the value to set
     * @param id        identifier
     */
    public static void setDateValue(Context context, Date dateValue, String id) {
        SharedPreferences.Editor editor = getEditor(context);
        if (dateValue == null) {
            // A null date is stored as 0, the same value getDateValue maps back to null.
            dateValue = new Date(DEFAULT_VALUE);
        }
        long tmp = dateValue.getTime();
        editor.putLong(id, tmp);
        editor.commit();
    }

    /**
     * Gets the current stored date value or null if not set.
     *
     * @param context
     * @param id
     * @return
     */
    public static Date getDateValue(Context context, String id) {
        long tmp = getSP(context).getLong(id, DEFAULT_VALUE);
        // 0 means unset, so a stored Date(0) also reads back as null.
        return tmp == 0 ? null : new Date(tmp);
    }

}

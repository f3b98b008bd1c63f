/*
 * Stores the tags of one metadata directory as values keyed by tag id, plus a list of error
 * messages met while reading. A reader fills it through setObject, setInt and addError; callers
 * then query single tags with containsTag and getInt, or render all tags at once with dumpValues,
 * which asks the subclass's getTagName for the label of each id.
 */
package de.brilaro.gplus.internal.exif;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tags of one metadata directory by their id, and the errors met while reading them.
 */
public abstract class Directory
{
    /**
     * A TreeMap, so dumpValues visits tags in ascending id order; setting a tag again replaces its
     * value.
     */
    private final Map<Integer, Object> tags = new TreeMap<Integer, Object>();
    private final List<String> errors = new ArrayList<String>();

    /**
     * The name of a tag, for {@link #dumpValues()}; null when unknown.
     */
    protected abstract String getTagName(int tag);

    public void setObject(int tag, Object value)
    {
        tags.put(tag, value);
    }

    public void setInt(int tag, int value)
    {
        setObject(tag, value);
    }

    public void addError(String message)
    {
        errors.add(message);
    }

    public boolean containsTag(int tag)
    {
        return tags.containsKey(tag);
    }

    /**
     * The value of a numeric tag, or of the first of several; throws when the tag is absent or not
     * a number.
     */
    public int getInt(int tag)
    {
        Object value = tags.get(tag);
        // An array value, as readValue in JpegMetadataReader stores for several components, yields
        // its first element: an Object[] {2, 3} gives 2. An empty array stays an array and so
        // fails the check below.
        if (value != null && value.getClass().isArray() && Array.getLength(value) > 0) {
            value = Array.get(value, 0);
        }
        // A missing tag ends here, and so does a rational, which the reader stores as text such as
        // "72/1".
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("tag " + tag + " holds no number: " + value);
        }
        return ((Number) value).intValue();
    }

    /**
     * Every tag as text by its name (unknown ones as "Unknown tag (0x....)"); several values are
     * separated by spaces.
     */
    public Map<String, String> dumpValues()
    {
        // Sorted by name; if two ids share a name, the later one in id order overwrites the
        // earlier.
        final Map<String, String> result = new TreeMap<String, String>();
        for (Map.Entry<Integer, Object> e : tags.entrySet()) {
            String name = getTagName(e.getKey());
            if (name == null) {
                // Example: id 0x9999 gives "Unknown tag (0x9999)" and id 5 gives "Unknown tag
                // (0x0005)".
                name = String.format("Unknown tag (0x%04x)", e.getKey());
            }
            final Object value = e.getValue();
            String text;
            if (value != null && value.getClass().isArray()) {
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < Array.getLength(value); i++) {
                    sb.append(i == 0 ? "" : " ").append(Array.get(value, i));
                }
                text = sb.toString();
            } else {
                // A null value becomes the text "null".
                text = String.valueOf(value);
            }
            result.put(name, text);
        }
        return result;
    }
}

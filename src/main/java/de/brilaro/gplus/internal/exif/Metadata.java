/*
 * Holds at most one directory per class for one image, creating each on first request so readers
 * can add tags and errors without checking first.
 */
package de.brilaro.gplus.internal.exif;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The directories read from one image, one of each class.
 */
public class Metadata
{
    /**
     * Insertion order is kept, so directories are listed in the order they were first created.
     */
    private final Map<Class<?>, Directory> directories = new LinkedHashMap<Class<?>, Directory>();

    public <T extends Directory> T getOrCreateDirectory(Class<T> type)
    {
        T dir = getDirectory(type);
        if (dir == null) {
            try {
                // Needs an accessible no-argument constructor; any failure is rethrown unchecked.
                dir = type.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("cannot create directory " + type.getName(), e);
            }
            directories.put(type, dir);
        }
        return dir;
    }

    /**
     * Null when the image has no such directory.
     */
    @Nullable
    public <T extends Directory> T getDirectory(Class<T> type)
    {
        return type.cast(directories.get(type));
    }
}

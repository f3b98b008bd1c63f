/*
 * Names the tags of the first EXIF image directory for dumpValues; ids missing from the static
 * table return null and show as unknown tags.
 */
package de.brilaro.gplus.internal.exif;

import java.util.HashMap;
import java.util.Map;

/**
 * The first image file directory of the EXIF block: camera, orientation (tag 274), resolution and
 * date.
 */
public class ExifIFD0Directory extends Directory
{
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    static {
        NAMES.put(0x010E, "Image Description");
        NAMES.put(0x010F, "Make");
        NAMES.put(0x0110, "Model");
        NAMES.put(0x0112, "Orientation");
        NAMES.put(0x011A, "X Resolution");
        NAMES.put(0x011B, "Y Resolution");
        NAMES.put(0x0128, "Resolution Unit");
        NAMES.put(0x0131, "Software");
        NAMES.put(0x0132, "Date/Time");
        NAMES.put(0x013B, "Artist");
        NAMES.put(0x0213, "YCbCr Positioning");
        NAMES.put(0x8298, "Copyright");
        // readDirectory stores this entry like any other, so it shows the raw number it holds;
        // only 0x8769 is followed.
        NAMES.put(0x8825, "GPS Info");
    }

    @Override
    protected String getTagName(int tag)
    {
        return NAMES.get(tag);
    }
}

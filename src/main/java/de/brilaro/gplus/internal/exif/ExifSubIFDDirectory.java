/*
 * Names the tags of the EXIF sub directory for dumpValues. JpegMetadataReader fills this directory
 * after following the pointer in IFD0, and ids outside the static table return null and show as
 * unknown tags. The pointer tag 0x8769 itself never lands in either directory because
 * readDirectory consumes it.
 */
package de.brilaro.gplus.internal.exif;

import java.util.HashMap;
import java.util.Map;

/**
 * The EXIF sub directory that IFD0 points to (tag 0x8769): exposure, lens and original date.
 */
public class ExifSubIFDDirectory extends Directory
{
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    static {
        NAMES.put(0x829A, "Exposure Time");
        NAMES.put(0x829D, "F-Number");
        NAMES.put(0x8822, "Exposure Program");
        NAMES.put(0x8827, "ISO Speed Ratings");
        NAMES.put(0x9000, "Exif Version");
        NAMES.put(0x9003, "Date/Time Original");
        NAMES.put(0x9004, "Date/Time Digitized");
        NAMES.put(0x9201, "Shutter Speed Value");
        NAMES.put(0x9202, "Aperture Value");
        NAMES.put(0x9204, "Exposure Bias Value");
        NAMES.put(0x9205, "Max Aperture Value");
        NAMES.put(0x9207, "Metering Mode");
        NAMES.put(0x9208, "Light Source");
        NAMES.put(0x9209, "Flash");
        NAMES.put(0x920A, "Focal Length");
        // When this value has the undefined type, readValue keeps it as text only if every byte is
        // printable or zero; otherwise it becomes an array of byte values, which dumpValues joins
        // with spaces.
        NAMES.put(0x927C, "Maker Note");
        NAMES.put(0x9286, "User Comment");
        NAMES.put(0xA000, "FlashPix Version");
        NAMES.put(0xA001, "Color Space");
        NAMES.put(0xA002, "Exif Image Width");
        NAMES.put(0xA003, "Exif Image Height");
        NAMES.put(0xA402, "Exposure Mode");
        NAMES.put(0xA403, "White Balance Mode");
        NAMES.put(0xA404, "Digital Zoom Ratio");
        NAMES.put(0xA405, "Focal Length 35");
        NAMES.put(0xA406, "Scene Capture Type");
        NAMES.put(0xA434, "Lens Model");
    }

    @Override
    protected String getTagName(int tag)
    {
        return NAMES.get(tag);
    }
}

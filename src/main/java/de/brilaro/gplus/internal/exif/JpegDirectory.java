/*
 * Labels the numeric tags of a JPEG frame header directory for dumpValues.
 */
package de.brilaro.gplus.internal.exif;

/**
 * The frame header of a JPEG: tags 0 data precision, 1 image height, 3 image width, 5 number of
 * components, and from 6 on one {@link JpegComponent} each.
 */
public class JpegDirectory extends Directory
{
    @Override
    protected String getTagName(int tag)
    {
        switch (tag) {
            case 0:
                return "Data Precision";
            case 1:
                return "Image Height";
            case 3:
                return "Image Width";
            case 5:
                return "Number of Components";
            default:
                // Ids 2 and 4 get no name and show as unknown; id 6 becomes "Component 1" and id 8
                // "Component 3".
                return tag > 5 ? "Component " + (tag - 5) : null;
        }
    }
}

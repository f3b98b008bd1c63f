package de.brilaro.metadata.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Reads a picture's EXIF tags, changes some of them and writes them back into a copy of the picture.
 */
public interface IMetaDataExif {

    boolean readMetaData(File image);

    HashMap<String, String> getTagList();

    HashMap<String, String> getTagList(boolean filter);

    String getTagName(ExifConstants tag);

    String getTagValue(ExifConstants tag);

    void setTagValue(ExifConstants tag, String value);

    void setTagValue(ExifConstants tag, Short value);

    boolean setGPS(double lon, double lat);

    boolean setGPS(double lon, double lat, double altInM, boolean aboveSeaLevel);

    void setOrientation(Orientation orientation);

    void removeOrientation(String file);

    boolean saveMetadata(File source, File dst) throws FileNotFoundException;

    boolean saveMetadata(File source, File dst, boolean lossy) throws FileNotFoundException;
}

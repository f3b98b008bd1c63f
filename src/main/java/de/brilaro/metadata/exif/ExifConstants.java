package de.brilaro.metadata.exif;

/**
 * The EXIF tags that IMetaDataExif reads and writes by name.
 */
public enum ExifConstants {
    EXIF_TAG_SOFTWARE,
    EXIF_TAG_ORIENTATION,
    EXIF_IMAGE_LENGTH,
    EXIF_IMAGE_WIDTH
}

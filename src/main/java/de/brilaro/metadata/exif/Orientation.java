package de.brilaro.metadata.exif;

/**
 * EXIF orientation. The ordinal is the value written into the file: 1 to 8 as EXIF defines them, 0 stands for none.
 */
public enum Orientation {
    UNDEFINED,
    NORMAL,
    FLIP_H,
    ROT180,
    FLIP_V,
    TRANSPOSE,
    ROT90,
    TRANSVERSE,
    ROT270
}

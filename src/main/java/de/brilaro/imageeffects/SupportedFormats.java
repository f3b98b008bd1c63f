/*
 * Lists the byte orders and colorspaces a filter accepts. isSupported passes an image only when
 * both its endianness and its colorspace are in these lists. all and createPRE8888BiEndian return
 * shared instances, while createX86 and createBiEndian build a new one on each call.
 */
package de.brilaro.imageeffects;

import de.brilaro.core.collections.Collections;
import de.brilaro.graphics.IBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents which pixel and byte format the filter can actually work on.
 * These things cannot be checked automatically before, because we only have a ByteBuffer and no
 * other information if it is properly initialized and filled with data.
 */
public class SupportedFormats {
    /**
     * Lists both byte orders and every Colorspace constant, so it accepts an image with any of
     * those values.
     */
    private static final SupportedFormats ALL = new SupportedFormats(
            Collections.asUnmodifiableList(new Endianness[]{Endianness.BIG_ENDIAN, Endianness.LITTLE_ENDIAN}),
            Collections.asUnmodifiableList(IBitmap.Colorspace.values())
    );

    private static final SupportedFormats PRE8888BI = new SupportedFormats(
            Collections.asUnmodifiableList(new Endianness[]{Endianness.BIG_ENDIAN, Endianness.LITTLE_ENDIAN}),
            Collections.asUnmodifiableList(new IBitmap.Colorspace[]{IBitmap.Colorspace.PRE_RGBA_8888})
    );


    private final List<Endianness> supportedEndianness;
    private final List<IBitmap.Colorspace> supportedColorspaces;

    private SupportedFormats(List<Endianness> supportedEndianness, List<IBitmap.Colorspace> supportedColorspaces) {
        this.supportedEndianness = supportedEndianness;
        this.supportedColorspaces = supportedColorspaces;
    }

    public static SupportedFormats all() {
        return ALL;
    }

    /**
     * Creates a format for LittleEndian byte order.
     */
    public static SupportedFormats createX86(final IBitmap.Colorspace... spaces) {
        // Accepts little-endian images only. For example, createX86(PRE_RGBA_8888) accepts
        // little-endian PRE_RGBA_8888 images and rejects big-endian ones. With no arguments it
        // accepts nothing.
        return new SupportedFormats(Collections.asUnmodifiableList(new Endianness[]{Endianness.LITTLE_ENDIAN}), Collections.asUnmodifiableList(spaces));
    }

    public static SupportedFormats createBiEndian(List<Endianness> supportedEndianness, List<IBitmap.Colorspace> supportedColorspaces) {
        // Both lists are copied before wrapping, so later changes to the caller's lists do not
        // affect this instance.
        return new SupportedFormats(java.util.Collections.unmodifiableList(new ArrayList<Endianness>(supportedEndianness)), java.util.Collections.unmodifiableList(new ArrayList<IBitmap.Colorspace>(supportedColorspaces)));
    }

    public static SupportedFormats createPRE8888BiEndian() {
        return PRE8888BI;
    }

    public List<Endianness> getSupportedEndianness() {
        return supportedEndianness;
    }

    public List<IBitmap.Colorspace> getSupportedColorspaces() {
        return supportedColorspaces;
    }

    public boolean isSupported(Image img) {
        // Both checks must pass. An empty list on either side rejects every image.
        return getSupportedEndianness().contains(img.getEndianness()) && getSupportedColorspaces().contains(img.getColorspace());
    }
}

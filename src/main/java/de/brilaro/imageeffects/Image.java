/*
 * Wraps an IBitmap and locks its pixel buffer when constructed, caching width, height, colorspace
 * and byte order. clear unlocks the buffer and drops the bitmap. The format fields are final, so
 * they stay readable after clear, and equalsByFormat compares only those fields.
 */
package de.brilaro.imageeffects;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

/**
 * The image type models a buffer containing the pixels of the loaded image.
 * If this conflicts with your reuse strategy or memory constraints, take a memory mapped buffer.
 *
 */
public class Image {
    private IBitmap bmp;
    private ByteBuffer pixels;
    private final int width;
    private final int height;
    private final IBitmap.Colorspace colorspace;
    private final Endianness endianness;

    Image(IBitmap bmp) {
        this.bmp = bmp;
        // The buffer must be locked first, because the endianness below is read from the returned
        // buffer's order.
        pixels = bmp.lockData();
        width = bmp.getWidth();
        height = bmp.getHeight();
        colorspace = IBitmap.Colorspace.getColorspace(bmp.getColorSpace());
        endianness = Endianness.fromByteOrder(pixels.order());

    }

    public ByteBuffer getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public IBitmap.Colorspace getColorspace() {
        return colorspace;
    }

    public Endianness getEndianness() {
        return endianness;
    }

    /**
     * Compares colorspace, byte order, width and height, but not pixel contents. A null argument
     * returns false.
     */
    public boolean equalsByFormat(Object obj){
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Image other = (Image) obj;
        if (colorspace != other.colorspace)
            return false;
        if (endianness != other.endianness)
            return false;
        if (height != other.height)
            return false;
        if (width != other.width)
            return false;
        return true;
    }

    /**
     * A second call sees bmp as null and does nothing. After clear, getPixels and getBitmap return
     * null.
     */
    void clear(){
        if(bmp!=null){
            bmp.unlockData(pixels);
            bmp=null;
            pixels=null;
        }

    }

    public IBitmap getBitmap(){
        return bmp;
    }

    @Override
    public String toString(){
        return "Image [colorspace=" + colorspace + ", endianness=" + endianness + "]";
    }
}

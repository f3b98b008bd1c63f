package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.DMABitmapFactory;
import de.brilaro.keyvalue.Key;

import java.nio.ByteBuffer;

/**
 * The key of a bitmap shape: width, height and type (DMABitmapFactory.RGB_565 or ARGB_8888).
 * Pools and keyspaces use it to match bitmaps of the same shape.
 */
public class KBitmap extends Key {
    private static final long serialVersionUID = -2817165083459328165L;

    protected int width, height, type;

    /**
     * For subclasses that set the fields and the key themselves.
     */
    public KBitmap() {
    }

    public KBitmap(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
        updateKey(ByteBuffer.allocate(12).putInt(width).putInt(height).putInt(type).array());
    }

    public KBitmap(int width, int height, Bitmap.Config config) {
        this(width, height, DMABitmapFactory.getType(config));
    }

    public KBitmap(Bitmap bmp) {
        this(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
    }

    public Bitmap.Config getConfig() {
        return DMABitmapFactory.getConfig(type);
    }

    public int getType() {
        return type;
    }
}

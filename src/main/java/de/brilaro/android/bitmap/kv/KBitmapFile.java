/*
 * Builds a bitmap cache key for an image file from its decoded size alone, without loading any
 * pixels. The key bytes combine width, height, the ARGB_8888 type code, the absolute path, the
 * modification time and the caller's token, so touching the file or changing the token yields a
 * different key.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.DMABitmapFactory;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.graphics.BitmapFactoryFactory;

import java.io.File;
import java.io.IOException;

public class KBitmapFile extends KBitmap {
    private static final long serialVersionUID = 1178501469770608228L;

    public KBitmapFile(File f, String token) throws IOException {
        Dimension dim = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(f.getAbsolutePath(), true);

        int width = dim.getWidth();
        int height = dim.getHeight();
        int type = DMABitmapFactory.getType(Bitmap.Config.ARGB_8888); //since we mimic the internal behaviour, just pretend we are that format
        String absolutePath = f.getAbsolutePath();
        long lastModified = f.lastModified();
        this.width = width;
        this.height = height;
        this.type = type;
        updateKey(("" + width + height + type + absolutePath + lastModified + token).getBytes());
    }

}

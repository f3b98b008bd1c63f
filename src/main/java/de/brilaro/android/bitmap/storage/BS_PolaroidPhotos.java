/*
 * Sets up a square bitmap storage for polaroid-style images. The constructor passes one size as
 * both width and height, getBitmapProvider builds a square polaroid provider with a shadow and a
 * border, and getPartition builds a key from a prefix and both dimensions.
 */
package de.brilaro.android.bitmap.storage;

import android.content.Context;

import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.provider.BP_QuadraticPolaroid;
import de.brilaro.android.core.ui.UIProperties;

import java.io.IOException;

public class BS_PolaroidPhotos extends BitmapStorage
{
    private static final boolean DEBUG = false;



    public BS_PolaroidPhotos(Context context,int bitmapSize) throws IOException
    {
        super(context,bitmapSize,bitmapSize);
    }



    @Override
    public BitmapProvider getBitmapProvider(Context context,int bitmapWidth, int bitmapHeight)
    {
        // Shadow and border widths are fixed in dip and converted to pixels by
        // UIProperties.dipToPix, so their pixel sizes depend on the display.
        int shadowSize=UIProperties.dipToPix(5.0F);
        int borderSize=UIProperties.dipToPix(3.0F);

        // Taking the larger side keeps the provider square for a non-square request; for example,
        // 200 by 150 gives a side of 200.
        int biggerSide = Math.max(bitmapWidth, bitmapHeight);
        // Bilder müssen quadratisch sein
        return new BP_QuadraticPolaroid(biggerSide, shadowSize, borderSize);
    }



    @Override
    public String getPartition(int w, int h)
    {
        // Both dimensions go into the key; for example, 120 by 120 gives PP_120_120.
        return "PP_"+w+"_"+h;
    }
}

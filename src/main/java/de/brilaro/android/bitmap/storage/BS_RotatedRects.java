/*
 * Sets up a bitmap storage for rotated rectangles. Width and height pass unchanged to
 * BitmapStorage and to a BP_RotatedRectInside provider.
 */
package de.brilaro.android.bitmap.storage;

import android.content.Context;

import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.provider.BP_RotatedRectInside;

import java.io.IOException;

public class BS_RotatedRects extends BitmapStorage
{
    public BS_RotatedRects(Context context, int bitmapWidth, int bitmapHeight) throws IOException
    {
        super(context,bitmapWidth,bitmapHeight);
    }

    @Override
    public BitmapProvider getBitmapProvider(Context context, int bitmapWidth, int bitmapHeight)
    {
        return new BP_RotatedRectInside(bitmapWidth,bitmapHeight);
    }

    @Override
    public String getPartition(int w, int h)
    {
        // Each size pair gets its own key; for example, 80 by 60 gives RR_80_60.
        return "RR_"+w+"_"+h;
    }
}

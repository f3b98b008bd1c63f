/*
 * Sets up a bitmap storage for rectangles that keeps the requested width and height. Its provider
 * is built with a one-dip margin and kept in a field, so setBorder can change the border of the
 * provider handed out last.
 */
package de.brilaro.android.bitmap.storage;

import android.content.Context;

import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.provider.BP_RectCenterInside;
import de.brilaro.android.core.ui.UIProperties;

import java.io.IOException;

public class BS_SimpleRects extends BitmapStorage
{


    public BS_SimpleRects(Context context, int bitmapWidth, int bitmapHeight) throws IOException
    {
        super(context, bitmapWidth, bitmapHeight);
    }

    @Override
    public BitmapProvider getBitmapProvider(Context context, int bitmapWidth, int bitmapHeight)
    {
        int margin = UIProperties.dipToPix(1.0F);

        // Each call replaces the field, so a later setBorder affects only this newest provider.
        mBP_RectCenterInside = new BP_RectCenterInside(bitmapWidth, bitmapHeight, margin);
        return mBP_RectCenterInside;

    }

    @Override
    public String getPartition(int w, int h)
    {
        // For example, 100 by 40 gives SR_100_40.
        return "SR_" + w + "_" + h;
    }

    private BP_RectCenterInside mBP_RectCenterInside;
    public void setBorder(int border)
    {
        // Needs getBitmapProvider to have run first; otherwise the field is null and this throws
        // NullPointerException.
        mBP_RectCenterInside.setBorder(border);
    }
}

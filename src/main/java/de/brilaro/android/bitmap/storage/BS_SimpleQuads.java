/*
 * Sets up a square bitmap storage whose provider draws into a square of the larger requested side,
 * with a one-dip margin. getBitmapProvider keeps the provider it builds, so setBorder can forward
 * a border to it later.
 */
package de.brilaro.android.bitmap.storage;

import android.content.Context;

import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.provider.BP_Quadratic;
import de.brilaro.android.core.ui.UIProperties;

import java.io.IOException;

public class BS_SimpleQuads extends BitmapStorage
{
    /**
     * Holds the provider built most recently; it stays null until getBitmapProvider runs.
     */
    private BP_Quadratic mBPQuadratic;

    public BS_SimpleQuads(Context context,int bitmapSize) throws IOException
    {
        super(context,bitmapSize,bitmapSize);
    }



    @Override
    public BitmapProvider getBitmapProvider(Context context, int bitmapWidth, int bitmapHeight)
    {
        // For example, 90 by 120 gives a 120-pixel square.
        int biggerSide = Math.max(bitmapWidth, bitmapHeight);
        // Bilder müssen quadratisch sein
        int margin = UIProperties.dipToPix(1.0F);

        // Each call replaces the stored provider, so setBorder reaches only the newest one.
        mBPQuadratic=new BP_Quadratic(biggerSide,margin);
        return mBPQuadratic;
    }



    @Override
    public String getPartition(int w, int h)
    {
        // Only the width goes into the key; for example, 64 gives SQ_v2_64.
        return "SQ_v2_" + w;
    }



    public void setBorder(int border)
    {
        // Needs getBitmapProvider to have run first; otherwise mBPQuadratic is null and this
        // throws NullPointerException.
        mBPQuadratic.setBorder(border);
    }
}

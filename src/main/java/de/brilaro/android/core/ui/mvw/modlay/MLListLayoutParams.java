/*
 * Layout parameters for list children, with one flag that decides how recycled views rejoin the
 * parent.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularLayoutParams;

public class MLListLayoutParams extends ModularLayoutParams
{
    /**
     * Set once childAddMeasureLayout has added the view with addViewInLayout; a recycled view with
     * it set is reattached instead.
     */
    boolean viewAdded;

    public MLListLayoutParams(Context c, AttributeSet attrs)
    {
        super(c, attrs);
    }

    public MLListLayoutParams(int width, int height)
    {
        super(width, height);
    }

    public MLListLayoutParams(int width, int height, int type)
    {
        super(width, height, type);
    }

    public MLListLayoutParams(ViewGroup.LayoutParams source)
    {
        super(source);
    }

}

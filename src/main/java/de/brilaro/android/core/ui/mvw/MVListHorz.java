/*
 * Connects MVBasic to an MLListHorz layout built in createLayoutStart during the superclass
 * constructor, and forwards the spacing between children to it.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * Horizonal scrolling
 */
public class MVListHorz extends MVBasic
{
    /**
     * Set during super(context); it must stay without an initializer so that assignment is not
     * overwritten.
     */
    private MLListHorz mLayout;

    public MVListHorz(Context context) {
        super(context);


    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        mLayout = new MLListHorz(this);
        return (ModularLayout) mLayout;
    }

    @Override
    public void setPaddingBetweenChildren(int padding) {
        mLayout.setPaddingInner(padding);
    }

    @Override
    public int getPaddingBetweenChildren() {
        return mLayout.getPaddingInner();
    }
}

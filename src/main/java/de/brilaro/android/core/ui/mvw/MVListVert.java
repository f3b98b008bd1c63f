/*
 * Connects MVBasic to an MLListVert layout created in createLayoutStart during the superclass
 * constructor, and forwards the spacing between children to it.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * Vertical scrolling
 */
public class MVListVert extends MVBasic
{

    /**
     * Assigned during super(context); keeping it without an initializer keeps that assignment.
     */
    private MLListVert mLayout;

    public MVListVert(Context context) {
        super(context);


    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        mLayout = new MLListVert(this);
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

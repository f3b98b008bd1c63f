/*
 * Connects MVBasic to an MLListVertFixedSize layout built in createLayoutStart while the
 * superclass constructor runs. Child size, given as size and crossSize, and the spacing between
 * children are forwarded to that layout.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * Vertical scrolling with a fixed size for every child.
 */
public class MVListVertFixedSize extends MVBasic
{

    /**
     * Holds the layout assigned inside super(context); adding an initializer would overwrite it
     * after the superclass constructor returns.
     */
    private MLListVertFixedSize mLayout;

    public MVListVertFixedSize(Context context) {
        super(context);


    }

    public MVListVertFixedSize(Context context, int size, int crossSize) {
        super(context);

        // The layout already exists at this point, since super(context) called createLayoutStart.
        mLayout.setChildSize(size, crossSize);
    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        mLayout = new MLListVertFixedSize(this);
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

    /**
     * Defines how large a child becomes.
     */
    public void setChildSize(int size, int crossSize) {
        mLayout.setChildSize(size, crossSize);
    }
}

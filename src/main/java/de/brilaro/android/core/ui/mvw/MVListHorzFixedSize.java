/*
 * Connects MVBasic to an MLListHorzFixedSize layout created in createLayoutStart during the
 * superclass constructor. Child size and spacing are passed straight to that layout.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVListHorzFixedSize extends MVBasic {
    /**
     * Holds the layout assigned inside super(context); an initializer here would replace it with
     * its own value.
     */
    private MLListHorzFixedSize mLayout;

    public MVListHorzFixedSize(Context context) {
        super(context);

    }

    public MVListHorzFixedSize(Context context, int size, int crossSize) {
        super(context);

        // Safe to call here because super(context) has already created the layout through
        // createLayoutStart.
        mLayout.setChildSize(size, crossSize);
    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        mLayout = new MLListHorzFixedSize(this);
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

    public void setChildSize(int size, int crossSize) {
        mLayout.setChildSize(size, crossSize);
    }
}

/*
 * Binds MVBasic to an MLGridHorzFixedSize grid layout, which MVBasic's constructor builds through
 * createLayoutStart before this class's constructor body runs. Every setter below only forwards to
 * that layout, and getDesiredColumnWidth and getDesiredRowHeight give the initial cell size.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * A decorating box view containing of a box based grid ui component.
 */
public class MVGridHorzFixedSize extends MVBasic
{
    /**
     * Assigned from inside the superclass constructor; it must keep having no initializer, since
     * one would run after super() and overwrite the layout just created.
     */
    private MLGridHorzFixedSize mLayout;

    public MVGridHorzFixedSize(Context context) {
        super(context);

    }

    /**
     * @see MLGridHorzFixedSize#MLGridHorzFixedSize(de.brilaro.android.core.ui.mvw.ModularViewGroup, int, int)
     */
    protected int getDesiredRowHeight(){
        // Called during the superclass constructor, so an override must not rely on fields of its
        // own subclass; 150 dip is converted to pixels for the current display.
        return UIProperties.dipToPix(150);
    }

    protected int getDesiredColumnWidth(){
        return UIProperties.dipToPix(150);
    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        // Column width is passed before row height, the reverse of how the two getters are listed.
        mLayout = new MLGridHorzFixedSize(this, getDesiredColumnWidth(), getDesiredRowHeight());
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
     * Sets the desired size of the children.
     */
    public void setDesiredSize(int desiredColumnWidth,int desiredRowHeight) {
        mLayout.setDesiredSize(desiredColumnWidth,desiredRowHeight);

    }

    public void setDesiredRowsCountAndColumnWidth(int desiredRowsCount, int desiredColumnWidth)
    {
        mLayout.setDesiredRowsCountAndColumnWidth(desiredRowsCount,desiredColumnWidth);
    }

    public void setDesiredRowsCountAndAspectRatio(int desiredRowsCount, float desiredAspectRatio)
    {
        mLayout.setDesiredRowsCountAndAspectRatio(desiredRowsCount,desiredAspectRatio);
    }

    public void setDesiredRowHeightAndAspectRatio(int desiredRowHeight, float desiredAspectRation) {
        mLayout.setDesiredRowHeightAndAspectRatio(desiredRowHeight, desiredAspectRation);

    }
}

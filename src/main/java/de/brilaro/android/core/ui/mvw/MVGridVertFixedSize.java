/*
 * Binds MVBasic to an MLGridVertFixedSize grid layout, created through createLayoutStart while
 * MVBasic's constructor runs. The public setters only pass their values on to that layout, and
 * getDesiredColumnWidth and getDesiredRowHeight supply the starting cell size.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * A decorating box view containing of a box based gridlay ui component vertical oriented
 */
public class MVGridVertFixedSize extends MVBasic
{
    /**
     * Filled in during super(context), before this class's own field initializers run; giving it
     * an initializer would reset it and leave the layout unreachable here.
     */
    private MLGridVertFixedSize mLayout;

    public MVGridVertFixedSize(Context context) {
        super(context);

    }

    /**
     * @see MLGridVertFixedSize#MLGridVertFixedSize(de.brilaro.android.core.ui.mvw.ModularViewGroup, int, int)
     */
    protected int getDesiredRowHeight(){
        // Runs from the superclass constructor via createLayoutStart, so overriding code cannot
        // use fields its subclass initializes; both sizes default to 150 dip in pixels.
        return UIProperties.dipToPix(150);
    }

    protected int getDesiredColumnWidth(){
        return UIProperties.dipToPix(150);
    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        // Width comes first, then height, matching the MLGridVertFixedSize constructor order.
        mLayout = new MLGridVertFixedSize(this, getDesiredColumnWidth(), getDesiredRowHeight());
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

    public void setDesiredColumnsCountAndRowHeight(int desiredColumnsCount, int desiredRowHeight)
    {
        mLayout.setDesiredColumnsCountAndRowHeight(desiredColumnsCount,desiredRowHeight);
    }

    public void setDesiredColumnsCountAndAspectRatio(int desiredColumnsCount, float desiredAspectRatio)
    {
        mLayout.setDesiredColumnsCountAndAspectRatio(desiredColumnsCount,desiredAspectRatio);
    }

    public void setDesiredColumnWidthAndAspectRatio(int desiredColumnWidth, float desiredAspectRation) {
        mLayout.setDesiredColumnWidthAndAspectRatio(desiredColumnWidth, desiredAspectRation);

    }
}

/*
 * Declares the contract for a ModularViewGroup layout, typed by its layout-params class LP:
 * viewport and padding setup, measuring, child layout, measured-size reporting, and listeners for
 * completed fills and each added child.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularLayoutParams;

public interface ModularLayout<LP extends ModularLayoutParams> {
    public void layout();
    public void measure(int mw, int mh);
    public void setViewRect(int l, int t, int w, int h, float scale);
    public void setPadding(int l, int t, int r, int b);
    public void setGravity(int gravity);
    public LP createLayoutParams();
    public LP getLayoutParams(View v);
    public void childMeasure(View v, LP lp);
    public int getMeasuredWidth();
    public int getMeasuredHeight();


    int getSpecificItemLeft(int specificItemPosition);

    /**
     * In the list layouts, fired after a fresh fill that needed no relayout.
     */
    public interface OnLayoutFilledListener {
        public void onLayoutFilled();
    }

    public interface OnAddViewListener {
        public void onAddView(View v);
    }

    public void setOnLayoutFilledListener(OnLayoutFilledListener o);
    public void setOnAddViewListener(OnAddViewListener o);
    public void setLoadingChildrenLazy(boolean lazy);
    public void clear();

}

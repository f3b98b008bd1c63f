/*
 * Uses a fixed-child-size list as the hosted group and takes the child width and height from the
 * constructor, from setChildSize, or from an adapter that reports them before it is installed.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListVertFixedSize;

public class MVW_ScrollListVertFixedSize extends MVW_ScrollListVert {

    /**
     * Assigned by createMVList while the super constructor runs; because it has no initializer, it
     * keeps that value afterwards.
     */
    private MVListVertFixedSize mList;

    public MVW_ScrollListVertFixedSize(Context context) {
        super(context);
    }

    public MVW_ScrollListVertFixedSize(Context context, int childWidth, int childHeight) {
        super(context);
        mList.setChildSize(childWidth, childHeight);
    }

    @Override
    protected MVBasic createMVList(Context context) {
        mList = new MVListVertFixedSize(context);
        return mList;
    }

    public void setChildSize(int width, int height) {
        mList.setChildSize(width, height);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The size is applied before the adapter reaches the group.
        if(adapter instanceof IAdapterFixedViewSize){
            IAdapterFixedViewSize afvs = (IAdapterFixedViewSize)adapter;
            setChildSize(afvs.getViewWidth(), afvs.getViewHeight());
        }
        super.setAdapter(adapter);
    }
}

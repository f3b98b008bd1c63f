/*
 * Specializes the horizontal scroll list for children that all share one size, supplying a
 * fixed-size inner list through the createMVList hook and keeping a typed reference to it. The
 * child size can be set directly, through the constructor, or from an adapter that reports its
 * view size.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListHorzFixedSize;

/**
 * The widget encapsulates a modular view
 */
public class MVW_ScrollListHorzFixedSize extends MVW_ScrollListHorz {

   /**
    * Assigned in createMVList during the superclass constructor. The field has no initializer, so
    * that value survives.
    */
   private MVListHorzFixedSize mList;

   public MVW_ScrollListHorzFixedSize(Context context) {
      super(context);
      mList = (MVListHorzFixedSize) getModview();
   }

   public MVW_ScrollListHorzFixedSize(Context context, int childWidth, int childHeight) {
      super(context);
      mList.setChildSize(childWidth, childHeight);
   }

   @Override
   protected MVBasic createMVList(Context context) {
      mList = new MVListHorzFixedSize(context);
      return mList;
   }

   public void setChildSize(int width, int height) {
      mList.setChildSize(width, height);
   }

   @Override
   public void setAdapter(Adapter adapter) {
      if (adapter instanceof IAdapterFixedViewSize) {
         IAdapterFixedViewSize afvs = (IAdapterFixedViewSize) adapter;
         setChildSize(afvs.getViewWidth(), afvs.getViewHeight());
      }
      super.setAdapter(adapter);
   }

}

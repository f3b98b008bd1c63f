/*
 * Declares a scrolling list widget that wraps a ModularViewGroup. It passes sizing, padding,
 * gravity and adapter calls through to that group and exposes the handlers for the pressed,
 * selected, clicked, double-clicked and long-pressed child states. It also offers scroll commands,
 * and it repeats View methods such as measure, layout and scrollTo so callers can drive the widget
 * through this interface alone.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

public interface MVW_BasicScrollList {

    /**
     * The name is spelled as declared, so implementations must keep that spelling; the value is
     * the gap between the wrapped group's children.
     */
    void setPaddingBetweenChildreen(int padding);

    int getPaddingBetweenChildren();

    ModularViewGroup getModview();

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    void setScrollBarStyle(int style);

    void layout(int l, int t, int r, int b);

    int getMeasuredWidth();

    int getMeasuredHeight();

    void setGravity(int gravity);

    View getPressedView();

    View getLastPressedView();

    int getPressedPositionItem();

    View getSelectedView();

    int getSelectedPositionItem();

    void setChildrenLongPressable(boolean b);

    void setChildrenDoubleClickable(boolean b);

    void setChildrenClickable(boolean b);

    void setChildrenSelectable(boolean b);

    void setChildrenPressable(boolean b);

    /**
     * A single drag-start listener is held; it is called when a touch gesture turns into a drag.
     */
    void registerOnDragStartListener(DnDOnDragStartListener dndStartListener);

    /**
     * Unregistering takes the listener so an implementation can ignore a call for a listener that
     * is not the registered one.
     */
    void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener);

    MCSHPressed getPressedHandler();

    MCSHSelected getSelectedHandler();

    MCSHClicked getClickedHandler();

    MCSHDoubleClicked getDoubleClickedHandler();

    MCSHLongPressed getLongPressedHandler();

    void registerGestureListener(GestureDetector.OnGestureListener l);

    /**
     * The returned flag tells the caller whether a scroll was issued for the item position.
     */
    boolean scrollToItemByPosition(int position, boolean smooth);

    /**
     * Returns the implementing view itself, for callers that only hold the interface.
     */
    View getThis();

    Adapter getAdapter();

    void setAdapter(Adapter adapter);

    void setOnNewAdapterListener(MVBasic.OnNewAdapterListener o);

    void scrollToEnd();

    void scrollToStart();

    void scrollToEndSmoothly();

    void setFixedBackground(Drawable drawable);

    boolean fullScroll(int direction);

    /**
     * Records a target that is applied at the wrapped group's next layout pass, when item
     * positions are known.
     */
    void scrollToNextOnLayout(int x,int y);

    void scrollBy(int dx,int dy);

    void scrollTo(int x,int y);

    void setPaddingLayout(int left,int top,int right,int bottom);

}

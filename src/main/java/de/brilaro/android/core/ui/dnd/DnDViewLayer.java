/*
 * Moves the transferable's DnDView under the finger: dragStart attaches and measures it, and
 * onDrag and dragDropEnd recompute its centre from the motion event plus an offset, then lay it
 * out there. dragEnter and dragExit switch the view's visual state, while dragDropEnd switches it
 * to success or fail and hides it. The view stays a child until the next dragStart removes it.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.ViewGroup;

import de.brilaro.core.log.Log;

/**
 * Simple specialised DragSourceListener that shows the dragged {@link DnDView} on an extra view layer.
 */
public class DnDViewLayer extends ViewGroup implements DragSourceListener {

    private static boolean DEBUG = false;

    private DnDView mDnD;
    private int mX;
    private int mY;
    private int mOffsetX;
    private int mOffsetY;

    public DnDViewLayer(Context context) {
        super(context);
        // A ViewGroup skips its own drawing by default; this keeps draw passes running so
        // invalidate() repaints the layer.
        setWillNotDraw(false);
    }


    @Override
    public void dragStart(DnDEvent dragAndDropEvent) {
        // A view left over from the previous drag is detached first, so at most one dragged view
        // is a child.
        if (mDnD != null) {
            mDnD.clearAnimation();
            removeAllViews();
            mDnD = null;
        }
        mDnD = dragAndDropEvent.getTransferable().getDnDView();
        // A view that already has a parent is not added, since adding it would throw; the layer
        // then shows nothing for this drag.
        if (mDnD != null && mDnD.getParent() == null) {
            // Zero specs mean UNSPECIFIED, so the view measures at its own desired size, which
            // layoutDnD uses for centring.
            mDnD.measure(0, 0);
            mDnD.setVisibility(VISIBLE);
            mDnD.switchState(DnDEvent.STATE_DRAG, false);
            addView(mDnD);

            setCoordinates(dragAndDropEvent);

            layoutDnD();
            invalidate();
        }
    }

    private void setCoordinates(DnDEvent dragAndDropEvent) {
        // Finger position plus offset: x 100 with offset 20 gives 120.
        mX = (int) dragAndDropEvent.getMotionEvent().getX() + mOffsetX;
        mY = (int) dragAndDropEvent.getMotionEvent().getY() + mOffsetY;

        if (DEBUG) {
            Log.d(getClass(), "### setCoordinates, x: " + dragAndDropEvent.getMotionEvent().getX() + " y: " + dragAndDropEvent.getMotionEvent().getY() + " mOffsetX: " + mOffsetX + " mOffsetY: "
                    + mOffsetY);
        }
    }


    public void setOffset(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    public void setOffsetX(int x) {
        mOffsetX = x;
    }


    @Override
    public void onDrag(DnDEvent dragAndDropEvent) {
        setCoordinates(dragAndDropEvent);
        layoutDnD();
        invalidate();
    }

    @Override
    public void dragDropEnd(DnDEvent dragAndDropEvent) {
        if (mDnD != null) {
            mDnD.switchState(dragAndDropEvent.wasDropSuccessful() ? DnDEvent.STATE_DROP_SUCCESS : DnDEvent.STATE_DROP_FAIL, false);
            // Hidden after the state switch, so the drop state is set even though the view is no
            // longer visible.
            mDnD.setVisibility(GONE);

            setCoordinates(dragAndDropEvent);
            layoutDnD();
            invalidate();
        }
    }

    @Override
    public void dragEnter(DnDEvent dragAndDropEvent) {
        if (mDnD != null) {
            mDnD.switchState(DnDEvent.STATE_DRAGOVER_ACCEPTED, false);
        }
    }

    @Override
    public void dragExit(DnDEvent dragAndDropEvent) {
        if (mDnD != null) {
            mDnD.switchState(DnDEvent.STATE_DRAGOVER_UNACCEPTED, false);
        }
    }

    @Override
    public void dragOver(DnDEvent dragAndDropEvent) {
        // ignored
    }

    @Override
    public void dropActionChanged(DnDEvent dragAndDropEvent) {
        // ignored
    }

    @Override
    public void dragDropRejected(DnDEvent dragAndDropEvent) {
        //ignored
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child layout ignores the given bounds and uses only the last finger coordinates.
        layoutDnD();
    }

    private void layoutDnD() {
        if (mDnD != null) {
            // Centres the view on the point: a width of 40 at mX 120 gives left 100 and right 140.
            int left = mX - mDnD.getMeasuredWidth() / 2;
            int top = mY - mDnD.getMeasuredHeight() / 2;
            if (DEBUG) {
                Log.d(getClass(), "### left: " + left + " top: " + top + " mx: " + mX + " my: " + mY);
            }
            mDnD.layout(left, top, left + mDnD.getMeasuredWidth(), top + mDnD.getMeasuredHeight());
        }
    }

}

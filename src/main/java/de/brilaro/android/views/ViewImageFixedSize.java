/*
 * Shows a bitmap inside a view of fixed pixel size, either set directly or delivered later by a
 * ListenableFuture. A mode field makes onDraw choose between a centered loading placeholder, a
 * centered error placeholder and the loaded bitmap. setBitmap(future) enters loading mode and
 * registers a shared callback that stores the result, recomputes the source and destination
 * rectangles and redraws from whatever thread it runs on. Drag-and-drop support draws the same
 * bitmap region onto another canvas, and detaching the view from its window cancels any pending
 * load.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

public class ViewImageFixedSize extends View implements DnDAbleView, IViewImageLazy {
    private final int mFixedWidth;
    private final int mFixedHeight;

    private final Bitmap mBitmapLoading;
    private final Bitmap mBitmapError;

    protected static final int MODE_BITMAP_LOADING = 0;
    protected static final int MODE_BITMAP_OK = 1;
    protected static final int MODE_BITMAP_ERROR = 2;

    /**
     * Starts in loading mode, so the loading placeholder shows and hasFinishedLoading returns
     * false until a bitmap or an error arrives.
     */
    private int mMode = MODE_BITMAP_LOADING;

    /**
     * mSrc is the part of the bitmap that is drawn and mDst the padded area inside the fixed size;
     * onDraw and drawDnD both use them.
     */
    protected Rect mSrc = new Rect();
    protected Rect mDst = new Rect();

    private Bitmap mBitmapCurrent;

    protected Paint mPaintLoading;
    protected int mBitmapLoadingX;
    protected int mBitmapLoadingY;
    protected int mBitmapErrorX;
    protected int mBitmapErrorY;

    private boolean mShowDragging;
    private ListenableFuture<Bitmap> mBitmapFuture;

    /**
     * @param context
     * @param fixedWidth
     *            the fixed width in pixels
     * @param fixedHeight
     *            the fixed height in pixels
     * @param bitmapLoading
     * @param bitmapError
     */
    public ViewImageFixedSize(Context context, int fixedWidth, int fixedHeight, Bitmap bitmapLoading,
            Bitmap bitmapError) {
        super(context);
        setWillNotDraw(false);
        mFixedWidth = fixedWidth;
        mFixedHeight = fixedHeight;
        mBitmapLoading = bitmapLoading;
        mBitmapError = bitmapError;

        mPaintLoading = new Paint();
        mPaintLoading.setAlpha(170);

        // Centers the placeholder: with a fixed width of 100 and a 40 pixel wide loading bitmap, x
        // = 50 - 20 = 30.
        mBitmapLoadingX = mFixedWidth / 2 - bitmapLoading.getWidth() / 2;
        mBitmapLoadingY = mFixedHeight / 2 - bitmapLoading.getHeight() / 2;

        mBitmapErrorX = mFixedWidth / 2 - bitmapError.getWidth() / 2;
        mBitmapErrorY = mFixedHeight / 2 - bitmapError.getHeight() / 2;

        // Uses the padding as it is at construction; recalcRects recomputes mDst from the current
        // padding each time a bitmap arrives.
        mDst.set(getPaddingLeft(), getPaddingTop(), fixedWidth - getPaddingRight(), fixedHeight - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMode == MODE_BITMAP_LOADING) {
            canvas.drawBitmap(mBitmapLoading, mBitmapLoadingX, mBitmapLoadingY, mPaintLoading);
        } else if (mMode == MODE_BITMAP_ERROR) {
            canvas.drawBitmap(mBitmapError, mBitmapErrorX, mBitmapErrorY, mPaintLoading);
        } else {
            // In OK mode, if the drag flag is set or no bitmap is held, nothing is drawn at all,
            // not even a placeholder.
            if (!mShowDragging) {
                if (mBitmapCurrent != null) {
                    super.onDraw(canvas);
                    // Locks on the bitmap, the same monitor drawDnD uses.
                    synchronized (mBitmapCurrent) {
                        canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
                        postDrawBitmap(canvas);
                    }
                }
            }
        }
    }

    /**
     * Will be called after the bitmap was drawn.
     * 
     * @param canvas
     */
    protected void postDrawBitmap(Canvas canvas) {
        // override me
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    /*
     * Calc src and dst rect to maximize the bitmap view ratio
     */
    private void recalcRects() {

        int tw = mFixedWidth - getPaddingLeft() - getPaddingRight();
        int th = mFixedHeight - getPaddingTop() - getPaddingBottom();

        // target ratio
        float tRatio = tw / (float) th;

        // source ratio
        float sRatio = mBitmapCurrent.getWidth() / (float) mBitmapCurrent.getHeight();

        int w;
        int h;
        // Crops the bitmap from its top-left corner to the target aspect ratio, then stretches the
        // crop into mDst. Example: a 100x100 target (ratio 1) and a 200x100 bitmap (ratio 2) give
        // w = 200 * 0.5 = 100, h = 100, so only the left half is shown; a 100x200 bitmap gives w =
        // 100, h = 200 * 0.5 = 100.
        if (tRatio < sRatio) {
            w = (int) (mBitmapCurrent.getWidth() * (tRatio / sRatio));
            h = mBitmapCurrent.getHeight();
        } else {
            w = mBitmapCurrent.getWidth();
            h = (int) (mBitmapCurrent.getHeight() * (sRatio / tRatio));
        }

        int l = 0;
        int t = 0;

        mSrc.set(l, t, l + w, t + h);

        mDst.set(getPaddingLeft(), getPaddingTop(), mFixedWidth - getPaddingRight(), mFixedHeight - getPaddingBottom());
    }

    /**
     * Cancels and forgets any pending load, then switches straight to OK mode; a null bitmap
     * leaves the rectangles unchanged and makes onDraw draw nothing.
     */
    public void setBitmap(Bitmap bitmap) {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);

        }
        mBitmapFuture = null;
        mMode = MODE_BITMAP_OK;
        mBitmapCurrent = bitmap;
        if (bitmap != null) {
            recalcRects();
        }
        invalidate();
    }

    @Override
    public synchronized void setBitmap(ListenableFuture<Bitmap> bitmap) {
        // The previous bitmap is kept while loading, so isDragable can still be true in this mode.
        mMode = MODE_BITMAP_LOADING;
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = bitmap;
        bitmap.addCallback(mCallback);
        invalidate();
    }

    /**
     * One callback instance serves every future; the cancellation of a replaced future reaches
     * onFailure and is filtered there.
     */
    private FutureCallback<Bitmap> mCallback = new FutureCallback<Bitmap>() {

        @Override
        public void onSuccess(Bitmap result) {
            mBitmapCurrent = result;
            mMode = MODE_BITMAP_OK;
            recalcRects();
            // invalidate may only be called on the UI thread; postInvalidate covers callbacks that
            // run on other threads.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Compares the exact class, so cancellations from setBitmap or stopLoading leave the
            // mode unchanged, while a subclass of CancellationException counts as an error.
            if (t.getClass() != CancellationException.class) {
                t.printStackTrace();
                mMode = MODE_BITMAP_ERROR;
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    invalidate();
                } else {
                    postInvalidate();
                }
            }
        }
    };

    /**
     * Hands the bitmap to the caller and clears the field without changing the mode; in OK mode
     * onDraw then draws nothing and isDragable returns false.
     */
    public Bitmap getBitmapAndNullIt() {
        Bitmap res = mBitmapCurrent;
        mBitmapCurrent = null;
        return res;
    }

    /**
     * Sets the external set dragging state. Means in this state no bitmap will be drawn.
     * 
     * @param shouldShow
     */
    public void setDraggingVisible(boolean shouldShow) {
        if (shouldShow != mShowDragging) {
            mShowDragging = shouldShow;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs, so the view always claims exactly its fixed size.
        setMeasuredDimension(mFixedWidth, mFixedHeight);
    }

    @Override
    public void drawDnD(Canvas canvas) {
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }
        if (mBitmapCurrent != null) {
            synchronized (mBitmapCurrent) {
                // Skips a bitmap that has already been recycled, since drawing it would fail.
                if (!mBitmapCurrent.isRecycled()) {
                    canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
                }
            }
        }
    }

    @Override
    public int getDnDWidth() {
        // Prefers the background's bounds, then the bitmap's own pixel width rather than the fixed
        // width, and falls back to 0.
        return getBackground() != null ? getBackground().getBounds().width() : mBitmapCurrent != null ? mBitmapCurrent
                .getWidth() : 0;
    }

    @Override
    public int getDnDHeight() {
        return getBackground() != null ? getBackground().getBounds().height() : mBitmapCurrent != null ? mBitmapCurrent
                .getHeight() : 0;

    }

    @Override
    public void setSelected(boolean selected) {
        if (selected != isSelected()) {
            super.setSelected(selected);
            invalidate();
        }
    }

    @Override
    public boolean isDragable() {
        // Any held bitmap counts unless the last load failed.
        return mBitmapCurrent != null && mMode != MODE_BITMAP_ERROR;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending load before the view leaves the window, so the callback no longer
        // triggers redraws for it.
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    public void stopLoading() {
        if (mBitmapFuture != null) {
            mBitmapFuture.cancel(false);
        }
    }

    protected final int getMode() {
        return mMode;
    }

    protected final Bitmap getBitmapLoading() {
        return mBitmapLoading;
    }

    protected final Bitmap getBitmapError() {
        return mBitmapError;
    }

    protected final boolean showDragging() {
        return mShowDragging;

    }

    protected final Bitmap getCurrentBitmap() {
        return mBitmapCurrent;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBitmapSize(int width, int height) {
        // nothing to do since we always draw with the same fixed size
    }

    public boolean isBitmapOk() {
        return mMode == MODE_BITMAP_OK;
    }

    @Override
    public boolean hasFinishedLoading() {
        // Error mode also counts as finished.
        return mMode != MODE_BITMAP_LOADING;
    }
}

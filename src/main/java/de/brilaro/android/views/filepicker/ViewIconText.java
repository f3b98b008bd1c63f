/*
 * Draws up to five icon bitmaps as a grid above a two-line label, loading each icon from a
 * ListenableFuture. setIconCount fixes the positions and per-icon scales, and setIcon attaches a
 * future to a slot. The slot's LoadingCallback then records the bitmap or an error and triggers a
 * redraw; until then the slot shows the loading bitmap. onDraw scales the whole icon area by
 * mScaleIcons and each icon by its own scale, while onMeasure and onLayout reserve that scaled
 * area above the text. Drag and drop draws the icons unscaled, and detaching from the window
 * cancels pending loads.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.math.UtilMath;

import java.util.concurrent.CancellationException;

public class ViewIconText extends ViewGroup implements DnDAbleView {
    /**
     * Maximice count of icon's.
     */
    public final int MAX_ICON_COUNT = 5;

    /**
     * Loading mode.
     */
    private static final int MODE_BITMAP_LOADING = 0;
    /**
     * Normal mode for one icon.
     */
    private static final int MODE_BITMAP_OK = 1;
    /**
     * Error mode for one icon.
     */
    private static final int MODE_BITMAP_ERROR = 2;

    /**
     * Currently loaded icon bitmaps.
     */
    private final Bitmap[] mIconCurrents;
    /**
     * Futures for loading the bitmaps.
     */
    private final ListenableFuture<Bitmap>[] mIconFutures;
    private final LoadingCallback[] mIconCallbacks;
    /**
     * Top-left corner and scale per slot, filled by setIconCount and read by onDraw and drawDnD.
     */
    private int[] mIconPosX, mIconPosY;
    private float[] mIconScale;

    /**
     * One MODE_BITMAP constant per slot; it decides whether onDraw shows the loading bitmap, the
     * error bitmap or the entry in mIconCurrents.
     */
    private final int[] mIconModes;
    private int mIconCount;

    private final int mIconWidth, mIconHeight;
    private final int mMaxTextWidth;
    private final int mPaddingInnerIcons;
    private final int mPaddingInner;
    private final Bitmap mBitmapLoading;
    private final Bitmap mBitmapError;
    /**
     * Scale for the whole 2x2 icon block, applied in onDraw and in the heights computed by
     * onMeasure and onLayout.
     */
    private final float mScaleIcons;
    private TextView mText;
    /**
     * While true, onDraw skips the icons and the selection marker.
     */
    private boolean mShowDragging = false;
    /**
     * Kept because onMeasure ignores the parent's specs and takes the width from here.
     */
    private int mMinimumWidth;
    private final Bitmap mBitmapAdded;
    /**
     * Offsets from the right and bottom edges where the selection marker is drawn; they stay 0
     * when no marker bitmap is given.
     */
    private int mBitmapAddedPaddingRight;
    private int mBitmapAddedPaddingBottom;

    public ViewIconText(Context context, int maxIconsCount, int iconWidth, int iconHeight, int maxTextWidth, Bitmap bitmapLoading, Bitmap bitmapError, Bitmap bitmapAdded) {
        super(context);

        // Fewer slots are allowed; more are rejected because the layout in setIconCount only
        // handles up to five.
        if (maxIconsCount > MAX_ICON_COUNT) {
            throw new IllegalStateException("Max count of icon's cannot exced " + MAX_ICON_COUNT + ".");
        }

        mIconWidth = iconWidth;
        mIconHeight = iconHeight;
        mBitmapLoading = bitmapLoading;
        mPaddingInner = UIProperties.dipToPix(2);
        mPaddingInnerIcons = UIProperties.dipToPix(1);
        mMaxTextWidth = maxTextWidth;
        mBitmapError = bitmapError;
        mBitmapAdded = bitmapAdded;

        //Calculate scale for four bitmaps with with spaced between them.
        mScaleIcons = UtilMath.fitInside(
                mIconWidth * 2 + mPaddingInnerIcons,
                mIconWidth * 2 + mPaddingInnerIcons,
                maxTextWidth * 0.8f,
                maxTextWidth * 0.8f);

        // ViewGroup skips onDraw by default; this turns it on so the icons get painted.
        setWillNotDraw(false);

        //Init bitmap array's
        mIconCurrents = new Bitmap[maxIconsCount];
        mIconFutures = new ListenableFuture[maxIconsCount];
        mIconModes = new int[maxIconsCount];
        mIconCallbacks = new LoadingCallback[maxIconsCount];
        for (int i = 0; i < maxIconsCount; i++) {
            mIconModes[i] = MODE_BITMAP_LOADING;
            // Each slot keeps one callback object for its lifetime, and setIcon reuses it for
            // every new future.
            mIconCallbacks[i] = new LoadingCallback();
        }

        //init position arrays
        mIconPosX = new int[maxIconsCount];
        mIconPosY = new int[maxIconsCount];
        mIconScale = new float[maxIconsCount];

        //Init subviews
        mText = new TextView(context);
        mText.setTextSize(12);
        mText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mText.setText("Good job!");
        mText.setMaxLines(2);
        mText.setTextColor(0xff1e1e1e);
        addView(mText);

        setAllIconsToLoading();

        if (mBitmapAdded != null) {
            // Example at one pixel per dip with a 24 px wide marker: its top-left corner is 43 px
            // from the right edge and 52 px from the bottom.
            mBitmapAddedPaddingRight = mBitmapAdded.getWidth() + UIProperties.dipToPix(19);
            mBitmapAddedPaddingBottom = mBitmapAdded.getWidth() + UIProperties.dipToPix(28);
        }
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * Only the modes are reset; stored bitmaps stay in mIconCurrents until replaced.
     */
    public void setAllIconsToLoading() {
        final int iconsCount = mIconModes.length;
        for (int i = 0; i < iconsCount; i++) {
            mIconModes[i] = MODE_BITMAP_LOADING;
        }
        invalidate();
    }

    /**
     * iconCount must not exceed the maxIconsCount given to the constructor, since all slot arrays
     * have that length, and values outside 1 to 5 leave the positions unchanged. l is the left
     * edge of a 2x2 block centred in the text width. Example: text width 200, icon 60 and padding
     * 1 give l = 100 - (60 + 0) = 40, because 1 / 2 is 0 in integer math, so the block spans 40 to
     * 161.
     */
    public void setIconCount(int iconCount) {
        mIconCount = iconCount;

        //Center icon's horizontal
        final int l = mMaxTextWidth / 2 - (mIconWidth + mPaddingInnerIcons / 2);

        //Prepare right position and scale for the count of bitmaps to show.
        switch (mIconCount) {
            case 1:
                // A single icon is drawn at twice its size from the block's top-left corner, so it
                // covers about the whole block.
                mIconScale[0] = 2f;

                mIconPosX[0] = l;
                mIconPosY[0] = 0;

                break;
            // Two icons at 1.5 times their size overlap diagonally; with the numbers above, the
            // second starts at x = 60 + 40 + 0 - 30 = 70.
            case 2:
                //Scale
                mIconScale[0] = 1.5f;
                mIconScale[1] = 1.5f;

                //Pos1
                mIconPosX[0] = l;
                mIconPosY[0] = 0;

                //Pos2
                mIconPosX[1] = mIconWidth + l + mPaddingInnerIcons / 2 - mIconWidth / 2;
                mIconPosY[1] = mIconHeight + mPaddingInnerIcons / 2 - mIconWidth / 2;

                break;
            // Slot 2 takes the bottom-right grid cell at normal size and is drawn after the two
            // larger icons, so it lies on top of them.
            case 3:
                //Scale
                mIconScale[0] = 1.5f;
                mIconScale[1] = 1.5f;
                mIconScale[2] = 1f;

                //Pos1
                mIconPosX[0] = l;
                mIconPosY[0] = 0;

                //Pos3
                mIconPosX[2] = mIconWidth + l + mPaddingInnerIcons;
                mIconPosY[2] = mIconHeight + mPaddingInnerIcons;
                //Pos2
                mIconPosX[1] = mIconWidth + l + mPaddingInnerIcons / 2 - mIconWidth / 2;
                mIconPosY[1] = mIconHeight + mPaddingInnerIcons / 2 - mIconWidth / 2;

                break;
            case 4:
                //Scale
                mIconScale[0] = 1f;
                mIconScale[1] = 1f;
                mIconScale[2] = 1f;
                mIconScale[3] = 1f;

                //Pos1
                mIconPosX[0] = l;
                mIconPosY[0] = 0;

                //Pos2
                mIconPosX[1] = mIconWidth + l + mPaddingInnerIcons;
                mIconPosY[1] = 0;

                //Pos3
                mIconPosX[2] = l;
                mIconPosY[2] = mIconHeight + mPaddingInnerIcons;

                //Pos4
                mIconPosX[3] = mIconWidth + l + mPaddingInnerIcons;
                mIconPosY[3] = mIconHeight + mPaddingInnerIcons;

                break;
            // The fifth icon sits over the centre of the grid and, because it is drawn last,
            // covers the inner corners of the other four.
            case 5:
                //Scale
                mIconScale[0] = 1f;
                mIconScale[1] = 1f;
                mIconScale[2] = 1f;
                mIconScale[3] = 1f;
                mIconScale[4] = 1f;

                //Pos1
                mIconPosX[0] = l;
                mIconPosY[0] = 0;

                //Pos2
                mIconPosX[1] = mIconWidth + l + mPaddingInnerIcons;
                mIconPosY[1] = 0;

                //Pos3
                mIconPosX[2] = l;
                mIconPosY[2] = mIconHeight + mPaddingInnerIcons;

                //Pos4
                mIconPosX[3] = mIconWidth + l + mPaddingInnerIcons;
                mIconPosY[3] = mIconHeight + mPaddingInnerIcons;

                //Pos5
                mIconPosX[4] = mIconWidth + l + mPaddingInnerIcons / 2 - mIconWidth / 2;
                mIconPosY[4] = mIconHeight + mPaddingInnerIcons / 2 - mIconWidth / 2;

                break;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mShowDragging) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Scaling about the top centre keeps the icon block centred horizontally and pinned to
            // the top edge.
            canvas.scale(mScaleIcons, mScaleIcons, getWidth() / 2, 0);

            //draw all icon's.
            for (int i = 0; i < mIconCount; i++) {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // Each icon is scaled about its own top-left corner, so its position stays fixed
                // and it grows right and down.
                canvas.scale(mIconScale[i], mIconScale[i], mIconPosX[i], mIconPosY[i]);

                if (mIconModes[i] == MODE_BITMAP_LOADING) {
                    canvas.drawBitmap(mBitmapLoading, mIconPosX[i], mIconPosY[i], null);
                } else if (mIconModes[i] == MODE_BITMAP_ERROR) {
                    canvas.drawBitmap(mBitmapError, mIconPosX[i], mIconPosY[i], null);
                } else {
                    Bitmap icon = mIconCurrents[i];
                    canvas.drawBitmap(icon, mIconPosX[i], mIconPosY[i], null);
                }
                canvas.restore();
            }
            canvas.restore();

            // The marker is drawn after the restore, so it is placed in unscaled view coordinates
            // at the bottom-right.
            if (mBitmapAdded != null && isSelected()) {
                canvas.drawBitmap(mBitmapAdded, getWidth() - mBitmapAddedPaddingRight, getHeight() - mBitmapAddedPaddingBottom, null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The given bounds are ignored; the label starts at the left edge, just below the scaled
        // icon block plus the inner padding.
        l = 0;
        t = (int) ((mIconHeight * 2 + mPaddingInnerIcons) * mScaleIcons + mPaddingInner);
        mText.layout(l, t, l + mText.getMeasuredWidth(), t + mText.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpec = MeasureSpec.makeMeasureSpec(mMaxTextWidth, MeasureSpec.EXACTLY);
        // 2.2 line heights leave room for the two lines allowed by setMaxLines(2).
        int hSpec = MeasureSpec.makeMeasureSpec((int) (mText.getLineHeight() * 2.2f), MeasureSpec.EXACTLY);
        mText.measure(wSpec, hSpec);

        // The incoming specs are not consulted. Width is the larger of the text width and the
        // minimum width, and height stacks the scaled icon block, padding and label.
        int measuredWidth = Math.max(mMaxTextWidth, mMinimumWidth);
        int measuredHeight = (int) ((mIconWidth * 2 + mPaddingInnerIcons) * mScaleIcons + mPaddingInner + mText.getMeasuredHeight());
        setMeasuredDimension(measuredWidth, measuredHeight);
    }


    public synchronized void setIcon(ListenableFuture<Bitmap> bitmap, int index) {
        // Any previous future for this slot is cancelled without interrupting its thread; the mode
        // is not reset, so the old bitmap or state stays visible until the new callback runs.
        if (mIconFutures[index] != null) {
            mIconFutures[index].cancel(false);
        }
        mIconFutures[index] = bitmap;
        bitmap.addCallback(mIconCallbacks[index].setIndex(index));
        invalidate();
    }

    public Bitmap getBitmapAndNullIt(int index) {
        // Hands the slot's bitmap to the caller and puts the slot back to loading, so this view no
        // longer draws it.
        Bitmap res = mIconCurrents[index];
        mIconCurrents[index] = null;
        mIconModes[index] = MODE_BITMAP_LOADING;
        return res;
    }

    @Override
    public void setDraggingVisible(boolean show) {
        if (show != mShowDragging) {
            mShowDragging = show;
            invalidate();
        }
    }

    @Override
    public void drawDnD(Canvas canvas) {
        // Icons are drawn unscaled at their slot positions, matching the unscaled 2x2 size
        // reported by getDnDWidth and getDnDHeight.
        final int iconsCount = mIconCount;
        for (int i = 0; i < iconsCount; i++) {
            if (mIconModes[i] == MODE_BITMAP_LOADING) {
                canvas.drawBitmap(mBitmapLoading, mIconPosX[i], mIconPosY[i], null);
            } else if (mIconModes[i] == MODE_BITMAP_ERROR) {
                canvas.drawBitmap(mBitmapError, mIconPosX[i], mIconPosY[i], null);
            } else {
                Bitmap icon = mIconCurrents[i];
                canvas.drawBitmap(icon, mIconPosX[i], mIconPosY[i], null);
            }
        }
    }

    @Override
    public int getDnDWidth() {
        return mIconWidth * 2 + mPaddingInnerIcons;
    }

    @Override
    public int getDnDHeight() {
        return mIconHeight * 2 + mPaddingInnerIcons;
    }

    @Override
    public boolean isDragable() {
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending loads are cancelled before detaching, so no callback keeps updating a view that
        // has left the window.
        stopLoading();
        super.onDetachedFromWindow();
    }

    /**
     * Cancelled futures stay in mIconFutures; setIcon cancels the stored one again before
     * replacing it.
     */
    public void stopLoading() {
        final int count = mIconFutures.length;
        for (int i = 0; i < count; i++) {
            if (mIconFutures[i] != null) {
                mIconFutures[i].cancel(false);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected != isSelected()) {
            super.setSelected(selected);
            invalidate();
        }
    }

    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        mMinimumWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    /**
     * Callback to wait for the bitmaps.
     */
    private class LoadingCallback implements FutureCallback<Bitmap> {
        /**
         * setIcon sets this before the callback is registered, always to the slot that owns this
         * callback.
         */
        private int mIndex;

        public LoadingCallback setIndex(int index) {
            mIndex = index;
            return this;
        }

        @Override
        public void onSuccess(Bitmap result) {
            mIconCurrents[mIndex] = result;
            mIconModes[mIndex] = MODE_BITMAP_OK;

            // invalidate may only run on the main thread; from a loader thread the redraw is
            // posted instead.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Only the exact CancellationException class, as raised through setIcon or
            // stopLoading, is silent and leaves the mode unchanged. Any other failure is printed
            // and switches the slot to the error bitmap.
            if (t.getClass() != CancellationException.class) {
                t.printStackTrace();

                mIconModes[mIndex] = MODE_BITMAP_ERROR;
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    invalidate();
                } else {
                    postInvalidate();
                }
            }
        }
    }

}

/*
 * Displays one bitmap scaled into the view's padded area, with centred placeholder images while
 * loading or after a failure. A bitmap arrives either directly through setBitmap(Bitmap) or later
 * through a ListenableFuture. Each future gets a fresh callback stored in mCallback, so results
 * from replaced or cancelled futures are dropped. onMeasure turns the recorded bitmap size, the
 * measure specs and the max limits into the view size, the source and destination rectangles and
 * the placeholder positions, which onDraw then uses. The view also takes part in drag and drop
 * through DnDAbleView.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.math.UtilMath;

public class ViewImage extends View implements DnDAbleView, IViewImageLazy {

    private static final boolean                DEBUG             = false;
    protected static final int                  MODE_BITMAP_LOADING = 0;
    protected static final int                  MODE_BITMAP_OK      = 1;
    protected static final int                  MODE_BITMAP_ERROR   = 2;
    /**
     * LOADING draws the loading placeholder, ERROR draws the error placeholder, and OK draws
     * mBitmapCurrent.
     */
    private int                                 mMode             = MODE_BITMAP_LOADING;
    protected Rect                              mSrc              = new Rect();
    protected Rect                              mDst              = new Rect();
    private final Bitmap                        mBitmapError;
    private final Bitmap                        mBitmapLoading;
    protected Paint                             mPaintLoading;
    private final Paint                         mPaint;
    protected int                               mBitmapErrorX;
    protected int                               mBitmapErrorY;
    protected int                               mBitmapLoadingX;
    protected int                               mBitmapLoadingY;
    /**
     * Expected bitmap size. It drives onMeasure and can be set before any bitmap exists, so space
     * can be reserved for it.
     */
    private int                                 mBmpWidth;
    private int                                 mBmpHeight;

    private Bitmap                              mBitmapCurrent;
    private ListenableFuture<Bitmap>            mBitmapFuture;
    private boolean                             mShowDragging;
    private int                                 mMaxWidth         = Integer.MAX_VALUE;
    private int                                 mMaxHeight        = Integer.MAX_VALUE;
    private ScaleType                           mScaleType        = ScaleType.FIT_START;

    public enum ScaleType {
        NONE, FIT_START
    }

    public ViewImage( Context context, int width, int height,
            Bitmap bitmapLoading, Bitmap bitmapError ) {
        super(context);
        setWillNotDraw(false);
        mBmpWidth = width;
        mBmpHeight = height;

        mBitmapLoading = bitmapLoading;
        mBitmapError = bitmapError;

        mPaintLoading = new Paint();
        // Placeholders are drawn partly transparent, at 170 of 255.
        mPaintLoading.setAlpha(170);

        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }
    
    public ViewImage( Context context ) {
        this(context, 0, 0, null, null);
    }

    public ViewImage( Context context, Bitmap bitmapLoading,
            Bitmap bitmapError ) {

        this(context, 0, 0, bitmapLoading, bitmapError);
    }
    
    @Override
    protected void onDraw( Canvas canvas ) {
        if( mMode == MODE_BITMAP_LOADING ) {
            if( mBitmapLoading != null )
                canvas.drawBitmap(mBitmapLoading, mBitmapLoadingX,
                        mBitmapLoadingY, mPaintLoading);
        } else if( mMode == MODE_BITMAP_ERROR ) {
            if( mBitmapError != null )
                canvas.drawBitmap(mBitmapError, mBitmapErrorX, mBitmapErrorY,
                        mPaintLoading);
        } else if( !mShowDragging ) {
            super.onDraw(canvas);
            if( mBitmapCurrent != null ) {
                // Locked on the bitmap object, as drawDnD is, so the two drawing paths do not draw
                // the same bitmap at the same time.
                synchronized( mBitmapCurrent ) {
                    canvas
                            .drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
                }
            }

            // Hook for subclasses to draw over the image. It runs only in OK mode and only while
            // no drag is shown.
            postDrawBitmap(canvas);
        }
    }

    protected void postDrawBitmap( Canvas canvas ){
        
    }


    @Override
    public void setPressed( boolean pressed ) {
        super.setPressed(pressed);
        invalidate();
    }

    /**
     * Kept as a single instance so callback threads can post a relayout to the UI thread without
     * allocating.
     */
    private Runnable mPostRequestLayout  = new Runnable() {
                                             @Override
                                             public void run() {
                                                 requestLayout();
                                             }
                                         };
                                         
    private FutureCallback<Bitmap> mCallback = newCallback();

    private FutureCallback<Bitmap> newCallback() {
        return new PostFutureCallback<Bitmap>() {
        @SuppressWarnings("synthetic-access")
        @Override
        protected void onCancelled( Bitmap result ) {

        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void onFailed( Throwable t ) {
            t.printStackTrace();
            // A callback that has been replaced by a newer setBitmap(future), or whose future was
            // dropped by stopLoading or setBitmap(Bitmap), must not change the view.
            if( this != mCallback || mBitmapFuture == null ) {
                return;
            }
            mMode = MODE_BITMAP_ERROR;
            invalidate();
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected synchronized void onPostExecute( Bitmap result )
                throws Exception {

            if( this != mCallback || mBitmapFuture == null ) {
                return;
            }
            mBitmapCurrent = result;
            mMode = MODE_BITMAP_OK;

            if( mBitmapCurrent != null ) {
                mSrc.set(0, 0, mBitmapCurrent.getWidth(), mBitmapCurrent
                        .getHeight());
                ;
            }

            // A new size changes the measured dimensions and mDst, so a full relayout is needed. A
            // matching size, for example one announced through setBitmapSize, only needs a redraw.
            if( mBitmapCurrent != null
                    && (mBitmapCurrent.getWidth() != mBmpWidth ||

                    mBitmapCurrent.getHeight() != mBmpHeight) ) {
                 
                mBmpWidth = mBitmapCurrent.getWidth();
                mBmpHeight = mBitmapCurrent.getHeight();
                // requestLayout may only be called on the UI thread, so calls from other threads
                // are posted instead.
                if( Thread.currentThread() == Looper.getMainLooper()
                        .getThread() ) {
                    requestLayout();
                } else {
                    post(mPostRequestLayout);
                }
            } else {

                if( Thread.currentThread() == Looper.getMainLooper()
                        .getThread() ) {
                    invalidate();
                } else {
                    postInvalidate();
                }
            }
        }
    };
    }

    public void setBitmap( Bitmap bitmap ) {

        // Cancelling and then nulling the future makes any late result fail the mBitmapFuture
        // check in the callback.
        if( mBitmapFuture != null ) {
            mBitmapFuture.cancel(false);
        }
        mBitmapFuture = null;

        mMode = MODE_BITMAP_OK;
        mBitmapCurrent = bitmap;
        // A null bitmap keeps the previous size, so the view keeps its layout but draws nothing in
        // OK mode.
        if( mBitmapCurrent != null ) {
            mBmpWidth = mBitmapCurrent.getWidth();
            mBmpHeight = mBitmapCurrent.getHeight();
        }
        requestLayout();
    }

    @Override
    public synchronized void setBitmap(
            ListenableFuture<Bitmap> future ) {

        if( mBitmapFuture != null ) {
            mBitmapFuture.cancel(false);
        }

        mMode = MODE_BITMAP_LOADING;
        mBitmapFuture = future;
        // A fresh callback makes the previous future's callback stale even if cancelling it does
        // not stop delivery.
        mCallback = newCallback();
        mBitmapFuture.addCallback(mCallback);

        // Only a redraw to show the placeholder; a relayout follows later if the loaded bitmap's
        // size differs.
        invalidate();

    }

    public void setBitmap( int id ) {
        setBitmap(BitmapFactory.decodeResource(getResources(), id));
    }

    public void setBitmapMaxHeightDIP( int id, int maxHeightDIP ) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
        Bitmap res = bmp;

        int maxHeight = UIProperties.dipToPix(maxHeightDIP);
        // Scales down while keeping the aspect ratio. A 200x400 bitmap with a 100 px limit gets a
        // scale of 0.25 and becomes 50x100. The decoded original is recycled only when a scaled
        // copy replaced it.
        if( bmp.getHeight() > maxHeight ) {
            float scale = (float) maxHeight / (float) bmp.getHeight();
            res = Bitmap.createScaledBitmap(bmp,
                    (int) (bmp.getWidth() * scale),
                    (int) (bmp.getHeight() * scale), true);
            bmp.recycle();
        }

        setBitmap(res);
        // onMeasure reads the limit, and measuring happens in the layout pass that setBitmap
        // requested, so setting it afterwards still applies.
        setMaxHeight(maxHeight);
    }

    @Override
    public synchronized Bitmap getBitmapAndNullIt() {
        if( mBitmapFuture != null ) {
            mBitmapFuture.cancel(false);
        }

        // Hands the bitmap over to the caller. The view falls back to loading mode and shows the
        // placeholder.
        Bitmap res = mBitmapCurrent;
        mBitmapCurrent = null;
        mMode = MODE_BITMAP_LOADING;
        return res;
    }
    
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int bmpWidth = mBmpWidth;
        int bmpHeight = mBmpHeight;
        // we have to calculate the width or height of the view by ourself
        int width;
        // First pass picks the available box. EXACTLY takes the spec size, AT_MOST caps the spec
        // size by the max, and UNSPECIFIED uses the bitmap size capped by the max.
        if( modeWidth == MeasureSpec.EXACTLY ) {
            width = w;
        } else if( modeWidth == MeasureSpec.AT_MOST ) {
            width = Math.min(w, mMaxWidth);
        } else {
            width = Math.min(bmpWidth, mMaxWidth);
        }

        int height;
        if( modeHeight == MeasureSpec.EXACTLY ) {
            height = h;
        } else if( modeHeight == MeasureSpec.AT_MOST ) {
            height = Math.min(h, mMaxHeight);
        } else {
            height = Math.min(bmpHeight, mMaxHeight);
        }

        mSrc.set(0, 0, bmpWidth, bmpHeight);
        int _imgWidth = width - getPaddingLeft() - getPaddingRight();
        int _imgHeight = height - getPaddingTop() - getPaddingBottom();
        int imgWidth;
        int imgHeight;

        switch (mScaleType) {
            case FIT_START:
                // FIT_START scales the bitmap by the factor UtilMath.fitInside gives for the inner
                // box. Because mDst starts at the padding corner, the image sits at the top-left.
                float scale = UtilMath.fitInside(bmpWidth, bmpHeight,
                        _imgWidth, _imgHeight);
                imgWidth = (int) ((float) bmpWidth * scale);
                imgHeight = (int) ((float) bmpHeight * scale);
                break;

            default:
                // NONE stretches the image over the whole inner area. For example, AT_MOST 300x300
                // with 10 px padding on every side gives an inner area of 280x280, a final size of
                // 300x300 and mDst of (10,10,290,290).
                imgWidth = _imgWidth;
                imgHeight = _imgHeight;
                break;
        }

        // now calculate the final view size
        if( modeWidth == MeasureSpec.EXACTLY ) {
            width = w;
        } else {
            width = getPaddingLeft() + imgWidth + getPaddingRight();
        }

        if( modeHeight == MeasureSpec.EXACTLY ) {
            height = h;
        } else {
            height = getPaddingTop() + imgHeight + getPaddingBottom();
        }

        mDst.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft()
                + imgWidth, getPaddingTop() + imgHeight);

        setMeasuredDimension(width, height);

       // ...and finally the position of the loading or error image

        int wHalf = width / 2;
        int hHalf = height / 2;
        if( mBitmapLoading != null ) {
            mBitmapLoadingX = wHalf - mBitmapLoading.getWidth() / 2;
            mBitmapLoadingY = hHalf - mBitmapLoading.getHeight() / 2;
        }
        if( mBitmapError != null ) {
            mBitmapErrorX = wHalf - mBitmapError.getWidth() / 2;
            mBitmapErrorY = hHalf - mBitmapError.getHeight() / 2;
        }
    }

    @Override
    public void drawDnD( Canvas canvas ) {
        if( getBackground() != null ) {
            getBackground().draw(canvas);
        }
        if( mBitmapCurrent != null ) {
            synchronized( mBitmapCurrent ) {
                // A caller may have recycled the bitmap after taking it, so it is checked before
                // it is drawn.
                if( !mBitmapCurrent.isRecycled() ) {
                    canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
                }
            }
        }
    }

    @Override
    public int getDnDWidth() {
        // Size comes from the background bounds when there is a background, otherwise from the
        // bitmap, otherwise 0.
        return (getBackground() != null) ? getBackground().getBounds()
                .width() : (mBitmapCurrent != null ? mBitmapCurrent.getWidth()
                : 0);
    }

    @Override
    public int getDnDHeight() {
        return (getBackground() != null) ? getBackground().getBounds()
                .height() : (mBitmapCurrent != null ? mBitmapCurrent
                .getHeight() : 0);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only a real change triggers a redraw.
        if(selected!=isSelected()){
            super.setSelected(selected);
            invalidate();
        }
    }
    
    public boolean isDragable(){
        return mBitmapCurrent!=null && mMode != MODE_BITMAP_ERROR;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending load, so a result that arrives after the view left the window is
        // ignored.
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    public void stopLoading() {
        // The mode is left as it is, so a view stopped mid-load keeps showing the loading
        // placeholder.
        if( mBitmapFuture != null ) {
            mBitmapFuture.cancel(false);
            mBitmapFuture = null;
        }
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

    /**
     * The max values are only read in onMeasure; no relayout is requested here.
     */
    public void setMaxSize( int width, int height ) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    public void setMaxHeight( int maxHeight ) {
        mMaxHeight = maxHeight;
    }

    public void setMaxWidth( int maxWidth ) {
        mMaxWidth = maxWidth;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setDraggingVisible( boolean visible ) {
        if( visible != mShowDragging ) {
            mShowDragging = visible;
            invalidate();
        }
    }
    
    public boolean hasFinishedLoading(){
        // True in both OK and ERROR modes, so a failed load also counts as finished.
        return mMode != MODE_BITMAP_LOADING;
    }


    /**
     * Announces the size of a bitmap that will arrive later. onMeasure reserves the space, and a
     * bitmap of matching size then only triggers a redraw. No relayout is requested here.
     */
    public void setBitmapSize( int w, int h ) {
        mBmpWidth = w;
        mBmpHeight = h;
        
    }
}

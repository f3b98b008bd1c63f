/*
 * View that shows a progress spinner until a bitmap future completes and then displays the bitmap,
 * holding one bitmap at a time and returning the previous one to the shared bitmap pool.
 * setFuture, recycle and bitmap display run on the main thread, and results from worker threads
 * are posted there through mHandler. Each new future cancels the previous one, and a result from a
 * replaced future is dropped.
 */
package de.brilaro.plantiety.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.brilaro.android.bitmap.BitmapPoolFactory;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.plantiety.ui.UIController;

import java.util.concurrent.CancellationException;

public class ImageFutureCallback extends RelativeLayout implements FutureCallback<Bitmap> {

    /**
     * Bitmap currently shown; owned by this view until recycle returns it to the pool.
     */
    private Bitmap mBitmap;
    private ImageView mImage;
    private UIController mController;
    private RelativeLayout mProgressCircle;
    private ListenableFuture<Bitmap> future;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageFutureCallback(UIController controller) {
        super(controller.getContext());
        mController = controller;
        Context context = getContext();

        mImage = new ImageView(context);
        mImage.setAdjustViewBounds(true);

        LayoutParams imageViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageViewParams.addRule(CENTER_IN_PARENT);
        addView(mImage, imageViewParams);

        mProgressCircle = new RelativeLayout(context);
        LayoutParams pcParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pcParams.addRule(CENTER_IN_PARENT);

        addView(mProgressCircle, pcParams);

        ProgressBar progressBar = new ProgressBar(context);
        LayoutParams lParamsProgress = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParamsProgress.addRule(CENTER_IN_PARENT);
        mProgressCircle.addView(progressBar, lParamsProgress);
    }


    private void setImageBitmap(Bitmap bmp) {
        // A null bitmap leaves the spinner showing and the image hidden.
        if (bmp != null) {
            mProgressCircle.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
        }
        mBitmap = bmp;
        mImage.setImageBitmap(bmp);
        // Clears the "load" tag set by setFuture, marking loading as finished.
        mImage.setTag(null);
    }


    /**
     * Must be called on the main thread, since recycle throws otherwise.
     */
    public void setFuture(ListenableFuture<Bitmap> bmp) {
        if (future != null) {
            // Cancels with interruption so the worker may stop early; the CancellationException
            // that follows is ignored by onFailure.
            future.cancel(true);
        }

        // Returns the old bitmap before the new load starts so a reused row does not keep showing
        // the previous item's image.
        recycle();

        mImage.setImageBitmap(null);
        mImage.setTag("load");
        mImage.setVisibility(View.GONE);
        mProgressCircle.setVisibility(View.VISIBLE);

        future = bmp;
        future.addCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A bitmap from a future that has since been replaced is not shown.
                        if (future == bmp) {
                            showBitmap(bitmap);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                ImageFutureCallback.this.onFailure(throwable);
            }
        });
    }


    @Override
    public void onSuccess(final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showBitmap(bitmap);
            }
        });

    }

    private void showBitmap(Bitmap bitmap) {
        recycle();
        mBitmap = bitmap;

        setImageBitmap(bitmap);

        // A view measured while empty may have near-zero width, so a new layout pass lets it size
        // itself to the image.
        if (getWidth() < 10) {
            requestLayout();
        }
    }

    private void recycle() {
        // Pool access and view changes are only allowed on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("called from wrong thread");
        }

        if (mBitmap != null) {
            BitmapPoolFactory.getDefaultPool().returnBitmap(mBitmap);
            mBitmap = null;
            mImage.setImageBitmap(null);
        }
    }

    @Override
    public void onFailure(final Throwable throwable) {
        // Only the exact CancellationException class is ignored, as a cancelled future reports
        // when setFuture replaces a pending load.
        if(throwable.getClass() != CancellationException.class){
            throwable.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted because failures can arrive on a worker thread while recycle must run
                    // on the main thread.
                    recycle();
                    mController.getHandlerException().handleException(throwable);
                }
            });
        }

    }
}

/*
 * Adds a selection marker and a fading white flash to ViewImageFixedSize, which receives the
 * default width and height. startAddedAnimation creates the animation on first use and restarts
 * it. Each onDraw then reads the current alpha and paints the overlay until the fade has ended.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImageFixedSize;

public class ViewPhotoFixedSize extends ViewImageFixedSize {
    private final Bitmap mBitmapAdded;
    private int mBitmapAddedPadding;
    private AlphaAnimation mAnimAdded;
    private Transformation mTransformation;

    public ViewPhotoFixedSize(Context context, int defaultWidth, int defaultHeight, Bitmap bitmapLoading, Bitmap bitmapError, Bitmap bitmapAdded) {
        super(context, defaultWidth, defaultHeight, bitmapLoading, bitmapError);
        mBitmapAdded = bitmapAdded;

        if (mBitmapAdded == null) {
            mBitmapAddedPadding = 0;
        } else {
            // The marker is placed its own width plus 5 dip in from the right and bottom edges;
            // without a marker the padding stays 0 and nothing is drawn.
            mBitmapAddedPadding = mBitmapAdded.getWidth() + UIProperties.dipToPix(5);
        }
    }

    public void startAddedAnimation() {
        if (mAnimAdded == null) {
            // The alpha runs on a 0 to 255 scale because onDraw passes it straight to Color.argb.
            mAnimAdded = new AlphaAnimation(255, 0);
            mAnimAdded.setDuration(500);
            mAnimAdded.setInterpolator(new DecelerateInterpolator());
            mTransformation = new Transformation();
        }
        mAnimAdded.cancel();
        mAnimAdded.reset();
        mAnimAdded.start();
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mAnimAdded != null) {
            // The transformation must be updated before hasEnded is checked, so the check reflects
            // the current frame time.
            mAnimAdded.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            int alpha = (int) mTransformation.getAlpha();
            if (!mAnimAdded.hasEnded()) {
                canvas.drawColor(Color.argb(alpha, 255, 255, 255));
                invalidate();
            }
        }
    }

    @Override
    protected void postDrawBitmap(Canvas canvas) {
        super.postDrawBitmap(canvas);

        if (mBitmapAdded != null && isSelected()) {
            canvas.drawBitmap(mBitmapAdded, getWidth() - mBitmapAddedPadding, getHeight() - mBitmapAddedPadding, null);
        }
    }
}

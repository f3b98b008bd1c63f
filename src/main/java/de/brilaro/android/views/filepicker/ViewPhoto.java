/*
 * Extends ViewImage with a selection marker in the bottom-right corner while the view is selected.
 * It also adds a white overlay that fades out over half a second after startAddedAnimation. onDraw
 * advances the fade and keeps requesting frames until it ends.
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
import de.brilaro.android.views.ViewImage;

public class ViewPhoto extends ViewImage {
    private final Bitmap mBitmapAdded;
    private int mBitmapAddedPadding;
    private AlphaAnimation mAnimAdded;
    private Transformation mTransformation;

    public ViewPhoto(Context context, Bitmap bitmapLoading, Bitmap bitmapError, Bitmap bitmapAdded) {
        super(context, bitmapLoading, bitmapError);
        mBitmapAdded = bitmapAdded;

        if (mBitmapAdded == null) {
            mBitmapAddedPadding = 0;
        } else {
            // Example at one pixel per dip with a 30 px wide marker: its top-left corner sits 35
            // px in from the right and bottom edges.
            mBitmapAddedPadding = mBitmapAdded.getWidth() + UIProperties.dipToPix(5);
        }
    }

    public void startAddedAnimation() {
        if (mAnimAdded == null) {
            mAnimAdded = new AlphaAnimation(255, 0);
            mAnimAdded.setDuration(500);
            mAnimAdded.setInterpolator(new DecelerateInterpolator());
            mTransformation = new Transformation();
        }
        // Cancel and reset restart the fade from full white when this is called again mid-fade.
        mAnimAdded.cancel();
        mAnimAdded.reset();
        mAnimAdded.start();
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mAnimAdded != null) {
            mAnimAdded.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            int alpha = (int) mTransformation.getAlpha();
            // Requesting another frame from inside onDraw drives the fade; once it has ended, both
            // the overlay and the extra redraws stop.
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

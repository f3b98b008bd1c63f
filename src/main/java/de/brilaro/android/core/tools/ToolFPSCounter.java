/*
 * Measures and shows frame rate. The render code calls tick once per frame and calls draw to paint
 * the latest figures. A Runnable on the main looper wakes about once a second, turns the tick
 * count into frames per second, folds it into 5- and 10-second averages and rebuilds the text in
 * mSb. The constructor posts the Runnable, and it reposts itself on each run, so it keeps running
 * for as long as the main looper does.
 */
package de.brilaro.android.core.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AnimationUtils;

import de.brilaro.android.core.ui.UIProperties;

public class ToolFPSCounter {
    private static final int UPDATE_DELAY = 1000;
    private static final int PADDING_LEFT_DIP = 20;
    private static final int PADDING_TOP_DIP = 50;
    private Runnable mRunUpdateText = new Runnable() {
        @Override
        public void run() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            long elapsedTime = now - mMeasureTime;
            // Scales the count to a one-second rate: 58 ticks over 1160 ms gives 58 * (1000 /
            // 1160) = 50.
            float elapsedTicks = (float) mTickCounter * (1000f / elapsedTime);
            mTickCounter = 0;
            mMeasureTime = now;
            counter5 += elapsedTicks;
            secondsCounter5++;
            // The check passes on the fifth run, so elapsedTicks5 is the mean of five per-second
            // rates. The countdown (5 - secondsCounter5) shows the runs left until the next
            // average.
            if (secondsCounter5 > 4) {
                secondsCounter5 = 0;
                elapsedTicks5 = counter5 / 5;
                counter5 = 0;
            }

            counter10 += elapsedTicks;
            secondsCounter10++;
            // Same scheme over ten runs for elapsedTicks10.
            if (secondsCounter10 > 9) {
                secondsCounter10 = 0;
                elapsedTicks10 = counter10 / 10;
                counter10 = 0;
            }
            mSb.setLength(0);
            mSb.append("FPS: ").append(elapsedTicks);
            mSb.append("\nFP5S: ").append(elapsedTicks5).append("   (" + (5 - secondsCounter5) + ")");
            mSb.append("\nFP10S: ").append(elapsedTicks10).append("   (" + (10 - secondsCounter10) + ")");
            mMainHandler.postDelayed(mRunUpdateText, UPDATE_DELAY);
        }
    };
    private int secondsCounter5;
    private float counter5;
    private float elapsedTicks5;
    private int secondsCounter10;
    private float counter10;
    private float elapsedTicks10;
    private StringBuilder mSb = new StringBuilder();
    private long mMeasureTime;
    private int mTickCounter;
    private Handler mMainHandler;
    private Paint mTextPaint;
    private int mPaddingTop;
    private int mPaddingLeft;

    public ToolFPSCounter(Context ctx) {
        mPaddingLeft = UIProperties.dipToPix(PADDING_LEFT_DIP);
        mPaddingTop = UIProperties.dipToPix(PADDING_TOP_DIP);

        mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
        mMainHandler = new Handler(Looper.getMainLooper());
        mMainHandler.postDelayed(mRunUpdateText, UPDATE_DELAY);

        mTextPaint = new Paint();

        // setTextSize takes pixels, so unlike the dip paddings this size is not scaled by screen
        // density.
        mTextPaint.setTextSize(14);
        mTextPaint.setColor(Color.GREEN);
    }

    public void tick() {
        mTickCounter++;
    }

    public void draw(Canvas c) {
        c.drawText(mSb.toString(), mPaddingLeft, mPaddingTop, mTextPaint);
    }
}

/*
 * Shows a bitmap icon centred above a child TextView of a fixed maximum width, and gives visual
 * feedback for presses. A press, from touch or from setPressed, goes through setPressedState: it
 * switches the text colour, and onDraw lays the pressed icon over the normal one. A release fades
 * the pressed icon out with a 250 ms alpha animation, which onDraw drives frame by frame by
 * invalidating itself. For drag and drop, drawDnD paints the normal icon, and setDraggingVisible
 * hides the icons while a drag is shown.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;

public class ViewIconTextFixedWidth extends ViewGroup implements DnDAbleView {
    private Paint       mPaintPressed;
    protected Bitmap    mIconEnabled;
    protected Bitmap    mIconPressed;
    private boolean     mShowDragging = false;
    private final int   mMaxTextWidth;
    private TextView    mText;
    private final int   mPaddingInner;
    /**
     * Reused buffer that onDraw fills with the fade animation's current alpha on each frame.
     */
    private Transformation  mTransformation;
    private AlphaAnimation  mAnimPressed;
    private int             mMinimumWidth;
    /**
     * Line count used both to cap the TextView and to size its exact measured height in onMeasure.
     */
    private int             mMaxTextLines = 1;
    private int             mTextColorEnabled = 0xFF000000;
    private int             mTextColorPressed = 0xFFBD0000;
    private boolean         mPressed = false;
    private boolean         mKeepPressed = false;

    public ViewIconTextFixedWidth( Context context, Bitmap iconEnabled,
            Bitmap iconPressed, int maxTextWidth, int maxTextLines ) {
        super(context);

        mIconEnabled = iconEnabled;
        mIconPressed = iconPressed;

        mMaxTextWidth = maxTextWidth;
        // Gap in pixels between the bottom of the icon and the top of the text, used by both
        // onMeasure and onDraw.
        mPaddingInner = UIProperties.dipToPix(2);

        mMaxTextLines = maxTextLines;

        // A ViewGroup skips onDraw by default, and the icons are painted there, so drawing must be
        // switched back on.
        setWillNotDraw(false);

        mText = new TextView(context);
        mText.setTextSize(12);
        mText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        mText.setTextColor(mTextColorEnabled);
        mText.setMaxLines(maxTextLines);
        addView(mText);

        mTransformation = new Transformation();
        mPaintPressed = new Paint();
    }
    
    

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // A disabled view returns false, so the event is not consumed and passes to views behind
        // it.
        boolean b = false;
        if( isEnabled() ) {
            if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                setPressedState(true);
            } else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
                setPressedState(false);
            }
            b = super.onTouchEvent(event);
        }
        return b;
    }

    public void setTextSize( float sp ) {
        mText.setTextSize(sp);
    }

    public void setText( String string ) {
        mText.setText(string);
    }

    public void setText( int id ) {
        mText.setText(id);
    }

    public void setIcon( Bitmap enabled, Bitmap pressed ) {
        mIconEnabled = enabled;
        mIconPressed = pressed;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int wh = w / 2;
        // t is the top of the text area minus the inner gap, so each icon's bottom edge sits at t.
        // For example, with a height of 100, text 30 high and a gap of 4, t is 66, and a 48 px
        // icon is drawn from y=18.
        int t = h - mText.getMeasuredHeight() - mPaddingInner;

        if( !mShowDragging ) {
            canvas.drawBitmap(mIconEnabled, wh - mIconEnabled.getWidth() / 2,
                    t - mIconEnabled.getHeight(), null );

            // While pressed, or while pinned by setKeepPressed, the pressed icon fully covers the
            // normal icon.
            if( isPressed() || mKeepPressed ) {
                canvas.drawBitmap(mIconPressed, wh - mIconPressed.getWidth()
                        / 2, t - mIconPressed.getHeight(), null );
            } else if( mAnimPressed != null && !mAnimPressed.hasEnded() ) {
                mAnimPressed.getTransformation(AnimationUtils
                        .currentAnimationTimeMillis(), mTransformation);

                // The animation runs from 255 to 0, so the interpolated value is used directly as
                // the paint alpha.
                mPaintPressed.setAlpha((int) mTransformation.getAlpha());
                canvas.drawBitmap(mIconPressed, wh - mIconPressed.getWidth()
                        / 2, t - mIconPressed.getHeight(), mPaintPressed);

                // trigger next redraw
                invalidate();
            }
        }
    }
    
    public void setKeepPressed(boolean b){
        mKeepPressed = b;
    }
    
    private void setPressedState( boolean pressed ) {
        // The fade starts only on a change from pressed to released, so a second release call
        // cannot restart it. The animation is created once and then reused through reset.
        if( !pressed ) {
            if( mPressed ) {
                if( mAnimPressed == null ) {
                    mAnimPressed = new AlphaAnimation(255, 0);
                    mAnimPressed.setDuration(250);
                }
                mAnimPressed.reset();
                mAnimPressed.startNow();
            }
            mText.setTextColor(mTextColorEnabled);
            mPressed = false;
        } else {
            mText.setTextColor(mTextColorPressed);
            mPressed = true;
        }

        invalidate();
    }

    @Override
    public void setPressed( boolean pressed ) {
        super.setPressed(pressed);
        setPressedState(pressed);
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {

        int h = getHeight();
        // Centres the measured text horizontally and pins its bottom to the view's bottom edge,
        // leaving the area above for the icon.
        l = (getWidth() / 2) - (mText.getMeasuredWidth() / 2);
        mText.layout(l, h - mText.getMeasuredHeight(), l
                + mText.getMeasuredWidth(), h);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

        // The parent's specs are ignored: the text may use up to mMaxTextWidth. Its height is set
        // exactly to the line height times (lines + 0.2), so a 16 px line with 2 lines gives 35
        // px.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxTextWidth,
                MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((mText
                .getLineHeight()) * (mMaxTextLines + .2f)), MeasureSpec.EXACTLY);
        mText.measure(widthMeasureSpec, heightMeasureSpec);

        // Width is the widest of text, icon and minimum width; height stacks icon, gap and text.
        int w = Math.max(Math.max(mText.getMeasuredWidth(), mIconEnabled
                .getWidth()), mMinimumWidth);
        int h = mIconEnabled.getHeight() + mPaddingInner
                + mText.getMeasuredHeight();
        setMeasuredDimension(w, h);
    }

    @Override
    public void setMinimumWidth( int minWidth ) {
        mMinimumWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }
    
    @Override
    public void drawDnD( Canvas canvas ) {
        // Draws the normal icon at the origin, matching the size that getDnDWidth and getDnDHeight
        // report.
        canvas.drawBitmap(mIconEnabled, 0, 0, null);
    }

    @Override
    public int getDnDWidth() {
        return mIconEnabled.getWidth();
    }

    @Override
    public int getDnDHeight() {
        return mIconEnabled.getHeight();
    }
    
    public boolean isDragable(){
        return true;
    }

    public void setTextColor( int enabled, int pressed ) {
        // The enabled colour is applied at once, even during a press; the pressed colour only
        // shows on the next press.
        mText.setTextColor(enabled);
        mTextColorEnabled = enabled;
        mTextColorPressed = pressed;
    }

    @Override
    public void setDraggingVisible(boolean visible) {
        if( visible != mShowDragging ) {
            mShowDragging = visible;
            invalidate();
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void setEnabled(boolean enabled) {  
        super.setEnabled(enabled);
        if( API.isHoneycomb() ) {
            // View.setAlpha exists only from Honeycomb on, so older platforms get no dimming when
            // the view is disabled.
            setAlpha( enabled ? 1f:.25f);
        }
    }

}

package de.brilaro.android.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import de.brilaro.core.log.Log;

/**
 * Singleton class which contains
 *   - dpi_factor
 *   - screen size methods for determine tablet or smartphone and what size the screen has
 *   - animation duration and interpolator
 *   - min size of ui component is 48dp AND min button width (BTN_WIDTH = 100dp)
 *   - padding and margin
 *   - default button action has minWidth + text color + font type
 *
 */
public final class UIProperties {

    // x dp * mDisplayDensity = y pix
    private final float mDisplayDensity;

    /**
     * The *_DIP constants are in dp. The constructor converts them to pixels once, using the
     * density at that moment.
     */
    private static final int PADDING_DIP = 6;
    private static final int MARGIN_DIP = 9;
    private static final int MARGIN_MIN_DIP = 4 ;

    /**
     * Pixel values, truncated toward zero. At density 1.5, 6 dp gives 9 px, 9 dp gives 13 px
     * (13.5) and 4 dp gives 6 px.
     */
    private final int mPadding, mMargin, mMarginMin;

    // Minimum size of a ui component (button height, width, etc.)
    private final int mUIMinComponentSize;

    /**
     * 100 dp in pixels. At density 2.0 this is 200 px. GetDefaultSettingsBtnAction applies it as
     * the view's minimum width.
     */
    private final int mUIWidthMinButton;

    private final ColorStateList mBtnActionTextColor;
    /**
     * GetDefaultSettingsBtnAction only uses values above 0. The builder default of -1 leaves a
     * view's own background untouched.
     */
    private final int mBtnActionBackgroundResId;
    private final Typeface mBtnActionTypeface;


    /**
     The screen size is defined as the diagonal length of a screen in inch.
     A screen of at least 6" counts as a tablet, a screen larger than 9"
     as a big tablet, anything smaller as a smartphone.
     */
    private final float mScreenSizeInch;

    private final int mScreenSizeType;
    /**
     * IsScreenTablet tests ">= SCREEN_SIZE_TABLET_SMALL", so both tablet values must stay above
     * SCREEN_SIZE_SMARTPHONE.
     */
    private static int SCREEN_SIZE_SMARTPHONE = 1;
    private static int SCREEN_SIZE_TABLET_SMALL = 2;
    private static int SCREEN_SIZE_TABLET_BIG = 3;

    /**
     * Null until create() runs. Every static accessor dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private static UIProperties mSingleton;

    private UIProperties(UIProperties.Builder builder) {
        Context context = builder.context;
        // the screen size is measured once, at app start
        mScreenSizeInch = getScreenSize(context);
        // The big-tablet test must come first, because every size above 9 also passes the tablet
        // test (>= 6).
        if (isScreenBigTabletSize(mScreenSizeInch)) {
            mScreenSizeType = SCREEN_SIZE_TABLET_BIG;
        } else if (isScreenTabletSize(mScreenSizeInch)) {
            mScreenSizeType = SCREEN_SIZE_TABLET_SMALL;
        } else {
            mScreenSizeType = SCREEN_SIZE_SMARTPHONE;
        }
        // density is pixels per dp, e.g. 1.0 on an mdpi screen and 2.0 on an xhdpi screen.
        mDisplayDensity = context.getResources().getDisplayMetrics().density;
        // 48 dp at density 1.5 gives 72 px.
        mUIMinComponentSize = (int)(48.0f * mDisplayDensity);
        mUIWidthMinButton = (int)(100.0f * mDisplayDensity);
        mPadding = (int)(PADDING_DIP * mDisplayDensity);
        mMargin = (int)(MARGIN_DIP * mDisplayDensity);
        mMarginMin = (int)(MARGIN_MIN_DIP * mDisplayDensity);

        mBtnActionTextColor = builder.btnActionTextColor;
        mBtnActionBackgroundResId = builder.btnActionBackgroundResId;
        mBtnActionTypeface = builder.btnActionTypeface;
    }

    /**
     * The type label comes from the size stored at construction, not from the current size.
     */
    private final String getDebugScreenInfo(Context context) {
        String debugS = isScreenBigTabletSize(mScreenSizeInch) ? "Big Tablet" : isScreenTabletSize(mScreenSizeInch) ? "Small Tablet" : "Smartphone";
        float currentScreenSize = getScreenSize(context);
        // 2.54 cm per inch. String.format without a Locale uses the default locale, so the decimal
        // separator may be a comma.
        String res = "Screen Size at App start: " + String.format("%.2f", mScreenSizeInch) + " inch (" +  String.format("%.2f", mScreenSizeInch * 2.54f) + " cm)\n";
        res += "Screen Size now: " + String.format("%.2f", currentScreenSize) + " inch (" + String.format("%.2f", currentScreenSize * 2.54f) + " cm)\n";
        res += "Screen Size Type: " + debugS + "\n";
        return res;
    }

    /**
     * Return the screen sieze in inch
     *
     * @param context to get display metrics
     * @return screen size on this device in inch
     */
    private static final float getScreenSize(Context context) {
        // Dividing by the physical dpi of each axis gives inches. For example, 1080x1920 px at 440
        // dpi is about 2.45 x 4.36 in, a diagonal of about 5.0 in, which counts as a smartphone.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float x = dm.widthPixels / dm.xdpi;
        final float y = dm.heightPixels / dm.ydpi;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Inclusive: a diagonal of exactly 6.0 counts as a tablet.
     */
    private static final boolean isScreenTabletSize(final float screenSize) {
        return screenSize >= 6d;
    }

    /**
     * Exclusive: a diagonal of exactly 9.0 stays a small tablet.
     */
    private static final boolean isScreenBigTabletSize(final float screenSize) {
        return screenSize > 9f;
    }

    /**
     * Truncates toward zero, so 10.7 px becomes 10. Use dipToSubPix to keep the fraction.
     */
    public static final int dipToPix(final float dip) {
        return (int)(mSingleton.mDisplayDensity * dip);
    }

    public static final float dipToSubPix(final float dip) {
        return mSingleton.mDisplayDensity * dip;
    }

    /**
     * Truncates, so a round trip can lose a unit. At density 1.5, 7 px gives 4 dp (4.67), and 4 dp
     * converts back to 6 px.
     */
    public static final int pixToDip(float pix) {
        return (int)(pix / mSingleton.mDisplayDensity);
    }

    public static boolean IsScreenSmarphone() {
        return mSingleton.mScreenSizeType == SCREEN_SIZE_SMARTPHONE;
    }

    /**
     * True for both small and big tablets.
     */
    public static boolean IsScreenTablet() {
        return mSingleton.mScreenSizeType >= SCREEN_SIZE_TABLET_SMALL;
    }

    public static boolean IsScreenTabletSmall() {
        return mSingleton.mScreenSizeType == SCREEN_SIZE_TABLET_SMALL;
    }

    public static boolean IsScreenTabletBig() {
        return mSingleton.mScreenSizeType == SCREEN_SIZE_TABLET_BIG;
    }

    public static String GetDebugScreenSize(Context context) { return mSingleton.getDebugScreenInfo(context); }


    public static int GetMinSize() { return mSingleton.mUIMinComponentSize; }

    public static int GetPadding() { return mSingleton.mPadding; }

    public static int GetMargin() { return mSingleton.mMargin; }

    public static int GetMarginMin() { return mSingleton.mMarginMin; }

    /**
     * Gives the percentage value for width to modify target layout
     */
    public static float GetWidthFactor(boolean isLandscapeOrientation) {
        // Smartphones get the larger fractions in both orientations. A smartphone in landscape
        // gets 0.8 of the width and 0.9 of the height.
        if (isLandscapeOrientation) {
            return IsScreenSmarphone() ? 0.8f : 0.6f;
        } else {
            return IsScreenSmarphone() ? 0.9f : 0.8f;
        }
    }

    /**
     * Gives the percentage value for height to modify target layout
     */
    public static float GetHeightFactor(boolean isLandscapeOrientation) {
        if (isLandscapeOrientation) {
            return IsScreenSmarphone()? 0.9f : 0.8f;
        } else {
            return IsScreenSmarphone() ? 0.8f : 0.6f;
        }
    }

    public static UIProperties get() { return mSingleton; }

    //-----------------------------------------------------------------------------------
    //  ANIMATION SETTINGS
    //-----------------------------------------------------------------------------------
    public static long GetAnimationDuration() { return 300; }

    public static Interpolator GetAnimationInterpolator() {
        return new DecelerateInterpolator();
    }

    /**
     * Replaces any duration or interpolator already set on anim.
     */
    public static void SetDefaultSettingsAnimation(Animation anim) {
        anim.setDuration(GetAnimationDuration());
        anim.setInterpolator(GetAnimationInterpolator());
    }

    /**
     * Makes default settings for action button[s]
     *    - min width
     *    - background
     *    - text color and typeface for text views
     *
     * @param v for view check they type to set text color
     */
    public static void GetDefaultSettingsBtnAction(View v) {
        // Applies the stored settings to v and returns nothing.
        v.setMinimumWidth(mSingleton.mUIWidthMinButton);
        // Resource ids are positive, so the default of -1 skips setBackgroundResource.
        if (mSingleton.mBtnActionBackgroundResId > 0)
            v.setBackgroundResource(mSingleton.mBtnActionBackgroundResId);
        // Only TextView and its subclasses, Button included, receive the text color and typeface.
        if (v instanceof TextView) {
            TextView tv = (TextView)v;
            tv.setTextColor(mSingleton.mBtnActionTextColor);
            tv.setTypeface(mSingleton.mBtnActionTypeface);
        }
    }

    public static ColorStateList GetBtnActionTextColor() { return mSingleton.mBtnActionTextColor; }

    public static Typeface GetBtnActionTypeface() { return mSingleton.mBtnActionTypeface; }

    public static int GetBtnActionBackgroundResId() { return mSingleton.mBtnActionBackgroundResId; }

    /**
     * Only the first call builds an instance. Later builders are ignored with a warning, and the
     * existing instance is returned.
     */
    public static UIProperties create(Builder builder) {
        if (mSingleton != null) {
            Log.w(UIProperties.class, "UIPorperties has been already created!");
        } else {
            mSingleton =  new UIProperties(builder);
        }
        return mSingleton;
    }

    /**
     * context is read only once, when create() builds the instance, to get the display metrics.
     */
    public static class Builder {

        private final Context context;
        private ColorStateList btnActionTextColor;
        /**
         * -1 means "no background resource" in GetDefaultSettingsBtnAction.
         */
        private int btnActionBackgroundResId = -1;
        private Typeface btnActionTypeface = Typeface.DEFAULT_BOLD;

        /**
         * init with default values. For change button actions default
         * text color => use the other initial constructor!!
         *
         * BTN_AN_BG   background image
         * when the button is enabled
         */
        public Builder(Context context) {
            final int BTN_AN_BG = android.R.attr.state_enabled;
            // A negative state id in a ColorStateList matches when that state is absent.
            final int BTN_AN_TEXT_DISABLED = -android.R.attr.state_enabled;
            final int BTN_AN_TEXT_FOCUSED = -android.R.attr.state_checked;
            final int BTN_AN_TEXT_PRESSED = android.R.attr.state_pressed;

            // ColorStateList uses the first entry that matches, so order decides the color.
            // Enabled views get BLACK and not-enabled views get RED.
            int[][] states = {{BTN_AN_BG}, {BTN_AN_TEXT_DISABLED}, {BTN_AN_TEXT_FOCUSED}, {BTN_AN_TEXT_PRESSED}};
            // colors[i] pairs with states[i], so both arrays must keep the same length and order.
            int[] colors = new int[] {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};
            this.context = context;
            btnActionTextColor = new ColorStateList(states, colors);;
        }

        /**
         * For change default text color for button[s]
         */
        public Builder(Context context, ColorStateList btnActionTextColor) {
            // The background id (-1) and typeface (DEFAULT_BOLD) still come from the field
            // initializers.
            this.context = context;
            this.btnActionTextColor = btnActionTextColor;
        }

        public ColorStateList getBtnActionTextColor() { return btnActionTextColor; }

        public UIProperties.Builder setBtnActionTextColor(ColorStateList btnActionTextColor) {
            this.btnActionTextColor = btnActionTextColor;
            return this;
        }

        public int getBtnActionBackgroundResId() { return btnActionBackgroundResId; }

        public UIProperties.Builder setBtnActionBackgroundResId(int btnActionBackgroundResId) {
            this.btnActionBackgroundResId = btnActionBackgroundResId;
            return this;
        }

        public Typeface getBtnActionTypeface() { return btnActionTypeface; }

        public UIProperties.Builder setBtnActionTypeface(Typeface btnActionTypeface) {
            this.btnActionTypeface = btnActionTypeface;
            return this;
        }
    }
}

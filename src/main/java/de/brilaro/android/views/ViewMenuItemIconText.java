/*
 * Lays out an optional icon beside white text as a horizontal menu row and paints a translucent
 * black overlay while the row is pressed, fading it out after release. The nested MenuItemIconText
 * holds an entry's icon and text resources, a string, an enabled flag and a click action, and
 * applies them in getView to a new or recycled row. A negative resource id or a null string hides
 * the matching child view.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.model.IViewWithText;
import de.brilaro.android.core.ui.model.IViewable;

/**
 * A compact, flat icon/text view composite.
 */
public class ViewMenuItemIconText extends LinearLayout implements IViewWithText {

	/**
	 * Serves as both the minimum row height and the icon's maximum width; the icon itself is 30dip
	 * with 9dip vertical margins, which adds up to 48.
	 */
	private final int MAX_ICON_SIZE_DIP = 48;

	private ImageView mIcon;
	private TextView mText;

	private final int COLOR_SELECTION_A = 50;
	private final int COLOR_SELECTION_R = 0;
	private final int COLOR_SELECTION_G = 0;
	private final int COLOR_SELECTION_B = 0;
	/**
	 * Black at alpha 50 of 255, drawn while pressed.
	 */
	private final int COLOR_SELECTION_ARGB = Color.argb(COLOR_SELECTION_A, COLOR_SELECTION_R, COLOR_SELECTION_G,
			COLOR_SELECTION_B);

	private AlphaAnimation mAnimSelection;
	private Transformation mTransformation;

	public ViewMenuItemIconText(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		setWillNotDraw(false);

		setMinimumHeight(UIProperties.dipToPix(MAX_ICON_SIZE_DIP));

		mIcon = new ImageView(context);
		mIcon.setAdjustViewBounds(false);
		mIcon.setMaxWidth(UIProperties.dipToPix(MAX_ICON_SIZE_DIP));

		final int size = UIProperties.dipToPix(30);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		final int marginV = UIProperties.dipToPix(9);
		final int marginH = UIProperties.dipToPix(8);
		lp.setMargins(marginH, marginV, marginH, marginV);
		addView(mIcon, lp);

		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setTextSize(18);
		final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.leftMargin = UIProperties.dipToPix(6);
		addView(mText, lp2);

		// The animated alpha values are used directly as the 0 to 255 color channel, running from
		// 50 down to 0. With deceleration, halfway through the 300 ms the interpolated time is 1 -
		// 0.5 * 0.5 = 0.75, so alpha = 50 - 37.5, giving 12.
		mAnimSelection = new AlphaAnimation(COLOR_SELECTION_A, 0);
		mAnimSelection.setDuration(300);
		mAnimSelection.setInterpolator(new DecelerateInterpolator());
		mTransformation = new Transformation();
	}

	@Override
	public void setPressed(boolean pressed) {
		// Acts only on a real change; releasing starts the fade so the overlay does not vanish at
		// once.
		if (isPressed() != pressed) {
			if (!pressed) {
				mAnimSelection.start();
			}
			invalidate();
			super.setPressed(pressed);
		}
	}

	@SuppressLint("NewApi")
    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// setAlpha is only available from Honeycomb on
		if (API.isHoneycomb()) {
			// Disabled rows are drawn at 30% opacity; on older platforms they are only disabled.
			setAlpha(enabled ? 1.0f : 0.3f);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The overlay is painted before super.draw, so the background and the children are drawn
		// over it.
		if (isPressed()) {
			canvas.drawColor(COLOR_SELECTION_ARGB);
		} else if (!mAnimSelection.hasEnded()) {
			mAnimSelection.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);

			final int color = Color.argb((int) mTransformation.getAlpha(), COLOR_SELECTION_R, COLOR_SELECTION_G,
					COLOR_SELECTION_B);

			canvas.drawColor(color);
			// Requests another frame on each draw until the fade ends.
			invalidate();
		}

		super.draw(canvas);
	}

	public void setIcon(int resid) {
		// Without an icon, the text gets an 18dip left margin instead of 6dip.
		if (resid < 0) {
			mIcon.setVisibility(GONE);
			final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = UIProperties.dipToPix(18);
			mText.setLayoutParams(lp2);
		} else {
			mIcon.setVisibility(VISIBLE);
			mIcon.setImageResource(resid);
			final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = UIProperties.dipToPix(6);
			mText.setLayoutParams(lp2);
		}
	}

	public void setText(int resid) {
		if (resid < 0) {
			mText.setVisibility(GONE);
		} else {
			mText.setVisibility(VISIBLE);
			mText.setText(resid);
		}
	}

	public void setText(String text) {
		if (text == null) {
			mText.setVisibility(GONE);
		} else {
			mText.setVisibility(VISIBLE);
			mText.setText(text);
		}
	}

	@Override
	public void setTextColor(int color) {
		mText.setTextColor(color);
	}

	public static class MenuItemIconText implements IViewable<ViewMenuItemIconText>, IOnClickRunnable {
		/**
		 * -1 means none; setIcon and setText treat any negative id as hidden.
		 */
		public int resid_icon = -1;
		public int resid_text = -1;
		public boolean enabled = true;

		private Runnable mRunOnClick;
		private String mText;

		public MenuItemIconText() {
			// nothing to do
		}

		public MenuItemIconText(int residIcon, int residText) {
			this.resid_icon = residIcon;
			this.resid_text = residText;
		}

		public MenuItemIconText(int residIcon, int residText, Runnable runOnClick) {
			this.resid_icon = residIcon;
			this.resid_text = residText;
			this.mRunOnClick = runOnClick;
		}

		public MenuItemIconText(int residIcon, String text) {
			this.resid_icon = residIcon;
			this.mText = text;
		}

		public MenuItemIconText(int residIcon, String text, Runnable runOnClick) {
			this.resid_icon = residIcon;
			this.mText = text;
			this.mRunOnClick = runOnClick;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public ViewMenuItemIconText getView(Context context, ViewMenuItemIconText convertView) {
			final ViewMenuItemIconText res;
			if (convertView != null) {
				res = convertView;
			} else {
				res = new ViewMenuItemIconText(context);
			}
			// A recycled row keeps its old state, so every attribute is applied again; a non-null
			// string takes precedence over resid_text.
			res.setEnabled(enabled);

			res.setIcon(resid_icon);
			if (mText != null) {
				res.setText(mText);
			} else {
				res.setText(resid_text);
			}
			return res;
		}

		@Override
		public void runOnClick() {
			// An entry without an action does nothing when clicked.
			if (mRunOnClick != null) {
				mRunOnClick.run();
			}
		}
	}

}

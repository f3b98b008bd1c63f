/*
 * Shows a single content view, sizes it within optional minimum and maximum bounds, and positions
 * it by gravity. Only child 0 is ever measured or laid out. Adding a view while one is already
 * shown does not stack it; it replaces the current child, optionally with a collapse-then-expand
 * scale animation. mViewCurrentNext is shared between switchView and the animation's end handler,
 * so after rapid switches the newest target is the one that gets attached.
 */
package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;

public class LayoutFrame extends ViewGroupDestroyable
{

	private int	mGravity;

	public LayoutFrame(Context context) {
		super(context);
	}

	public LayoutFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Please keep in mind that the given gravity only handles the first direct
	 * child view from this ViewGroup. Be aware of FILL.
	 */
	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getChildCount() < 1) {
			return;
		}

		// The masks split gravity into its horizontal and vertical parts. Any other value, such as
		// LEFT, TOP or the default 0, keeps the padding offset.
		int gravityHorizontal = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int gravityVertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		View v = getChildAt(0);
		int l = getPaddingLeft();
		switch (gravityHorizontal) {
		case Gravity.CENTER_HORIZONTAL:
			// Centring uses the frame's measured size: for example, w=300 and a child 100 wide
			// gives l=150-50=100.
			l = (w / 2) - (v.getMeasuredWidth() / 2);
			break;
		case Gravity.RIGHT:
			// The child's right edge sits on the frame's measured width: for example, w=300 and a
			// child 80 wide gives l=220.
			l = w - v.getMeasuredWidth();
			break;
		}

		int t = getPaddingTop();
		switch (gravityVertical) {
		case Gravity.CENTER_VERTICAL:
			t = (h / 2) - (v.getMeasuredHeight() / 2);
			break;
		case Gravity.BOTTOM:
			t = h - v.getMeasuredHeight();
			break;
		}

		v.layout(l, t, l + v.getMeasuredWidth(), t + v.getMeasuredHeight());

	}

	/**
	 * You are only allowed to get the first child view from this ViewGroup
	 * context, which is normally the only view from this ViewGroup.
	 */
	public View getContentView() {
		if (getChildCount() < 1) {
			return null;
		} else {
			return getChildAt(0);
		}
	}

	/**
	 * These copies are kept because onMeasure reads the minimums when it computes the frame's own
	 * size.
	 */
	private int mMinimumWidth = 0;
	private int mMinimumHeight = 0;

	@Override
	public void setMinimumWidth(int minWidth) {
		mMinimumWidth = minWidth;
		super.setMinimumWidth(minWidth);
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		mMinimumHeight = minHeight;
		super.setMinimumHeight(minHeight);
	}

	/**
	 * Float.MAX_VALUE means no cap. Values below 1 act as fractions of the available or requested
	 * size, and other values act as pixel limits.
	 */
	private float mMaximumWidth = Float.MAX_VALUE;
	private float mMaximumHeight = Float.MAX_VALUE;

	/**
	 * Value applies ALWAYS. Only if this ViewGroups measure Mode is !=
	 * MATCH_PARENT (e.g. Layout page is WRAP_CONTENT).
	 * 
	 * @param maxWidth
	 *            > 1: Absolute Value < 1: relative value [0...1]
	 */
	public void setMaximumWidth(float maxWidth) {
		mMaximumWidth = maxWidth;
	}

	/**
	 * Value applies ALWAYS. Only if this ViewGroups measure Mode is !=
	 * MATCH_PARENT (e.g. Layout page is WRAP_CONTENT).
	 * 
	 * @param maxHeight
	 *            > 1: Absolute Value < 1: relative value [0...1]
	 */
	public void setMaximumHeight(float maxHeight) {
		mMaximumHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int modeW = MeasureSpec.getMode(widthMeasureSpec);
		final int modeH = MeasureSpec.getMode(heightMeasureSpec);

		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);

		int mw;
		int mh;
		// With no child, an EXACTLY spec is taken as given, AT_MOST clamps the minimum to the
		// offered size, and UNSPECIFIED uses the minimum alone.
		if (getChildCount() < 1) {
			if (modeW == MeasureSpec.EXACTLY) {
				mw = w;
			} else if (modeW == MeasureSpec.AT_MOST) { //WRAP_CONTENT
				mw = Math.min(w, mMinimumWidth);
			} else { //UNSPECIFIED
				mw = mMinimumWidth;
			}
			if (modeH == MeasureSpec.EXACTLY) {
				mh = h;
			} else if (modeH == MeasureSpec.AT_MOST) { //WRAP_CONTENT
				mh = Math.min(h, mMinimumHeight);
			} else { //UNSPECIFIED
				mh = mMinimumHeight;
			}
			setMeasuredDimension(mw, mh);
		} else {
			View v = getChildAt(0);

			LayoutParams lp = v.getLayoutParams();

			int csw;
			int csh;

			if (lp != null) {
				if (lp.width == LayoutParams.MATCH_PARENT) {
					csw = MeasureSpec
							.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(),
									MeasureSpec.EXACTLY);
				} else if (lp.width == LayoutParams.WRAP_CONTENT) {
					// When padding leaves no room, the spec value 0 is passed, which MeasureSpec
					// reads as UNSPECIFIED with size 0.
					if (w - getPaddingLeft() - getPaddingRight() < 1) {
						csw = 0;
					} else {
						int lmw;
						// For example, w=400 with a maximum of 0.5 gives lmw=200, and the child
						// then gets AT_MOST 200 minus padding. A maximum of 250 gives min(400,
						// 250)=250.
						if (mMaximumWidth < 1) {
							lmw = (int) (w * mMaximumWidth);
						} else {
							lmw = (int) Math.min(w, mMaximumWidth);
						}

						csw = MeasureSpec.makeMeasureSpec(lmw - getPaddingLeft() - getPaddingRight(),
								MeasureSpec.AT_MOST);
					}
				} else {
					// A fixed pixel width is scaled or capped and then forced exactly:
					// lp.width=200 with a maximum of 0.5 gives EXACTLY 100, and with a maximum of
					// 150 gives EXACTLY 150.
					int lmw;

					if (mMaximumWidth < 1) {
						lmw = (int) (lp.width * mMaximumWidth);
					} else {
						lmw = (int) Math.min(lp.width, mMaximumWidth);
					}

					csw = MeasureSpec.makeMeasureSpec(lmw,
							MeasureSpec.EXACTLY);
				}

				if (lp.height == LayoutParams.MATCH_PARENT) {
					csh = MeasureSpec.makeMeasureSpec(h - getPaddingTop() - getPaddingBottom(),
							MeasureSpec.EXACTLY);
				} else if (lp.height == LayoutParams.WRAP_CONTENT) {
					if (h - getPaddingTop() - getPaddingBottom() < 1) {
						csh = 0;
					} else {
						int lm;
						if (mMaximumHeight < 1) {
							lm = (int) (h * mMaximumHeight);
						} else {
							lm = (int) Math.min(h, mMaximumHeight);
						}
						csh = MeasureSpec.makeMeasureSpec(lm - getPaddingTop() - getPaddingBottom(),
								MeasureSpec.AT_MOST);
					}
				} else {
					int lm;
					if (mMaximumHeight < 1) {
						lm = (int) (lp.height * mMaximumHeight);
					} else {
						lm = (int) Math.min(lp.height, mMaximumHeight);
					}
					csh = MeasureSpec.makeMeasureSpec(lm,
							MeasureSpec.EXACTLY);
				}

				v.measure(csw, csh);
			} else {
				// Without layout params the child receives the frame's own specs unchanged, with
				// no padding removed.
				v.measure(widthMeasureSpec, heightMeasureSpec);
			}

			// For AT_MOST the frame's size is the child plus padding, raised to the minimum and
			// limited to the offered size. For example, a child 120 wide, padding 10+10, a minimum
			// of 200 and w=500 give mw=200.
			if (modeW == MeasureSpec.EXACTLY) {
				mw = w;

			} else if (modeW == MeasureSpec.AT_MOST) { //WRAP_CONTENT
				mw = Math.min(
						w,
						Math.max(
								v.getMeasuredWidth()
										+ getPaddingLeft() + getPaddingRight(),
								mMinimumWidth));
			} else { //UNSPECIFIED
				mw = Math.max(
						v.getMeasuredWidth() + getPaddingLeft()
								+ getPaddingRight(), mMinimumWidth);
			}
			if (modeH == MeasureSpec.EXACTLY) {
				mh = h;
			} else if (modeH == MeasureSpec.AT_MOST) { //WRAP_CONTENT

				mh = Math.min(
						h,
						Math.max(
								v.getMeasuredHeight()
										+ getPaddingTop()
										+ getPaddingBottom(),
								mMinimumHeight));

			} else { //UNSPECIFIED
				mh = Math.max(
						v.getMeasuredHeight() + getPaddingTop()
								+ getPaddingBottom()
						, mMinimumHeight);
			}
			setMeasuredDimension(mw, mh);
		}
	}

	/**
	 * Adds a new view with default layout params. The current active view will
	 * get an animation and disappear.
	 */
	@Override
	public void addView(View child) {
		// A second add goes to switchView, so the frame still holds one child afterwards.
		if (getChildCount() > 0) {
			switchView(child);
		} else {
			super.addView(child);
		}
	}

	@Override
	public void addView(View child, LayoutParams params) {
		if (getChildCount() > 0) {
			switchView(child, params);
		} else {
			super.addView(child, params);
		}
	}
	
	/**
	 * These overloads default to WRAP_CONTENT params and, where not given, to animating.
	 */
	public void switchView(View child) {
		switchView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void switchView(View child, LayoutParams params) {
		switchView(child, params, true);
	}

	public void switchView(View child, boolean doAnimation) {
		switchView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
				doAnimation);
	}

	/**
	 * Target of the most recent switch. The animation end handler attaches whatever this holds
	 * when it fires, not the view that started that animation.
	 */
	private View mViewCurrentNext;

	public void switchView(final View child, final LayoutParams params,
			final boolean doAnimation) {
		View vremove = getChildAt(0);

		if (vremove != null) {
			// The listener is detached before the animation is cleared, so that clearing an
			// unfinished collapse does not reach its end handler and trigger a swap.
			Animation oldAni = vremove.getAnimation();

			if (oldAni != null) {
				if (!oldAni.hasEnded()) {
					oldAni.setAnimationListener(null);
				}
			}

			vremove.setAnimation(null);
			vremove.clearAnimation();
		}

		// Switching to the view that is already the target and already shown only clears animations.
		if (mViewCurrentNext != child || getChildAt(0) != child) {
			// Animation runs only when the frame is attached to a parent, a current child exists
			// and the caller asked for it. Otherwise the swap happens at once.
			boolean doAnim = (getParent() != null) && (vremove != null) && doAnimation;

			mViewCurrentNext = child;
			if (doAnim) {

				// This collapses the current child vertically from scale 1 to 0 around the frame's
				// centre over 150 ms.
				ScaleAnimation aa = new ScaleAnimation(1f, 1f, 1f, 0f,
						getWidth() / 2, getHeight() / 2);
				aa.setDuration(150);
				aa.setInterpolator(new AccelerateInterpolator());
				aa.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// If the target is already child 0, removal is skipped and only the expand
						// animation replays.
						View vremove = getChildAt(0);

						if (vremove != mViewCurrentNext) {
							removeAllViews();
							// Calling the superclass addView bypasses this class's override, which
							// would otherwise send the view back into switchView.
							LayoutFrame.super.addView(mViewCurrentNext, params);
						}

						// The new child expands vertically from scale 0 to 1 over 150 ms,
						// decelerating.
						ScaleAnimation aa = new ScaleAnimation(1f, 1f, 0f, 1f,
								getWidth() / 2, getHeight() / 2);
						aa.setDuration(150);
						aa.setInterpolator(new DecelerateInterpolator());
						mViewCurrentNext.setVisibility(View.VISIBLE);
						mViewCurrentNext.startAnimation(aa);

					}
				});
				vremove.startAnimation(aa);
			} else {
				removeAllViews();
				LayoutFrame.super.addView(child, params);
				child.setVisibility(View.VISIBLE);
			}
		}
	}
}

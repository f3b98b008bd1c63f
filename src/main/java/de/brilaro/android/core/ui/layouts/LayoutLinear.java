/*
 * Stacks children vertically from the top-left padding, each at its measured height. Measuring
 * runs in two passes. The first pass measures unweighted children and subtracts each height from
 * the remaining space. The second pass gives each weighted child a share of whatever height is
 * left. Weights are fractions of that leftover height, not normalised against each other.
 */
package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LayoutLinear extends ViewGroup {

	public LayoutLinear(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed one under another at the left padding, with no gravity applied.
		int l = getPaddingLeft();
		int t = getPaddingTop();

		int c = getChildCount();
		for (int i = 0; i < c; i++) {
			View v = getChildAt(i);
			v.layout(l, t, l + v.getMeasuredWidth(), t + v.getMeasuredHeight());
			t += v.getMeasuredHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int modeH = MeasureSpec.getMode(heightMeasureSpec);
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h;
		// With an UNSPECIFIED height the remaining height is effectively unbounded, and weights
		// are ignored, so every child goes through the first pass.
		if (modeH == MeasureSpec.UNSPECIFIED) {
			h = Integer.MAX_VALUE;
		} else {
			h = MeasureSpec.getSize(heightMeasureSpec);
		}
		int remainW = w - getPaddingLeft() - getPaddingRight();
		int remainH = h - getPaddingTop() - getPaddingBottom();

		int maxW = 0;
		int maxH = getPaddingTop() + getPaddingBottom();

		int c = getChildCount();
		for (int i = 0; i < c; i++) {
			View v = getChildAt(i);
			LayoutParams lp;
			// The first pass takes children without this class's params, children whose weight is
			// not above 0, and every child when the height is UNSPECIFIED.
			if ((v.getLayoutParams() == null) || !(v.getLayoutParams() instanceof LayoutParams)
					|| (modeH == MeasureSpec.UNSPECIFIED) || !((lp = (LayoutParams) v.getLayoutParams()).weight > 0)) {

				ViewGroup.LayoutParams ll = v.getLayoutParams();

				int csw;

				if (v.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
					csw = MeasureSpec.makeMeasureSpec(remainW,
							MeasureSpec.EXACTLY);
				} else { //WRAP or values are AT MOST also
					// A fixed pixel width becomes an AT_MOST cap rather than an exact size.
					csw = MeasureSpec.makeMeasureSpec(ll.width == LayoutParams.WRAP_CONTENT ? remainW : ll.width,
							MeasureSpec.AT_MOST);
				}

				int csh;
				// MATCH_PARENT is treated like WRAP_CONTENT here, so the child may use up to the
				// height still remaining.
				if (v.getLayoutParams().height == LayoutParams.MATCH_PARENT || v.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
					csh = MeasureSpec.makeMeasureSpec(remainH, MeasureSpec.AT_MOST);
				} else {
					csh = MeasureSpec.makeMeasureSpec(
							ll.height, MeasureSpec.AT_MOST);
				}

				v.measure(csw, csh);

				// Each measured child shrinks the height offered to later children in this pass.
				remainH -= v.getMeasuredHeight();
				maxH += v.getMeasuredHeight();
				maxW = Math.max(maxW, v.getMeasuredWidth());
			}
		}

		if (modeH != MeasureSpec.UNSPECIFIED) {
			for (int i = 0; i < c; i++) {
				View v = getChildAt(i);

				if ((v.getLayoutParams() != null) && v.getLayoutParams() instanceof LayoutParams) {
					LayoutParams lp = (LayoutParams) v.getLayoutParams();
					if (lp.weight != 0) {
						int csw;

						if (lp.width == LayoutParams.MATCH_PARENT) {
							csw = MeasureSpec.makeMeasureSpec(remainW,
									MeasureSpec.EXACTLY);
						} else { //WRAP or values are AT MOST also
							csw = MeasureSpec.makeMeasureSpec(lp.width == LayoutParams.WRAP_CONTENT ? remainW : lp.width,
									MeasureSpec.AT_MOST);
						}

						// remainH is not reduced between weighted children. For example, 400 px
						// left with weights 0.25 and 0.5 gives caps of 100 and 200.
						int csh = MeasureSpec.makeMeasureSpec(
								(int) (remainH * lp.weight), MeasureSpec.AT_MOST);

						v.measure(csw, csh);
						maxH += v.getMeasuredHeight();
						maxW = Math.max(maxW, v.getMeasuredWidth());
					}
				}
			}
		}

		// The content size is the widest child plus horizontal padding, and the stacked heights plus
		// vertical padding; the parent's spec then bounds or fixes it.
		setMeasuredDimension(resolveSize(maxW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxH, heightMeasureSpec));
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		/**
		 * Fraction of the height left after the unweighted children, read only by the second
		 * measuring pass.
		 */
		public float weight = 0f;
		public int gravity;
	}
}

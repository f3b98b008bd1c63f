/*
 * Holds the shared state of a modular layout bound to a ModularViewGroup: the view rectangle, z,
 * padding, gravity and the add-view and layout-filled listeners. setViewRect stores the rectangle
 * and runs layout, which hands off to the subclass's layoutNormal only when the group has at least
 * one item, then invalidates the group. setGravity checks the value against the subclass's
 * supported modes and then runs relayout, which clears all children, lays out again and reports a
 * pending size change to the group once.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularLayoutParams;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;

public abstract class MLBasic<LayoutParams extends ModularLayoutParams> implements ModularLayout<LayoutParams>
{
	protected final static int			LAYOUTMODE_NORMAL	= 0x0;

	protected final ModularViewGroup	mMVG;
	protected final ViewGroup			mVG;

	protected int						mLeft, mTop, mRight, mBottom, mPaddingLeft,
										mPaddingTop, mPaddingRight, mPaddingBottom;
	protected float						mZ;
	private int							mLayoutMode			= LAYOUTMODE_NORMAL;
	protected int						mGravity			= Gravity.NO_GRAVITY;

	private int							mSpecificItemPosition;

	protected OnAddViewListener			mOnAddViewListener;
	protected OnLayoutFilledListener	mOnLayoutFilledListener;
	private int[]						mSupportedGravityModes;

	protected boolean					mSizedChanged		= false;

	protected abstract String getName();

	protected abstract int[] getSupportedGravityModes();

	public MLBasic(ModularViewGroup modularView)
	{
		mMVG = modularView;
		mVG = modularView.getViewGroup();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setViewRect(int left, int top, int right, int bottom, float z)
	{
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		mZ = z;
		layout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void layout()
	{
		// With no items there is nothing to place, so the invalidate below is skipped too.
		if (mMVG.getItemCount() < 1)
		{
			return;
		}

		// mLayoutMode is private and only ever holds LAYOUTMODE_NORMAL here, so every pass reaches
		// layoutNormal.
		switch (mLayoutMode)
		{
			case LAYOUTMODE_NORMAL:
				layoutNormal();
				break;
		}
		mMVG.getViewGroup().invalidate();
	}

	protected abstract void layoutNormal();

	/**
	 * Rebuilds from scratch: all children are dropped before layoutNormal runs, and a set
	 * mSizedChanged is reported once and then cleared so the next relayout does not report it
	 * again.
	 */
	protected void relayout()
	{
		if (mMVG.getAdapter() == null)
		{
			return;
		}
		mMVG.removeAllChildren();
		layoutNormal();
		
		if (mSizedChanged){
			mMVG.onLayoutSizeChanged();
			mSizedChanged = false;
		}

	}

	/**
	 * NO_GRAVITY is accepted without consulting the subclass; the supported list is fetched on
	 * first use and cached, and if the subclass returns null every other gravity is rejected.
	 */
	private boolean isGravitySupported(int gravity)
	{
		if (gravity == Gravity.NO_GRAVITY)
		{
			return true;
		}
		if (mSupportedGravityModes == null)
		{
			mSupportedGravityModes = getSupportedGravityModes();
		}
		if (mSupportedGravityModes != null)
		{

			for (int i = 0; i < mSupportedGravityModes.length; i++)
			{
				if (gravity == mSupportedGravityModes[i])
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGravity(int gravity)
	{
		// An unsupported gravity throws before anything changes, so the stored gravity and the
		// children stay as they were.
		if (!isGravitySupported(gravity))
		{
			throw new IllegalStateException("Gravity '" + gravity + "' is not supported by '" + getName() + "'");
		}

		mGravity = gravity;
		relayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOnAddViewListener(OnAddViewListener l)
	{
		mOnAddViewListener = l;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOnLayoutFilledListener(OnLayoutFilledListener l)
	{
		mOnLayoutFilledListener = l;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		// Only stores the values; nothing is re-laid out until the next measure or layout pass
		// reads them.
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	protected final int getSpecificItemPos()
	{
		return mSpecificItemPosition;
	}

}

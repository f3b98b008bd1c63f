/*
 * Keeps the current and the outgoing user interface state and routes to them everything this
 * ViewGroup receives. setCurrentUIS moves the current state to outgoing, updates the back history
 * by the direction flag and releases the old state. setStateDisappeared later clears the outgoing
 * state and lets the new one finish appearing. Measure, layout, size and configuration calls go to
 * the outgoing state first, then to the current one. Lifecycle, key, menu and crash calls go to
 * the current state only.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.fragment.AbsFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;

import java.util.ArrayList;

/**
 * Hosts the views of the current state inside the controller's layout. It switches states forward
 * and back, keeps the history for going back, and hands measuring, layout, lifecycle, keys, menus
 * and touches to the current state. During a switch the outgoing state keeps its views until their
 * animations end, so it is measured and laid out as well.
 */
class UIViewGroup extends ViewGroup {

	/**
	 * Cap on the action log; beyond it the oldest entry is dropped.
	 */
	private static final int LOG_SIZE = 50;

	private AbsUserInterfaceState<?> mCurrent;
	private AbsUserInterfaceState<?> mOutgoing;
	/**
	 * True from setCurrentUIS until setStateDisappeared runs, or, for the very first state, until
	 * the posted check runs.
	 */
	private boolean mSwitching;
	/**
	 * Direction of the next switch; it stays as set until setGoingForward or setGoingReverse is
	 * called again.
	 */
	private boolean mGoingReverse;
	private boolean mAnimsEnabled = true;
	private boolean mNoAnimNextSwitch;
	/**
	 * While true, state switches leave the requested orientation alone.
	 */
	private boolean mOrientationLocked;
	/** classes of the states before the current one, the last one on top */
	private final ArrayList<Class<? extends AbsUserInterfaceState<?>>> mHistory = new ArrayList<Class<? extends AbsUserInterfaceState<?>>>();
	/** the actions logged so far, the latest last */
	private final ArrayList<String> mActionLog = new ArrayList<String>();

	UIViewGroup(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	void setCurrentUIS(final AbsUserInterfaceState<?> uis, String action, View... exclude) {
		AbsUserInterfaceState<?> old = mCurrent;
		mSwitching = true;
		// A forward switch pushes the old state's class and a reverse one pops the top entry, so
		// going forward from A to B pushes A, and going back from B to A pops it again. The first
		// state leaves the history untouched.
		if (old != null) {
			if (mGoingReverse) {
				if (!mHistory.isEmpty()) {
					mHistory.remove(mHistory.size() - 1);
				}
			} else {
				mHistory.add((Class<? extends AbsUserInterfaceState<?>>) old.getClass());
			}
		}
		mOutgoing = old;
		mCurrent = uis;
		// The new state is already current here, so the log entry carries its name.
		logAction(action);
		if (!mOrientationLocked) {
			((Activity) getContext()).setRequestedOrientation(uis.getScreenOrientation());
		}
		if (old != null) {
			// The old state stays outgoing, and so still measured and laid out, while it releases;
			// the views in exclude are passed on to it.
			old.dispatchRelease(exclude);
		} else {
			// posted, so that the constructor of the first state adds its views first
			post(new Runnable() {
				@Override
				public void run() {
					// Skips the reset if another switch replaced uis before the runnable ran.
					if (mCurrent == uis) {
						mSwitching = false;
						mOutgoing = null;
						if (!uis.isAppearead()) {
							uis.setLastStepDisappeared();
						}
					}
				}
			});
		}
	}

	/**
	 * The outgoing state has gone; the current one may appear.
	 */
	void setStateDisappeared() {
		mSwitching = false;
		mOutgoing = null;
		// The no-animation request covers only the switch that just finished.
		mNoAnimNextSwitch = false;
		if (mCurrent != null && !mCurrent.isAppearead()) {
			mCurrent.setLastStepDisappeared();
		}
	}

	boolean isSwitching() {
		return mSwitching;
	}

	AbsUserInterfaceState<?> getCurrentUIS() {
		return mCurrent;
	}

	String logAction(String action) {
		// Example: state "Main" and action "click" give "Main: click"; before any state the prefix
		// is "-".
		String entry = (mCurrent == null ? "-" : mCurrent.getName()) + ": " + action;
		mActionLog.add(entry);
		// Removing index 0 keeps at most LOG_SIZE entries, the newest at the end.
		if (mActionLog.size() > LOG_SIZE) {
			mActionLog.remove(0);
		}
		return entry;
	}

	String logActionAndNextState(String action, String stateTargetName) {
		// Example: "click" and "Settings" log "click -> Settings" under the current state's name.
		return logAction(action + " -> " + stateTargetName);
	}

	Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
		// Null when there is nothing to go back to.
		return mHistory.isEmpty() ? null : mHistory.get(mHistory.size() - 1);
	}

	void setGoingReverse() {
		mGoingReverse = true;
	}

	void setGoingForward() {
		mGoingReverse = false;
	}

	boolean isGoingReverse() {
		return mGoingReverse;
	}

	boolean isGoingForward() {
		return !mGoingReverse;
	}

	boolean areStateSwitchAnimsEnabled() {
		// Both the general setting and the one-time flag must allow animation.
		return mAnimsEnabled && !mNoAnimNextSwitch;
	}

	void disableAnimForNextStateSwitch() {
		mNoAnimNextSwitch = true;
	}

	void activityOnPause() {
		if (mCurrent != null) {
			mCurrent.activityOnPause();
		}
	}

	void activityOnResume() {
		if (mCurrent != null) {
			mCurrent.activityOnResume();
		}
	}

	void dispatchActivityPostCreate(Bundle savedInstanceState) {
		if (mCurrent != null) {
			mCurrent.activityOnPostCreate(savedInstanceState);
		}
	}

	void dispatchOnCrash(Thread t, Throwable e) {
		if (mCurrent != null) {
			mCurrent.onCrash(t, e);
		}
	}

	boolean dispatchBackButtonClick() {
		// These dispatch methods answer false when no state is current, so the caller can treat
		// the event as unhandled.
		return mCurrent != null && mCurrent.dispatchBackButtonClick();
	}

	boolean dispatchMenuButtonClick() {
		return mCurrent != null && mCurrent.dispatchMenuButtonClick();
	}

	boolean dispatchKeyUpVolumeDownClick() {
		return mCurrent != null && mCurrent.dispatchKeyUpVolumeDownClick();
	}

	boolean dispatchKeyDownVolumeDownClick() {
		return mCurrent != null && mCurrent.dispatchKeyDownVolumeDownClick();
	}

	boolean dispatchKeyUpVolumeUpClick() {
		return mCurrent != null && mCurrent.dispatchKeyUpVolumeUpClick();
	}

	boolean dispatchKeyDownVolumeUpClick() {
		return mCurrent != null && mCurrent.dispatchKeyDownVolumeUpClick();
	}

	boolean dispatchOptionsItemSelected(MenuItem item) {
		return mCurrent != null && mCurrent.onOptionsItemSelected(item);
	}

	boolean dispatchContextItemSelected(MenuItem item) {
		return mCurrent != null && mCurrent.onContextItemSelected(item);
	}

	boolean dispatchCreateOptionsMenu(Menu menu) {
		return mCurrent != null && mCurrent.onCreateOptionsMenu(menu);
	}

	/**
	 * Keeps the orientation the screen has now until unlockOrientation.
	 */
	void lockOrientation() {
		mOrientationLocked = true;
		// Any orientation other than landscape, an undefined one included, is locked as portrait.
		int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		((Activity) getContext()).setRequestedOrientation(orientation);
	}

	/**
	 * Gives the orientation back to the current state.
	 */
	void unlockOrientation() {
		mOrientationLocked = false;
		// Without a current state the locked orientation stays requested.
		if (mCurrent != null) {
			((Activity) getContext()).setRequestedOrientation(mCurrent.getScreenOrientation());
		}
	}

	IFragmentDialog createFragmentDialog(final IFragmentDialogContent content) {
		return new AbsFragmentDialog(getContext()) {
			@Override
			protected IFragmentDialogContent createContent() {
				return content;
			}
		};
	}

	void destroy() {
		// The action log and the direction flags are kept; only the views, the states and the
		// history are cleared.
		removeAllViews();
		mCurrent = null;
		mOutgoing = null;
		mSwitching = false;
		mHistory.clear();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size of both specs whatever their mode, then lets each state measure its
		// own views.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		if (mOutgoing != null) {
			mOutgoing.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		if (mCurrent != null) {
			mCurrent.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mOutgoing != null) {
			mOutgoing.onLayout(changed, l, t, r, b);
		}
		if (mCurrent != null) {
			mCurrent.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOutgoing != null) {
			mOutgoing.onSizeChanged(w, h, oldw, oldh);
		}
		if (mCurrent != null) {
			mCurrent.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mOutgoing != null) {
			mOutgoing.onConfigurationChanged(newConfig);
		}
		if (mCurrent != null) {
			mCurrent.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * While disabled (during a switch) touches are swallowed; a state that listens to touches gets
	 * them first.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so no child sees it.
		if (!isEnabled()) {
			return true;
		}
		// When the listener returns false the event goes on to the children as usual.
		if (mCurrent instanceof UIController.DispatchTouchListener
				&& ((UIController.DispatchTouchListener) mCurrent).dispatchTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}

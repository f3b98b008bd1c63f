/*
 * Acts as one screen state of a UI controller: it adds and removes the controller's child views
 * with slide animations and reports when the state has fully appeared or disappeared. The
 * constructor registers the state with the controller. Views added through addView raise an appear
 * counter, and views removed through dispatchRelease or swapView raise a disappear counter. Each
 * animation end lowers its counter. onAppear fires only after setLastStepDisappeared has been
 * called and the appear count is zero. release and onDisappear wait until the disappear count
 * reaches zero. setGoingForward and setGoingBackward lock input, close the keyboard and let
 * releasePriorStateChange run before the next state is built.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.core.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Abstrakter UI-Zustand, der die Views seines Controllers verwaltet und den Wechsel zwischen Zuständen animiert.
 */
public abstract class AbsUserInterfaceState<Controller extends UIController<?>> {
	/**
	 * Set in the constructor after the switching checks pass, so every method reached after
	 * construction can use it without a null check.
	 */
	@SuppressWarnings("unchecked")
	// durch den Constructor sichergestellt !!!
	protected Controller mController;
	protected Context mContext;

	/**
	 * Duration in milliseconds of each translate animation built by the static factories below.
	 */
	public static final int ANIMATION_DURATION = 500;

	/**
	 * Remembered even when it is not applied yet, so dispatchOnAppear can set it once the state
	 * has appeared; null means transparent.
	 */
	private Integer mColorBackground;

	/**
	 * Counts animations started but whose end events have not yet been handled; the dispatch
	 * handlers lower them, and areAnimationsRunning resets both to zero if the events seem lost.
	 */
	private int mCountAppearAnimations = 0;
	private int mCountDisappearAnimations = 0;
	/**
	 * Set by setLastStepDisappeared; the appear handler waits for it before calling onAppear, so
	 * the new state never appears before the old one is gone.
	 */
	private boolean mLastStateDisappeared = false;
	private boolean mThisStateAppeared = false;
	/**
	 * Set when onDisappear was already called directly, so
	 * dispatchEventDisappearAnimationsHaveEnded does not call it a second time.
	 */
	private boolean mThisStateDisappeared = false;
	/**
	 * Marks a release that dispatchRelease could not run yet because disappear animations were
	 * still running; the disappear handler runs it when the count reaches zero.
	 */
	private boolean mDispatchRelease = false;
	/**
	 * Views that were disabled but got no appear animation from their CustomSwitchingAnimation;
	 * they are enabled together when the state appears.
	 */
	private ArrayList<View> mViewsToEnable = new ArrayList<View>();
	/**
	 * Holds only one pending job; a second call to setTaskToExecuteAfterAnimation while animations
	 * run replaces the first.
	 */
	private Runnable mJobToExecuteAfterAnimation;
	/**
	 * Taken from the resources in the constructor and updated by onConfigurationChanged; the
	 * isOrientation methods compare against it.
	 */
	private int mOrientation;

	/**
	 * Speichert die Eigenschaften dieses Zustands flüchtig.
	 * 
	 * @param value
	 *            ist ein Objekt das serialisiert werden kann.
	 */
	public ListenableFuture<Void> savePropertiesTransient(Object value) {
		// Uses the fixed tag "UIStateProperties" together with this state as key, so it shares
		// storage with saveDataTransient("UIStateProperties", value).
		return mController.saveDataTransient("UIStateProperties", this, value);
	}

	/**
	 * Lädt die Eigenschaften dieses Zustands flüchtig.
	 * 
	 * @return Gibt null zurück oder ein Objekt das serialisiert werden kann.
	 */
	public ListenableFuture<Serializable> loadPropertiesTransient() {
		// Reads what savePropertiesTransient stored under the same fixed tag for this state.
		return mController.loadDataTransient("UIStateProperties", this);
	}

	/**
	 * Speichert daten im speicher.
	 * 
	 * @param tag
	 *            der tag muss nicht eindeutig sein solange der Zustand unterschiedlich ist.
	 * @param value
	 *            ist ein Objekt das serialisiert werden kann.
	 */
	public ListenableFuture<Void> saveDataTransient(String tag, Object value) {
		// Passes this state along with the tag, which is why the tag only has to be unique per
		// state.
		return mController.saveDataTransient(tag, this, value);
	}

	/**
	 * Lädt daten im speicher.
	 * 
	 * @param tag
	 *            der tag muss nicht eindeutig sein solange der Zustand unterschiedlich ist.
	 * @return Gibt null zurück oder ein Objekt das serialisiert werden kann.
	 */
	public ListenableFuture<Serializable> loadDataTransient(String tag) {
		return mController.loadDataTransient(tag, this);
	}

	/**
	 * Setzt die Hintergrundfarbe des Fensters. null ist transparent.
	 * 
	 * @param bgColor
	 *            ist ein ARGB Farbcode
	 * @param setWhenAppear
	 *            ist true, wenn dieser Farbe erst beim erscheinen und nicht bereits bei der Animation gesetzt werden soll.
	 */
	protected final void setBackgroundColor(Integer bgColor, boolean setWhenAppear) {
		// Stored before the early return so that dispatchOnAppear, which calls this again with
		// setWhenAppear true once mThisStateAppeared is set, can apply the colour.
		mColorBackground = bgColor;
		if (setWhenAppear && !isAppearead()) {
			return;
		} else {
			// A null colour clears both the decor view and the window background; a non-null
			// colour is set on the decor view only.
			if (bgColor == null) {
				mController.getActivity().getWindow().getDecorView().setBackgroundDrawable(null);
				mController.getActivity().getWindow().setBackgroundDrawable(null);
			} else {
				mController.getActivity().getWindow().getDecorView().setBackgroundColor(bgColor);

			}
		}
	}

	/**
	 * konstruktor
	 * 
	 * @param controller
	 *            die UIView, die den das UIZustand steuert. Gibt die View an, auf die sich alle Aktionen beziehen.
	 * @param name
	 *            ist ein Zustandsname mit dem man Objekte die von AbsUserInteceState erben eindeutig voneinandenr unterscheiden kann.
	 * @param viewsToExclude
	 *            Views, die beim Zustandswechsel bestehen bleiben sollen.
	 * @throws SwitchingException
	 *             wenn bereits gewechselt wird oder der aktuelle Zustand dieselbe Klasse hat.
	 */
	public AbsUserInterfaceState(final Controller controller, String name, View... viewsToExclude) throws SwitchingException {
		// Both checks run before any field is set. A thrown SwitchingException leaves the
		// controller's current state unchanged.
		if (controller.isSwitching()) {
			throw SwitchingException.AlreadySwitching(controller.getCurrentUIS(), this);
		}
		// Compares exact runtime classes, so two different subclasses of the same parent may
		// follow each other.
		if (controller.getCurrentUIS() != null && controller.getCurrentUIS().getClass() == this.getClass()) {
			throw SwitchingException.SameState(this);
		}
		// The orientation is read here because onConfigurationChanged only updates it on later
		// changes.
		Configuration config = controller.getContentView().getResources().getConfiguration();
		mOrientation = config.orientation;

		mController = controller;
		mContext = controller.getContext();
		// Clears the action bar before the new state is registered, so the new state can fill it
		// afresh.
		mController.clearActionBar();
		mController.setCurrentUIS(this, name, viewsToExclude);
		// Without switch animations no appear count will ever reach zero, so the state is marked
		// appeared at once. onAppear is posted so that it runs after the subclass constructor has
		// finished. Because the flag is set first, setBackgroundColor(c, true) called from a
		// subclass constructor already applies the colour.
		if (mController.areStateSwitchAnimsEnabled() == false) {
			mThisStateAppeared = true;
			mController.post(new RunnableOnce() {

				@Override
				public void runOnce() {
					for (View v : mViewsToEnable) {
						v.setEnabled(true);
					}
					mViewsToEnable.clear();
					dispatchOnAppear();
				}
			});
		}
	}

	public abstract String getName();

	/**
	 * User-Interface soll freigegeben werden.
	 */
	protected abstract void release();

	public abstract void onLayout(boolean changed, int l, int t, int r, int b);

	public abstract void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

	/**
	 * Muss aufgerufen werden, wenn Userinterface-Freigabe ausgelöst werden soll.
	 * 
	 * @param viewsToExclude
	 *            die bestehen bleiben sollen.
	 */
	public void dispatchRelease(View... viewsToExclude) {
		// removeUI runs first so the disappear counter already includes the animations it starts
		// before the counter is checked.
		removeUI(viewsToExclude);
		// While disappear animations run, release is only flagged;
		// dispatchEventDisappearAnimationsHaveEnded calls it after the last one ends.
		if (mCountDisappearAnimations > 0) {
			mDispatchRelease = true;
		} else {
			mDispatchRelease = false;
			release();
			// With animations off, onDisappear is called here and the flag is set so that the
			// disappear handler posted by removeUI skips it.
			if (!mController.areStateSwitchAnimsEnabled()) {
				mThisStateDisappeared = true;
				onDisappear();
			}
		}
	}

	private Animation createAnimationAppear() {
		return createAnimationAppear(null);
	}

	/**
	 * The check goes through areAnimationsRunning, which may reset stale counters and run an older
	 * pending job first.
	 */
	protected void setTaskToExecuteAfterAnimation(Runnable r) {
		// Laufen noch Animationen, wird r erst an deren Ende ausgeführt, sonst sofort.
		if (areAnimationsRunning()) {
			mJobToExecuteAfterAnimation = r;
		} else {
			r.run();
		}
	}

	/**
	 * Callback that builds the next state; its constructor may throw SwitchingException when a
	 * switch is already running or the state class repeats.
	 */
	public interface OnSwitchState {
		public void switchState() throws SwitchingException;
	};

	/**
	 * Locks controller input and marks the reverse direction, so new animations slide the other
	 * way. The switch itself is wrapped in a runnable that either the subclass runs through
	 * releasePriorStateChange or this method runs directly. Input is unlocked again if the switch
	 * throws or no switch started.
	 */
	protected void setGoingBackward(final OnSwitchState onSwitch) {
		mController.setEnabled(false);
		mController.setGoingReverse();
		final RunnableOnce r = new RunnableOnce() {

			@Override
			public void runOnce() {
				// Posted, so the new state is constructed in a later message rather than inside
				// the release callback.
				mController.post(new Runnable() {

					@Override
					public void run() {
						try {
							onSwitch.switchState();
						} catch (SwitchingException e) {
							e.printStackTrace();
							mController.setEnabled(true);
						}
						// If isSwitching is still false after switchState returned, no new state
						// took over, and the UI would otherwise stay disabled.
						if (!mController.isSwitching()) {
							// Wenn nicht gelungen
							mController.setEnabled(true);
						}
					}
				});
			}
		};

		closeKeyboard();
		// releasePriorStateChange muss Aufgerufen werden, damit z.B. eine Activity die Daten die sie von einem Proider bekommt und nicht mehr braucht, freigibt.
		if (!releasePriorStateChange(r)) {
			r.run();
		}
	}

	/**
	 * Same flow as setGoingBackward, but the direction is set forward, so views slide in from the
	 * right and out to the left.
	 */
	protected void setGoingForward(final OnSwitchState onSwitch) {
		mController.setEnabled(false);
		mController.setGoingForward();
		final RunnableOnce r = new RunnableOnce() {

			@Override
			protected void runOnce() {

				mController.post(new Runnable() {

					@Override
					public void run() {
						try {
							onSwitch.switchState();
						} catch (SwitchingException e) {
							e.printStackTrace();
							mController.setEnabled(true);
						}
						if (!mController.isSwitching()) {
							// Wenn nicht gelungen
							mController.setEnabled(true);
						}
					}
				});

			}
		};

		closeKeyboard();
		// releasePriorStateChange muss Aufgerufen werden, damit z.B. eine Activity die Daten die sie von einem Proider bekommt und nicht mehr braucht, freigibt.
		if (!releasePriorStateChange(r)) {
			r.run();
		}
	}

	/**
	 * Subclass contract as used by the two methods above: return true if the subclass will call
	 * onRelease itself later, or false to have the caller run it at once.
	 */
	@SuppressWarnings("unused")
	protected abstract boolean releasePriorStateChange(Runnable onRelease);

	public boolean isAppearead() {
		return mThisStateAppeared;
	}

	public boolean isDisappeared() {
		return mThisStateDisappeared;
	}

	/**
	 * Marks the previous state as gone. If no appear animation is pending, the state appears right
	 * away. Otherwise dispatchEventAppearAnimationsHaveEnded completes the appearance when the
	 * last animation ends.
	 */
	public void setLastStepDisappeared() {
		mLastStateDisappeared = true;
		if (mCountAppearAnimations == 0) {
			// Keine Erscheinen-Animation läuft: der Zustand gilt sofort als erschienen.
			mThisStateAppeared = true;
			for (View v : mViewsToEnable) {
				v.setEnabled(true);
			}
			mViewsToEnable.clear();
			dispatchOnAppear();
		}
	}

	private final void removeUI(View... viewsToExclude) {
		// A null array removes nothing and posts no disappear event. Calling it with no arguments
		// passes an empty array, so every child is removed.
		if (viewsToExclude == null) {
			return;
		}
		// sammelt alle Kinder des Controllers, die nicht ausgeschlossen sind
		int childCount = mController.getChildCount();
		// The children to remove are collected first and removed afterwards, because removeView
		// shifts child indices; vtrIndex counts the filled slots.
		View[] viewsToRemove = new View[childCount];
		int vtrIndex = 0;
		for (int i = 0; i < childCount; i++) {
			View vtr = mController.getChildAt(i);
			boolean exclude = false;
			for (int j = 0; j < viewsToExclude.length; j++) {
				if (vtr == viewsToExclude[j]) {
					exclude = true;
					break;
				}
			}
			if (!exclude) {
				viewsToRemove[vtrIndex] = vtr;
				vtrIndex++;
			}
		}

		// Jetzt alle views dispatchen und dann jetzt das ui freigeben !!!!
		boolean hasDisappearAnimations = false;
		for (int i = 0; i < vtrIndex; i++) {
			View vtr = viewsToRemove[i];
			// Only visible views animate, and only while switch animations are enabled; all other
			// views are removed at once.
			if (mController.areStateSwitchAnimsEnabled() && vtr.getVisibility() == View.VISIBLE) {
				if (vtr instanceof CustomSwitchingAnimation) {

					Animation animDisppear = ((CustomSwitchingAnimation) vtr).getDisappearAnimation(mContext, mController.isGoingReverse());
					if (animDisppear != null) {
						animDisppear.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation sAnimation) {
							}

							@Override
							public void onAnimationRepeat(Animation sAnimation) {
							}

							@Override
							public void onAnimationEnd(Animation sAnimation) {
								// From API 16 the view is removed inside the end listener. Older
								// versions post the removal and the disappear event to a later
								// message.
								if (API.SDK_CURRENT >= 16) {
									mController.removeView(vtr);
									dispatchEventDisappearAnimationsHaveEnded();
								} else {
									mController.post(new Runnable() {

										@Override
										public void run() {

											mController.removeView(vtr);
											dispatchEventDisappearAnimationsHaveEnded();
										}
									});
								}
							}
						});
						vtr.startAnimation(animDisppear);
						// The counter is raised for each started disappear animation; its end
						// listener lowers it again.
						mCountDisappearAnimations++;
						hasDisappearAnimations = true;
					} else {
						// Soll die Animation weggelassen werden, wird der VIew ohne animationsupport bereits gelöscht.
						mController.removeView(vtr);
					}
				} else {
					// Standardanimation, die View wird beim ende der Animation gelöscht.
					vtr.startAnimation(createAnimationDisappear(new Runnable() {

						@Override
						public void run() {
							mController.removeView(vtr);
						}
					}));
					mCountDisappearAnimations++;
					hasDisappearAnimations = true;
				}
			} else {
				mController.removeView(vtr);
			}
		}

		final boolean finalHasDisappearAnimations = hasDisappearAnimations;

		// Posted so that a pass that started no animation still triggers the disappear handler
		// once, after the removals above.
		mController.post(new Runnable() {

			@Override
			public void run() {
				if (!finalHasDisappearAnimations) {
					dispatchEventDisappearAnimationsHaveEnded();
				}
			}
		});
	}

	/**
	 * Returns true when v is currently a direct child of the controller, found by comparing
	 * identities.
	 */
	protected final boolean isViewExcluded(View v) {
		int childCount = mController.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (mController.getChildAt(i) == v) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlocks input before onAppear, then reapplies the stored background colour, which now passes
	 * the appeared check.
	 */
	private void dispatchOnAppear() {
		mController.setEnabled(true);
		onAppear();
		setBackgroundColor(mColorBackground, true);
	}

	/**
	 * onAppear wird dispatcht wenn die Animation für das erscheinen des UI's abgeschlossen ist.
	 */
	protected void onAppear() {
	}

	protected void onDisappear() {
	}

	/**
	 * Each ended disappear animation lowers the count. Only the last one calls onDisappear (unless
	 * it already ran), the deferred release, the controller's setStateDisappeared and then the
	 * pending job, in that order.
	 */
	private void dispatchEventDisappearAnimationsHaveEnded() {
		mCountDisappearAnimations--;

		if (mCountDisappearAnimations > 0) {
			return;
		}
		if (!mThisStateDisappeared) {
			onDisappear();
		}
		if (mDispatchRelease) {
			release();
		}
		mController.setStateDisappeared();
		if (mJobToExecuteAfterAnimation != null) {

			mJobToExecuteAfterAnimation.run();
			mJobToExecuteAfterAnimation = null;
		}
	}

	private void dispatchEventAppearAnimationsHaveEnded() {
		// Ignores end events that arrive when the count is already zero, so duplicate events
		// cannot push it below zero.
		if (mCountAppearAnimations == 0) {
			return;
		}
		mCountAppearAnimations--;
		if (mCountAppearAnimations > 0) {

		} else {

			// onAppear waits for both conditions: the previous state is gone, and this is the last
			// appear animation. mThisStateAppeared keeps it from firing twice.
			if (mLastStateDisappeared) {
				if (!mThisStateAppeared) {
					mThisStateAppeared = true;
					for (View v : mViewsToEnable) {
						v.setEnabled(true);
					}
					mViewsToEnable.clear();
					dispatchOnAppear();
				}
			}
			if (mJobToExecuteAfterAnimation != null) {

				mJobToExecuteAfterAnimation.run();
				mJobToExecuteAfterAnimation = null;
			}

		}
	}

	/**
	 * Slides a view in from the right. For example, with w = 1080 it starts 1080 px to the right
	 * and decelerates to its place over 500 ms.
	 */
	public static Animation createAnimAppear(int w) {
		Animation anim;

		TranslateAnimation animFrom = new TranslateAnimation(w, 0f, 0f, 0f);
		animFrom.setDuration(ANIMATION_DURATION);
		Interpolator interpolator = new DecelerateInterpolator();
		animFrom.setInterpolator(interpolator);
		anim = animFrom;
		return anim;
	}

	/**
	 * Picks the direction from the controller. animEnd and the appear event are posted together,
	 * so animEnd always runs before the counter drops.
	 */
	private Animation createAnimationAppear(final Runnable animEnd) {
		Animation anim;

		if (mController.isGoingReverse()) {
			anim = createAnimationAppearReverse(animEnd);
		} else {
			anim = createAnimAppear(mController.getWidth());
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (animEnd != null) {
						mController.post(new Runnable() {

							@Override
							public void run() {
								animEnd.run();
								dispatchEventAppearAnimationsHaveEnded();
							}
						});
					} else {
						dispatchEventAppearAnimationsHaveEnded();
					}
				}
			});
		}
		return anim;
	}

	public static Animation createAnimAppearReverse(int w) {
		Animation anim;
		// Mirror of createAnimAppear: it starts at -w, so the view enters from the left.
		TranslateAnimation animFrom = new TranslateAnimation(-w, 0f, 0f, 0f);
		animFrom.setDuration(ANIMATION_DURATION);
		Interpolator interpolator = new DecelerateInterpolator();
		animFrom.setInterpolator(interpolator);
		anim = animFrom;
		return anim;
	}

	private Animation createAnimationAppearReverse(final Runnable animEnd) {
		Animation anim = createAnimAppearReverse(mController.getWidth());
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animEnd != null) {
					mController.post(new Runnable() {

						@Override
						public void run() {
							animEnd.run();
							dispatchEventAppearAnimationsHaveEnded();
						}
					});
				} else {
					dispatchEventAppearAnimationsHaveEnded();
				}

			}
		});
		return anim;
	}

	public static Animation createAnimDisappear(int w) {
		Animation anim;
		// Moves the view from its place to -w, so it leaves to the left while the next one enters
		// from the right.
		TranslateAnimation animFrom = new TranslateAnimation(0f, -w, 0f, 0f);
		animFrom.setDuration(ANIMATION_DURATION);
		Interpolator interpolator = new DecelerateInterpolator();
		animFrom.setInterpolator(interpolator);
		anim = animFrom;
		return anim;
	}

	private Animation createAnimationDisappear(final Runnable animEnd) {
		Animation anim;

		if (mController.isGoingReverse()) {
			anim = createAnimationDisappearReverse(animEnd);
		} else {
			anim = createAnimDisappear(mController.getWidth());

			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (animEnd != null) {
						mController.post(new Runnable() {

							@Override
							public void run() {
								animEnd.run();
								dispatchEventDisappearAnimationsHaveEnded();
							}
						});
					} else {
						dispatchEventDisappearAnimationsHaveEnded();
					}
				}
			});
		}
		return anim;
	}

	public static Animation createAnimDisappearReverse(int w) {
		Animation anim;
		// Leaves to the right, matching createAnimAppearReverse on backward switches.
		TranslateAnimation animFrom = new TranslateAnimation(0f, w, 0f, 0f);
		animFrom.setDuration(ANIMATION_DURATION);
		Interpolator interpolator = new DecelerateInterpolator();
		animFrom.setInterpolator(interpolator);
		anim = animFrom;
		return anim;

	}

	/**
	 * Same listener pattern as createAnimationDisappear, with the movement to +w.
	 */
	private Animation createAnimationDisappearReverse(final Runnable animEnd) {
		Animation anim = createAnimDisappearReverse(mController.getWidth());
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animEnd != null) {
					mController.post(new Runnable() {

						@Override
						public void run() {
							animEnd.run();
							dispatchEventDisappearAnimationsHaveEnded();
						}
					});
				} else {
					dispatchEventDisappearAnimationsHaveEnded();
				}
			}
		});
		return anim;
	}

	/**
	 * Only lowers the appear counter; views added through this path are never disabled, so nothing
	 * has to be enabled again.
	 */
	private AnimationListener createAppearEndListener() {
		return new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dispatchEventAppearAnimationsHaveEnded();
			}
		};
	}

	/**
	 * This variant inserts at a given index and never disables the view, so nothing is added to
	 * mViewsToEnable.
	 */
	protected final void addView(final View v, int index) {
		mController.addView(v, index);
		if (mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
			if (v instanceof CustomSwitchingAnimation) {
				Animation animAppear = ((CustomSwitchingAnimation) v).getAppearAnimation(mContext, mController.isGoingReverse());
				if (animAppear != null) {
					animAppear.setAnimationListener(createAppearEndListener());
					v.startAnimation(animAppear);
					mCountAppearAnimations++;
				}
			} else {
				v.startAnimation(createAnimationAppear());
				mCountAppearAnimations++;
			}
		}
	}

	protected final void addView(final View v) {
		addView(v, true);
	}

	/**
	 * When disableViews is true and animations are on, the view stays disabled until its own
	 * appear animation ends. If a CustomSwitchingAnimation returns no animation, the view waits in
	 * mViewsToEnable until the whole state appears. With animations off or an invisible view, the
	 * view is never disabled.
	 */
	protected final void addView(final View v, boolean disableViews) {
		mController.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
			if (disableViews) {
				v.setEnabled(false);
				if (v instanceof CustomSwitchingAnimation) {

					Animation animAppear = ((CustomSwitchingAnimation) v).getAppearAnimation(mContext, mController.isGoingReverse());
					if (animAppear != null) {
						animAppear.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								v.setEnabled(true);
								dispatchEventAppearAnimationsHaveEnded();
							}
						});
						v.startAnimation(animAppear);
						mCountAppearAnimations++;
					} else {
						mViewsToEnable.add(v);
					}
				} else {
					v.startAnimation(createAnimationAppear(new Runnable() {

						@Override
						public void run() {
							v.setEnabled(true);
						}
					}));
					mCountAppearAnimations++;
				}
			} else {
				if (v instanceof CustomSwitchingAnimation) {
					Animation animAppear = ((CustomSwitchingAnimation) v).getAppearAnimation(mContext, mController.isGoingReverse());
					if (animAppear != null) {
						animAppear.setAnimationListener(createAppearEndListener());
						v.startAnimation(animAppear);
						mCountAppearAnimations++;
					}
				} else {
					v.startAnimation(createAnimationAppear());
					mCountAppearAnimations++;
				}
			}
		}
	}

	/**
	 * The old view's disappear animation counts toward the disappear counter like those started by
	 * removeUI; the new view is then added with the same disableViews rule.
	 */
	protected final void swapView(final View vOld, final View vNew, boolean disableViews) {
		if (mController.areStateSwitchAnimsEnabled() && vOld.getVisibility() == View.VISIBLE) {
			if (disableViews) {
				vOld.setEnabled(false);
			}
			if (vOld instanceof CustomSwitchingAnimation) {

				Animation animDisppear = ((CustomSwitchingAnimation) vOld).getDisappearAnimation(mContext, mController.isGoingReverse());
				if (animDisppear != null) {
					animDisppear.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The removal is posted, so the view is not removed from inside its
							// own animation callback.
							mController.post(new Runnable() {

								@Override
								public void run() {
									mController.removeView(vOld);
									dispatchEventDisappearAnimationsHaveEnded();
								}
							});
						}
					});
					vOld.startAnimation(animDisppear);
					mCountDisappearAnimations++;

				} else {
					mController.removeView(vOld);
				}
			} else {
				vOld.startAnimation(createAnimationDisappear(new Runnable() {

					@Override
					public void run() {
						mController.removeView(vOld);
					}
				}));
				mCountDisappearAnimations++;
			}
		} else {
			mController.removeView(vOld);
		}
		addView(vNew, disableViews);
	}

	/**
	 * Disables animation for the next state switch.
	 */
	public final void disableAnimForNextStateSwitch() {
		mController.disableAnimForNextStateSwitch();
	}

	/*
	 * Return false if your ui doesn't support a BackButton, otherwise return true if ui has consumed the button click.
	 */
	public boolean dispatchBackButtonClick() {
		return false;
	}

	public boolean dispatchKeyUpVolumeDownClick() {
		return false;
	}

	public boolean dispatchKeyDownVolumeDownClick() {
		return false;
	}

	public boolean dispatchKeyUpVolumeUpClick() {
		return false;
	}

	public boolean dispatchKeyDownVolumeUpClick() {
		return false;
	}

	/*
	 * Return false if your ui doesn't support a MenuButton, otherwise return true if ui has consumed the button click.
	 */
	public boolean dispatchMenuButtonClick() {
		return false;
	}

	public void activityOnPause() {
	}

	public void activityOnResume() {
	}

	public void activityOnPostCreate(Bundle savedInstanceState) {
	}

	/**
	 * Default lets the sensor choose the orientation; subclasses may override to lock it.
	 */
	public int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	/**
	 * If the counters claim running animations but no child has an unfinished animation, end
	 * events are taken as lost. Both counters are reset, the controller is told the state
	 * disappeared, the pending job runs, and false is returned.
	 */
	public boolean areAnimationsRunning() {
		if (mCountAppearAnimations > 0 || mCountDisappearAnimations > 0) {
			int childCount = mController.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View c = mController.getChildAt(i);
				Animation anim = c.getAnimation();
				if (anim != null && !anim.hasEnded()) {
					return true;
				}
			}

			IllegalStateException e = new IllegalStateException("We habe lost animation end events ... starting healing.");
			e.printStackTrace();

			mCountAppearAnimations = 0;
			mCountDisappearAnimations = 0;
			mController.setStateDisappeared();
			if (mJobToExecuteAfterAnimation != null) {
				mJobToExecuteAfterAnimation.run();
				mJobToExecuteAfterAnimation = null;
			}
			return false;
		}
		return false;
	}

	/**
	 * Formats only when arguments are given; without them the raw string is returned, so a '%' in
	 * it stays untouched.
	 */
	public String getRString(int rStringId, Object... formatArgs) {
		String result;
		if (formatArgs != null && formatArgs.length != 0) {
			String x = mContext.getString(rStringId);
			result = String.format(x, formatArgs);
		} else {
			result = mContext.getString(rStringId);
		}
		return result;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		mOrientation = newConfig.orientation;

	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	/**
	 * Uses the orientation from the constructor or from the last onConfigurationChanged.
	 */
	public boolean isOrientationPortrait() {
		return mOrientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean isOrientationLandscape() {
		return mOrientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isOrientationSquare() {
		return mOrientation == Configuration.ORIENTATION_SQUARE;
	}

	protected void hideSystemNavigation() {
	}

	protected void finish() {
		mController.getActivity().finish();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onCrash(Thread thread, Throwable ex) {
	}

	protected final void closeKeyboard() {
		// Checks for null because this may run before the constructor has set the controller; the
		// keyboard is hidden for the controller's window token.
		if (mController != null) {
			InputMethodManager imm = (InputMethodManager) mController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mController.getWindowToken(), 0);
		}
	}

}

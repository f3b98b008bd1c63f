/*
 * Collects action bar settings through chained setters and writes them all at once onto an
 * ActionBarActivity's support action bar in applyConfiguration. These settings are the title, up
 * action, home icon, side-menu adapter, custom view, options-menu and action-mode menu ids, and
 * click handlers. Setters only record state and mark the object as not applied. Applying toggles
 * the controller's side menu, invalidates the options menu, and starts, refreshes or finishes an
 * action mode. Menu creation and clicks come back through the dispatch methods, which look up
 * handlers by item id in one shared map and drop clicks that come too close together or arrive
 * while the controller is switching.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.AdapterArray;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * AB is the self type that every setter returns through an unchecked cast, so a subclass can keep
 * chaining its own methods.
 */
public class StandardActionbarConfigurator<AB extends StandardActionbarConfigurator>
		implements ActionbarConfigurator {
	/**
	 * Minimum gap between two handled clicks; options, context and action-mode clicks all share it
	 * through mLastAction.
	 */
	private final int TIMEOUT_DURATION_MS = 500;
	/**
	 * Time of the last accepted click; it starts at 0, so the first click always passes the gap
	 * check.
	 */
	private long mLastAction;
	/**
	 * Handlers keyed by menu item id; android.R.id.home holds the up action, and putting the same
	 * id again replaces the handler.
	 */
	private Map<Integer, OnMenuItemClicked> mActions;
	private boolean mHomeAsUp;
	private Integer mActionbarMenuId;
	private TextRes mTitle;
	private Adapter mSidemenuAdapter;
	private boolean mShowHome;
	/**
	 * Bit set of ActionBar.DISPLAY_* flags that the setters add to; applyConfiguration replaces it
	 * with DISPLAY_SHOW_CUSTOM alone when a match-parent custom view is set.
	 */
	private int mDisplayOptions = 0;
	private boolean mApplied;
	/**
	 * While this is non-null, startAppliedCheck leaves mApplied alone; applyConfiguration removes
	 * it from the controller's callbacks and clears it.
	 */
	private Runnable mRunCheckApplied;
	private UIController mController;
	private View mCustomView;
	private LayoutParams mLayoutParamsCustView;
	// Menue-ID des ActionModes
	private Integer mActionModeMenuId;
	private ListenerOnCreateOptionsMenu mListenerOnCreateOptionsmenu;
	private ActionMode mActionMode;
	// wenn true wird das ActionModeMenu nach klick ausgeblendet
	private boolean mFinishActionModeAfterItemSelect;
	private ListenerOnDestroyActionMode mListenerOnDestroyActionMode;
	/**
	 * Action bar height in pixels, resolved from the theme's actionBarSize on apply; it stays 0
	 * until then or if the attribute does not resolve.
	 */
	private int mHeight;

	public int getHeight() {
		return mHeight;
	}

	/**
	 * @param controller
	 */
	public StandardActionbarConfigurator(UIController controller) {
		// The same default custom view params as clear() sets; applyConfiguration() reads their
		// width whenever a custom view is set.
		mLayoutParamsCustView = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.mDisplayOptions = 0;
		mActions = new TreeMap<Integer, OnMenuItemClicked>();
		// Nothing is configured yet, so there is nothing pending to apply.
		this.mApplied = true;
		mController = controller;
	}

	/**
	 * leert das Objekt.
	 * 
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public StandardActionbarConfigurator<AB> clear() {
		mDisplayOptions = 0;
		mActionbarMenuId = null;
		mTitle = null;
		mHomeAsUp = false;
		mActions.clear();
		mSidemenuAdapter = null;
		this.mShowHome = false;
		this.mCustomView = null;
		mListenerOnCreateOptionsmenu = null;
		mActionModeMenuId = null;
		if (mActionMode != null) {
			mActionMode.finish();
		}
		// Cleared here so the next applyConfiguration starts a fresh action mode instead of
		// invalidating the finished one.
		mActionMode = null;
		mFinishActionModeAfterItemSelect = false;
		mListenerOnDestroyActionMode = null;
		mLayoutParamsCustView = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		return this;
	}

	/**
	 * aktiviert das Seitenmenue mit dem gegebenen Adapter
	 * 
	 * @param adapter
	 * @return
	 */
	public AB enableSideMenu(Adapter adapter) {
		// The adapter reaches the controller's side menu view on apply, unless an up action is
		// also set.
		startAppliedCheck();
		mSidemenuAdapter = adapter;
		return (AB) this;
	}

	/**
	 * finish actionmode after clicking on item
	 * 
	 * @param finish
	 * @return
	 */
	public AB setFinishActionModeAfterItemSelect(boolean finish) {
		this.mFinishActionModeAfterItemSelect = finish;
		return (AB) this;
	}

	public AB enableSideMenu(ArrayList objects) {
		startAppliedCheck();
		// The list is wrapped in an AdapterArray styled by createAdapterArray.
		AdapterArray adapter = createAdapterArray();
		adapter.setArray(objects);
		mSidemenuAdapter = adapter;
		return (AB) this;
	}

	public AB enableSideMenu(Object[] objects) {
		startAppliedCheck();
		AdapterArray adapter = createAdapterArray();
		adapter.setArray(objects);
		mSidemenuAdapter = adapter;
		return (AB) this;
	}

	/**
	 * Builds the side-menu adapter with separators and light text, using the controller's context,
	 * so the controller must be set.
	 */
	private AdapterArray createAdapterArray() {
		AdapterArray adapter = new AdapterArray(mController.getContext());
		adapter.setEnabledSeparator(true);
		adapter.setTextColor(0xFFDDDDDD);
		adapter.setSeparatorColor(0xFF6C6F72);
		return adapter;
	}

	// ##########################GETTER########################
	public Adapter getSideMenu() {
		return mSidemenuAdapter;
	}

	public void apply() {
		applyConfiguration(mController.getActivity());
	}

	/**
	 * applies this object's properties to the given activity
	 * 
	 * @param activity
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void applyConfiguration(final Activity activity) {
		// The activity must be an ActionBarActivity; any other Activity fails this cast.
		ActionBar ab = ((ActionBarActivity) activity).getSupportActionBar();
		// A custom view whose width is MATCH_PARENT takes the whole bar. For example,
		// setCustomView(v) with the default params has width MATCH_PARENT, so the bar's own title,
		// up and home are hidden and LayoutActionBarWithCustomView draws them instead.
		final boolean isCustomViewAndMatchParent = mCustomView != null
				&& (mLayoutParamsCustView.width == LayoutParams.MATCH_PARENT);
		if (isCustomViewAndMatchParent) {
			// This is an assignment, not an OR, so all other flags are dropped, and the field
			// keeps this value after applying.
			mDisplayOptions = ActionBar.DISPLAY_SHOW_CUSTOM;
		}
		ab.setDisplayOptions(mDisplayOptions);
		if (mTitle != null && !isCustomViewAndMatchParent) {
			ab.setTitle(mTitle.getText(activity));
			ab.setDisplayShowTitleEnabled(true);
		} else {
			ab.setDisplayShowTitleEnabled(false);
		}
		ab.setDisplayHomeAsUpEnabled(this.mHomeAsUp && !isCustomViewAndMatchParent);
		ab.setDisplayShowHomeEnabled(this.mShowHome && !isCustomViewAndMatchParent);
		// With a side menu, up, logo and home are forced on unless a full-width custom view hides
		// them. An up action turns the side menu off because home then means up; otherwise the
		// adapter is handed to the controller's menu view.
		if (mSidemenuAdapter != null) {
			ab.setDisplayHomeAsUpEnabled(!isCustomViewAndMatchParent);
			ab.setDisplayUseLogoEnabled(!isCustomViewAndMatchParent);
			if (!mShowHome) {
				ab.setDisplayShowHomeEnabled(!isCustomViewAndMatchParent);
			}
			if (mHomeAsUp) {
				mController.setSidemenuEnabled(false);
			} else {
				mController.setSidemenuEnabled(true);
				mController.getViewMenu().setAdapter(mSidemenuAdapter);
			}
		} else {
			mController.setSidemenuEnabled(false);
		}
		if (mCustomView != null) {
			ab.setDisplayShowCustomEnabled(true);
			if (isCustomViewAndMatchParent) {
				LayoutActionBarWithCustomView l;
				// Reuses the wrapper from an earlier apply, because a view that already has a
				// parent cannot be added to a new one; the reused wrapper keeps the title it was
				// built with.
				if (mCustomView.getParent() != null
						&& mCustomView.getParent() instanceof LayoutActionBarWithCustomView) {
					l = (LayoutActionBarWithCustomView) mCustomView.getParent();
				} else {
					l = new LayoutActionBarWithCustomView(mTitle, mCustomView);
				}
				// Back icon and title clicks run the handler stored under android.R.id.home,
				// looked up at click time and passed a null MenuItem.
				l.setHierarchyUpAction(new Runnable() {
					@Override
					public void run() {
						OnMenuItemClicked upAction = mActions.get(android.R.id.home);
						if (upAction != null) {
							upAction.onMenuItemClicked(null);
						}
					}
				});
				ab.setCustomView(l, mLayoutParamsCustView);
			} else {
				ab.setCustomView(mCustomView, mLayoutParamsCustView);
			}
		} else {
			ab.setCustomView(null);
		}
		((ActionBarActivity) activity).supportInvalidateOptionsMenu();
		mApplied = true;
		if (mRunCheckApplied != null) {
			mController.removeCallbacks(mRunCheckApplied);
			mRunCheckApplied = null;
		}
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, 
				tv, true)) {
			mHeight = TypedValue.complexToDimensionPixelSize(tv.data,
				activity.getResources().getDisplayMetrics());
		}
		// With a menu id set, a running mode is invalidated, which rebuilds it through
		// onPrepareActionMode, and without a running mode a new one is started. Without an id, any
		// running mode is finished.
		if (mActionModeMenuId != null) {
			if (mActionMode != null) {
				mActionMode.invalidate();
			} else {
				mActionMode = activity.startActionMode(new Callback() {
					@Override
					public boolean onCreateActionMode(final ActionMode mode,
							Menu arg1) {
						// Returns false when the id was cleared meanwhile, which cancels the mode.
						boolean created = false;
						if (mActionModeMenuId != null) {
							MenuInflater i = activity.getMenuInflater();
							i.inflate(mActionModeMenuId, arg1);
							if (mListenerOnCreateOptionsmenu != null) {
								mListenerOnCreateOptionsmenu.onCreateOptionsMenu(arg1);
							}
							created = true;
						}
						return created;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// The menu is cleared before inflating again, otherwise every invalidate
						// would add the items a second time.
						menu.clear();
						return this.onCreateActionMode(mode, menu);
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						boolean ok = false;
						// Same throttle as dispatchOnOptionsItemSelected; the mode only finishes
						// after a click that found a handler.
						if (!mController.isSwitching()) {

							OnMenuItemClicked acOnMenuItemClicked = mActions
									.get(item.getItemId());
							final long curTime = System.currentTimeMillis();
							if (curTime - mLastAction > TIMEOUT_DURATION_MS) {
								mLastAction = curTime;
								if (acOnMenuItemClicked != null) {
									acOnMenuItemClicked.onMenuItemClicked(item);
									ok = true;
									if (mFinishActionModeAfterItemSelect) {
										mode.finish();
									}
								}
							}
						}
						return ok;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						if (mListenerOnDestroyActionMode != null) {
							mListenerOnDestroyActionMode
									.onDestroyActionMode(mode);
						}
						// Cleared so the next applyConfiguration starts a new mode.
						mActionMode = null;
					}

				});
			}
		} else {
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	/**
	 * shows the application icon
	 * 
	 * @param show
	 * @return
	 */
	public AB showHome(boolean show) {
		// Toggles only the DISPLAY_SHOW_HOME bit; for example, options 0 with show true become
		// DISPLAY_SHOW_HOME, and show false clears that bit alone.
		startAppliedCheck();
		mDisplayOptions = show ? mDisplayOptions | ActionBar.DISPLAY_SHOW_HOME
				: mDisplayOptions & ~ActionBar.DISPLAY_SHOW_HOME;
		this.mShowHome = show;
		return (AB) this;
	}

	/**
	 * set a listener to react on finished actionmodes
	 * 
	 * @param l
	 */
	public AB setListenerOnDestroyActionMode(ListenerOnDestroyActionMode l) {
		this.mListenerOnDestroyActionMode = l;
		return (AB) this;
	}

	/**
	 * what the OPTIONS-Button Android 3+ returns as Menu
	 * 
	 * @param id
	 * @return
	 */
	public AB setActionbarMenu(Integer id) {
		// Besides storing the id that dispatchOnCreateOptionsMenu inflates (null means no menu),
		// this also sets DISPLAY_SHOW_CUSTOM.
		startAppliedCheck();
		mDisplayOptions |= ActionBar.DISPLAY_SHOW_CUSTOM;
		mActionbarMenuId = id;
		return (AB) this;
	}

	public AB setTitle(String title) {
		return setTitle(TextRes.from(title));
	}

	public AB setTitle(int resId) {
		return setTitle(TextRes.from(resId));
	}

	public AB setTitle(TextRes title) {
		// The TextRes is resolved against the activity only when applied.
		startAppliedCheck();
		mDisplayOptions |= ActionBar.DISPLAY_SHOW_TITLE;
		mTitle = title;
		return (AB) this;
	}

	// gleich wie setHierarchyUpAction
	public AB setHierarchyUpAction(String homeTitle, OnMenuItemClicked action) {
		setTitle(homeTitle);
		return setHierarchyUpAction(action);
	}

	public AB setHierarchyUpAction(int resIdHomeTitle, OnMenuItemClicked action) {
		setTitle(resIdHomeTitle);
		return setHierarchyUpAction(action);
	}

	/**
	 * setzt im linken Seitenverhaeltis ein "HomeAsUp" anstatt das Icon der
	 * Applikation
	 */
	public AB setHierarchyUpAction(OnMenuItemClicked action) {
		// Once applied, the bar shows the up arrow and the side menu is turned off even if an
		// adapter is set.
		startAppliedCheck();
		addAction(android.R.id.home, action);
		mHomeAsUp = true;
		return (AB) this;
	}

	/**
	 * Does not mark the object as unapplied, since handlers are read at click time; mapping an id
	 * to null makes its clicks return false.
	 */
	public AB addAction(int menuItemId, OnMenuItemClicked action) {
		mActions.put(menuItemId, action);
		return (AB) this;
	}

	public AB setCustomView(View view) {
		// Keeps the current layout params, which default to MATCH_PARENT, so the view fills the
		// bar.
		startAppliedCheck();
		mDisplayOptions |= ActionBar.DISPLAY_SHOW_CUSTOM;
		mCustomView = view;
		return (AB) this;
	}

	public AB setCustomView(View view, LayoutParams layoutParams) {
		startAppliedCheck();
		// Rejected up front because applyConfiguration reads the params' width.
		if (layoutParams == null) {
			throw new NullPointerException();
		}
		mDisplayOptions |= ActionBar.DISPLAY_SHOW_CUSTOM;
		mCustomView = view;
		mLayoutParamsCustView = layoutParams;
		return (AB) this;
	}

	/**
	 * Inflates the stored menu, then lets the listener adjust it; the result tells whether
	 * anything was inflated, suitable as an onCreateOptionsMenu return value.
	 */
	public boolean dispatchOnCreateOptionsMenu(final Activity activity,
			Menu arg1) {
		boolean created=false;
		if (mActionbarMenuId != null) {
			MenuInflater i = activity.getMenuInflater();
			i.inflate(mActionbarMenuId, arg1);
			if (mListenerOnCreateOptionsmenu != null) {
				mListenerOnCreateOptionsmenu.onCreateOptionsMenu(arg1);
			}
			created = true;
		}
		return created;
	}

	/**
	 * A click at 1000 ms is handled, one at 1400 ms is dropped (400 is not over 500) without
	 * moving mLastAction, and one at 1501 ms is handled. The timestamp moves even when no handler
	 * exists, so an unknown item still blocks the next 500 ms.
	 */
	public boolean dispatchOnOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		if (!mController.isSwitching()) {

			final long curTime = System.currentTimeMillis();
			if (curTime - mLastAction > TIMEOUT_DURATION_MS) {
				mLastAction = curTime;
				OnMenuItemClicked acOnMenuItemClicked = mActions.get(item
						.getItemId());
				if (acOnMenuItemClicked != null) {
					acOnMenuItemClicked.onMenuItemClicked(item);
					ok = true;
				}
			}
		}
		return ok;
	}

	public boolean dispatchOnContextItemSelected(MenuItem item) {
		// Context menu clicks share the same handler map and throttle.
		return dispatchOnOptionsItemSelected(item);
	}

	public AB setActionMode(Integer id) {
		// Does not mark the object as unapplied; the mode starts, refreshes or ends on the next
		// applyConfiguration.
		this.mActionModeMenuId = id;
		return (AB) this;
	}

	public void setListenerOnCreateOptionsMenu(
			ListenerOnCreateOptionsMenu l) {
		// Called after inflation for both the options menu and the action-mode menu.
		mListenerOnCreateOptionsmenu = l;
	}

	public static interface OnMenuItemClicked {
		public void onMenuItemClicked(MenuItem item);
	}

	public static interface ListenerOnCreateOptionsMenu {
		public void onCreateOptionsMenu(Menu m);
	}

	public static interface ListenerOnDestroyActionMode {
		public void onDestroyActionMode(ActionMode mode);
	}

	/**
	 * return true if this object was applied
	 * 
	 * @return
	 */
	private boolean isApplied() {

		return mApplied;
	}

	protected final UIController getController() {
		return mController;
	}

	// zum zwecke des beobachtens der veraenderung der properties
	private void startAppliedCheck() {
		// Only clears mApplied when no check runnable is pending.
		if (mRunCheckApplied == null) {
			mApplied = false;
		}
	}

	/**
	 * Lays out a back icon, an optional title and the custom view left to right, each centred
	 * vertically, for a custom view that fills the action bar.
	 */
	private static class LayoutActionBarWithCustomView extends ViewGroup {
		private TextView mViewTitle;
		private final View mCustomView;
		private ImageView mViewIcBack;

		public LayoutActionBarWithCustomView(View customView) {
			this((TextRes) null, customView);
		}

		public LayoutActionBarWithCustomView(int resId, View customView) {
			this(TextRes.from(resId), customView);

		}

		public LayoutActionBarWithCustomView(String title, View customView) {
			this(TextRes.from(title), customView);

		}

		public LayoutActionBarWithCustomView(TextRes title, View customView) {
			super(customView.getContext());

			if (customView == null) {
				throw new NullPointerException();
			}
			mCustomView = customView;
			addView(customView);
			Context ctx = customView.getContext();
			mViewIcBack = new ImageView(ctx);
			mViewIcBack.setImageResource(R.drawable.ic_ab_back_holo_dark);
			mViewIcBack.setScaleType(ScaleType.CENTER);
			addView(mViewIcBack);
			// wenn null kein titel
			if (title != null) {
				mViewTitle = new TextView(ctx);
				mViewTitle.setSingleLine(true);
				mViewTitle.setTextSize(18);
				mViewTitle.setGravity(Gravity.CENTER_VERTICAL);
				mViewTitle.setTextColor(0xFFFFFFFF);
				mViewTitle.setText(title.getText(ctx));
				addView(mViewTitle);

			}
		}

		/**
		 * bei click auf das zurueck-icon oder den titel wird die action
		 * ausgefuehrt
		 * 
		 * @param action
		 */
		public void setHierarchyUpAction(final Runnable action) {
			// Replaces any earlier listeners, so a reused wrapper is rebound to the new runnable.
			mViewIcBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					action.run();
				}
			});
			if (mViewTitle != null) {
				mViewTitle.setOnClickListener(new View.OnClickListener() {
					/**
					 * Called when a view has been clicked.
					 * 
					 * @param v
					 *            The view that was clicked.
					 */

					public void onClick(View v) {
						action.run();
					}
				});
			}

		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int h = getMeasuredHeight();
			// children are laid out relative to this view, starting at 0
			l = 0;
			// Children are measured at the full height, so t is usually 0. With width 480, an icon
			// 48 wide, a title 120 wide and padding 8, the icon spans 0 to 48, the title 48 to
			// 168, and the custom view 176 to 480.
			t = (h / 2) - (mViewIcBack.getMeasuredHeight() / 2);

			mViewIcBack.layout(0, t, l += mViewIcBack.getMeasuredWidth(), t
					+ mViewIcBack.getMeasuredHeight());
			if (mViewTitle != null) {
				t = (h / 2) - (mViewTitle.getMeasuredHeight() / 2);
				mViewTitle.layout(l, t, l += mViewTitle.getMeasuredWidth(), t
						+ mViewTitle.getMeasuredHeight());
			}
			l += UIProperties.GetPadding();
			t = (h / 2) - (mCustomView.getMeasuredHeight() / 2);
			mCustomView.layout(l, t, l += mCustomView.getMeasuredWidth(), t
					+ mCustomView.getMeasuredHeight());

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// Sets a provisional size that setMeasuredDimension overrides below.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			// The icon and title get at most the full width and exactly the full height, so they
			// take their natural width.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(w,
					MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(h,
					MeasureSpec.EXACTLY);
			mViewIcBack.measure(widthMeasureSpec, heightMeasureSpec);
			if (mViewTitle != null) {
				mViewTitle.measure(widthMeasureSpec, heightMeasureSpec);
			}
			// The custom view gets exactly the width that is left after the icon, the optional
			// title and one padding.
			if (mViewTitle != null) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(w
						- mViewIcBack.getMeasuredWidth()
						- mViewTitle.getMeasuredWidth()
						- UIProperties.GetPadding(), MeasureSpec.EXACTLY);
			} else {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(w
						- mViewIcBack.getMeasuredWidth()
						- UIProperties.GetPadding(), MeasureSpec.EXACTLY);
			}

			mCustomView.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(w, h);

		}
	}

}

package de.brilaro.android.core.ui.lifecycle;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.R;
import de.brilaro.android.core.db.keyvalue.IKeyspacePoolAndroid;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.ITypedKeyspace;
import de.brilaro.keyvalue.KString;
import de.brilaro.keyvalue.TypedKeyspaceFactory;

import java.io.Serializable;
import java.util.concurrent.Future;

/**
 * A controller is roughly the place where the application logic or at least the UI logic is
 * implemented. It is basically the key to create or use states and the life cycle hooks to container
 * elements like activities
 *
 */
public abstract class UIController<CustomActivity extends ActionBarActivity> {
    /**
     * If a state wants to get notified depending on touch events, the accordingly controller must
     * implement this interface.
     */
    public static interface DispatchTouchListener {
        public boolean dispatchTouchEvent(MotionEvent ev);
    }

    /**
     * A possible menu item listener
     */
    public static interface ListenerOnMenuItemClicked {
        void onMenuItemClicked(int position, Object data);
    }

    private Runnable mRunRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }

    };
    protected     CustomActivity   mContext;

    private ListenerOnMenuItemClicked mListenerOnMenuItemClicked;
    private DrawerLayout              mLayoutMenuUIC;
    private ActionBarDrawerToggle     mSideMenuToggle;
    private IKeyspacePoolAndroid      mPool;
    private FutureManager             mFutureManager;
    private Handler                   mHandler;

    private ITypedKeyspace<IKey, Serializable> mKeyspaceTransient;
    private ITypedKeyspace<IKey, Serializable> mKeyspacePersistent;
    private String mKeyspaceTransientName;
    private String mKeyspacePersistentName;

    private UIViewGroup                mUIViewGroup;
    private StandardActionbarConfigurator mActionbarConfigurator;
    private MVW_ScrollListVert         mViewMenu;

    public UIController(CustomActivity context, IKeyspacePoolAndroid pool,
            FutureManager fm) {
        mContext = context;
        mPool = pool;
        mFutureManager = fm;
        // Bound to the main looper, so posted runnables always run on the UI thread whatever
        // thread posts them.
        mHandler = new Handler(Looper.getMainLooper());
        // create layout content view and a menuitem view, which will
        // be displayed on open drawer
        mUIViewGroup = new UIViewGroup(mContext);
        mLayoutMenuUIC = new DrawerLayout(mContext);
        mLayoutMenuUIC.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // The state container must be the first child so DrawerLayout treats it as the main
        // content; the menu is added later, behind it.
        mLayoutMenuUIC.addView(mUIViewGroup, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // create scrollable menu item view
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                UIProperties.dipToPix(240), ViewGroup.LayoutParams.MATCH_PARENT);
        // DrawerLayout recognises a child as a drawer by its layout gravity, so without START the
        // menu would be laid out as plain content.
        params.gravity = Gravity.START;
        mViewMenu = new MVW_ScrollListVert(mContext);
        // The menu stays hidden and detached until enableSidemenu attaches it.
        mViewMenu.setVisibility(View.GONE);
        // ARGB value with full alpha, so the menu background is opaque.
        mViewMenu.setBackgroundColor(0xff3e4245);
        mViewMenu.setGravity(Gravity.FILL);
        mViewMenu.setChildrenClickable(true);
        // override onMenuItemClicked listener, because here we know how to close the menu view
        mViewMenu.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(int idx) {
                // The listener runs first, then a runnable item, and the drawer is closed in every
                // case, even with no listener registered.
                if (mListenerOnMenuItemClicked != null) {
                    mListenerOnMenuItemClicked.onMenuItemClicked(idx,
                            mViewMenu.getAdapter().getItem(idx));
                }
                if (mViewMenu.getAdapter().getItem(idx) instanceof IOnClickRunnable) {
                    ((IOnClickRunnable) mViewMenu.getAdapter().getItem(idx)).runOnClick();
                }
                mLayoutMenuUIC.closeDrawer(mViewMenu);
            }
        });
        mViewMenu.setLayoutParams(params);
    }

    /**
     * override this to create your Actionbar on your own behalf. Default is the StandardActionbarConfigurator.
     */
    protected StandardActionbarConfigurator createActionbarConfigurator() {
        return new StandardActionbarConfigurator(
                this);
    }

    /**
     * Activity getContext() may be covered, so one could return the desired custom activity
     */
    public CustomActivity getContext() {
        return mContext;
    }

    public final void post(Runnable r) {
        mHandler.post(r);
    }

    public final void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    /**
     * The int delay is widened to long; negative values are not rejected here.
     */
    public final void postDelayed(Runnable r, int millis) {
        mHandler.postDelayed(r, millis);
    }

    /**
     * This controller maintains an intermediate view. This enables every client to setEnabled()
     * to the entire controllers view state.
     */
    public final void setEnabled(boolean enabled) {
        mUIViewGroup.setEnabled(enabled);
    }

    /**
     * @return width of this controller's internal layout
     */
    public final int getWidth() {
        return mUIViewGroup.getWidth();
    }

    /**
     * @return height of this controller's internal layout
     */
    public final int getHeight() {
        return mUIViewGroup.getHeight();
    }

    /**
     * this is intended to use {@link UIController#getContentView()}.
     * This will add views on internal layout objects :-(
     */
    final void addView(View v, int idx) {
        // Adds into the inner state container, not the DrawerLayout, so the drawer child order is
        // kept.
        mUIViewGroup.addView(v, idx);
    }

    /**
     * this is intended to use {@link UIController#getContentView()}.
     * This will add views on internal layout objects :-(
     */
    final void addView(View v, ViewGroup.LayoutParams params) {
        // Adds into the inner state container, not the DrawerLayout, so the drawer child order is
        // kept.
        mUIViewGroup.addView(v, params);
    }

    /**
     * this is intended to use {@link UIController#getContentView()}.
     * This will use windowtokens from internal layout objects :-(
     */
    final IBinder getWindowToken() {
        return mUIViewGroup.getWindowToken();
    }

    /**
     * this is intended to use {@link UIController#getContentView()}.
     * This will use childcountet from internal layout objects :-(
     */
    final int getChildCount() {
        return mUIViewGroup.getChildCount();
    }

    /**
     * this is intended to use {@link UIController#getContentView()}.
     * This will use childen from internal layout objects :-(
     */
    final View getChildAt(int i) {
        return mUIViewGroup.getChildAt(i);
    }

    /**
     * Returns the controllers actionbar wrapper
     */
    public StandardActionbarConfigurator getActionbarConfigurator() {
        // Created lazily; the dispatch methods consult it only after this first call, until then
        // menu events go straight to the view group.
        if (mActionbarConfigurator == null) {
            mActionbarConfigurator = createActionbarConfigurator();
        }
        return mActionbarConfigurator;
    }

    /**
     * Clears the controllers actionbar wrapper
     */
    void clearActionBar() {
        // Does nothing if the configurator was never created, and it is kept for reuse rather than
        // dropped.
        if (mActionbarConfigurator != null) {
            mActionbarConfigurator.clear();
        }
    }

    void removeView(View v) {
        mUIViewGroup.removeView(v);
    }

    /**
     * initializes the persistent keyspace field on first use
     */
    private void ensurePersistent(String keyspaceName) {
        // A call with another partition name than the last one builds that name's keyspace;
        // calls with the same name reuse the field.
        if (!keyspaceName.equals(mKeyspacePersistentName)) {
            try {
                mPool.getManager().updateKeyspace(
                        mPool.getManager().createBuilder().setId(keyspaceName)
                                .setKeyspaceClassPersistent());
                mKeyspacePersistent = TypedKeyspaceFactory
                        .getInstance()
                        .createSerializableKeyspace(
                                (IKeyspace) mPool.keyspace(keyspaceName).get());
                mKeyspacePersistentName = keyspaceName;
            } catch (Exception e) {
                // The field and its name are assigned only after every step succeeds, so after a
                // failure the next call tries again.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * initializes the transient keyspace field on first use
     */
    private void ensureTransient(AbsUserInterfaceState<?> state) {
        // The keyspace name is the prefix plus the state name, so a state named "Home" uses
        // "transient_Home". A call for another state than the last one builds that state's
        // keyspace; calls for the same state reuse the field.
        String transientKeyspaceName = "transient_" + state.getName();
        if (!transientKeyspaceName.equals(mKeyspaceTransientName)) {
            try {
                mPool.getManager().updateKeyspace(
                        mPool.getManager().createBuilder().setId(transientKeyspaceName)
                                .setKeyspaceClassTransient());
                mKeyspaceTransient = TypedKeyspaceFactory
                        .getInstance()
                        .createSerializableKeyspace(
                                (IKeyspace) mPool.keyspace(transientKeyspaceName).get());
                mKeyspaceTransientName = transientKeyspaceName;
            } catch (Exception e) {
                // The field and its name are assigned only after every step succeeds, so after a
                // failure the next call tries again.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Save data to this states transient keyspace
     */
    public ListenableFuture<Void> saveDataTransient(String key, AbsUserInterfaceState<?> state,
            Object data) {
        ensureTransient(state);
        // The cast throws ClassCastException for a non-Serializable value; null passes the cast
        // unchanged.
        return mKeyspaceTransient.put(new KString(key), (Serializable) data);
    }

    /**
     * Load data from this states transient keyspace
     */
    public ListenableFuture<Serializable> loadDataTransient(String key,
            AbsUserInterfaceState<?> state) {
        ensureTransient(state);
        return mKeyspaceTransient.get(new KString(key));
    }

    /**
     * Save data to persistent keyspace
     */
    public ListenableFuture<Void> saveDataPersistent(String key, Class<?> clazz, Object data) {
        // The class name is the partition name, so this shares storage with loads keyed by the
        // same class.
        return saveDataPersistent(key, clazz.getName(), data);
    }

    /**
     * Save data to persistent keyspace
     */
    public ListenableFuture<Void> saveDataPersistent(String key, AbsUserInterfaceState<?> state,
            Object data) {
        // The state name is the partition name, so a class and a state with the same name reach
        // the same entry.
        return saveDataPersistent(key, state.getName(), data);
    }

    /**
     * Save data to persistent keyspace
     */
    private ListenableFuture<Void> saveDataPersistent(String key, String partitionName,
            Object data) {
        ensurePersistent(partitionName);
        // The cast throws ClassCastException for a non-Serializable value; null passes the cast
        // unchanged.
        return mKeyspacePersistent.put(new KString(key), (Serializable) data);
    }

    /**
     * Try to load data from persistent keyspace
     *
     * @param from Entry point ala state.getName()
     */
    public ListenableFuture<Serializable> loadDataPersistent(String key, String from) {
        ensurePersistent(from);
        return mKeyspacePersistent.get(new KString(key));
    }

    public ListenableFuture<Serializable> loadDataPersistent(String key,
            AbsUserInterfaceState<?> from) {
        return loadDataPersistent(key, from.getName());
    }


    public ListenableFuture<Serializable> loadDataPersistent(String key, Class<?> from) {
        return loadDataPersistent(key, from.getName());
    }

    /**
     * Whether we are currently changing the current state or not.
     */
    boolean isSwitching() {
        return mUIViewGroup.isSwitching();
    }

    /**
     * Log an action wich we want to be in the history once the next state comes up.
     */
    public String logAction(String actionDesc) {
        return mUIViewGroup.logAction(actionDesc);
    }

    public String logActionAndNextState(String actionDesc, String stateTargetName) {
        return mUIViewGroup.logActionAndNextState(actionDesc, stateTargetName);
    }

    /**
     * Returns the last class of the history stack.
     */
    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        return mUIViewGroup.getLastStateFromHistory();
    }

    /**
     * Some things to set by application logic.
     * This is quite important for many other things!
     */
    public final void setGoingReverse() {
        mUIViewGroup.setGoingReverse();
    }

    /**
     * Some things to set by application logic.
     * This is quite important for many other things!
     */
    public final void setGoingForward() {
        mUIViewGroup.setGoingForward();
    }

    /**
     * Whether we are currently going reverse or not.
     */
    public final boolean isGoingReverse() {
        return mUIViewGroup.isGoingReverse();
    }

    /**
     * Whether we are currently going forward or not.
     */
    public final boolean isGoingForward() {
        return mUIViewGroup.isGoingForward();
    }

    public CustomActivity getActivity() {
        return mContext;
    }

    /**
     * Get the message if the back button on the device has been pressed.
     */
    public final boolean dispatchBackButtonClick() {
        return mUIViewGroup.dispatchBackButtonClick();
    }

    /**
     * Get the message if the volume down button on the device has been pressed.
     */
    public final boolean dispatchKeyUpVolumeDownClick() {
        return mUIViewGroup.dispatchKeyUpVolumeDownClick();
    }

    /**
     * Get the message if the volume down button on the device has been pressed.
     */
    public final boolean dispatchKeyDownVolumeDownClick() {
        return mUIViewGroup.dispatchKeyDownVolumeDownClick();
    }

    /**
     * Get the message if the volume up button on the device has been pressed.
     */
    public final boolean dispatchKeyUpVolumeUpClick() {
        return mUIViewGroup.dispatchKeyUpVolumeUpClick();
    }

    /**
     * Get the message if the volume up button on the device has been pressed.
     */
    public final boolean dispatchKeyDownVolumeUpClick() {
        return mUIViewGroup.dispatchKeyDownVolumeUpClick();
    }

    /**
     * Get the message if the menu button on the device has been pressed.
     */
    public final boolean dispatchMenuButtonClick() {
        return mUIViewGroup.dispatchMenuButtonClick();
    }

    /**
     * Inject the activities onPause.
     */
    public final void activityOnPause() {
        mUIViewGroup.activityOnPause();
    }

    /**
     * Inject the activities onResume.
     */
    public final void activityOnResume() {
        mUIViewGroup.activityOnResume();
    }

    /**
     * Inject the activities onStop.
     */
    public final void setStateDisappeared() {
        mUIViewGroup.setStateDisappeared();
    }

    /**
     * Call a fresh requestLayout in the next turn
     */
    public final void postRequestLayout() {
        // Posts the same shared runnable each time, so several calls before the next turn queue
        // several layout requests.
        post(mRunRequestLayout);
    }

    /**
     * Request a layout of the internal viewgroup
     */
    public final void requestLayout() {
        mUIViewGroup.requestLayout();
    }

    /**
     * Current UIS of internal uiviewgroup
     */
    public final AbsUserInterfaceState<?> getCurrentUIS() {
        return mUIViewGroup.getCurrentUIS();
    }

    /**
     * Prepare the given future with the current future manager
     */
    public <V> FutureManager.FutureEnvironmentBuilder<V> prepareFuture(Future<V> future) {
        return mFutureManager.prepare(future);
    }

    /**
     * Get the current future manager
     */
    public final FutureManager getFutureManager() {
        return mFutureManager;
    }

    /**
     * Show a progress indicator over the current state until future is returned.
     * No message.
     */
    public final <V> ListenableFuture<V> handleFuture(Future<V> future) {
        // The returned future is the one from the manager's attach, not the future passed in.
        return mFutureManager.prepare(future).attach();
    }

    /**
     * Show a progress indicator over the current state until future is returned.
     * No message, set if it is cancellable.
     */
    public final <V> ListenableFuture<V> handleFuture(boolean cancellable, Future<V> future) {
        return mFutureManager.prepare(future).setCancelable(cancellable).attach();
    }

    /**
     * Show a progress indicator over the current state until future is returned.
     * Put any message object.
     */
    public final <V> ListenableFuture<V> handleFuture(Object msg, Future<V> future) {
        return mFutureManager.prepare(future).setMessageObject(msg).attach();
    }

    /**
     * Show a progress indicator over the current state until future is returned.
     * Put any message object, set if it is cancellabe.
     */
    public final <V> ListenableFuture<V> handleFuture(Object msg, boolean cancellable,
            Future<V> future) {
        // Message and cancel flag are both set on the same builder before attach.
        return mFutureManager.prepare(future).setMessageObject(msg).setCancelable(cancellable)
                .attach();
    }
    /**
     * In this case we obtail an uncaught exception in the UI thread,
     * so it is a good idea, to wrap unhandled errors at this point.
     * @param t the origin thread
     * @param e the "root" cause
     */
    public void onCrash(Thread t, Throwable e) {
        mUIViewGroup.dispatchOnCrash(t, e);
    }

    /**
     * Dispatch the activities onOptionsItemSelected.
     */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so a tap on its indicator never reaches the
        // configurator or the states.
        if (mSideMenuToggle != null) {
            if (mSideMenuToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        // Once a configurator exists its answer is final and the view group is never asked, even
        // when it returns false.
        if (mActionbarConfigurator != null) {
            return mActionbarConfigurator.dispatchOnOptionsItemSelected(item);
        }
        return mUIViewGroup.dispatchOptionsItemSelected(item);
    }

    /**
     * Dispatch the activities onContextItemSelected.
     */
    public boolean dispatchContextItemSelected(MenuItem item) {
        // Same rule as for options items: an existing configurator takes the item and the view
        // group is skipped.
        if (mActionbarConfigurator != null) {
            return mActionbarConfigurator.dispatchOnContextItemSelected(item);
        }
        return mUIViewGroup.dispatchContextItemSelected(item);
    }

    /**
     * Dispatch the activities onCreateOptionsMenu.
     */
    public boolean dispatchCreateOptionsMenu(Menu menu) {
        if (mActionbarConfigurator != null) {
            // Unlike item selection, a false answer here falls through to the view group.
            if (mActionbarConfigurator.dispatchOnCreateOptionsMenu(getActivity(), menu)) {
                return true;
            }
        }
        return mUIViewGroup.dispatchCreateOptionsMenu(menu);
    }

    /**
     * Dispatch the activities onPostCreate
     */
    public void dispatchActivityPostCreate(Bundle savedInstanceState) {
        mUIViewGroup.dispatchActivityPostCreate(savedInstanceState);
    }

    public IKeyspacePoolAndroid getKeyspacePool() {
        return mPool;
    }

    public void lockOrientation() {
        mUIViewGroup.lockOrientation();
    }

    public void unlockOrientation() {
        mUIViewGroup.unlockOrientation();
    }

    public IFragmentDialog createFragmentDialog(IFragmentDialogContent frag) {
        return mUIViewGroup.createFragmentDialog(frag);
    }

    /**
     * Open left side menu, with this we initialize the left menu properly.
     * If we have an actionbartoggle, only openSidemenu will do more harm than good.
     * It would be like openSidemenu() + closeSidemenu()
     */
    public boolean openSidemenu() {
        if (mSideMenuToggle == null
                && mViewMenu != null // and we have created a menuitemlayout, ...
                && mViewMenu.getParent() != null) { // ..which has a parent
            mLayoutMenuUIC.openDrawer(mViewMenu);
            return true;
        }
        return false;
    }

    /**
     * Set left side menu padding. Padding attributes only affect when the side menu is visible.
     */
    public void setSidemenuPadding(int l, int t, int r, int b) {
        if (mViewMenu != null) {
            mViewMenu.setPadding(l, t, r, b);
        }
    }

    /**
     * Show simple menu button on actionbar and attach the side menu
     */
    private void enableSidemenu() {
        // The null toggle check makes this idempotent, so repeated enabling neither adds the menu
        // twice nor stacks listeners.
        if (mSideMenuToggle == null) {
            mViewMenu.setVisibility(View.VISIBLE);
            // DrawerLayout accepts the view only if it has no parent yet.
            if (mViewMenu.getParent() == null) {
                mLayoutMenuUIC.addView(mViewMenu);
            }
            mSideMenuToggle = new ActionBarDrawerToggle(getActivity(),
                    mLayoutMenuUIC, R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
            // The toggle must be the drawer listener so its indicator follows drawer slides;
            // syncState then brings the indicator in line with the current drawer state.
            mLayoutMenuUIC.setDrawerListener(mSideMenuToggle);
            mSideMenuToggle.syncState();
        }
    }

    /** Hide simple menu button on actionbar when current state needs not simple menu */
    private void disableSidemenu() {
        if (mSideMenuToggle != null) {
            // The listener is detached first so removing the menu cannot report drawer events to a
            // toggle that is being dropped.
            mLayoutMenuUIC.setDrawerListener(null);
            mViewMenu.setVisibility(View.GONE);
            // The indicator is switched off and synced before the reference is cleared, otherwise
            // the drawer icon stays visible in the action bar.
            mSideMenuToggle.setDrawerIndicatorEnabled(false);
            mSideMenuToggle.syncState();
            mSideMenuToggle = null;
            mLayoutMenuUIC.removeView(mViewMenu);
        }
    }

    /**
     * Package-private, so only the lifecycle code decides per state whether the side menu shows.
     */
    void setSidemenuEnabled(boolean enabled) {
        if (enabled) {
            enableSidemenu();
        } else {
            disableSidemenu();
        }
    }

    /**
     * Register listener when side menu item has been selected
     */
    public void setListenerOnMenuItemClicked(ListenerOnMenuItemClicked listener) {
        mListenerOnMenuItemClicked = listener;
    }

    /**
     * Do some cleanup by our self
     */
    public final void destroy() {
        mUIViewGroup.destroy();
    }

    /**
     * Forcefully set the current ui state
     */
    final void setCurrentUIS(AbsUserInterfaceState<?> uis, String actionName, View... exclude) {
        mUIViewGroup.setCurrentUIS(uis, actionName, exclude);
    }

    public final boolean areStateSwitchAnimsEnabled() {
        return mUIViewGroup.areStateSwitchAnimsEnabled();
    }

    public final void disableAnimForNextStateSwitch() {
        mUIViewGroup.disableAnimForNextStateSwitch();
    }

    /**
     * Returns the DrawerLayout wrapping the state container; this is the view to put into the
     * activity, not the one from getViewGroup.
     */
    public View getContentView() {
        return mLayoutMenuUIC;
    }

    public MVW_ScrollListVert getViewMenu() {
        return mViewMenu;
    }

    public final Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Internal viewgroup from where current state comes from.
     */
    protected final ViewGroup getViewGroup() {
        // The inner state container, which lies inside the DrawerLayout returned by
        // getContentView.
        return mUIViewGroup;
    }

    /**
     * Get explicit value for color for background.
     */
    protected Integer getDefaultBackgroundColor() {
        // Opaque white in ARGB; subclasses override it to change the background.
        return 0xffffffff;
    }
}

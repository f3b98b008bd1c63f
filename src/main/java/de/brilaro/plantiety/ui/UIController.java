/*
 * Extends the library's UI controller for ActivityPlantiety and owns the app's collaborators: a
 * ControllerService, a CacheController and a HandlerException, each built with this controller,
 * plus three placeholder bitmaps decoded once. It supplies the recovery paths that the error
 * dialogs call. reconnectAndReload asks the service to reconnect and, on success, calls
 * reload(true), which clears navigation sessions and files before the current state reloads.
 * Several methods delete on-disk data in the app's data directory and, when external media is in
 * use, in the external data directory. They all share the recursive deleteDir. It also holds small
 * helpers: an id counter, a first-launch flag in shared preferences, cache-age checks, and intents
 * for web, dialer, contacts and email.
 */
package de.brilaro.plantiety.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.plantiety.ActivityPlantiety;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.service.ControllerService;
import de.brilaro.plantiety.ui.states.AbsUIS;
import de.brilaro.plantiety.ui.states.listplants.UIS_ListPlants;
import de.brilaro.plantiety.ui.states.start.UIS_Start;

import java.io.File;
import java.util.concurrent.Callable;

public class UIController extends de.brilaro.android.core.ui.lifecycle.UIController<ActivityPlantiety> {

    /**
     * Counter behind nextID, which hands out 0, 1, 2 and so on, one per call.
     */
    private int mNId = 0;

    // tag settings day
    private static long CACHE_ONE_DAY = 24 * 60 * 60 * 1000;
    // tag settings ten minutes
    private static long CACHE_MINUTES = 10 * 60 * 1000;

    // Services
    private ControllerService mControllerService;
    private CacheController mCacheCtrl;
    private HandlerException mHandlerException;

    // bitmaps empty products
    private Bitmap mNoBitmapBig;
    private Bitmap mNoBitmapMedium;
    private Bitmap mNoBitmapSmall;

    // shared preferences first time
    private Boolean firstTime = null;


    /**
     * Collaborators are created before the bitmaps. The three drawables are decoded once here, so
     * each getNoBitmap getter returns the same Bitmap instance on every call.
     */
    public UIController(final ActivityPlantiety context, FutureManager futureManager) {
        super(context, null, futureManager);
        this.mControllerService = new ControllerService(this);
        this.mCacheCtrl = new CacheController(this);
        this.mHandlerException = new HandlerException(this);

        this.mNoBitmapBig = BitmapFactory.decodeResource(getResources(), R.drawable.missing_product_500x500);
        this.mNoBitmapMedium = BitmapFactory.decodeResource(getResources(), R.drawable.missing_product_300x300);
        this.mNoBitmapSmall = BitmapFactory.decodeResource(getResources(), R.drawable.missing_product_150x150);
    }

    public Bitmap getNoBitmapSmall(){
        return this.mNoBitmapSmall;
    }

    public Bitmap getNoBitmapMedium(){
        return this.mNoBitmapMedium;
    }

    public Bitmap getNoBitmapBig(){
        return this.mNoBitmapBig;
    }

    /**
     * The created state is not kept, so only its construction matters here. The ListPlants state
     * is built with two null arguments. Any class other than these two is silently ignored.
     */
    public void goBackUpState(Class<? extends AbsUserInterfaceState> lastState) throws SwitchingException {
        if (lastState == UIS_Start.class) {
            new UIS_Start(this, "goBackUpState to UIS_Start");
        }
        if (lastState == UIS_ListPlants.class) {
            new UIS_ListPlants(this, "goBackUpState to UIS_ListPlants", null, null);
        }
    }

    public ControllerService getService() {
        return this.mControllerService;
    }

    public CacheController getCacheController() {
        return this.mCacheCtrl;
    }

    public HandlerException getHandlerException() {
        return this.mHandlerException;
    }

    // network connection
    public boolean hasNetwork() {
        // Returns true only when an active network exists and its type is WiFi or mobile. No
        // active network, or any other network type, gives false.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));
    }

    /**
     * Without network this does nothing at all. With network, a failed reconnect goes to
     * HandlerException. A successful one calls reload(true), so navigation sessions and files are
     * dropped before the content reloads.
     */
    public void reconnectAndReload() {
        if (hasNetwork()) {
            ListenableFuture future = getService().reconnect();
            future.addCallback(new PostFutureCallback() {
                @Override
                protected void onFailed(Throwable t) {
                    getHandlerException().handleException(t);
                }

                @Override
                protected void onCompleted(Object result) {
                    reload(true);
                }
            });
        }
    }

    /**
     * Passing true first clears the cache controller's navigation sessions and deletes navigation
     * files, then the current state reloads. Passing false only reloads. The current state is cast
     * to AbsUIS, so it must be one.
     */
    public void reload(boolean deleteNavigation) {
        if (deleteNavigation) {
            getCacheController().clearNavigationSessions();
            deleteNavigationDirs();
        }
        ((AbsUIS) getCurrentUIS()).reloadContent();
    }

    public void openInternetSettings() {
        // Opens the WiFi settings screen specifically, not general network settings.
        getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Runs on a background task registered under the name "clearDataOffline". The steps run in
     * order: delete the offline directories, clear the cache controller's offline session, then
     * flush all sessions. The future completes with null.
     */
    public ListenableFuture<Void> clearDataOffline() {
        return GCD.submit("clearDataOffline", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteOfflineDirs();
                mCacheCtrl.clearOfflineSession();
                SessionManager.flushAll();
                return null;
            }
        });
    }

    /**
     * If external media is in use, the whole external data directory is deleted. Then the app data
     * directory, taken as the parent of getCacheDir(), is scanned. Within it, files/session_json
     * is deleted, and the databases and cache directories are deleted entirely. Other entries are
     * left alone.
     */
    public void deleteOfflineDirs() {

        if (getService().usesExternalMedia()) {
            File dataDir = new File(getCacheController().getExternalDataDir());
            Log.d("controller", "deleteOfflineDirs from dataDir = " + dataDir.getPath());
            if (dataDir.exists())
                deleteDir(dataDir);
        }
        File cache = getActivity().getCacheDir();
        File appDir = new File(cache.getParent());
        Log.d("controller", "deleteOfflineDirs from appDir = " + appDir.getPath());

        if (appDir.exists()) {
            String[] dir = appDir.list();
            for (String strDir : dir) {
                if (strDir.equals("files")) {
                    File dirFiles = new File(appDir, strDir);
                    String[] files = dirFiles.list();
                    for (String strFile : files) {
                        if (strFile.equals("session_json")) {
                            deleteDir(new File(dirFiles, strFile));
                        }
                    }
                }
                if (strDir.equals("databases")) {
                    deleteDir(new File(appDir, strDir));
                }
                if (strDir.equals("cache")) {
                    deleteDir(new File(appDir, strDir));
                }
            }
        }
    }

    /**
     * Deletes every entry except session_json and session_settings, both in the external data
     * directory (when external media is used) and in the app's files directory. Unlike
     * deleteOfflineDirs, it leaves databases and cache untouched.
     */
    public void deleteNavigationDirs() {

        if (getService().usesExternalMedia()) {
            File dataDir = new File(getCacheController().getExternalDataDir());
            if (dataDir.exists()) {
                String[] files = dataDir.list();
                for (String strFile : files) {
                    if (!strFile.equals("session_json") && !strFile.equals("session_settings")) {
                        deleteDir(new File(dataDir, strFile));
                    }
                }
            }
        }
        File cache = getActivity().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] dir = appDir.list();
            for (String strDir : dir) {
                if (strDir.equals("files")) {
                    File dirFiles = new File(appDir, strDir);
                    String[] files = dirFiles.list();
                    for (String strFile : files) {
                        if (!strFile.equals("session_json") && !strFile.equals("session_settings")) {
                            deleteDir(new File(dirFiles, strFile));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes only entries whose name equals session, in the same two places that
     * deleteNavigationDirs scans. If no entry matches, nothing is removed.
     */
    public void deleteNavigationDir(String session) {
        if (getService().usesExternalMedia()) {
            File dataDir = new File(getCacheController().getExternalDataDir());
            if (dataDir.exists()) {
                String[] files = dataDir.list();
                for (String strFile : files) {
                    if (strFile.equals(session)) {
                        deleteDir(new File(dataDir, strFile));
                    }
                }
            }
        }
        File cache = getActivity().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] dir = appDir.list();
            for (String strDir : dir) {
                if (strDir.equals("files")) {
                    File dirFiles = new File(appDir, strDir);
                    String[] files = dirFiles.list();
                    for (String strFile : files) {
                        if (strFile.equals(session)) {
                            deleteDir(new File(dirFiles, strFile));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first: children go before the directory itself. At the first child that fails
     * to delete, it returns false and leaves the remaining children. A plain file skips the loop
     * and is deleted directly. The result is whether the final delete succeeded.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @Override
    protected ActionbarConfigurator createActionbarConfigurator() {
        return new ActionbarConfigurator();
    }

    /**
     * Each override only delegates to the standard configurator, returning this configurator type
     * for chained calls.
     */
    public class ActionbarConfigurator extends StandardActionbarConfigurator<ActionbarConfigurator> {

        public ActionbarConfigurator() {
            super(UIController.this);
        }

        @Override
        public ActionbarConfigurator setHierarchyUpAction(String title, OnMenuItemClicked action) {
            return super.setHierarchyUpAction(title, action);
        }

        @Override
        public ActionbarConfigurator setHierarchyUpAction(int title, OnMenuItemClicked action) {
            return super.setHierarchyUpAction(title, action);
        }

        @Override
        public ActionbarConfigurator setHierarchyUpAction(OnMenuItemClicked action) {
            return super.setHierarchyUpAction(action);
        }

    }

    public int nextID() {
        return mNId++;
    }

    /**
     * Reads "firstTime" from the "first_time" preferences, defaulting to true, and on a true read
     * stores false at once. Traced: the first call reads true, writes false and returns true. The
     * second call still has true cached, so it re-reads, gets false and returns false. Later calls
     * skip the read and return false.
     */
    public boolean isFirstTime() {
        if (firstTime == null || firstTime) {
            SharedPreferences preferences = getActivity().getSharedPreferences("first_time", Context.MODE_PRIVATE);
            firstTime = preferences.getBoolean("firstTime", true);
            if (firstTime) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("firstTime", false);
                editor.commit();
            }
        }
        return firstTime;
    }

    /**
     * The window is 24*60*60*1000 = 86,400,000 ms. For example, a date 90,000,000 ms before now
     * gives true. A date exactly one day old gives false because the comparison is strict.
     */
    public boolean isDateOneDayOld(long date) {
        return ((date + CACHE_ONE_DAY) < System.currentTimeMillis());
    }

    /**
     * Same check with a 10*60*1000 = 600,000 ms window, so a date 11 minutes old gives true and
     * one 5 minutes old gives false.
     */
    public boolean isDateMinutesOld(long date) {
        return ((date + CACHE_MINUTES) < System.currentTimeMillis());
    }

    /**
     * There is no catch here, so an ActivityNotFoundException from startActivity reaches the
     * caller.
     */
    public void openWebsite(String strUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strUrl));
        getActivity().startActivity(intent);
    }

    /**
     * The number is prefixed with "tel:", so "12345" becomes "tel:12345" and the dialer opens
     * without placing a call. If no activity handles dialing, the number is offered as a new
     * contact named after the app instead.
     */
    public void openTelephone(String strNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + strNumber));
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // no dialer available, offer to store the number as a contact instead
            ex.printStackTrace();
            addTelephoneContact(strNumber);
        }
    }

    private void addTelephoneContact(String strNumber) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, mContext.getString(R.string.app_name));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, strNumber);
        getActivity().startActivity(intent);
    }

    /**
     * Sends with type message/rfc822, the given address as the only recipient, and an empty
     * subject and body. If no app handles the intent, the exception is only printed.
     */
    public void openEmail(String strEmail) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes the hosting activity. Both error dialogs' close buttons end up here.
     */
    public void finishApp() {
        getActivity().finish();
    }
}

/*
 * The start screen state. Its constructor sets up the action bar with settings and about actions
 * and installs a ViewGroupPlant as the content. It then warns when free storage is under 100 MiB,
 * shows a welcome dialog on first run, and checks whether offline data may be outdated. That check
 * runs at most once per 24 hours and only when offline mode is on, a network is present and a
 * previous sync time exists. It sends a HEAD request through GCD and compares the returned Etag
 * with the stored one. A different non-null value offers to open settings. Every navigation goes
 * through setGoingForward, with an OnSwitchState that constructs the next state.
 */
package de.brilaro.plantiety.ui.states.start;

import android.os.StatFs;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import de.fenlerel.webservice.model.PlantGroup;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.AbsUIS;
import de.brilaro.plantiety.ui.states.about.UIS_About;
import de.brilaro.plantiety.ui.states.listplants.UIS_ListPlants;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;

public class UIS_Start extends AbsUIS {

    /**
     * Stays null until initUI runs in the constructor, which is why release checks it before use.
     */
    private ViewGroupPlant mContentView;


    /**
     * The order matters: the action bar and content view are set up first, and the dialogs follow.
     * On a first run with low storage, both the space warning and the welcome dialog are shown.
     */
    public UIS_Start(UIController controller, String
            actionName, View... viewsToExclude) throws SwitchingException {
        super(controller, actionName, viewsToExclude);
        /*
		 * Configure ActionBar
		 */
        UIController.ActionbarConfigurator ac = getActionbarConfigurator();
        ac.setTitle(R.string.app_name)
                .setActionbarMenu(R.menu.menu_start)
                .addAction(R.id.action_settings, new StandardActionbarConfigurator.OnMenuItemClicked() {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {
                        goToSettings();
                    }
                })
                .addAction(R.id.action_about, new StandardActionbarConfigurator.OnMenuItemClicked() {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {
                        goToAbout();
                    }
                });
        // The builder calls before this only collect the configuration; apply makes the title,
        // menu and actions take effect.
        ac.apply();

        initUI();
        checkMinimumSpace();
        // The welcome dialog cannot be cancelled, so the user must choose between staying online
        // and opening settings.
        if (mController.isFirstTime()) {
            showWelcomeDialog();
        }

        checkOfflineData();
    }

    private void showWelcomeDialog() {
        Dlg.buildMessage(mController.getContext())
                .setTitle(getRString(R.string.welcome_dlg_title, getRString(R.string.app_name)))
                .setMessage(TextRes.from(R.string.welcome_dlg_message))
                .addButton(TextRes.from(R.string.welcome_dlg_use_online), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).addButton(TextRes.from(R.string.welcome_dlg_go_settings), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                goToSettings();
            }
        }).setCancelable(false).create().show();
    }


    private void checkMinimumSpace() {
        // 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in int arithmetic. The dialog
        // text is given the same figure, 100, as a megabyte count.
        long minSpace = 100 * 1024 * 1024;

        StatFs stat = new StatFs(mController.getActivity().getWDYApplication().getFilesDir().getPath());
        // Both values are cast to long before multiplying because the product can exceed the int
        // range; for example, 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();

        if(bytesAvailable < minSpace) {
            Dlg.buildMessage(mController.getContext())
                    .setTitle(TextRes.from(R.string.settings_offline_error_space_title))
                    .setMessage(getRString(R.string.start_error_space, 100))
                    .addButton(TextRes.from(R.string.btn_okay), new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
        }
    }

    private void checkOfflineData() {
        Log.i(getClass().getSimpleName(), "getLastOfflineSync:" + mController.getService().getLastOfflineSync());
        Log.i(getClass().getSimpleName(), "getLastOfflineSyncEtag:" + mController.getService().getLastOfflineSyncEtag());
        // If no last sync time is stored, the whole check is skipped, so nothing happens until a
        // sync time has been recorded.
        if(mController.getService().usesOfflineMode() && mController.hasNetwork() &&mController.getService().getLastOfflineSync() != null) {
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. For example, a last sync 25 hours ago
            // gives 90,000,000, which is greater, so the check runs. A sync 2 hours ago only logs
            // that the check is delayed.
            if (System.currentTimeMillis() - mController.getService().getLastOfflineSync().getTime() > 1000 * 60 * 60 * 24) {
                // The timestamp is updated before the request is sent, so a failed or unchanged
                // check still postpones the next one by a day.
                mController.getService().setLastOfflineSync(new Date());
                final ListenableFuture<String> future = checkEtag();

                future.addCallback(new PostFutureCallback<String>() {

                    // Failures are ignored: no dialog is shown, and the check is still delayed
                    // because the timestamp was already updated.
                    @Override
                    protected void onFailed(Throwable t) {

                    }

                    @Override
                    protected void onCompleted(String result) {
                        // A null result (the request threw an exception or the header was missing)
                        // or an unchanged Etag takes the else branch and is only logged.
                        if(result != null && !result.equals(mController.getService().getLastOfflineSyncEtag())) {
                            Dlg.buildMessage(mContext)
                                    .setTitle(R.string.settings_updated_download_title)
                                    .setMessage(R.string.settings_updated_download)
                                    .addButtonNo(new OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .addButtonYes(new OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            dialog.dismiss();
                                            goToSettings();
                                        }
                                    }).setCancelable(true).create().show();
                        } else {
                            Log.i(getClass().getSimpleName(), "Etag " + result + " is invalid or not modified (old etag: " + mController.getService().getLastOfflineSyncEtag() + ")");
                        }
                    }
                });
            } else {
                Log.i(getClass().getSimpleName(), "Check delayed, last check was " + mController.getService().getLastOfflineSync());
            }
        }
    }

    /**
     * The callable first blocks on the service's package-download future to get the URL, then
     * sends a HEAD request and reads the Etag header. Exceptions from opening the connection or
     * from the request are caught and turn into a null result. Exceptions from getting the URL or
     * parsing it are not caught, so they fail the returned future.
     */
    public ListenableFuture<String> checkEtag() {
        return GCD.submit("reconnect", new Callable<String>() {
            @Override
            public String call() throws Exception {
                String url = mController.getService().getPackageDownload().get();
                String etag = null;
                URL connectURL = new URL(url);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) connectURL.openConnection();
                    conn.setRequestMethod("HEAD");
                    etag = conn.getHeaderField("Etag");
                    Log.i(getClass().getSimpleName(), "New Etag is " + etag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return etag;
            }
        });
    }

    @Override
    public void reloadContent() {
        // mContentView is always set here, because the constructor calls initUI before anything
        // else can reach this method.
        mContentView.loadContent();
    }

    /**
     * The listener sends grid taps and search input to the matching goToListPlants overload.
     */
    private void initUI() {
        mContentView = new ViewGroupPlant(mController);
        mContentView.setListener(new ViewGroupPlant.IViewStart() {
            @Override
            public void onItemClicked(PlantGroup plantGroup) {
                goToListPlants(plantGroup);
            }

            @Override
            public void searchPlant(String textSearch) {
                goToListPlants(textSearch);
            }
        });
        setContentView(mContentView);
    }

    private void goToAbout() {
        setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public void switchState() throws SwitchingException {
                // Only the construction of the new state is deferred; setGoingForward decides when
                // switchState runs.
                new UIS_About(mController, "going to:" + UIS_About.class);
            }
        });
    }

    private void goToListPlants(final PlantGroup plantGroup) {
        setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public void switchState() throws SwitchingException {
                // The target state is filtered by group, so the search text is passed as null.
                new UIS_ListPlants(mController, "going to:" + UIS_ListPlants.class, plantGroup, null);
            }
        });
    }

    private void goToListPlants(final String textSearch) {
        setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public void switchState() throws SwitchingException {
                // The target state is filtered by search text, so the group is passed as null.
                new UIS_ListPlants(mController, "going to:" + UIS_ListPlants.class, null, textSearch);
            }
        });
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void release() {
        // The base class is released first, then the content view's grid adapter.
        super.release();
        if (mContentView != null) {
            mContentView.release();
        }
    }
}

/*
 * Turns any throwable from the app's operations into one modal error dialog, picking the dialog
 * from the throwable and its direct cause. handleException sorts each error into network failures,
 * server failures, app-coded PlantietyException errors and everything else, then calls one of the
 * show methods. showPlantietyError also uses getTextRes to pick the message text. Every dialog's
 * actions call back into UIController to finish, retry, reload or open settings. The mBusy flag is
 * set by handleException and cleared only by dialog buttons, so at most one error dialog is open
 * at a time.
 */
package de.brilaro.plantiety.ui;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.states.AbsUIS;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

public class HandlerException {

    /**
     * Carries an integer code so the handler can pick a message and an action. It is recognized
     * either as the thrown object itself or as its direct cause. The four constants 0 to 3 are the
     * codes that getTextRes maps.
     */
    public static class PlantietyException extends Exception{
        public static final int ERROR_CANNOT_RECONNECT = 0;
        public static final int ERROR_NO_OFFLINE_CACHE = 1;
        public static final int ERROR_LOCALE_NULL = 2;
        public static final int ERROR_FAILED_LOAD_PERSISTENCE = 3;

        /**
         * Read directly by the enclosing handler, which can reach this private field because the
         * exception is a nested class.
         */
        private int codeError;

        public PlantietyException(int code){
            this.codeError = code;
        }

        public int getCodeError(){
            return codeError;
        }
    }

    private UIController mController;
    /**
     * True from the moment a dialog is opened until one of its dismissing buttons is pressed. All
     * dialogs are non-cancelable, so only a button can reset it.
     */
    private boolean mBusy = false;

    public HandlerException(UIController controller) {
        this.mController = controller;
    }

    /**
     * method to handle all generic exceptions app (long and short operations)
     */
    public void handleException(Throwable t) {
        // While an earlier dialog is still open, any later error is only printed, so dialogs never
        // stack.
        if (mBusy) {
            t.printStackTrace();
        } else {
            mBusy = true;
            // Only the direct cause is checked. An exception that wraps a ConnectException comes
            // here, but a bare ConnectException with no cause falls through to the final else.
            // These checks come first because UnknownHostException and ConnectException are
            // themselves IOExceptions and would otherwise match the "500" branch.
            if (t.getCause() instanceof UnknownHostException || t.getCause() instanceof ConnectException) {
                // If the device has WiFi or mobile data, a host or connection failure is treated
                // as unidentified and gets a restart dialog. With no network, the user gets the
                // no-internet dialog, which links to settings.
                if (mController.hasNetwork()) {
                    showUnidentifiedErrorRestart(t);
                } else {
                    showNoInternetDialog();
                }
            } else if (t.getCause() instanceof IOException && t.getMessage().contains("500")) {
                // Reached when the cause is some other IOException and the outer throwable's
                // message contains "500". The message text is checked on the wrapper, not on the
                // cause.
                t.printStackTrace();
                showUnidentifiedErrorRestart(t);
            } else if (t.getCause() instanceof PlantietyException) {
                t.printStackTrace();
                // The wrapped case is tested before the direct one, so a PlantietyException that
                // is the cause of another throwable is still shown with its own code.
                showPlantietyError(((PlantietyException)t.getCause()).codeError);
            } else if (t instanceof PlantietyException) {
                t.printStackTrace();
                showPlantietyError(((PlantietyException)t).codeError);
            } else {
                t.printStackTrace();
                showUnidentifiedErrorRestart(t);
            }
        }
    }

    /**
     * The message resource is formatted with t.getMessage(), so the raw error text appears in the
     * dialog. There are two choices: close the app, or retry through reconnectAndReload, which
     * clears navigation data after a successful reconnect.
     */
    private void showUnidentifiedErrorRestart(Throwable t) {
        //@formatter:off
        Dlg.buildMessage(mController.getContext())
                .setTitle(TextRes.from(R.string.error_title))
                .setMessage(mController.getContext().getResources().getString(R.string.error_unidentified_restart, t.getMessage()))
                .addButton(TextRes.from(R.string.btn_finish_app), new OnClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        // The flag is cleared before the controller call. An error from the
                        // follow-up action, such as a failed reconnect routed back through
                        // handleException, can then open a new dialog instead of only being
                        // printed.
                        mBusy = false;
                        mController.finishApp();
                    }
                })
                .addButton(TextRes.from(R.string.btn_try_again), new OnClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        mBusy = false;
                        mController.reconnectAndReload();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        //@formatter:on
    }

    /**
     * Offers to close the app, retry, or open WiFi settings. Retry uses reload(false), which only
     * reloads the current state's content and keeps navigation data, unlike the reconnect path.
     */
    private void showNoInternetDialog() {
        //@formatter:off
        Dlg.buildMessage(mController.getContext())
                .setTitle(TextRes.from(R.string.error_title_information))
                .setMessage(TextRes.from(R.string.error_no_internet))
                .addButton(TextRes.from(R.string.btn_finish_app), new OnClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        mBusy = false;
                        mController.finishApp();
                    }
                })
                .addButton(TextRes.from(R.string.btn_try_again), new OnClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        mBusy = false;
                        mController.reload(false);
                    }
                })
                .addButton(TextRes.from(R.string.error_no_internet_open_settings), new OnClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        // This button neither dismisses the dialog nor clears mBusy. The dialog
                        // stays up while the user is in settings, so they can press retry after
                        // returning.
                        mController.openInternetSettings();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        //@formatter:on
    }

    /**
     * Chooses the dialog layout by code. ERROR_NO_OFFLINE_CACHE gets the same three buttons as the
     * no-internet dialog. ERROR_FAILED_LOAD_PERSISTENCE offers to wipe offline data and go to
     * settings. Every other code gets close or reconnect-and-retry. The message always comes from
     * getTextRes.
     */
    private void showPlantietyError(int codeError) {
        if (codeError == PlantietyException.ERROR_NO_OFFLINE_CACHE) {
            //@formatter:off
            Dlg.buildMessage(mController.getContext())
                    .setTitle(TextRes.from(R.string.error_title))
                    .setMessage(mController.getContext().getResources().getString(getTextRes(codeError)))
                    .addButton(TextRes.from(R.string.btn_finish_app), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            mBusy = false;
                            mController.finishApp();
                        }
                    })
                    .addButton(TextRes.from(R.string.btn_try_again), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            mBusy = false;
                            mController.reload(false);
                        }
                    })
                    .addButton(TextRes.from(R.string.error_no_internet_open_settings), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            mController.openInternetSettings();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            //@formatter:on
        } else if (codeError == PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE) {
            //@formatter:off
            Dlg.buildMessage(mController.getContext())
                    .setTitle(TextRes.from(R.string.error_title))
                    .setMessage(mController.getContext().getResources().getString(getTextRes(codeError)))
                    .addButton(TextRes.from(R.string.btn_finish_app), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            mBusy = false;
                            mController.finishApp();
                        }
                    })
                    .addButton(TextRes.from(R.string.welcome_dlg_go_settings), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            mBusy = false;
                            // Runs clearDataOffline in the background and attaches it to the
                            // controller's future manager. When it completes, the service's
                            // offline, data and external-media flags are switched off, and only
                            // then does the current state move to settings. This callback handles
                            // only completion.
                            mController.getFutureManager().prepare(mController.clearDataOffline()).attach().addCallback(new PostFutureCallback<Void>() {
                                @Override
                                protected void onCompleted(Void result) {
                                    mController.getService().setOfflineMode(false);
                                    mController.getService().setData(false);
                                    mController.getService().setExternalMedia(false);
                                    ((AbsUIS) mController.getCurrentUIS()).goToSettings();
                                }
                            });
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            //@formatter:on
        } else {
            //@formatter:off
            Dlg.buildMessage(mController.getContext())
                    .setTitle(TextRes.from(R.string.error_title))
                    .setMessage(mController.getContext().getResources().getString(getTextRes(codeError)))
                    .addButton(TextRes.from(R.string.btn_finish_app), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            mBusy = false;
                            mController.finishApp();
                        }
                    })
                    .addButton(TextRes.from(R.string.btn_try_again), new OnClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            mBusy = false;
                            mController.reconnectAndReload();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            //@formatter:on
        }
    }

    /**
     * Maps a code to a string resource. Code 0 gets the cannot-reconnect text, and codes 1, 2 and
     * 3 share the no-offline-cache text. Any other code throws; for example, code 7 throws a
     * RuntimeException with the message "Failed to get a resource to codeError:7".
     */
    private int getTextRes(int codeError) {
        switch (codeError){
            case PlantietyException.ERROR_CANNOT_RECONNECT:
                return R.string.error_cannot_reconnect;
            case PlantietyException.ERROR_NO_OFFLINE_CACHE:
            case PlantietyException.ERROR_LOCALE_NULL:
            case PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE:
                return R.string.error_no_offline_cache;
            default:
                throw new RuntimeException("Failed to get a resource to codeError:" + codeError);
        }
    }
}

/*
 * Binds a Future to one DialogProgress: prepare() builds a callback that mirrors the future's
 * lifecycle in the dialog and wraps it together with the future in an environment builder. The
 * dialog is shared by every callback this manager creates. When attached, the dialog is configured
 * from the environment and shown; Float progress updates move its bar; success, cancellation,
 * failure and intercepted errors each dismiss it, and a failure also shows an error dialog on the
 * manager's context.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFutureProgressDialogManager implements FutureManager {

    private Logger mLogger = LoggerFactory.getLogger(getClass());
    private Context mContext;
    private DialogProgress mProgressDialog;

    public DefaultFutureProgressDialogManager(Context context, DialogProgress progressDialog) {
        this.mContext = context;
        this.mProgressDialog = progressDialog;
    }

    @Override
    public <V> FutureManager.FutureEnvironmentBuilder<V> prepare(Future<V> future) {

        // mirrors the future's lifecycle in the progress dialog
        FutureManagerCallback<V> callback = new FutureManagerCallback<V>() {

            private FutureEnvironmentBuilder mBuilder;

            @Override
            public void onProgress(Object datum) {
                // Only Float data moves the bar; any other progress datum is ignored. A value of
                // 0.25f is passed on as a fraction, which the dialog from
                // DefaultDialogBuilderProgress shows as 25.
                if (datum instanceof Float) {
                    final float progress = (Float) datum;
                    mProgressDialog.setProgress(progress);
                }
            }

            @Override
            public void onSuccess(V result) {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Unlike an intercepted error, a failure is also reported to the user through an
                // error dialog.
                mLogger.warn("got unhandled error", throwable);
                closeDlg();
                DialogBuilderFactory.showErrorDialog(getContext(), throwable);
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                // A future without progress gets an indeterminate bar. Progress is set to 0 before
                // show(), so a dialog that was used before starts at 0; its message is kept.
                mProgressDialog.setIndeterminate(!builder.hasProgress());
                mProgressDialog.setTaskCancelable(builder.isCancelable());
                mProgressDialog.setProgress(0);
                mProgressDialog.show();
            }

            @Override
            public void onCancelled(V result) {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable throwable) {
                mLogger.warn("got intercepted error", throwable);
                closeDlg();
            }

            private void closeDlg() {
                mProgressDialog.dismiss();
            }

        };

        // The environment builder carries the future and this callback; nothing is shown until the
        // callback's onAttached runs.
        return new MyEnvironmentBuilder<V>(future, callback);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Adds nothing to FutureEnvironmentBuilder; it gives this manager a concrete subclass to
     * instantiate.
     */
    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {
        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            super(future, callback);
        }
    }
}

/*
 * Ties background futures to a blocking progress dialog. prepare wraps a future in an environment
 * builder together with a callback. When the builder attaches that callback, it builds and shows a
 * dialog, and later progress reports update that dialog. Success, failure, cancellation or an
 * intercepted error dismiss it, and cancelling the dialog cancels the future with interruption.
 * The context is taken from the UI controller and shared by every callback, so setUIController
 * must run before any prepared future is attached.
 */
package de.brilaro.plantiety.ui.views;

import android.content.Context;

import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderProgress;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.plantiety.R;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFutureManager<UICtrl extends UIController<?>> implements FutureManager
{
    private Logger mLogger=LoggerFactory.getLogger(this.getClass());
    private Context mContext;
    private UICtrl mController;

    /**
     * Leaves context and controller null; setUIController must be called before a prepared future
     * attaches, since the dialog is built from getContext().
     */
    public DefaultFutureManager(){}

    public DefaultFutureManager(UICtrl ctrl)
    {
        setUIController(ctrl);
    }


    /**
     * ctrl must not be null, because its context is read before anything is stored.
     */
    public void setUIController(UICtrl ctrl)
    {
        mContext=ctrl.getContext();
        mController=ctrl;
    }


    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future)
    {
        // Each call gets its own callback instance, so the dialog and builder references below
        // belong to one future only.
        return new MyEnvironmentBuilder<V>(future, new FutureManagerCallback<V>()
        {
            private FutureEnvironmentBuilder mBuilder;
            private DialogProgress mDlgProgress;

            @Override
            public void onProgress(Object prog)
            {
                // Reports that arrive before onAttached has created the dialog, and values of any
                // other type, are ignored.
                if (mDlgProgress != null)
                {
                    if (prog instanceof Float)
                    {
                        mDlgProgress.setProgress((Float) prog);
                    }
                    else if (prog instanceof FutureProgress)
                    {
                        mDlgProgress.setProgress(((FutureProgress) prog).getProgress());
                        // FutureProgress carries both a value and a maximum, so the dialog's scale
                        // is updated on each report; a bare Float only moves the value.
                        mDlgProgress.setMax((((FutureProgress) prog).getMax()));
                    }
                }
            }

            @Override
            public void onSuccess(V result)
            {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable e)
            {
                mLogger.warn("got unhandled error",e);
                closeDlg();
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> env)
            {
                mBuilder = env;
                env.backtrace();

                // The message object may be a ViewOptions wrapper, plain text or absent. A missing
                // message falls back to the generic please-wait string, and TextRes.from turns
                // whatever remains into dialog text.
                Object msg = env.getMessageObject();
                if (msg != null && msg instanceof Futures.ViewOptions)
                    msg = ((Futures.ViewOptions) msg).getMessage();
                if (msg == null)
                    msg = getContext().getString(R.string.libwdy_pleasewait);
                DialogBuilderProgress b = DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext());

                b.setCancelable(env.isCancelable());

                mDlgProgress = b.create();
                // Without a progress source the dialog shows an indeterminate spinner instead of a
                // bar.
                mDlgProgress.setIndeterminate(!env.hasProgress());
                mDlgProgress.setMessage(TextRes.from(msg));
                mDlgProgress.show();

                mDlgProgress.setListenerOnCanceled(new DialogProgress.ListenerOnCanceled()
                {
                    @Override
                    public void onCanceled()
                    {
                        // mBuilder was stored on attach so that this listener can reach the
                        // future; passing true lets the running task's thread be interrupted.
                        mBuilder.getFuture().cancel(true);
                    }
                });
            }

            @Override
            public void onCancelled(V result)
            {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable th)
            {
                mLogger.warn("got intercepted error",th);
                closeDlg();
            }

            // Only dismisses the dialog; the reference is kept, so later terminal callbacks
            // dismiss the same dialog again.
            private void closeDlg()
            {
                if (mDlgProgress != null)
                {
                    mDlgProgress.dismiss();
                }
            }
        });
    }

    public Context getContext()
    {
        return mContext;
    }

    public UIController getController()
    {
        return mController;
    }

    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V>
    {
        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> cb)
        {
            super(future, cb);
        }
    }
}

/*
 * Collects title, message, custom view, cancelable and indeterminate settings as builder state and
 * turns them into a DialogProgress that wraps a platform ProgressDialog in horizontal style.
 * onCreate must supply the context before create(), because the ProgressDialog is constructed from
 * it and text resources are resolved while the wrapper is built. create() copies the builder state
 * into the dialog once, so later builder calls do not change dialogs already created.
 * createProgressDialog chains the setters and create(), then hands the dialog to a
 * DefaultFutureProgressDialogManager, whose callback configures, shows, updates and dismisses it
 * as the future runs.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderProgress;
import de.brilaro.android.core.ui.dialogs.DialogProgress;

import java.util.concurrent.Future;

/**
 * Setters return this so calls can be chained; mCancelable and mIndeterminate both default to true
 * when never set.
 */
public class DefaultDialogBuilderProgress extends AbsDefaultBuilder implements DialogBuilderProgress, ContextContainer {
    private TextRes mMessage;
    private TextRes mTitle;
    private View mView;
    private boolean mCancelable = true;
    private boolean mIndeterminate = true;
    private Context mContext;

    @Override
    public DialogProgress create() {
        return new DialogProgress() {
            // Created in a field initializer, which runs before the instance initializer below, so
            // the block can already configure it.
            ProgressDialog dialog = new ProgressDialog(mContext);

            {
                // Max starts at 100 so that the fraction passed to setProgress, scaled by 100,
                // maps directly onto the bar.
                dialog.setMax(100);
                dialog.setCancelable(mCancelable);
                // Here one flag governs both back-key cancel and touch-outside cancel;
                // setTaskCancelable later changes only the former.
                dialog.setCanceledOnTouchOutside(mCancelable);
                if (mTitle != null) {
                    dialog.setTitle(mTitle.getText(getContext()));
                }

                if (mMessage != null) {
                    dialog.setMessage(mMessage.getText(getContext()));
                }

                if (mView != null) {
                    dialog.setView(mView);
                }

                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(mIndeterminate);

                // The wrapper, not the platform dialog, is handed to the dismiss listener, so
                // listeners only see the DialogProgress interface.
                if (mListenerOnDismiss != null) {
                    final DialogProgress progressDialog = this;
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            mListenerOnDismiss.onDismiss(progressDialog);
                        }
                    });
                }
            }

            public DialogProgress show() {
                dialog.show();
                return this;
            }

            @Override
            public void setOnDismissListener(final Dialog.ListenerOnDismiss listener) {
                // A null listener is ignored, so whichever dismiss listener was set before stays
                // attached.
                if (listener != null) {
                    final DialogProgress progressDialog = this;
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            listener.onDismiss(progressDialog);
                        }
                    });
                }
            }

            @Override
            public DialogProgress dismiss() {
                dialog.dismiss();
                return this;
            }

            @Override
            public void setProgress(float percent) {
                // The fraction is scaled by 100 and truncated: 0.5 becomes 50 and 0.999 becomes
                // 99, which fill half and 99 percent of the bar while max is 100.
                dialog.setProgress((int) (percent * 100));
            }

            @Override
            public void setMax(int max) {
                dialog.setMax(max);
            }

            @Override
            public int getMax() {
                return dialog.getMax();
            }

            @Override
            public void setMessage(TextRes msg) {
                // A null text resource clears the message instead of leaving the old text in
                // place.
                dialog.setMessage(msg == null ? null : msg.getText(getContext()));
            }

            @Override
            public void setTitle(TextRes title) {
                dialog.setTitle(title == null ? null : title.getText(getContext()));
            }

            @Override
            public void setIndeterminate(boolean b) {
                dialog.setIndeterminate(b);
            }

            @Override
            public void setTaskCancelable(boolean cancelable) {
                dialog.setCancelable(cancelable);
            }

            @Override
            public void setListenerOnCanceled(final ListenerOnCanceled listenerOnCanceled) {
                // Null removes the cancel listener; otherwise platform cancel events are forwarded
                // without the dialog argument.
                if (listenerOnCanceled == null) {
                    dialog.setOnCancelListener(null);
                } else {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            listenerOnCanceled.onCanceled();
                        }
                    });
                }
            }

        };
    }

    @Override
    public DialogBuilder setCancelable(boolean mCancelable) {
        this.mCancelable = mCancelable;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setTitle(TextRes title) {
        this.mTitle = title;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setMessage(TextRes message) {
        this.mMessage = message;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setView(View view) {
        mView = view;
        return this;
    }

    @Override
    public DialogBuilderProgress setIndeterminate(boolean b) {
        mIndeterminate = b;
        return this;
    }

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> future) {
        // Title and message stay stored on this builder, so they also apply to any later create()
        // call.
        DialogProgress dlg = setTitle(title).setMessage(message).create();
        DefaultFutureProgressDialogManager futureManager = new DefaultFutureProgressDialogManager(getContext(), dlg);
        // create() returns the dialog unshown; the manager's callback shows it in onAttached.
        futureManager.prepare(future).attach();
        return dlg;
    }
}

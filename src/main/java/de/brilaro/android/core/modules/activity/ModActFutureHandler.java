/*
 * Implements IModFutureHandler by pairing a future with a Futures.PostCallbackDialog that receives
 * a dialog factory built on the library's DialogProgress and error Dialog. The two factory
 * overloads only hand the future to IFutureMessageFactory.futureAttached. The ViewOptions
 * overloads fill in a default message and return the TaskControl on which callers then set their
 * callback. The dialog factory offers an indeterminate wait dialog that ignores progress, a
 * determinate one that forwards it, and an exception dialog taken from the overridable
 * createExceptionDialog.
 */
package de.brilaro.android.core.modules.activity;

import android.content.DialogInterface;

import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.Future;

/**
 * A FutureHandler which shows a exception in form of a {@link de.brilaro.android.core.ui.dialogs.Dialog} and a
 * waiting / working operation optionally in form of a {@link de.brilaro.android.core.ui.dialogs.DialogProgress}
 */
public class ModActFutureHandler extends AbsModule implements IModFutureHandler
{

    /**
     * Debug flag passed to the constructor, readable by subclasses.
     */
    protected final boolean mIsDebug;

    public ModActFutureHandler(String id, boolean isDebug, ModuleDependency... moduleDependencies)
    {
        super(id, moduleDependencies);
        mIsDebug = isDebug;
    }

    @Override
    public <E> void handleFuture(
            ListenableFuture<E> future,
            IFutureMessageFactory factory)
    {
        factory.futureAttached(future);
    }

    @Override
    public void handleFuture(
            Future<?> future,
            IFutureMessageFactory factory)
    {
        factory.futureAttached(future);
    }

    /**
     * Shorthand for the four-argument overload, with null tryagain and cancel runnables.
     */
    @Override
    public <E> Futures.TaskControl<E> handleFuture(final ListenableFuture<E> future, Futures.ViewOptions options)
    {
        return handleFuture(future, options, null, null);
    }

    @Override
    public <E> Futures.TaskControl<E> handleFuture(final ListenableFuture<E> future, Futures.ViewOptions options,
            final Runnable tryagain, final Runnable cancel)
    {
        // Resolves the message in this order: an explicit message, then the string for
        // messageResource, then the literal please wait. The passed options object is changed in
        // place, so later reads of it see the chosen message.
        if (options.getMessage() == null && options.getMessageResource() != null)
        {
            options.setMessage(getContext().getString((options.getMessageResource())));
        }
        if (options.getMessage() == null)
        {
            options.setMessage("please wait");
        }


        // PostCallbackDialog gets the module manager, this anonymous factory, the future and the
        // now-filled options. The factory methods only build dialogs; PostCallbackDialog decides
        // when they run.
        return new Futures.PostCallbackDialog<>(getModuleManager(), new Futures.DialogFactory()
        {
            @Override
            public Futures.DialogControlProgress createWaitDialog()
            {
                // The wait variant is indeterminate, so setProgress does nothing and
                // supportsProgress returns false, which lets the caller tell it apart from the
                // progress variant.
                final DialogProgress dlg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext())
                        .setIndeterminate(true)
                        .create();
                return new Futures.DialogControlProgress()
                {
                    @Override
                    public void show()
                    {
                        dlg.show();
                    }

                    @Override
                    public void setMessage(String s)
                    {
                        dlg.setMessage(TextRes.from(s));
                    }

                    @Override
                    public void setTitle(String s)
                    {
                        dlg.setTitle(TextRes.from(s));
                    }

                    @Override
                    public void setProgress(float v)
                    {
                        // nothing
                    }

                    @Override
                    public void dismiss()
                    {
                        dlg.dismiss();
                    }

                    @Override
                    public void setCancelable(boolean b)
                    {
                        dlg.setTaskCancelable(b);
                    }

                    @Override
                    public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener)
                    {
                        // Adapts the dialog's own cancel listener to
                        // DialogInterface.OnCancelListener and passes null as the dialog, so
                        // listeners given here must not use their dialog argument.
                        dlg.setListenerOnCanceled(new DialogProgress.ListenerOnCanceled()
                        {
                            @Override
                            public void onCanceled()
                            {
                                onCancelListener.onCancel(null);
                            }
                        });
                    }

                    @Override
                    public boolean supportsProgress()
                    {
                        return false;
                    }
                };
            }

            @Override
            public Futures.DialogControlProgress createProgressDialog()
            {
                // Same wrapper as the wait dialog but determinate: it forwards setProgress values
                // and reports supportsProgress as true.
                final DialogProgress dlg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext())
                        .setIndeterminate(false)
                        .create();
                return new Futures.DialogControlProgress()
                {
                    @Override
                    public void show()
                    {
                        dlg.show();
                    }

                    @Override
                    public void setMessage(String s)
                    {
                        dlg.setMessage(TextRes.from(s));
                    }

                    @Override
                    public void setTitle(String s)
                    {
                        dlg.setTitle(TextRes.from(s));
                    }

                    @Override
                    public void setProgress(float v)
                    {
                        dlg.setProgress(v);
                    }

                    @Override
                    public void dismiss()
                    {
                        dlg.dismiss();
                    }

                    @Override
                    public void setCancelable(boolean b)
                    {
                        dlg.setTaskCancelable(b);
                    }

                    @Override
                    public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener)
                    {
                        dlg.setListenerOnCanceled(new DialogProgress.ListenerOnCanceled()
                        {
                            @Override
                            public void onCanceled()
                            {
                                onCancelListener.onCancel(null);
                            }
                        });
                    }

                    @Override
                    public boolean supportsProgress()
                    {
                        return true;
                    }
                };
            }

            @Override
            public Futures.DialogControl createExceptionDialog(final Throwable t)
            {
                // Delegates to the protected method so subclasses can replace the error dialog.
                // tryagain and cancel are the runnables given to handleFuture, and both are null
                // for the short overload.
                return ModActFutureHandler.this.createExceptionDialog(t, tryagain, cancel);
            }
        }, future, options);
    }

    /**
     * Builds an error dialog from the library's error builder with the throwable attached, and
     * wraps it as a DialogControl that exposes only show and dismiss.
     */
    protected Futures.DialogControl createExceptionDialog(final Throwable t, final Runnable tryAgain, final Runnable cancel)
    {
        final Dialog dlg = DialogBuilderFactory.getInstance().newDialogBuilderError(getContext()).setThrowable(t).create();
        return new Futures.DialogControl()
        {
            @Override
            public void show()
            {
                dlg.show();
            }

            @Override
            public void dismiss()
            {
                dlg.dismiss();
            }
        };
    }

    /**
     * Returns the Theme android.R.style.Theme_Translucent_NoTitleBar
     */
    protected int getDialogTheme()
    {
        return android.R.style.Theme_Translucent_NoTitleBar;
    }


}

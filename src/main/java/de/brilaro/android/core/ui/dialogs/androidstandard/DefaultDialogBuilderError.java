/*
 * Builds a one-shot error dialog on top of the platform AlertDialog.Builder. onCreate must run
 * first to supply the Context and the underlying builder. The setters then pass title, message,
 * view and up to three buttons into that builder, and create wraps the built AlertDialog in the
 * library's Dialog type. The two createErrorDialog shortcuts add an OK button and a copy button;
 * the copy button sends the stored payload and stack trace as plain text through an ACTION_SEND
 * intent.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.log.UtilLog;

public class DefaultDialogBuilderError extends AbsDefaultBuilder implements DialogBuilderError, ContextContainer
{
    /**
     * Null until onCreate runs, so every setter and create depend on onCreate having been called
     * first.
     */
    private AlertDialog.Builder mBuilder;
    private Context mContext;
    /**
     * Set by the first create call; once it is non-null a second create throws, and the button
     * callbacks hand it to their listeners.
     */
    private Dialog mCreatedDialog;
    /**
     * Payload and trace are read only when the copy button is clicked, so they may be set in any
     * order before that click.
     */
    private String mPayload;
    private String mStacktrace;
    /**
     * Number of buttons added so far, from 0 to 3; it picks the AlertDialog slot for the next
     * button.
     */
    private int mButtonCount;

    public DefaultDialogBuilderError setThrowable(Throwable t)
    {
        // Stores the throwable as text rather than as the object, so the copy button sends a fixed
        // string.
        mStacktrace = UtilLog.toString(t);
        return this;
    }

    @Override
    public Dialog createErrorDialog(TextRes title, TextRes msg, Throwable t, Object payload)
    {
        // String.valueOf turns a null payload into the text "null" instead of throwing; with
        // payload 42 and trace X the copy text later becomes 42, a blank line, then X.
        mPayload = String.valueOf(payload);
        // The OK button is added first and so lands in the positive slot; the copy button comes
        // second and lands in the neutral slot.
        return setTitle(title).setMessage(msg).addButton(TextRes.from(android.R.string.ok), new OnClickListener()
        {
            @Override
            public void onClick(Dialog dialog)
            {
                dialog.dismiss();
            }
        }).addButton(TextRes.from(android.R.string.copy), new OnClickListener()
        {
            @Override
            public void onClick(Dialog dialog)
            {
                dialog.dismiss();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, mPayload + "\n\n" + mStacktrace);
                sendIntent.setType("text/plain");
                // Starts whichever app handles a plain-text send, using the Context stored by
                // onCreate.
                getContext().startActivity(sendIntent);
            }
        }).setThrowable(t).create();
    }

    @Override
    public Dialog createErrorDialog(Throwable t)
    {
        // Unlike the four-argument variant, this uses the platform alert title and the throwable's
        // toString as the message, and it sets no payload, so the copy text uses whatever payload
        // was stored earlier.
        return setTitle(TextRes.from(android.R.string.dialog_alert_title)).
            setMessage(TextRes.from(t.toString())).
            addButton(TextRes.from(android.R.string.ok), new OnClickListener()
            {
                @Override
                public void onClick(Dialog dialog)
                {
                    dialog.dismiss();
                }
            }).addButton(TextRes.from(android.R.string.copy), new OnClickListener()
        {
            @Override
            public void onClick(Dialog dialog)
            {
                dialog.dismiss();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, mPayload + "\n\n" + mStacktrace);
                sendIntent.setType("text/plain");
                getContext().startActivity(sendIntent);
            }
        }).
            setThrowable(t).
            create();
    }

    public DefaultDialogBuilderError setThrowablePayload(Object payload)
    {
        // Unlike createErrorDialog, this calls toString directly on the payload, so the payload
        // must not be null.
        mPayload = payload.toString();
        return this;
    }

    public void onCreate(Context context)
    {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
    }

    public Context getContext()
    {
        return mContext;
    }

    public Dialog create()
    {
        if (mCreatedDialog != null)
        {
            throw new IllegalStateException("this implementation only allows to create once");
        }
        mCreatedDialog = new Dialog()
        {
            // Field initializers run before the instance initializer below, so dlg already exists
            // when the dismiss listener is attached.
            private AlertDialog dlg = mBuilder.create();

            {
                // Only a dismiss listener set before create is wired here; later listeners go
                // through setOnDismissListener.
                if (mListenerOnDismiss != null)
                {
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            // mCreatedDialog is read at dismissal time, after create has assigned
                            // it, so the listener receives the wrapper and not the AlertDialog.
                            mListenerOnDismiss.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }

            @Override
            public Dialog show()
            {
                dlg.show();
                return this;
            }

            @Override
            public Dialog dismiss()
            {
                dlg.dismiss();
                return this;
            }

            @Override
            public void setOnDismissListener(final ListenerOnDismiss listener)
            {
                // Replaces any dismiss listener attached during construction, because the
                // AlertDialog holds only one.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        listener.onDismiss(mCreatedDialog);
                    }
                });
            }
        };
        return mCreatedDialog;
    }

    @Override
    public DefaultDialogBuilderError setCancelable(boolean b)
    {
        mBuilder.setCancelable(b);
        return this;
    }

    @Override
    public DialogBuilderError setTitle(TextRes title)
    {
        // Null arguments are ignored here and in setMessage and setView, which leaves the
        // builder's earlier value in place.
        if (title != null)
        {
            mBuilder.setTitle(title.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderError setMessage(TextRes message)
    {
        if (message != null)
        {
            mBuilder.setMessage(message.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderError setView(View view)
    {
        if (view != null)
        {
            mBuilder.setView(view);
        }
        return this;
    }

    @Override
    public DialogBuilderError addButton(TextRes caption, final OnClickListener listener)
    {
        // A fourth call throws before the builder is touched, so the counter stays at 3.
        if (mButtonCount == 3)
        {
            throw new IllegalArgumentException("This implementation does only supports up to 3 buttons. " +
                "Use a different implementation if you need more");
        }
        // The slot order here is positive, neutral, negative; the message builder uses the reverse
        // order.
        if (mButtonCount == 0)
        {
            mBuilder.setPositiveButton(caption.getText(getContext()), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // The listener receives the wrapper from create; no handler replaces the
                    // AlertDialog's own dismiss on click, so the dialog also closes after this
                    // callback.
                    listener.onClick(mCreatedDialog);
                }
            });
        }
        else if (mButtonCount == 1)
        {
            mBuilder.setNeutralButton(caption.getText(getContext()), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    listener.onClick(mCreatedDialog);
                }
            });
        }
        else if (mButtonCount == 2)
        {
            mBuilder.setNegativeButton(caption.getText(getContext()), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    listener.onClick(mCreatedDialog);
                }
            });
        }
        mButtonCount++;
        return this;
    }
}

/*
 * Builds a text message dialog with up to three buttons on top of AlertDialog.Builder. It adds
 * title, message and button overloads, and all of them lead into the TextRes variants. Each added
 * listener is also kept, in order, in a list. After show, the created dialog rebinds the platform
 * buttons to those listeners, so a click no longer dismisses the dialog by itself. onCreate must
 * run before any setter, and create may run only once. Shortcut methods assemble a dialog with a
 * single OK button or a no/yes dialog.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

/**
 * A regular text message dialog with up to 3 buttons which are placed by the framework.
 */

public class DefaultDialogBuilderMessage
    extends AbsDefaultBuilder<DefaultDialogBuilderMessage, DialogMessage>
    implements
    DialogBuilderMessage<DefaultDialogBuilderMessage>, ContextContainer
{
    private AlertDialog.Builder mBuilder;
    private Context mContext;
    private DialogMessage mCreatedDialog;
    /**
     * Listeners in the order they were added; index i belongs to the i-th button, which is how the
     * rebinding after show finds them.
     */
    private List<OnClickListener> mClickListeners = new ArrayList<>();
    private int mButtonCount;

    @Override
    public void onCreate(Context context)
    {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
    }

    public Context getContext()
    {
        return mContext;
    }

    @Override
    public DialogMessage create()
    {
        if (mCreatedDialog != null)
        {
            throw new IllegalStateException("this implementation only allows to create once");
        }
        mCreatedDialog = new DialogMessage()
        {
            // Built from the builder state at create time, so builder calls made after create do
            // not reach this dialog.
            private AlertDialog dlg = mBuilder.create();

            {
                // Only a dismiss listener already set before create is wired here.
                if (mListenerOnDismiss != null)
                {
                    // o is the same object that create then stores in mCreatedDialog.
                    final DialogMessage o = this;
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            mListenerOnDismiss.onDismiss(o);
                        }
                    });
                }
            }

            @Override
            public DialogMessage show()
            {
                dlg.show();
                // Must come after dlg.show, because AlertDialog sets up its buttons only then;
                // getButton called earlier would return null and nothing would be rebound.
                fixBrokenDismissBehavior();
                return this;
            }

            /**
             * The AlertDialog dismisses whenever a button has been pressed. This replaces the click handlers of the
             * shown buttons, so that a button press only calls the registered listener and does not dismiss the
             * dialog by itself.
             */
            private void fixBrokenDismissBehavior()
            {
                // These slots match addButton, which puts the first button in the negative slot,
                // the second in the neutral slot and the third in the positive slot, so btn0 to
                // btn2 pair with list indices 0 to 2.
                Button btn0 = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button btn1 = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                Button btn2 = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // The size checks skip slots that have no listener; with two buttons, for example,
                // the positive slot is left as it is.
                if (btn0 != null && mClickListeners.size() >= 1)
                {
                    btn0.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The listener receives the wrapper and must call dismiss itself if
                            // the dialog should close.
                            mClickListeners.get(0).onClick(mCreatedDialog);
                        }
                    });
                }
                if (btn1 != null && mClickListeners.size() >= 2)
                {
                    btn1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            mClickListeners.get(1).onClick(mCreatedDialog);
                        }
                    });
                }
                if (btn2 != null && mClickListeners.size() >= 3)
                {
                    btn2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            mClickListeners.get(2).onClick(mCreatedDialog);
                        }
                    });
                }
            }

            @Override
            public DialogMessage dismiss()
            {
                dlg.dismiss();
                return this;
            }

            @Override
            public DialogMessage setTitle(CharSequence title)
            {
                dlg.setTitle(title);
                return this;
            }

            @Override
            public DialogMessage setTitle(int idTitle)
            {
                dlg.setTitle(idTitle);
                return this;
            }

            @Override
            public DialogMessage setMessage(CharSequence message)
            {
                throw new NotYetImplementedException();
            }

            @Override
            public DialogMessage setMessage(int idMessage)
            {
                throw new NotYetImplementedException();
            }

            @Override
            public void setOnDismissListener(final ListenerOnDismiss listener)
            {
                // A null listener is ignored, which keeps any listener attached earlier.
                if (listener != null)
                {
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            listener.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }
        };
        return mCreatedDialog;
    }

    @Override
    public DefaultDialogBuilderMessage setCancelable(boolean b)
    {
        mBuilder.setCancelable(b);
        return this;
    }

    @Override
    public DialogBuilderMessage setTitle(TextRes title)
    {
        // A null title is ignored; the CharSequence and id overloads below wrap their argument in
        // a TextRes and end up here, and setMessage follows the same pattern.
        if (title != null)
        {
            mBuilder.setTitle(title.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderMessage setTitle(CharSequence title)
    {
        return setTitle(TextRes.from(title));
    }

    @Override
    public DialogBuilderMessage setTitle(int idTitle)
    {
        return setTitle(TextRes.from(idTitle));
    }

    @Override
    public DialogBuilderMessage setMessage(TextRes message)
    {
        if (message != null)
        {
            mBuilder.setMessage(message.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderMessage setMessage(CharSequence message)
    {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogBuilderMessage setMessage(int idMessage)
    {
        return setMessage(TextRes.from(idMessage));
    }

    @Override
    public DialogBuilderMessage setView(View view)
    {
        if (view != null)
        {
            mBuilder.setView(view);
        }
        return this;
    }

    @Override
    public DialogBuilderMessage addButton(TextRes text, final OnClickListener listener)
    {
        // The limit is checked before the listener is stored, so a fourth call leaves both the
        // list and the counter unchanged.
        if (mButtonCount == 3)
        {
            throw new IllegalArgumentException("This implementation does only supports up to 3 buttons. " +
                "Use a different implementation if you need more");
        }
        // Stored before the slot is chosen; after the increment below, the list holds mButtonCount
        // entries.
        mClickListeners.add(listener);
        if (mButtonCount == 0)
        {
            mBuilder.setNegativeButton(text.getText(getContext()), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // Once show has rebound the button, its click handler no longer reaches this
                    // callback; the same listener is then called from the stored list instead.
                    listener.onClick(mCreatedDialog);
                }
            });
        }
        else if (mButtonCount == 1)
        {
            mBuilder.setNeutralButton(text.getText(getContext()), new DialogInterface.OnClickListener()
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
            mBuilder.setPositiveButton(text.getText(getContext()), new DialogInterface.OnClickListener()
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

    @Override
    public DialogBuilderMessage addButton(CharSequence text, OnClickListener listener)
    {
        return addButton(TextRes.from(text), listener);
    }

    @Override
    public DialogBuilderMessage addButton(int idText, OnClickListener listener)
    {
        return addButton(TextRes.from(idText), listener);
    }

    @Override
    public DialogBuilderMessage addButtonOk(OnClickListener listener)
    {
        // Shortcuts that add a button with platform text; like every addButton call, each takes
        // the next free slot, so addButtonOk called first lands in the negative slot.
        return addButton(TextRes.from(android.R.string.ok), listener);
    }

    @Override
    public DialogBuilderMessage addButtonCancel(OnClickListener listener)
    {
        return addButton(TextRes.from(android.R.string.cancel), listener);
    }

    @Override
    public DialogBuilderMessage addButtonYes(OnClickListener listener)
    {
        return addButton(TextRes.from(android.R.string.yes), listener);
    }

    @Override
    public DialogBuilderMessage addButtonNo(OnClickListener listener)
    {
        return addButton(TextRes.from(android.R.string.no), listener);
    }

    @Override
    public DialogMessage createMessageDialog(TextRes title, TextRes msg)
    {
        // The OK listener dismisses explicitly because the rebinding after show removes the
        // platform's own dismiss on click.
        return setTitle(title).setMessage(msg).addButton(TextRes.from(android.R.string.ok), new OnClickListener()
        {
            @Override
            public void onClick(Dialog dialog)
            {
                dialog.dismiss();
            }
        }).create();
    }

    @Override
    public DialogMessage createYesNoDialog(TextRes title, TextRes msg, OnClickListener yesListener,
                                           OnClickListener noListener)
    {
        // Only swaps the listener arguments; the no button is still added first.
        return createNoYesDialog(title, msg, noListener, yesListener);
    }

    @Override
    public DialogMessage createNoYesDialog(TextRes title, TextRes msg, OnClickListener noListener,
                                           OnClickListener yesListener)
    {
        // No goes into the negative slot and yes into the neutral slot; setCancelable(false) stops
        // back presses and outside taps from closing the dialog, so closing is left to the
        // listeners or a dismiss call.
        return (DialogMessage) setTitle(title).
            setMessage(msg).
            addButton(TextRes.from(android.R.string.no), noListener).
            addButton(TextRes.from(android.R.string.yes), yesListener).
            setCancelable(false).
            create();
    }
}

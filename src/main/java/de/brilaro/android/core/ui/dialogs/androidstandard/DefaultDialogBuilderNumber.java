/*
 * Builds a dialog that shows a NumberPicker by delegating to a content-dialog builder. Title and
 * anchor setters pass straight through to that builder, while range, start value, wrapping and the
 * value-change listener are kept in fields. create builds a new picker from those fields and hands
 * it to the content builder as the dialog's view. It then wraps the resulting content dialog,
 * passing show, dismiss and dismiss listeners on to it and reading the value back from the picker.
 * onCreate must run first, because it creates the delegate.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderNumber;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogNumber;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.core.lang.NotYetImplementedException;

public class DefaultDialogBuilderNumber
    extends AbsDefaultBuilder<DefaultDialogBuilderNumber, DialogNumber>
    implements
    DialogBuilderNumber<DefaultDialogBuilderNumber>, ContextContainer
{
    /**
     * Null until onCreate runs; getContext and every pass-through setter rely on it.
     */
    private DefaultDialogBuilderContent mBuilderContent;
    private DialogBuilderNumber.ListenerOnValueChanged mListenerOnValueChanged;
    /**
     * With these defaults the picker starts at 0, runs from 0 up to Integer.MAX_VALUE and asks for
     * wrapping.
     */
    private int mMinValue = 0;
    private int mMaxValue = Integer.MAX_VALUE;
    private int mValue = 0;
    private boolean mWrapSelectorWheel = true;

    @Override
    public void onCreate(Context context)
    {
        mBuilderContent = new DefaultDialogBuilderContent();
        mBuilderContent.onCreate(context);
    }

    @Override
    public Context getContext()
    {
        return mBuilderContent.getContext();
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(TextRes title)
    {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(CharSequence title)
    {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(int idTitle)
    {
        mBuilderContent.setTitle(idTitle);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setAnchor(View view)
    {
        mBuilderContent.setAnchor(view);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setAnchor(View view, LocToAnchor locToAnchor)
    {
        mBuilderContent.setAnchor(view, locToAnchor);
        return this;
    }

    @Override
    public DialogBuilderNumber setMinValue(int minValue)
    {
        // Only stored here; the range, value, listener and wrap setters take effect when create
        // builds the picker.
        mMinValue = minValue;
        return this;
    }

    @Override
    public DialogBuilderNumber setMaxValue(int maxValue)
    {
        mMaxValue = maxValue;
        return this;
    }

    @Override
    public DialogBuilderNumber setValue(int value)
    {
        mValue = value;
        return this;
    }

    @Override
    public DialogBuilderNumber setListenerOnValueChanged(DialogBuilderNumber.ListenerOnValueChanged l)
    {
        mListenerOnValueChanged = l;
        return this;
    }

    @Override
    public DialogBuilderNumber setWrapSelectorWheel(boolean wrapSelectorWheel)
    {
        mWrapSelectorWheel = wrapSelectorWheel;
        return this;
    }

    @Override
    @SuppressLint("NewApi")
    public DialogNumber create()
    {
        // Unlike the message builders, this has no once-only guard; each call builds a new picker
        // and calls create on the same content builder again.
        return new DialogNumber()
        {
            NumberPicker mNumberPicker = new NumberPicker(mBuilderContent.getContext());
            DialogContent dialogContent;

            {
                // The range is set first, then wrapping and value: NumberPicker's range setters
                // reset its wrap flag and its value setter works against the range, so this order
                // lets the stored settings take effect.
                mNumberPicker.setMinValue(mMinValue);
                mNumberPicker.setMaxValue(mMaxValue);
                mNumberPicker.setWrapSelectorWheel(mWrapSelectorWheel);
                mNumberPicker.setValue(mValue);
                if (mListenerOnValueChanged != null)
                {
                    // The listener receives this wrapper, not the NumberPicker, together with the
                    // old and new values.
                    final DialogNumber o = this;
                    mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                    {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal)
                        {
                            mListenerOnValueChanged.onValueChanged(o, oldVal, newVal);
                        }
                    });
                }

                mBuilderContent.setContent(mNumberPicker);
                // Passes 90 dip, converted to pixels, together with WRAP_CONTENT as the layout
                // sizes given to the content builder.
                mBuilderContent.setLayoutParams(UIProperties.dipToPix(90.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialogContent = mBuilderContent.create();
                // Runs after dialogContent is built, because setOnDismissListener passes the
                // listener on to it and needs it to be non-null.
                if (mListenerOnDismiss != null)
                {
                    setOnDismissListener(mListenerOnDismiss);
                }
            }

            @Override
            public DialogNumber show()
            {
                dialogContent.show();
                return this;
            }

            @Override
            public DialogNumber dismiss()
            {
                dialogContent.dismiss();
                return this;
            }

            @Override
            public void setOnDismissListener(final ListenerOnDismiss<DialogNumber> listener)
            {
                final DialogNumber o = this;
                // Wraps the listener so that it receives this number dialog rather than the inner
                // content dialog.
                dialogContent.setOnDismissListener(new ListenerOnDismiss<DialogContent>()
                {
                    @Override
                    public void onDismiss(DialogContent dlg)
                    {
                        listener.onDismiss(o);
                    }
                });
            }

            @Override
            public int getValue()
            {
                // Reads the picker's current value, so the result reflects any scrolling done
                // since show.
                return mNumberPicker.getValue();
            }
        };

    }

    @Override
    public DefaultDialogBuilderNumber setCancelable(boolean b)
    {
        throw new NotYetImplementedException();
    }
}

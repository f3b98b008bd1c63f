package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderNumber;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderProgress;
import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;

import java.util.concurrent.Future;

/**
 * This Class represents the Factory for Dialogs.
 * It also offers a simple way to show often used Dialogs.
 */
public class DialogBuilderFactory {

    /**
     * Created eagerly when the class is loaded, so getInstance never returns null. The registered
     * builder classes live in this one instance and apply to every later builder request in the
     * process.
     */
    private static final DialogBuilderFactory sInstance = new DialogBuilderFactory();
    private Class<? extends DialogBuilderMessage> mDialogBuilderMessage = DefaultDialogBuilderMessage.class;
    private Class<? extends DialogBuilderError> mDialogBuilderError = DefaultDialogBuilderError.class;
    private Class<? extends DialogBuilderProgress> mDialogBuilderProgress = DefaultDialogBuilderProgress.class;
    private Class<? extends DialogBuilderContent> mDialogBuilderContent = DefaultDialogBuilderContent.class;
    /**
     * The default comes from the views library; newDialogBuilderArray fails if it is set to null.
     */
    private Class<? extends DialogBuilderArray> mDialogBuilderArray = DefaultDialogBuilderArray.class;
    private Class<? extends DialogBuilderNumber> mDialogBuilderNumber = DefaultDialogBuilderNumber.class;

    /**
     * Private so that sInstance stays the only instance; use getInstance.
     */
    private DialogBuilderFactory() {

    }

    /**
     * Returns a new DialogBuilderContent object.
     *
     * @return DialogBuilderContent Object.
     */
    public DialogBuilderContent newDialogBuilderContent(Context context) {
        try {
            // Reflective creation needs an accessible no-argument constructor. A fresh builder is
            // created on every call and never reused.
            DialogBuilderContent builder = mDialogBuilderContent.newInstance();
            // Only builders implementing ContextContainer receive the context; any other
            // implementation never sees it.
            if (builder instanceof ContextContainer)
                ((ContextContainer) builder).onCreate(context);
            return builder;
        } catch (Exception e) {
            // Any failure, such as a missing constructor, an abstract class, or an exception from
            // the constructor or onCreate, reaches the caller as an unchecked RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new DialogBuilderMessage object.
     *
     * @return DialogBuilderMessage Object.
     */
    public DialogBuilderMessage newDialogBuilderMessage(Context context) {
        try {
            DialogBuilderMessage builder = mDialogBuilderMessage.newInstance();
            if (builder instanceof ContextContainer)
                ((ContextContainer) builder).onCreate(context);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new DialogBuilderError object.
     *
     * @return DialogBuilderError Object.
     */
    public DialogBuilderError newDialogBuilderError(Context context) {
        try {
            DialogBuilderError builder = mDialogBuilderError.newInstance();
            if (builder instanceof ContextContainer)
                ((ContextContainer) builder).onCreate(context);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new DialogBuilderProgress object.
     *
     * @return DialogBuilderProgress Object.
     */
    public DialogBuilderProgress newDialogBuilderProgress(Context context) {
        try {
            DialogBuilderProgress builder = mDialogBuilderProgress.newInstance();
            if (builder instanceof ContextContainer)
                ((ContextContainer) builder).onCreate(context);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new DialogBuilderArray object, by default a DefaultDialogBuilderArray of the views
     * library.
     *
     * @return DialogBuilderArray Object.
     */
    public DialogBuilderArray newDialogBuilderArray(Context context) {
        try {
            // Thrown inside the try block, so the caller gets a RuntimeException whose cause is
            // this NullPointerException.
            if (mDialogBuilderArray == null)
                throw new NullPointerException(
                        "You can find an implementation here: de.brilaro.android.views.dialogs.DefaultDialogBuilderArray");

            DialogBuilderArray builder = mDialogBuilderArray.newInstance();
            if (builder instanceof ContextContainer)
                ((ContextContainer) builder).onCreate(context);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new DialogBuilderNumber object.
     *
     * @return DialogBuilderNumber Object.
     */
    public DialogBuilderNumber newDialogBuilderNumber(Context context) {
        try {
            DialogBuilderNumber builder = mDialogBuilderNumber.newInstance();
            if (builder instanceof ContextContainer)
                ((ContextContainer) builder).onCreate(context);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets a new Class for the DialogBuilderMessage. It must be a subclass of the
     * DialogBuilderMessage and its Constructor must have no Parameters.
     *
     * @param dialogBuilderMessageClass Provide the Class Object
     */
    public void setDialogBuilderMessage(
            Class<? extends DialogBuilderMessage> dialogBuilderMessageClass) {
        // Not checked here; a null or unusable class only fails on the next
        // newDialogBuilderMessage call. Builders created earlier keep their class.
        mDialogBuilderMessage = dialogBuilderMessageClass;
    }

    /**
     * Sets a new Class for the DialogBuilderError. It must be a subclass of the
     * DialogBuilderError and its Constructor must have no Parameters.
     *
     * @param dialogBuilderErrorClass Provide the Class Object
     */
    public void setDialogBuilderError(
            Class<? extends DialogBuilderError> dialogBuilderErrorClass) {
        mDialogBuilderError = dialogBuilderErrorClass;
    }

    /**
     * Sets a new Class for the DialogBuilderProgress. It must be a subclass of the
     * DialogBuilderProgress and its Constructor must have no Parameters.
     *
     * @param dialogBuilderProgressClass Provide the Class Object
     */
    public void setDialogBuilderProgress(
            Class<? extends DialogBuilderProgress> dialogBuilderProgressClass) {
        mDialogBuilderProgress = dialogBuilderProgressClass;
    }

    /**
     * Sets a new Class for the DialogBuilderContent. It must be a subclass of the
     * DialogBuilderContent and its Constructor must have no Parameters.
     *
     * @param dialogBuilderContentClass Provide the Class Object
     */
    public void setDialogBuilderContent(
            Class<? extends DialogBuilderContent> dialogBuilderContentClass) {
        mDialogBuilderContent = dialogBuilderContentClass;
    }

    /**
     * Sets a new Class for the DialogBuilderArray. It must be a subclass of the
     * DialogBuilderArray and its Constructor must have no Parameters.
     *
     * @param dialogBuilderArrayClass Provide the Class Object
     */
    public void setDialogBuilderArray(
            Class<? extends DialogBuilderArray> dialogBuilderArrayClass) {
        mDialogBuilderArray = dialogBuilderArrayClass;
    }

    /**
     * Sets a new Class for the DialogBuilderNumber. It must be a subclass of the
     * DialogBuilderNumber and its Constructor must have no Parameters.
     *
     * @param dialogBuilderNumberClass Provide the Class Object
     */
    public void setDialogBuilderNumber(
            Class<? extends DialogBuilderNumber> dialogBuilderNumberClass) {
        mDialogBuilderNumber = dialogBuilderNumberClass;
    }

    /**
     * Returns the DialogBuilderFactory object.
     *
     * @return DialogBuilderFactory Object.
     */
    public static DialogBuilderFactory getInstance() {
        return sInstance;
    }

    /**
     * Shows a message Dialog with the given title and message.
     */
    public static Dialog showMessageDialog(Context context, TextRes title, TextRes msg) {
        // Builds a fresh message builder and shows the dialog at once; the shown dialog is
        // returned so the caller can dismiss it later.
        return getInstance().newDialogBuilderMessage(context).createMessageDialog(title, msg).show();
    }

    /**
     * Shows an error Dialog for the given Throwable.
     *
     * @param context   for resources e.g. Application Context
     * @param title     the title text
     * @param msg       the message text
     * @param throwable the Throwable to display
     * @param payload   additional payload for the throwable
     */
    public static Dialog showErrorDialog(Context context, TextRes title, TextRes msg, Throwable throwable, Object payload) {
        return getInstance().newDialogBuilderError(context).createErrorDialog(title, msg, throwable, payload).show();
    }


    /**
     * Shows an error Dialog for the given Throwable.
     *
     * @param context   for resources e.g. Application Context
     * @param throwable the Throwable to display
     */
    public static Dialog showErrorDialog(Context context, Throwable throwable) {
        return getInstance().newDialogBuilderError(context).createErrorDialog(throwable).show();
    }

    /**
     * Shows a Dialog with a no and a yes button.
     *
     * @deprecated use {@link #showNoYesDialog(Context, TextRes, TextRes, OnClickListener, OnClickListener)}
     */
    @Deprecated
    public static Dialog showYesNoDialog(Context context, TextRes title, TextRes msg, OnClickListener onYesListener, OnClickListener onNoListener) {
        // The deprecated yes-then-no argument order is swapped here to match showNoYesDialog,
        // which takes the no listener first.
        return showNoYesDialog(context, title, msg, onNoListener, onYesListener);
    }

    /**
     * Shows a Dialog with a no and a yes button.
     */
    public static Dialog showNoYesDialog(Context context, TextRes header, TextRes message, OnClickListener onNoListener, OnClickListener onYesListener) {
        // The no listener comes before the yes listener, matching the method name.
        return getInstance().newDialogBuilderMessage(context).createNoYesDialog(header, message, onNoListener, onYesListener).show();
    }

    public static DialogProgress showProgressDialog(Context context, TextRes title, TextRes message, Future<?> future) {
        // The future is handed to the progress builder as is; how it ties the dialog to the task
        // depends on the registered DialogBuilderProgress.
        return getInstance().newDialogBuilderProgress(context).createProgressDialog(title, message, future).show();
    }

}

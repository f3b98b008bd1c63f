package de.brilaro.android.core.ui.dialogs;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builder for dialogs whose body is an arbitrary view rather than only a message and buttons.
 * Instances come from DialogBuilderFactory.newDialogBuilderContent, which creates a
 * DefaultDialogBuilderContent unless another class was registered with setDialogBuilderContent.
 * Every setter and addButton variant returns this builder type so calls can be chained, and
 * create() produces a DialogContent. The two addButton overloads differ only in the listener type:
 * a plain View.OnClickListener or this package's OnClickListener. setContentWeight expects a value
 * of 0 or more and may be ignored when the view is too large to fit. setHasUserInput refers to the
 * view given to setContent. setLayoutParams takes the width first, then the height.
 */
public interface DialogBuilderContent extends DialogBuilder {
    /**
     * <p/>
     * Add a new <code>Button</code> to the dialog.
     *
     * @param buttonTextRes Provide the button text.
     * @param onClickListener Provide the click listener for the button.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButton(TextRes buttonTextRes, View.OnClickListener onClickListener);

    /**
     * <p/>
     * Add a new <code>Button</code> to the dialog.
     *
     * @param buttonTextRes Provide the button text.
     * @param onClickListener Provide the click listener for the button.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButton(TextRes buttonTextRes, OnClickListener onClickListener);

    /**
     * <p/>
     * Adds an ok button to the dialog.
     *
     * @param onClickListener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButtonOk(OnClickListener onClickListener);

    /**
     * <p/>
     * Adds a cancel button to the dialog.
     *
     * @param onClickListener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButtonCancel(OnClickListener onClickListener);

    /**
     * <p/>
     * Adds a next button to the dialog.
     *
     * @param onClickListener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButtonNext(OnClickListener onClickListener);

    /**
     * <p/>
     * Adds a back button to the dialog.
     *
     * @param onClickListener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButtonBack(OnClickListener onClickListener);

    /**
     * <p/>
     * Adds a yes button to the dialog.
     *
     * @param onClickListener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButtonYes(OnClickListener onClickListener);

    /**
     * <p/>
     * Adds a no button to the dialog.
     *
     * @param onClickListener Provide a listener.
     * @return DialogBuilder object.
     */
    DialogBuilderContent addButtonNo(OnClickListener onClickListener);

    /**
     * <p/>
     * Creates a Dialog with the current parameters.
     *
     * @return Dialog object.
     */
    DialogContent create();

    /**
     * <p/>
     * Sets the dialog title.
     *
     * @param titleTextRes Title text resource.
     * @return Dialog Builder object.
     */
    DialogBuilderContent setTitle(int titleTextRes);

    /**
     * <p/>
     * Sets the dialog title
     *
     * @param titleTextRes the title text
     */
    DialogBuilderContent setTitle(TextRes titleTextRes);

    /**
     * <p/>
     * Sets the dialog title
     *
     * @param titleText the title text
     */
    DialogBuilderContent setTitle(CharSequence titleText);

    /**
     * <p/>
     * Sets the source view for the popup. The content view shall show a marker or point on the
     * corresponding location.
     *
     * @param anchor the source view
     */
    DialogBuilderContent setAnchor(View anchor);

    /**
     * <p/>
     * Sets the source view for the popup. The content view shall show a marker or point on the
     * corresponding location.
     *
     * @param anchor the source view
     * @param locToAnchor where is the center of the view compared to the anchor
     */
    DialogBuilderContent setAnchor(View anchor, LocToAnchor locToAnchor);

    /**
     * <p/>
     * set the content view for the dialog.
     *
     * @param view Provide the content view.
     * @return DialogBuilder object.
     */
    DialogBuilderContent setContent(View view);

    /**
     * <p/>
     * Sets the custom view for the dialog.
     *
     * @param view Provide the custom view.
     * @return DialogBuilder object.
     */
    DialogBuilderContent setContent(View view, ViewGroup.LayoutParams layoutParams);

    /**
     * <p/>
     * The weight of the main content or appropriate implementation for the given view. This can be ignored
     * if the view is too large to fit.
     *
     * @param weight 0..n
     * @return DialogBuilder object.
     */
    DialogBuilderContent setContentWeight(float weight);

    /**
     * Marks whether the content set via setContent(View view) accepts user input.
     *
     * @param hasUserInput true if the content accepts user input
     */
    DialogBuilderContent setHasUserInput(boolean hasUserInput);

    /**
     * Sets the width and height of the dialog.
     */
    DialogBuilderContent setLayoutParams(int aWidth, int aHeight);

}

/*
 * A Dialog whose view and lifecycle are handed to an IFragmentDialogContent supplied by the
 * subclass. Each constructor calls init, which creates the content and, unless lazy mode is on,
 * its view. In lazy mode show builds the view on first use, and show always notifies the content
 * before the dialog appears.
 */
package de.brilaro.android.core.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbsFragmentDialog extends Dialog implements IFragmentDialog {

    private IFragmentDialogContent mContent;
    private boolean mLazyCreateContentView;
    private View mContentView;
    private boolean mCancelOnTouchOutside;

    /**
     * @see android.app.Dialog#Dialog(android.content.Context,
     * boolean, android.content.DialogInterface.OnCancelListener)
     */
    public AbsFragmentDialog(Context context, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * @see android.app.Dialog#Dialog(android.content.Context, int)
     */
    public AbsFragmentDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    /**
     * @see android.app.Dialog#Dialog(android.content.Context)
     */
    public AbsFragmentDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Runs inside the Dialog constructor, before any subclass field initializer or constructor
     * body, so createContent and the content's onCreate must not rely on subclass state. Lazy mode
     * can only be on here if one of them called setLazyCreateContentView.
     */
    private void init() {
        mContent = createContent();
        mContent.onCreate(this);

        if (!mLazyCreateContentView) {
            mContentView = mContent.createContentView(this);
            setContentView(mContentView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean isCanceledOnTouchOutside() {
        return mCancelOnTouchOutside;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // Keeps its own copy because isCanceledOnTouchOutside reads this field, which stays false
        // until this setter runs.
        mCancelOnTouchOutside = cancel;
    }

    protected abstract IFragmentDialogContent createContent();

    protected void setLazyCreateContentView(boolean lazy) {
        mLazyCreateContentView = lazy;
    }

    /**
     * Dismisses the dialog immediately, calling onBeforeDismiss() and onAfterDismiss()
     * of the content around it. A plain ::dismiss() only requests the dismissal
     * via mContent.onDismissRequested().
     *
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismissNow() {
        mContent.onBeforeDismiss(this);
        super.dismiss();
        mContent.onAfterDismiss(this);
    }

    @Override
    public void dismiss() {
        mContent.onDismissRequested(this);
    }

    @Override
    public void show() {
        // The null check means the view is built only on the first show in lazy mode; later shows
        // reuse it.
        if (mContentView == null && mLazyCreateContentView) {

            mContentView = mContent.createContentView(this);
            setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // onBeforeShow runs on every show, before the dialog becomes visible.
        mContent.onBeforeShow(this);

        super.show();
    }

}

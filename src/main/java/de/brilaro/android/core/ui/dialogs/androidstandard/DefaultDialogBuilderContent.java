/*
 * Builds dialogs that show a caller's content view, with an optional title header and a row of
 * buttons. The setters store their values in fields, and create() reads them to build one of three
 * implementations. With user input set, it builds a full-screen-flagged android.app.Dialog inside
 * a ScrollView that re-measures itself on configuration changes. With an anchor view, it builds a
 * PopupWindow placed next to that view; otherwise it builds a plain android.app.Dialog. Each one
 * wraps a ViewGroupButtons, which stacks title, header line, content, footer line and button bar
 * and sizes them in its own measure pass. Configure everything before create(), which may run only
 * once.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.ModActEventDispatcher;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.core.lang.NotYetImplementedException;

/**
 * Dialog creation API
 *
 */
public class DefaultDialogBuilderContent extends AbsDefaultBuilder implements DialogBuilderContent, ContextContainer
{
    /**
     * Set by onCreate; every view, button and dialog built here uses it, so onCreate must come
     * first.
     */
    private Context mContext;
    /**
     * Created by the first addButton call and null until then; ViewGroupButtons adds a footer only
     * when this has children.
     */
    private LinearLayout mButtonBar;
    /**
     * Null means ViewGroupButtons adds no title and no header line.
     */
    private TextRes mTitle;
    /**
     * Must be set before create: ViewGroupButtons adds, measures and lays it out with no null
     * check.
     */
    private View mContentView;
    /**
     * A non-null anchor selects the PopupWindow variant, but only when mHasUserInput is false.
     */
    private View mAnchor;
    /**
     * Set to true by onCreate; both android.app.Dialog variants use it for back-key cancel and
     * outside-touch cancel, while the PopupWindow variant never reads it.
     */
    private boolean mCancelable;
    /**
     * Takes precedence over mAnchor in create.
     */
    private boolean mHasUserInput;
    /**
     * Null until create; it guards against a second create and is the value handed to dismiss and
     * click listeners.
     */
    private DialogContent mCreatedDialog;
    private LocToAnchor mLocToAnchor = LocToAnchor.BELOW_ANCHOR;
    /**
     * These two are read only by the PopupWindow variant; the other two variants size themselves
     * by measuring.
     */
    private int mLayoutParamsWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mLayoutParamsHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Fraction of the display width open to the user-input dialog, e.g. a 1080 px wide display
     * with 0.9 allows at most 972 px.
     */
    private float mMaxContentWeight = 1f;

    /**
     * Besides storing the context, resets cancelable to true, so a setCancelable call made before
     * onCreate is lost.
     */
    @Override
    public void onCreate(Context context)
    {
        mContext = context;
        mCancelable = true;
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    @Override
    public DefaultDialogBuilderContent setTitle(TextRes textRes)
    {
        mTitle = textRes;
        return this;
    }

    /**
     * Only fixMatchParent in the user-input variant reads this value.
     */
    @Override
    public DialogBuilderContent setContentWeight(float f)
    {
        mMaxContentWeight = f;
        return this;
    }

    /**
     * Both convenience overloads wrap their argument with TextRes.from and store it through
     * setTitle(TextRes).
     */
    @Override
    public DefaultDialogBuilderContent setTitle(CharSequence charSequence)
    {
        return setTitle(TextRes.from(charSequence));
    }

    @Override
    public DefaultDialogBuilderContent setTitle(int idTitle)
    {
        return setTitle(TextRes.from(idTitle));
    }

    @Override
    public DialogBuilderContent setContent(View view)
    {
        mContentView = view;
        return this;
    }

    /**
     * The params are attached at once; ViewGroupButtons and fixMatchParent later check whether
     * their width is WRAP_CONTENT or FILL_PARENT.
     */
    @Override
    public DialogBuilderContent setContent(View view, ViewGroup.LayoutParams layoutParams)
    {
        mContentView = view;
        view.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * Keeps the position chosen before, which is BELOW_ANCHOR unless set otherwise.
     */
    @Override
    public DialogBuilderContent setAnchor(View view)
    {
        mAnchor = view;
        return this;
    }

    @Override
    public DialogBuilderContent setAnchor(View view, LocToAnchor position)
    {
        mAnchor = view;
        mLocToAnchor = position;
        return this;
    }

    @Override
    public DialogBuilderContent setLayoutParams(int layoutWidth, int layoutHeight)
    {
        mLayoutParamsWidth = layoutWidth;
        mLayoutParamsHeight = layoutHeight;

        return this;
    }

    /**
     * The choice runs in a fixed order: user input, then anchor, then plain. A builder with both
     * an anchor and setHasUserInput(true) gets the full-screen-flagged dialog, and the anchor is
     * ignored.
     */
    @Override
    public DialogContent create()
    {
        // Each variant builds its views in an instance initializer, so a second create would build
        // new views around the same content view.
        if (mCreatedDialog != null)
        {
            throw new IllegalStateException("this dialog can be created only once");
        }

        if (mHasUserInput)
        {
            mCreatedDialog = createDlgFromTop();
        } else
        {
            if (mAnchor != null)
            {
                mCreatedDialog = createDlgWithAnchor();
            } else
            {
                mCreatedDialog = createDlg();
            }
        }

        return mCreatedDialog;
    }

    /**
     * Creates a dialog based on the PopupWindow class which is fixed to the given anchor location
     *
     * @return The dialog element
     */
    private DialogContent createDlgWithAnchor()
    {
        // The initializer runs while create() runs, so the title, content, buttons and layout
        // values must already be set.
        mCreatedDialog = new DialogContent()
        {
            private PopupWindow mDlg = new PopupWindow(mContext);

            {
                mDlg.setContentView(new ViewGroupButtons(mContext));
                mDlg.setTouchable(true);
                // The two values go to setWindowLayoutMode, and only explicit pixel sizes are also
                // passed to setWidth/setHeight. For example, setLayoutParams(400, WRAP_CONTENT)
                // gives setWidth(400) and leaves the height to wrap.
                mDlg.setWindowLayoutMode(mLayoutParamsWidth, mLayoutParamsHeight);

                if (mLayoutParamsWidth != ViewGroup.LayoutParams.WRAP_CONTENT
                        && mLayoutParamsWidth != ViewGroup.LayoutParams.FILL_PARENT)
                {
                    mDlg.setWidth(mLayoutParamsWidth);
                }
                if (mLayoutParamsHeight != ViewGroup.LayoutParams.WRAP_CONTENT
                        && mLayoutParamsHeight != ViewGroup.LayoutParams.FILL_PARENT)
                {
                    mDlg.setHeight(mLayoutParamsHeight);
                }

                // Outside touches dismiss the popup, and being focusable lets it receive key
                // events such as the back key handled below.
                mDlg.setOutsideTouchable(true);
                mDlg.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
                mDlg.setFocusable(true);

                // Lets the soft keyboard be used with input fields inside the popup.
                mDlg.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

                // Any KEYCODE_BACK event dismisses the popup and is reported as consumed; other
                // keys pass through.
                mDlg.getContentView().setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
                    {
                        boolean isConsumed = false;

                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            mDlg.dismiss();
                            isConsumed = true;
                        }
                        return isConsumed;
                    }
                });

                // Uses the dismiss listener held by the base builder at creation time; a later
                // setOnDismissListener call replaces it.
                if (mListenerOnDismiss != null)
                {
                    mDlg.setOnDismissListener(new PopupWindow.OnDismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            mListenerOnDismiss.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }

            @Override
            public DialogContent show()
            {
                switch (mLocToAnchor)
                {
                    case BELOW_ANCHOR:
                        mDlg.showAsDropDown(mAnchor);
                        break;

                    // With BOTTOM|RIGHT gravity, the offsets count from the bottom and right
                    // edges, so the popup's right edge lines up with the anchor's right edge and
                    // its bottom with the anchor's top. Example: root 1080x1920 with an anchor at
                    // (800,1500) sized 200x100 gives xPos=80 and yPos=420. The popup's bottom then
                    // sits at y=1500 and its right edge at x=1000.
                    case ABOVE_ANCHOR:
                    {
                        //diese formel erzeugt die "wahren" relativen koordinaten
                        int[] mLoc = new int[2];
                        mAnchor.getLocationOnScreen(mLoc);
                        View v = mAnchor.getRootView();

                        int xPos = v.getWidth() - mLoc[0] - mAnchor.getWidth();
                        int yPos = v.getHeight() - mLoc[1];
                        mDlg.showAtLocation(mAnchor, Gravity.BOTTOM | Gravity.RIGHT, xPos, yPos);
                    }
                    break;

                    case LEFT_OF_ANCHOR:
                    case RIGHT_OF_ANCHOR:
                        throw new NotYetImplementedException();
                }

                return this;
            }

            @Override
            public DialogContent dismiss()
            {
                mDlg.dismiss();
                return this;
            }

            // Replaces any listener registered during creation; the callback receives the built
            // dialog, not the PopupWindow.
            @Override
            public void setOnDismissListener(final Dialog.ListenerOnDismiss listener)
            {
                mDlg.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        listener.onDismiss(mCreatedDialog);
                    }
                });
            }
        };

        return mCreatedDialog;
    }

    /**
     * Creates a screen covering dialog based on the activitys window context
     *
     * @return The Dialog Element
     */
    private DialogContent createDlgFromTop()
    {
        // Wraps the content in a ScrollView, so tall content scrolls instead of being cut off.
        mCreatedDialog = new DialogContent()
        {
            // Registered in show and unregistered in dismiss; on a configuration change such as
            // rotation, it recomputes the window width for the new display size.
            private ModActEventDispatcher.IActivityEventCallback mActivityEvents = new ModActEventDispatcher.ActivityEventCallback()
            {
                @Override
                public void onActivityConfigurationChanged(ActivityModuleManager moduleManager, Configuration newConfig)
                {
                    fixMatchParent();
                }
            };
            private android.app.Dialog mDlg = new android.app.Dialog(mContext);
            private View mAssembledContentView;

            {
                // Android requires window features to be requested before any content is set, so
                // this must stay ahead of setContentView.
                mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // With ADJUST_RESIZE the window shrinks when the keyboard opens, and the
                // ScrollView keeps the content reachable.
                mDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ScrollView sv = new ScrollView(mContext);
                sv.setFocusable(true);

                // Kept in a field because fixMatchParent measures this view again after show and
                // after each configuration change.
                mAssembledContentView = new ViewGroupButtons(mContext);
                sv.addView(mAssembledContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mDlg.setContentView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mDlg.setCancelable(mCancelable);
                mDlg.setCanceledOnTouchOutside(mCancelable);
                // Hides the status bar while the dialog is on screen.
                mDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (mListenerOnDismiss != null)
                {
                    mDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            mListenerOnDismiss.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }

            // Calls show first so the window and its decor view exist before fixMatchParent reads
            // their padding and attributes.
            @Override
            public DialogContent show()
            {
                mDlg.show();
                ModActEventDispatcher.register(mContext, mActivityEvents, false);
                fixMatchParent();
                return this;
            }

            // Computes the window width from the content instead of relying on the dialog's
            // default. Example: a 1080 px display with weight 0.8 gives maxWidth 864, and decor
            // padding of 16+16 leaves at most 832 for the content. If the content measures 600,
            // lp.width becomes 632.
            private void fixMatchParent()
            {
                Display display = mDlg.getWindow().getWindowManager().getDefaultDisplay();

                int maxWidth = (int) (display.getWidth() * mMaxContentWeight);
                int maxHeight = display.getHeight();

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copies the current attributes so only width and dimAmount change; height and the
                // other fields stay as the window had them.
                lp.copyFrom(mDlg.getWindow().getAttributes());

                //wir messen das AssembledContentView, nicht das contentView, denn diese Methode wird erneut aufgerufen
                //beim umschalten der Orientierung

                View contentView = mContentView;

                // Decor padding is taken off the limits before measuring and added back to the
                // width below, because the window width includes it.
                int paddingWidth = mDlg.getWindow().getDecorView().getPaddingLeft() + mDlg.getWindow().getDecorView().getPaddingRight();
                int paddingHeight = mDlg.getWindow().getDecorView().getPaddingTop() + mDlg.getWindow().getDecorView().getPaddingBottom();

                // A FILL_PARENT content width is measured EXACTLY at the full allowed width, so
                // the dialog spans maxWidth. WRAP_CONTENT, no params or an explicit pixel width
                // measure AT_MOST, so the dialog wraps narrower content. Heights are always
                // AT_MOST.
                if (contentView.getLayoutParams() != null && contentView.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT)
                {
                    if (contentView.getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT)
                    {
                        mAssembledContentView.measure(
                                View.MeasureSpec.makeMeasureSpec(maxWidth - paddingWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(maxHeight - paddingHeight, View.MeasureSpec.AT_MOST)
                        );

                        View.MeasureSpec.makeMeasureSpec(mAssembledContentView.getMeasuredWidth() + paddingWidth, View.MeasureSpec.EXACTLY);
                    } else
                    {
                        mAssembledContentView.measure(
                                View.MeasureSpec.makeMeasureSpec(maxWidth - paddingWidth, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(maxHeight - paddingHeight, View.MeasureSpec.AT_MOST));
                    }

                } else
                {
                    mAssembledContentView.measure(
                            View.MeasureSpec.makeMeasureSpec(maxWidth - paddingWidth, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(maxHeight - paddingHeight, View.MeasureSpec.AT_MOST));

                    View.MeasureSpec.makeMeasureSpec(mAssembledContentView.getMeasuredWidth() + paddingWidth, View.MeasureSpec.EXACTLY);
                }



                lp.width = mAssembledContentView.getMeasuredWidth() + paddingWidth;

                // Sets a light dim behind the dialog.
                lp.dimAmount = 0.1f;
                mDlg.getWindow().setAttributes(lp);
            }

            // Unregisters so configuration changes stop re-measuring a dismissed dialog.
            @Override
            public DialogContent dismiss()
            {
                mDlg.dismiss();
                ModActEventDispatcher.unregister(mContext, mActivityEvents);
                return this;
            }

            // Unlike the other two variants, this one ignores a null listener when the dialog is
            // dismissed.
            @Override
            public void setOnDismissListener(final Dialog.ListenerOnDismiss<DialogContent> listener)
            {
                mDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (listener != null)
                        {
                            listener.onDismiss(mCreatedDialog);
                        }
                    }
                });
            }
        };

        return mCreatedDialog;
    }

    /**
     * Plain variant with no ScrollView, no fullscreen flag and default window sizing; used when
     * neither user input nor an anchor is set.
     */
    private DialogContent createDlg()
    {
        mCreatedDialog = new DialogContent()
        {
            private android.app.Dialog mDlg = new android.app.Dialog(mContext);

            {
                // Like the other variant, the title feature is removed before setContentView, as
                // Android requires.
                mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDlg.setContentView(new ViewGroupButtons(mContext));
                mDlg.setCancelable(mCancelable);
                mDlg.setCanceledOnTouchOutside(mCancelable);
                if (mListenerOnDismiss != null)
                {
                    mDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            mListenerOnDismiss.onDismiss(mCreatedDialog);
                        }
                    });
                }
            }

            @Override
            public DialogContent show()
            {
                mDlg.show();
                return this;
            }

            @Override
            public DialogContent dismiss()
            {
                mDlg.dismiss();
                return this;
            }

            @Override
            public void setOnDismissListener(final Dialog.ListenerOnDismiss listener)
            {
                mDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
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

    /**
     * Only the two android.app.Dialog variants read this, and only when they are created.
     */
    @Override
    public DialogBuilder setCancelable(boolean cancelable)
    {
        mCancelable = cancelable;
        return this;
    }

    /**
     * With user input, the created dialog re-measures itself on configuration changes.
     *
     * @param b true if the dialog takes user input
     * @return this builder
     */
    @Override
    public DialogBuilderContent setHasUserInput(boolean b)
    {
        // Also overrides any anchor when create picks the variant.
        mHasUserInput = b;
        return this;
    }

    /**
     * This listener gets the clicked Button, not the dialog. From the second button on, a divider
     * one dip wide is inserted before each button, so n buttons give 2n-1 children. Weight 1
     * shares the remaining width equally among the buttons only.
     */
    @Override
    public DialogBuilderContent addButton(TextRes text, final View.OnClickListener listener)
    {
        if (mButtonBar == null)
        {
            mButtonBar = new LinearLayout(getContext());
            mButtonBar.setOrientation(LinearLayout.HORIZONTAL);
        }
        int oneDip = UIProperties.dipToPix(1);

        // Uses the platform's button-bar style for the buttons.
        Button btn = new Button(mContext, null, android.R.attr.buttonBarButtonStyle);

        btn.setText(text.getText(getContext()));
        btn.setOnClickListener(listener);


        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        int childCount = mButtonBar.getChildCount();
        if (childCount > 0)
        {
            //append the ui handle div
            View vertDivisor = new View(getContext());
            vertDivisor.setBackgroundColor(Color.LTGRAY);
            mButtonBar.addView(vertDivisor, new ViewGroup.LayoutParams(oneDip, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mButtonBar.addView(btn, llp);
        return this;
    }

    /**
     * The wrapper reads mCreatedDialog when clicked, so the listener gets the dialog that create
     * produced.
     */
    @Override
    public DialogBuilderContent addButton(TextRes text, final de.brilaro.android.core.ui.dialogs.OnClickListener listener)
    {
        if (mButtonBar == null)
        {
            mButtonBar = new LinearLayout(getContext());
            mButtonBar.setOrientation(LinearLayout.HORIZONTAL);
        }
        int oneDip = UIProperties.dipToPix(1);

        Button btn = new Button(mContext, null, android.R.attr.buttonBarButtonStyle);

        btn.setText(text.getText(getContext()));
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onClick(mCreatedDialog);
            }
        });


        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        int childCount = mButtonBar.getChildCount();
        if (childCount > 0)
        {
            //append the ui handle div
            View vertDivisor = new View(getContext());
            vertDivisor.setBackgroundColor(Color.LTGRAY);
            mButtonBar.addView(vertDivisor, new ViewGroup.LayoutParams(oneDip, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mButtonBar.addView(btn, llp);
        return this;
    }

    /**
     * The OK, Cancel, Yes and No helpers use platform strings; Next and Back further down use this
     * library's string resources.
     */
    @Override
    public DialogBuilderContent addButtonOk(de.brilaro.android.core.ui.dialogs.OnClickListener onClickListener)
    {
        return addButton(TextRes.from(android.R.string.ok), onClickListener);
    }

    @Override
    public DialogBuilderContent addButtonCancel(de.brilaro.android.core.ui.dialogs.OnClickListener onClickListener)
    {
        return addButton(TextRes.from(android.R.string.cancel), onClickListener);
    }

    @Override
    public DialogBuilderContent addButtonYes(de.brilaro.android.core.ui.dialogs.OnClickListener onClickListener)
    {
        return addButton(TextRes.from(android.R.string.yes), onClickListener);
    }

    @Override
    public DialogBuilderContent addButtonNo(de.brilaro.android.core.ui.dialogs.OnClickListener onClickListener)
    {
        return addButton(TextRes.from(android.R.string.no), onClickListener);
    }

    @Override
    public DialogBuilderContent addButtonNext(de.brilaro.android.core.ui.dialogs.OnClickListener onClickListener)
    {
        return addButton(TextRes.from(R.string.button_next), onClickListener);
    }

    @Override
    public DialogBuilderContent addButtonBack(de.brilaro.android.core.ui.dialogs.OnClickListener onClickListener)
    {
        return addButton(TextRes.from(R.string.button_back), onClickListener);
    }

    /**
     * Reads mTitle, mContentView and mButtonBar in its constructor, so children come from the
     * builder's state at create time. It adds them in the order they are stacked: title, header
     * line, content, footer line, button bar.
     */
    private class ViewGroupButtons extends ViewGroup
    {
        private TextView mViewTitle;
        private View mViewHeaderLine;
        private View mViewFooterLine;

        public ViewGroupButtons(Context context)
        {
            super(context);
            if (mTitle != null)
            {
                int padding = UIProperties.GetPadding();

                mViewTitle = new TextView(mContext);
                mViewTitle.setGravity(Gravity.LEFT);
                // The title text and the header line below share this colour.
                mViewTitle.setTextColor(Color.parseColor("#33B5E5"));
                mViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                //header
                mViewTitle.setPadding(padding, padding, 0, padding);
                mViewTitle.setText(mTitle.getText(mContext));

                // Its height is not set here; onMeasure gives it exactly 2 dip.
                mViewHeaderLine = new View(mContext);
                mViewHeaderLine.setPadding(0, 0, 0, padding);
                mViewHeaderLine.setBackgroundColor(Color.parseColor("#33B5E5"));

                addView(mViewTitle);
                addView(mViewHeaderLine);
            }
            addView(mContentView);
            // The footer line is added only when the bar has buttons.
            if (mButtonBar != null && mButtonBar.getChildCount() > 0)
            {
                mViewFooterLine = new View(mContext);
                mViewFooterLine.setBackgroundColor(Color.LTGRAY);

                addView(mViewFooterLine);
                addView(mButtonBar);
            }
        }

        /**
         * Measures the header and footer first, gives the content the height that is left and
         * takes the widest child as the common width. Title, bar and lines are then measured again
         * EXACTLY at that width. Example: maxHeight 1000 with no padding, a 60 px title plus a 3
         * px line, and a 96 px bar plus a 2 px line leave the content AT_MOST 839.
         */
        @Override
        protected void onMeasure(
                int inWidthMeasureSpec, int inHeightMeasureSpec)
        {
            /* Bestimmen der maximalen Breite und Höhe */
            int maxWidth = View.MeasureSpec.getSize(inWidthMeasureSpec);
            int maxHeight = View.MeasureSpec.getSize(inHeightMeasureSpec);

            // ScrollView measures its child with an UNSPECIFIED height, so in the user-input
            // variant maxHeight becomes Integer.MAX_VALUE and the content height is unbounded.
            if (View.MeasureSpec.getMode(inWidthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
            {
                /* Falls hier UNSPECIFIED übergeben wurde, haben wir für diese
                 * Elternansicht so gut wie keine Begrenzunge in der Breite */
                maxWidth = Integer.MAX_VALUE;
            } else
            {
                /* Subtrahiere den rechten und linken Abstand von der max. Breite */
                maxWidth -= getPaddingLeft();
                maxWidth -= getPaddingRight();
            }

            if (View.MeasureSpec.getMode(inHeightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
            {
                /* Falls hier UNSPECIFIED übergeben wurde, haben wir für diese
                 * Elternansicht so gut wie keine Begrenzunge in der Höhe */
                maxHeight = Integer.MAX_VALUE;
            } else
            {
                /* Subtrahiere den oberen und unteren Abstand von der max. Höhe */
                maxHeight -= getPaddingTop();
                maxHeight -= getPaddingBottom();
            }

            int headerLineHeight = UIProperties.dipToPix(2);
            int footerLineHeight = UIProperties.dipToPix(1);

            int childWidthMeasureSpec;
            int childHeightMeasureSpec;

            /* Header View vermessen */
            childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
            childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

            int headerHeight = 0;
            int headerWidth = 0;

            if (mViewTitle != null)
            {
                mViewTitle.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                headerHeight += mViewTitle.getMeasuredHeight() + headerLineHeight;
                headerWidth = mViewTitle.getMeasuredWidth();
            }

            /* Footer View vermessen */
            int footerWidth = 0;
            int footerHeight = 0;


            if (mButtonBar != null)
            {
                mButtonBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                footerWidth = mButtonBar.getMeasuredWidth();
                footerHeight = mButtonBar.getMeasuredHeight() + footerLineHeight;
            }

            /* Vertikalen Bereich übernehmen
             * Vom maximalen Wert abziehen, was der Header und der Footer zusammen braucht */
            int maxContentHeight = maxHeight - headerHeight - footerHeight;

            /* Content View vermessen */
            childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxContentHeight, View.MeasureSpec.AT_MOST);

            // FILL_PARENT content gets EXACTLY maxWidth, and WRAP_CONTENT or missing params get
            // AT_MOST maxWidth. An explicit pixel width keeps the AT_MOST spec left over from the
            // header pass.
            ViewGroup.LayoutParams layoutContent = mContentView.getLayoutParams();
            if (layoutContent != null && layoutContent.width != ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                if (layoutContent.width == ViewGroup.LayoutParams.FILL_PARENT)
                {
                    childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
                }
            } else
            {
                childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
            }

            mContentView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            // Uses the header and footer heights from the first pass; the second pass below only
            // changes widths.
            int finalHeight = headerHeight + footerHeight + mContentView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();

            // The widest of title, content and button bar sets the width all rows share.
            int finalWidth = Math.max(Math.max(headerWidth, mContentView.getMeasuredWidth()), footerWidth);

            // Title and button bar are measured again EXACTLY at the common width, so they stretch
            // to match; the content is not measured again.
            childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY);
            childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

            /* Falls der Header, Content und / oder der Footer stretchable sein sollen,
             * muß das hier nachgezogen werden */
            if (mViewTitle != null)
            {
                mViewTitle.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
            if (mButtonBar != null)
            {
                mButtonBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }

            if (mViewHeaderLine != null)
            {
                // Each line gets its fixed height, and both lines get the common width.
                childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(headerLineHeight, View.MeasureSpec.EXACTLY);
                mViewHeaderLine.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
            if (mViewFooterLine != null)
            {
                childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(footerLineHeight, View.MeasureSpec.EXACTLY);
                mViewFooterLine.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }


            // Padding is added only after the children are measured, since their specs already
            // exclude it.
            finalWidth += getPaddingLeft();
            finalWidth += getPaddingRight();

            setMeasuredDimension(finalWidth, finalHeight);
        }

        /**
         * Stacks the children from the top-left padding corner using their measured sizes; the
         * bounds passed in are not used.
         */
        @Override
        protected void onLayout(boolean b, int left, int top, int right, int bottom)
        {
            int xPos = getPaddingLeft();
            int yPos = getPaddingTop();

            if (mViewTitle != null)
            {
                mViewTitle.layout(xPos, yPos, xPos + mViewTitle.getMeasuredWidth(), yPos + mViewTitle.getMeasuredHeight());
                yPos += mViewTitle.getMeasuredHeight();
                mViewHeaderLine.layout(xPos, yPos, xPos + mViewHeaderLine.getMeasuredWidth(), yPos + mViewHeaderLine.getMeasuredHeight());
                yPos += mViewHeaderLine.getMeasuredHeight();
            }


            mContentView.layout(xPos, yPos, xPos + mContentView.getMeasuredWidth(), yPos + mContentView.getMeasuredHeight());
            yPos += mContentView.getMeasuredHeight();

            // The footer line and the bar are placed under the content, in the order the
            // constructor added them.
            if (mButtonBar != null)
            {
                mViewFooterLine.layout(xPos, yPos, xPos + mViewFooterLine.getMeasuredWidth(), yPos + mViewFooterLine.getMeasuredHeight());
                yPos += mViewFooterLine.getMeasuredHeight();

                mButtonBar.layout(xPos, yPos, xPos + mButtonBar.getMeasuredWidth(), yPos + mButtonBar.getMeasuredHeight());
            }
        }
    }
}

/*
 * Base for the app's screen states. Each state builds a LayoutFrame content area with the
 * background color, and subclasses fill it through setContentView. The frame is measured with the
 * given specs but laid out over the controller's full width and height. goBackUIState and
 * goToSettings register switch actions with the base state class. These go back to the state last
 * recorded in the controller's history, or forward to a new settings state.
 */
package de.brilaro.plantiety.ui.states;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.settings.UIS_Settings;

public abstract class AbsUIS extends AbsUserInterfaceState<UIController> {

    private LayoutFrame mViewContent;

    public AbsUIS(UIController controller, String actionName, View... viewsToExclude)
            throws SwitchingException {
        super(controller, actionName, viewsToExclude);
        mViewContent = new LayoutFrame(mContext);
        mViewContent.setBackgroundColor(mContext.getResources()
                .getColor(R.color.background));
        addView(mViewContent);

    }

    protected UIController.ActionbarConfigurator getActionbarConfigurator() {
        return (UIController.ActionbarConfigurator) mController.getActionbarConfigurator().showHome(true);
    }

    protected void release() {
    }


    /**
     * Ignores the passed bounds and places the content at the origin, sized to the controller's
     * width and height.
     */
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = 0, t = 0, w = mController.getWidth(), h = mController.getHeight();
        if (mViewContent != null)
            mViewContent.layout(l, t, w, h);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int
            heightMeasureSpec) {
        if (mViewContent != null)
            mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable action) {
        return false;
    }

    protected void goBackUIState() {


        // The previous state is read from history now, when the backward action is registered, not
        // later when it runs.
        final Class<? extends AbsUserInterfaceState> lastState = mController.getLastStateFromHistory();
        setGoingBackward(new OnSwitchState() {
                             @Override
                             public void switchState() throws SwitchingException {
                                 mController.goBackUpState(lastState);
                             }
                         }
        );
    }

    protected void setContentView(View view) {
        // The new content fills the frame at full width and height.
        mViewContent.switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public abstract void reloadContent();

    public void goToSettings() {
        setGoingForward(
                new OnSwitchState() {
                    @Override
                    public void switchState() throws SwitchingException {
                        // The settings state is only constructed when the forward switch runs this
                        // action, with its class named in the action name.
                        new UIS_Settings(mController, "going to:" + UIS_Settings.class);
                    }
                }
        );


    }
}

/*
 * Lets the user choose between file picker sources. init sizes the thumbs from the settings' view
 * size and scroll direction, then hands an AdapterSources built from the listed source classes to
 * the picker callback. Choosing a thumb with goIn asks the callback to switch to the source class
 * at that position. Going up, file access, path changes and picking do nothing here, and the shown
 * path is the settings' sourcePathName.
 */
package de.brilaro.android.views.filepicker;

import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;

/**
 * Source for navigation between the sources.
 */
public class Src_Sources extends Source<Src_Sources.SourcesSettings> {

    private static final String ID = "Sources";

    private AdapterSources mAdapterSources;

    /**
     * Thumb size along the cross axis, chosen so a whole number of thumbs with the negative
     * padding fills it exactly. Example at one pixel per dip: s = 1000, preferred 140, count =
     * round(7.14) = 7, size = (1000 - 6 * -20) / 7 = 160. At least one thumb is always counted,
     * so a small cross-axis size gives a single thumb of that size.
     */
    private int computeThumbSizeBig(SourcesSettings settings) {
        int preferredThumbSize = UIProperties.dipToPix(140);
        int s;
        // Vertical scrolling fills the width with thumbs and horizontal scrolling fills the
        // height; MeasureSpec.getSize takes the pixel size out of the stored spec value.
        if (settings.isScrollDirVert()) {
            s = View.MeasureSpec.getSize(settings.getViewWidth());
        } else {
            s = View.MeasureSpec.getSize(settings.getViewHeight());
        }

        int count = Math.max(1, Math.round((float) s / preferredThumbSize));

        //now compute the real value: all views must allocate the complete space and the padding between the views
        int thumbSizeBig = (s - (count - 1) * getViewPadding()) / count;

        return thumbSizeBig;
    }


    @Override
    public void init(SourcesSettings settings) throws ISource.ExceptionSourceInit {
        super.init(settings);

        // The thumb size has to be known before the adapter is created, because AdapterSources
        // receives it in its constructor.
        int thumbSize = computeThumbSizeBig(settings);

        mAdapterSources = new AdapterSources(mContext, thumbSize, settings.colorPressedState, settings.sources);
        mAdapterSources.setTextColor(settings.colorText);

        //Negative padding lets the views overlap
        mPickerCallback.setPaddingBetweenChildreen(getViewPadding());
        mPickerCallback.setAdapter(mAdapterSources);
    }

    /**
     * Both the thumb sizing and the child spacing use this value, so changing it here keeps the
     * thumbs filling the cross axis exactly.
     */
    private int getViewPadding() {
        return UIProperties.dipToPix(-20);
    }

    @Override
    public boolean goIn(int position) throws Exception {
        // The position indexes mSettings.sources, the same list the adapter was built from, so
        // thumb order and source order must match.
        return mPickerCallback.switchSource(mSettings.sources.get(position));
    }

    @Override
    public boolean goUp() {
        return false;
    }

    @Override
    public VirtualDataObject getFile(int position) {
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean canGoUp() {
        return false;
    }

    @Override
    public int getResIdIcon() {
        // -1 stands for no icon resource; getResIdName returns -1 the same way for the name.
        return -1;
    }

    @Override
    public int getResIdName() {
        return -1;
    }

    @Override
    public void pickAllInCurrentView() {

    }

    @Override
    public String getCurrentPathReadable() {
        // The default constructor sets this to the ID "Sources"; setSourcePathName can replace it,
        // and getCurrentPath returns the same text.
        return mSettings.sourcePathName;
    }

    @Override
    public String getCurrentPath() {
        return getCurrentPathReadable();
    }

    @Override
    public void setCurrentPath(String path) {

    }

    @Override
    public VirtualDataObject getParentFile() {
        return null;
    }

    @Override
    public void notifyDataSetChanged() {

    }

    @Override
    public MVW_FilePicker.ScrollStartPosition getScrollStartPosition() {
        // The source list always opens scrolled to its start.
        return MVW_FilePicker.ScrollStartPosition.BEGINNING;
    }

    @Override
    public String getId() {
        return ID;
    }

    public static class SourcesSettings extends SourceSettings implements IHasColorPressedState, IHasColorText {

        /**
         * Source classes in display order; goIn picks from this list by adapter position.
         */
        ArrayList<Class<? extends Source<?>>> sources;
        String sourcePathName;
        int colorPressedState;
        /**
         * Opaque dark grey in ARGB, used as the adapter's text color unless setColorText changes
         * it.
         */
        int colorText = 0xff1e1e1e;

        public SourcesSettings() {
            this.sourcePathName = ID;
        }

        public SourcesSettings(ArrayList<Class<? extends Source<?>>> sources, int colorPressedState) {
            super();
            this.sources = sources;
            this.colorPressedState = colorPressedState;
        }

        @Override
        public void setColorPressedState(int color) {
            colorPressedState = color;
        }

        @Override
        public void setColorText(int color) {
            colorText = color;
        }

        @Override
        public Class<? extends Source<?>> getSourceClass() {
            return Src_Sources.class;
        }

        @Override
        public String getID() {
            return ID;
        }

        public void addSource(Class<? extends Source<?>> source) {
            sources.add(source);
        }

        public void setSourcePathName(String name) {
            sourcePathName = name;
        }
    }
}

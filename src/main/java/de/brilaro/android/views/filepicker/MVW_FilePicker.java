/*
 * Hosts one scroll list, either a vertical grid or a horizontal strip, that browses files supplied
 * by pluggable Source classes, each configured by a SourceSettings object stored per class.
 * Navigation (initLazy, goIn, goUp, goToSource, setCurrentPath) and size-driven re-init are
 * submitted to mExec, while adapter changes, scroll restoring and listener callbacks are posted
 * back to this view's message queue. Each new source receives a fresh PickerCallback that holds
 * its adapter and padding until setSourceIsInitialized runs, and from then on forwards them
 * straight to the picker. Scroll offsets are remembered per key "sourceId///sourcePath" and
 * reapplied after each move, while MVW_FilePickerSelection tracks picked files and drives the
 * selected flag of the visible children.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;

import de.brilaro.android.core.db.keyvalue.IKeyspacePoolAndroid;
import de.brilaro.android.core.ui.animation.AnimationScaleTrans;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorzFixedSize;
import de.brilaro.android.views.R;
import de.brilaro.android.views.ViewImageFixedSize;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements DnDDragStartable only by forwarding listener registration to the inner scroll list,
 * which decides when a drag actually starts.
 */
public class MVW_FilePicker extends ViewGroup implements DnDDragStartable
{
    // # # # # # P I C K E R   C a l l b a c k # # # # #

    static class PickerCallback
    {
        /**
         * Adapter handed over by the source; kept here so setSourceIsInitialized can push it to
         * the picker once the source has finished init.
         */
        private Adapter mAdapter;
        /**
         * False while the source is still being set up and flipped exactly once; it decides
         * whether setters buffer or forward and which calls are allowed.
         */
        private boolean mIsSourceInitialized = false;
        /**
         * Buffered padding, applied to the picker by setSourceIsInitialized.
         */
        private int mPaddingBetweenChildreen = 0;

        private final MVW_FilePicker mFilePicker;

        /**
         * One callback is created per switchSource call, so a source never shares initialization
         * state with the source before it.
         */
        private PickerCallback(MVW_FilePicker filePicker)
        {
            mFilePicker = filePicker;
        }

        static PickerCallback create(MVW_FilePicker filePicker)
        {
            return new PickerCallback(filePicker);
        }

        public Context getContext()
        {
            return mFilePicker.getContext();
        }

        /**
         * Only readable before initialization, because afterwards the buffered value no longer
         * reflects what the picker is using.
         */
        public int getPaddingBetweenChildreen()
        {
            if (mIsSourceInitialized)
            {
                throw new IllegalStateException();
            }
            return mPaddingBetweenChildreen;
        }

        /**
         * Sets the padding between the children. If the {@link Source} has already been initialized
         * this method calls {@link MVW_FilePicker#setPaddingBetweenChildreen(int)}, otherwise it
         * stores the padding in {@link #mPaddingBetweenChildreen} temporarily.
         *
         * @param padding
         */
        public void setPaddingBetweenChildreen(int padding)
        {
            if (mIsSourceInitialized)
            {
                mFilePicker.setPaddingBetweenChildreen(padding);
            } else
            {
                mPaddingBetweenChildreen = padding;
            }
        }

        public Adapter getAdapter()
        {
            return mAdapter;
        }

        /**
         * The adapter is always stored; after initialization it is also posted to the picker, and
         * since the picker's setAdapter posts again, the list changes two queue turns later.
         */
        public void setAdapter(final Adapter adapter)
        {
            mAdapter = adapter;
            if (mIsSourceInitialized)
            {
                mFilePicker.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mFilePicker.setAdapter(adapter);
                    }
                });
            }
        }

        /*
         * Das FilePicker übergeben, damit auch die Sourcen Pick/Clear machen konnen
         */
        public MVW_FilePickerSelection getSelection()
        {
            return mFilePicker.getSelection();
        }

        /**
         * Only legal once initialized; restores the remembered scroll and returns false when the
         * requested class is already the current source.
         */
        public boolean switchSource(Class<? extends Source<?>> source) throws Exception
        {
            if (!mIsSourceInitialized)
            {
                throw new IllegalStateException(
                        "Source hasn't been initialized yet and swtiching source is not allowed!");
            }
            return mFilePicker.switchSource(source, true);
        }

        /**
         * Guarded like switchSource so a source cannot pick files during its own init.
         */
        public void pickFile(VirtualDataObject file)
        {
            if (!mIsSourceInitialized)
            {
                throw new IllegalStateException(
                        "Source hasn't been initialized yet and swtiching source is not allowed!");
            }
            mFilePicker.pickFile(file);
        }

        /**
         * Called once from the runnable posted by switchSource; a second call throws. It pushes
         * the buffered adapter (null if the source never set one) and padding before flipping the
         * flag, so later setter calls go straight to the picker.
         */
        public void setSourceIsInitialized()
        {
            if (mIsSourceInitialized)
            {
                throw new IllegalStateException("Source has been initialized already!");
            }
            mFilePicker.setAdapter(mAdapter);
            mFilePicker.setPaddingBetweenChildreen(mPaddingBetweenChildreen);
            mIsSourceInitialized = true;
        }
    }

    // # # # # # E N U M E R A T O R S # # # # #

    public enum ScrollStartPosition
    {
        /**
         * Where a path with no remembered scroll offset opens; a source's own
         * getScrollStartPosition overrides the picker default.
         */
        BEGINNING, END
    }


    public enum EPickModeStart
    {
        /**
         * SINGLE_CLICK keeps pick mode on from the start, LONG_PRESS enters pick mode on a long
         * press and leaves it when the selection empties, NONE reports every pick as
         * onFileClicked.
         */
        PICK_MODE_START_SINGLE_CLICK, PICK_MODE_START_LONG_PRESS, PICK_MODE_START_NONE
    }


    public enum EPickMode
    {
        /**
         * With SINGLE, picking an already selected file unpicks it; with MULTIPLE, pickFile always
         * takes the add branch.
         */
        PICK_MODE_PER_ITEM_SINGLE, PICK_MODE_PER_ITEM_MULTIPLE
    }


    public enum ELayoutType
    {
        /**
         * Chooses which scroll list class setLayoutType builds and along which axis onMeasure
         * watches for size changes.
         */
        LAYOUT_TYPE_GridVertFixedSize, LAYOUT_TYPE_ScrollListHorzFixedSize
    }

    // # # # # # L I S T E N E R - I N T E R F A C E # # # # #

    public interface MVW_FilePickerListener
    {
        public void onFileClicked(VirtualDataObject f);

        public void onFilePicked(VirtualDataObject f);

        public void onFileUnpicked(VirtualDataObject f);

        public void onPickedFilesCleared();

        /**
         * onIn and onUp receive the readable path of the current source read when the posted
         * dispatch runs, not when the move happened.
         */
        public void onIn(String afterLoadPath);

        public void onUp(String afterLoadPath);

        /**
         * Receives failures of navigation started by a click on a child.
         */
        public void onException(Throwable e);

        public void onSourceChanged(Class<? extends Source<?>> cls);

        /**
         * Fired only when the pick-mode flag really changes, after any runnable passed to
         * setIsInPicMode.
         */
        public void onPickModeChanged(boolean isInPickMode);
    }

    public interface MVW_FilePickerOnLongPress
    {
        public void onLongPressedFile(VirtualDataObject f);
    }

    public interface MVW_FilePickerOnDoubleClick
    {
        public void onDoubleClickFile(VirtualDataObject f);
    }

    // # # # # # P R I V A T E   F I E L D S # # # # #

    /*
     * Alles was mit Scroll Position zu tun hat
     */
    private HashMap<String, Point> mLastScrollPositions;
    /**
     * Center of the last entered child relative to the visible area, set by goIn and read by the
     * zoom animation in the layout-filled listener.
     */
    private int mFocusPointX;
    private int mFocusPointY;

    public int getScrollPosX()
    {
        return mScrollList.getThis().getScrollX();
    }

    public int getScrollPosY()
    {
        return mScrollList.getThis().getScrollY();
    }

    /**
     * When true, Src_Sources acts as the root: initLazy opens it if nothing else is set, goUp
     * falls back to it, and canGoUp reports true for every other source.
     */
    private boolean mUseAdapterSourceAsRoot;
    /**
     * Set by a successful goIn and consumed once by the layout-filled listener; goUp and
     * goToSource clear it so they do not animate.
     */
    private boolean mStartTransitionAnimations;

    private final ELayoutType mLayoutType;

    /**
     * Joins source id and source path in getCurrentPath; setCurrentPath splits on it, and as a
     * regex "///" has no special characters, so it matches literally.
     */
    private static final String PATH_SPLITTER = "///";

    /**
     * Navigation and re-init tasks are submitted here so source work runs off the view's thread.
     */
    private SingleTaskExecutor mExec;

    /**
     * Keyed by source class; switchSource throws for any class without an entry, so every source
     * must be registered before it can be opened.
     */
    private HashMap<Class<? extends Source<?>>, SourceSettings> mSourceSettings;
    private Source<?> mSourceCurrent;
    /**
     * Cached result of the current source's canGoUp, refreshed after each navigation; goUp only
     * asks the source to go up when this is true.
     */
    private boolean mCanSourceGoUp;

    private MVW_BasicScrollList mScrollList;
    private MVW_FilePickerSelection mSelection;
    private EPickMode mPickModePerItem;
    private EPickModeStart mPickModeStart;
    /**
     * Starts true to match the SINGLE_CLICK default set below.
     */
    private boolean mIsInPickMode;
    private boolean mPickModeDragEnabled;
    private int mDefaultIconAddedResId;

    /**
     * Set when initLazy ran before the view reached 50x50 pixels; the next onMeasure clears it and
     * posts initLazy again.
     */
    private boolean mDoInitLazy;
    private Class<? extends Source<?>> mSourceAtStart;
    /**
     * Both start at 0, so a source switched before the first measure pass is given a 0x0 view
     * spec; onMeasure compares against them to detect size changes.
     */
    private int mLastWidthMeasureSpec;
    private int mLastHeightMeasureSpec;

    private ScrollStartPosition mScrollStartPosition;

    private IKeyspacePoolAndroid mPersistenceConnection;

    private MVW_FilePickerListener mListener;

    /**
     * Set on every pick and left unchanged by an unpick or clear.
     */
    private VirtualDataObject mLastPickedFile;

    // # # # # # C O N S T R U C T O R # # # # #

    public MVW_FilePicker(Context ctx, ELayoutType lt)
    {
        super(ctx);

        // Holds remembered scroll offsets keyed by path; filled before each move away from a path.
        mLastScrollPositions = new HashMap<String, Point>();
        mFocusPointX = mFocusPointY = 0;
        mStartTransitionAnimations = false;
        mUseAdapterSourceAsRoot = true;

        mExec = new SingleTaskExecutor(new NamedThreadFactory("Thread_MVW_FilePicker", Thread.NORM_PRIORITY));

        // Pick defaults match SINGLE_CLICK start mode, so picks work without calling
        // setPickModeStart.
        mIsInPickMode = true;
        mPickModePerItem = EPickMode.PICK_MODE_PER_ITEM_SINGLE;
        mPickModeDragEnabled = true;
        mPickModeStart = EPickModeStart.PICK_MODE_START_SINGLE_CLICK;
        // Must be assigned before initDefaultSources below, which copies it into each default
        // source's settings.
        mDefaultIconAddedResId = R.drawable.mvw_filepicker_added;

        mLayoutType = lt;
        mLastPickedFile = null;
        mSourceAtStart = null;
        mCanSourceGoUp = false;
        mDoInitLazy = false;
        mScrollStartPosition = ScrollStartPosition.BEGINNING;

        // Whatever thread changes the selection, the refresh of the children's selected flags is
        // posted so it runs on this view's thread.
        mSelection = new MVW_FilePickerSelection(new MVW_FilePickerSelection.FilePickerUpdateListener()
        {

            @Override
            public void onSelectionChanged()
            {
                // Picked Flag updaten
                //

                MVW_FilePicker.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updatePickedFlags();
                    }
                });

            }
        });

        // Creates mScrollList, which the click registration further down needs, so it has to run
        // first.
        setLayoutType(lt);

        initDefaultSources(lt);

        mScrollList.setChildrenClickable(true);
        // A click on a child enters that position; any failure is printed and handed to the
        // listener's onException.
        mScrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener()
        {

            @Override
            public void onClicked(int position)
            {
                goIn(position).addCallback(new FutureCallback<Void>()
                {

                    @Override
                    public void onSuccess(Void result)
                    {
                        // Do nothing
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        t.printStackTrace();
                        if (mListener != null)
                        {
                            mListener.onException(t);
                        }

                    }
                });
            }
        });
    }

    // # # # # # S O U R C E S # # # # #

    private void initDefaultSources(ELayoutType lt)
    {
        // Registers the Sources overview listing Albums, Explorer and CameraRoll, plus settings
        // for those three; all get a scroll direction matching the layout type, and the three file
        // sources also get the pressed color and add icon.
        mSourceSettings = new HashMap<Class<? extends Source<?>>, SourceSettings>();

        final ArrayList<Class<? extends Source<?>>> sources = new ArrayList<Class<? extends Source<?>>>();
        sources.add(Src_Albums.class);
        sources.add(Src_Explorer.class);
        sources.add(Src_CameraRoll.class);

        // A vertical grid scrolls vertically, the horizontal strip does not.
        final boolean useVert = lt == ELayoutType.LAYOUT_TYPE_GridVertFixedSize;

        {
            Src_Sources.SourcesSettings settings = new Src_Sources.SourcesSettings(sources,
                    MVW_FilePicker.this.mDefaultColorPressedState);

            settings.setScrollDirVert(useVert);

            mSourceSettings.put(Src_Sources.class, settings);
        }

        {
            Src_Albums.AlbumsSettings settings = new Src_Albums.AlbumsSettings();

            settings.setScrollDirVert(useVert);
            settings.colorPressedState = MVW_FilePicker.this.mDefaultColorPressedState;
            settings.resIdIconAdd = this.mDefaultIconAddedResId;

            mSourceSettings.put(Src_Albums.class, settings);
        }

        {
            Src_Explorer.ExplorerSettings settings = new Src_Explorer.ExplorerSettings();

            settings.setScrollDirVert(useVert);
            settings.colorPressedState = MVW_FilePicker.this.mDefaultColorPressedState;
            settings.resIdIconAdd = this.mDefaultIconAddedResId;

            mSourceSettings.put(Src_Explorer.class, settings);
        }

        {
            Src_CameraRoll.CameraRollSettings settings = new Src_CameraRoll.CameraRollSettings();

            settings.setScrollDirVert(useVert);
            settings.colorPressedState = MVW_FilePicker.this.mDefaultColorPressedState;
            settings.resIdIconAdd = this.mDefaultIconAddedResId;

            mSourceSettings.put(Src_CameraRoll.class, settings);
        }
    }

    /**
     * FilesSettings receive the current default pressed color and add icon, so setIconAdded before
     * addSource carries over. The class is also appended to the Sources overview settings so the
     * entry appears without rebuilding that source. Registering a class again replaces its
     * settings.
     */
    public void addSource(SourceSettings settings)
    {
        // Always set by the constructor, so this guard does not skip in normal use.
        if (mSourceSettings != null)
        {
            final boolean useVert = mLayoutType == ELayoutType.LAYOUT_TYPE_GridVertFixedSize;

            if (settings instanceof Src_Files.FilesSettings)
            {
                Src_Files.FilesSettings set = (Src_Files.FilesSettings) settings;

                set.colorPressedState = MVW_FilePicker.this.mDefaultColorPressedState;
                set.resIdIconAdd = this.mDefaultIconAddedResId;

            }

            settings.setScrollDirVert(useVert);

            mSourceSettings.put(settings.getSourceClass(), settings);

            // Durch das Setzen der Source Settings soll direkt eine neue Folder-Position zum "Sources"-View
            // hinzugffuegt werden, ohne dass die die Source neu erstellt werden muss.
            //
            if (mSourceSettings.containsKey(Src_Sources.class))
            {
                final Src_Sources.SourcesSettings settingsSources = (Src_Sources.SourcesSettings) mSourceSettings
                        .get(Src_Sources.class);
                settingsSources.sources.add(settings.getSourceClass());
            }
        }
    }

    // # # # # # L A Y O U T # # # # #

    public void setPaddingLayout(int left, int top, int right, int bottom)
    {
        // Pads the inner layout group rather than this picker.
        mScrollList.getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    public void setGravity(int gravity)
    {
        mScrollList.setGravity(gravity);
    }

    /**
     * Both scroll list variants refuse to start a drag while drag is disabled; the horizontal one
     * also starts a drag when the touch y exceeds this picker's getBottom().
     */
    private void setLayoutType(final ELayoutType layoutType)
    {
        switch (layoutType)
        {
            case LAYOUT_TYPE_GridVertFixedSize:
                mScrollList = new MVW_GridVertFixedSize(getContext())
                {

                    @Override
                    protected boolean shouldStartDrag(MotionEvent event)
                    {
                        if (!mPickModeDragEnabled)
                        {
                            return false;
                        }
                        return super.shouldStartDrag(event);
                    }
                };
                break;
            case LAYOUT_TYPE_ScrollListHorzFixedSize:
                mScrollList = new MVW_ScrollListHorzFixedSize(getContext())
                {
                    protected boolean shouldStartDrag(MotionEvent event)
                    {
                        if (!mPickModeDragEnabled)
                        {
                            return false;
                        }
                        int y = (int) event.getY();
                        return super.shouldStartDrag(event) || y > MVW_FilePicker.this.getBottom();
                    }
                };
                break;

            default:

        }

        // Adapters that report a fixed child size resize the list's children, using setDesiredSize
        // for the grid and setChildSize for the strip.
        mScrollList.setOnNewAdapterListener(new MVBasic.OnNewAdapterListener()
        {
            @Override
            public void onNewAdapter(Adapter oldAdapter, Adapter newAdapter)
            {
                if (newAdapter instanceof IAdapterFixedViewSize)
                {
                    IAdapterFixedViewSize adaptFixSize = (IAdapterFixedViewSize) newAdapter;
                    switch (layoutType)
                    {
                        case LAYOUT_TYPE_GridVertFixedSize:
                            ((MVW_GridVertFixedSize) mScrollList)
                                    .setDesiredSize(adaptFixSize.getViewWidth(), adaptFixSize.getViewHeight());
                            break;
                        case LAYOUT_TYPE_ScrollListHorzFixedSize:
                            ((MVW_ScrollListHorzFixedSize) mScrollList)
                                    .setChildSize(adaptFixSize.getViewWidth(), adaptFixSize.getViewHeight());
                            break;
                        default:
                    }
                }
            }
        });

        // Alle sichtbare Bilder "verschwimmen lassen", um dadurch den Effekt des Zooming zu erreichen
        //
        mScrollList.getModview().getLayoutCurrent().setOnLayoutFilledListener(new ModularLayout.OnLayoutFilledListener()
        {

            public void onLayoutFilled()
            {
                if (!mStartTransitionAnimations)
                {
                    return;
                }
                // Cleared at once so later layout fills, such as scrolling, do not animate again.
                mStartTransitionAnimations = false;

                // Focus point converted into content coordinates by adding the current scroll
                // offset.
                int fx = mFocusPointX + mScrollList.getThis().getScrollX();
                int fy = mFocusPointY + mScrollList.getThis().getScrollY();

                ViewGroup vg = mScrollList.getModview().getViewGroup();
                int childCount = vg.getChildCount();

                for (int i = 0; i < childCount; i++)
                {
                    View v = vg.getChildAt(i);
                    // For fx 200 and a child with left 100 and width 80, the x value passed is 200
                    // - 100 - 20 = 80; the values 0.25 and 1 are passed for both axes.
                    AnimationScaleTrans anim = new AnimationScaleTrans(fx - v.getLeft() - v.getWidth() / 4, 0, fy
                            - v.getTop() - v.getHeight() / 4, 0, 0.25f, 1, 0.25f, 1);
                    // A random 300 to 400 ms duration staggers the children so they do not land
                    // together.
                    anim.setDuration((int) (300 + Math.random() * 100));
                    anim.setInterpolator(new DecelerateInterpolator());

                    v.setAnimation(anim);
                }
            }
        });

        addView((View) mScrollList);
    }


    /**
     * Used by PickerCallback; forwards to the scroll list.
     */
    void setPaddingBetweenChildreen(int padding)
    {
        mScrollList.setPaddingBetweenChildreen(padding);
    }

    /**
     * Returns null while the view is smaller than 50 pixels in either dimension and lets the next
     * onMeasure retry, so callers must handle a null future. Otherwise the start source wins; with
     * none set, Src_Sources opens only if no source is current and the root option is on.
     */
    public ListenableFuture<Void> initLazy()
    {
        if (getWidth() < 50 || getHeight() < 50)
        {
            mDoInitLazy = true;
            return null;
        }

        return mExec.submit(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                if (mSourceAtStart != null)
                {
                    switchSource(mSourceAtStart, true);
                } else if (mSourceCurrent == null && mUseAdapterSourceAsRoot)
                {
                    switchSource(Src_Sources.class, true);
                }
                Log.d(this.getClass(), "initialization of lazy load is done");
                return null;
            }
        });

    }


    public void setFixedBackground(Drawable fixedBackground)
    {
        mScrollList.setFixedBackground(fixedBackground);
    }

    /**
     * Each child's view id is used as its adapter position to look up its file, and items
     * reporting isDestroyed keep their old flag. Adapters that do not implement IAdapterFileable
     * are left untouched.
     */
    private void updatePickedFlags()
    {
        final Adapter adapter = mScrollList.getAdapter();

        // Only adapters which provide files carry pick flags
        if (adapter instanceof IAdapterFileable)
        {
            ViewGroup vg = mScrollList.getModview().getViewGroup();
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++)
            {
                View v = vg.getChildAt(i);

                if (!((VirtualDataObject) adapter.getItem(v.getId())).isDestroyed())
                {
                    v.setSelected(mSelection.isSelected((VirtualDataObject) adapter.getItem(v.getId())));
                }
            }

            // Wenn eine Selection leer ist und der SelectionStart=LONG_PRESS, dann zu Selection-Mode=FALSE
            //
            if (mSelection.isEmpty() && mPickModeStart == EPickModeStart.PICK_MODE_START_LONG_PRESS)
            {
                setIsInPicMode(false);
            }
        }

    }

    /**
     * Does nothing when the selection is already empty, so onPickedFilesCleared fires only when
     * something was really removed.
     */
    public void clearPickSelection()
    {
        if (!mSelection.isEmpty())
        {
            mSelection.clear();
            updatePickedFlags();

            if (mListener != null)
            {
                mListener.onPickedFilesCleared();
            }
        }
    }

    // # # # # # S O U R C E # # # # #

    /**
     * @param source
     * @return False, if we already have the same source, true if a source switch has occured
     * @throws Exception
     */
    private boolean switchSource(Class<? extends Source<?>> source, boolean restoreScrollLocation) throws Exception
    {
        // Reuses nothing: a same-class request returns false without re-init. Otherwise the
        // outgoing path's scroll offset is saved, a new instance built with the class's public
        // no-arg constructor is given the last measured size and initialized, and only after init
        // succeeds is the old source destroyed. On failure the previous adapter is posted back,
        // mSourceCurrent stays as it was and the exception is rethrown.
        SourceSettings settings = mSourceSettings.get(source);
        if (settings == null)
        {
            throw new ISource.ExceptionSourceSwitch("Cannot find settings for source (" + source.getName()
                    + "). Please add source with addSource()");
        }

        if (mSourceCurrent != null)
        {
            if (mSourceCurrent.getClass() == source)
            {
                return false;
            }

            View vThis = mScrollList.getThis();
            mLastScrollPositions.put(getCurrentPath(), new Point(vThis.getScrollX(), vThis.getScrollY()));
        }

        // Captured so the old content can be restored if the new source fails in construction or
        // init.
        final Adapter lastAdapter = getAdapter();

        PickerCallback pc = PickerCallback.create(this);

        Source<?> newSource;
        try
        {
            newSource = source.newInstance();

            newSource.setPickerCallback(pc);

            settings.setViewSpec(MeasureSpec.getSize(mLastWidthMeasureSpec), MeasureSpec.getSize(mLastHeightMeasureSpec));
            ((Source) newSource).init(settings);

        } catch (Exception t)
        {
            t.printStackTrace();
            setAdapter(lastAdapter);

            throw t;
        }

        if (mSourceCurrent != null)
        {
            mSourceCurrent.destroy();
        }
        mSourceCurrent = newSource;

        // Read now so the posted runnable restores against the path the new source had right after
        // init.
        final String srcPath = mSourceCurrent.getCurrentPathReadable();
        // Completes initialization on the view's thread: the buffered adapter is posted first,
        // then scroll restoring, then the listener and the onSourceChanged hook.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                pc.setSourceIsInitialized();

                if (restoreScrollLocation)
                {
                    restoreScrollLocation(srcPath);
                }

                if (mListener != null)
                {
                    mListener.onSourceChanged(source);
                }

                onSourceChanged(source);
            }
        });

        return true;
    }


    /**
     * Hook for subclasses, called on the view's thread after the listener.
     */
    protected void onSourceChanged(Class<? extends Source<?>> source)
    {
    }

    /**
     * Posted so it queues behind any adapter change posted earlier; a remembered offset is applied
     * at the next layout, otherwise the list jumps to start or end per getScrollStartPosition.
     */
    private void restoreScrollLocation(final String srcPath)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLastScrollPositions.containsKey(srcPath))
                {
                    setScrollPosition(mLastScrollPositions.get(srcPath));
                } else
                {
                    if (getScrollStartPosition() == ScrollStartPosition.END)
                    {
                        mScrollList.scrollToEnd();
                    } else
                    {
                        mScrollList.scrollToStart();
                    }

                }
            }
        });
    }

    private void restoreScrollLocation()
    {
        final String srcPath = getCurrentPath();
        restoreScrollLocation(srcPath);
    }

    /**
     * A source that returns a non-null start position overrides the picker-wide default.
     */
    private ScrollStartPosition getScrollStartPosition()
    {
        if (mSourceCurrent == null || mSourceCurrent.getScrollStartPosition() == null)
        {
            return mScrollStartPosition;
        }
        return mSourceCurrent.getScrollStartPosition();
    }


    public void setScrollStartPosition(ScrollStartPosition ssp)
    {
        mScrollStartPosition = ssp;
    }

    // #########

    public void showDragging(boolean show)
    {
        View pressedView = mScrollList.getPressedView();
        if (pressedView == null)
        {
            pressedView = getLastPresseView();
        }

        if (pressedView != null && pressedView instanceof DnDAbleView)
        {
            ((DnDAbleView) pressedView).setDraggingVisible(show);
        }
    }

    // # # # # # M O V E M E N T S # # # # #

    private ListenableFuture<Void> goIn(final int position)
    {
        return mExec.submit(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {

                final View v = mScrollList.getLastPressedView();
                final boolean isBitmapOk;
                if (v instanceof ViewImageFixedSize)
                {
                    isBitmapOk = ((ViewImageFixedSize) v).isBitmapOk();
                } else
                {
                    isBitmapOk = true;
                }


                if (isBitmapOk)
                {
                    final View vThis = mScrollList.getThis();
                    if (v != null)
                    {
                        mFocusPointX = v.getLeft() + v.getWidth() / 2 - vThis.getScrollX();
                        mFocusPointY = v.getTop() + v.getHeight() / 2 - vThis.getScrollY();
                    }

                    mLastScrollPositions.put(getCurrentPath(),
                            new Point(vThis.getScrollX(), vThis.getScrollY()));

                    // On success the zoom animation is armed, the up flag refreshed, listeners
                    // notified and the new path's scroll restored; on failure no animation is
                    // armed.
                    if (mSourceCurrent.goIn(position))
                    {
                        mStartTransitionAnimations = true;
                        mCanSourceGoUp = mSourceCurrent.canGoUp();

                        dispatchOnIn();
                        restoreScrollLocation();
                    } else
                    {
                        mStartTransitionAnimations = false;
                    }
                }
                return null;
            }
        });
    }

    protected void onUp(String afterLoadPath)
    {
    }

    protected void onIn(String afterLoadPath)
    {
    }

    /**
     * Both dispatchers post, so listeners and hooks always run on the view's thread and read the
     * source's path at that moment.
     */
    private void dispatchOnIn()
    {
        post(new Runnable()
        {
            public void run()
            {
                if (mListener != null)
                {
                    mListener.onIn(mSourceCurrent.getCurrentPathReadable());
                }
                onIn(mSourceCurrent.getCurrentPathReadable());
            }
        });
    }

    private void dispatchOnUp()
    {
        post(new Runnable()
        {
            public void run()
            {
                if (mListener != null)
                {
                    mListener.onUp(mSourceCurrent.getCurrentPathReadable());
                }
                onUp(mSourceCurrent.getCurrentPathReadable());
            }
        });
    }

    /**
     * Resolves false with no current source. The source's own goUp is tried only if the cached
     * flag allows it; failing that, with the root option on and not already in Src_Sources, it
     * switches to Src_Sources and reports true. Otherwise it restores the current path's scroll.
     */
    public ListenableFuture<Boolean> goUp()
    {
        return mExec.submit(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                if (mSourceCurrent == null)
                {
                    return false;
                }
                mStartTransitionAnimations = false;

                final View vThis = mScrollList.getThis();
                mLastScrollPositions.put(getCurrentPath(), new Point(vThis.getScrollX(), vThis.getScrollY()));

                boolean res = false;

                if (mCanSourceGoUp && mSourceCurrent.goUp())
                {
                    res = true;
                }

                // Das hier ist Default-Behavior. Kann modifiziert oder spezifiziert werden
                //
                if (!res && mUseAdapterSourceAsRoot && !(mSourceCurrent instanceof Src_Sources))
                {
                    res = true;
                    switchSource(Src_Sources.class, true);
                } else
                {
                    restoreScrollLocation();
                }

                if (res)
                {
                    // Read from the source current after the move, which is Src_Sources when the
                    // fallback was taken.
                    mCanSourceGoUp = mSourceCurrent.canGoUp();
                    dispatchOnUp();
                }

                return res;
            }
        });

    }

    /**
     * Resolves false when the requested class is already current, and in that case sets the cached
     * up flag to false.
     */
    public ListenableFuture<Boolean> goToSource(final Class<? extends Source<?>> source)
    {
        return mExec.submit(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                mStartTransitionAnimations = false;

                if (switchSource(source, true))
                {
                    mCanSourceGoUp = mSourceCurrent.canGoUp();
                    return true;
                } else
                {
                    mCanSourceGoUp = false;
                    return false;
                }
            }
        });
    }

    /**
     * Applied at the next layout, after new content has been laid out.
     */
    private void setScrollPosition(Point p)
    {
        mScrollList.scrollToNextOnLayout(p.x, p.y);
    }

    /**
     * Gives the same answer goUp would use for its first two steps, without moving or saving
     * anything.
     */
    public boolean canGoUp()
    {
        if (mSourceCurrent == null)
        {
            return false;
        }

        boolean res = mCanSourceGoUp;
        if (!res)
        {
            if (mUseAdapterSourceAsRoot)
            {
                if (!(mSourceCurrent instanceof Src_Sources))
                {
                    res = true;
                }
            }
        }

        return res;
    }

    // # # # # # O B E R F L A E C H E # # # # #

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mScrollList.layout(0, 0, mScrollList.getMeasuredWidth(), mScrollList.getMeasuredHeight());
    }

    /**
     * Touches land on the scroll list, which fills this view, so the listener goes there instead
     * of this group.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l)
    {
        ((View) mScrollList).setOnTouchListener(l);
    }

    /**
     * A pending lazy init is posted. The grid takes an exact height as the inner layout's minimum
     * height, and the strip does the same with an exact width. A change of the spec along the
     * scroll-crossing axis re-initializes the current source on mExec with the new size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);


        if (mDoInitLazy)
        {
            mDoInitLazy = false;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    initLazy();
                }
            });
        }

        switch (mLayoutType)
        {
            case LAYOUT_TYPE_GridVertFixedSize:

                if (hMode == MeasureSpec.EXACTLY)
                {
                    mScrollList.getModview().getViewGroup().setMinimumHeight(h);
                }

                // Nur wenn die X-Proprtion verändert ist, den Source re-layouten
                //
                if (mSourceCurrent != null && widthMeasureSpec != mLastWidthMeasureSpec)
                {
                    mExec.submit(new Callable<Void>()
                    {

                        @Override
                        public Void call() throws Exception
                        {
                            try
                            {
                                ((Source) mSourceCurrent).init(mSourceSettings.get(mSourceCurrent.getClass()).setViewSpec(w, h));
                            } catch (ISource.ExceptionSourceInit e)
                            {
                                // Only init failures are caught; other exceptions end up in the
                                // discarded future.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
                }
                break;

            case LAYOUT_TYPE_ScrollListHorzFixedSize:
                if (wMode == MeasureSpec.EXACTLY)
                {
                    mScrollList.getModview().getViewGroup().setMinimumWidth(w);
                }

                // Nur wenn die Y-Proprtion verändert ist, den Source re-layouten
                //
                if (mSourceCurrent != null && heightMeasureSpec != mLastHeightMeasureSpec)
                {
                    mExec.submit(new Callable<Void>()
                    {

                        @Override
                        public Void call() throws Exception
                        {
                            try
                            {
                                ((Source) mSourceCurrent).init(mSourceSettings.get(mSourceCurrent.getClass()).setViewSpec(w, h));

                            } catch (ISource.ExceptionSourceInit e)
                            {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
                }
                break;
            default:

        }


        // The picker takes the list's measured size; the specs are stored only afterwards so the
        // checks above compare with the previous pass.
        mScrollList.measure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(mScrollList.getMeasuredWidth(), mScrollList.getMeasuredHeight());

        mLastWidthMeasureSpec = widthMeasureSpec;
        mLastHeightMeasureSpec = heightMeasureSpec;
    }

    // # # # # # E X P O S E D   M E T H O D S   F R O M   S C R O L L L I S T # # # # #

    public int getPressedPositionItem()
    {
        return mScrollList.getPressedPositionItem();
    }

    public View getPressedView()
    {
        return mScrollList.getPressedView();
    }

    public Adapter getAdapter()
    {
        return mScrollList.getAdapter();
    }

    /**
     * Posted, so getAdapter still returns the old adapter right after this call.
     */
    void setAdapter(final Adapter adapter)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                mScrollList.setAdapter(adapter);
            }
        });
    }

    public MCSHPressed getPressedHandler()
    {
        return mScrollList.getPressedHandler();
    }

    // # # # # # L I S T E N E R # # # # #

    public void setListener(MVW_FilePickerListener listener)
    {
        mListener = listener;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener)
    {
        ((DnDDragStartable) mScrollList).registerOnDragStartListener(dndStartListener);
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener)
    {
        ((DnDDragStartable) mScrollList).unRegisterOnDragStartListener(dndStartListener);
    }

    // # # # # # P I C K / U N P I C K # # # # #

    /**
     * Wird aufgerufen, wenn ein File mit Long-Press bzw. Single-Click selected wird
     *
     * @param file
     */
    private void pickFile(final VirtualDataObject file)
    {
        if (mPickModeStart == EPickModeStart.PICK_MODE_START_NONE)
        {
            if (mListener != null)
            {
                mListener.onFileClicked(file);
            }
            return;
        }

        // Wenn er in Long-Press Mode ist und der PickMode immer noch nicht aktiv ist -
        // -> mListener informieren, dass es nur ein Click ist
        //
        if (!mIsInPickMode && mPickModeStart == EPickModeStart.PICK_MODE_START_LONG_PRESS)
        {
            if (mListener != null)
            {
                mListener.onFileClicked(file);
            }
            return;
        }

        // Pick | Unpick
        //
        if (mPickModePerItem != EPickMode.PICK_MODE_PER_ITEM_MULTIPLE && mSelection.isSelected(file))
        {
            if (mListener != null)
            {
                mListener.onFileUnpicked(file);
            }

            mSelection.removeFromSelection(file);

            // Pick-Flag entfernen
            //
            final View v = mScrollList.getPressedHandler().getLastPressedView();
            if (v != null)
            {
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        v.setSelected(false);
                    }
                });
            }

            // Wenn eine Selection leer ist und der SelectionStart=LONG_PRESS, dann zu Selection-Mode=FALSE
            //
            if (mPickModeStart == EPickModeStart.PICK_MODE_START_LONG_PRESS && mSelection.isEmpty())
            {
                setIsInPicMode(false);
            }
        } else
        {
            if (mListener != null)
            {
                mListener.onFilePicked(file);
            }

            mSelection.addToSelection(file);

            // Pick-Flag setzen
            //
            final View v = mScrollList.getPressedHandler().getLastPressedView();
            if (v != null)
            {
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        v.setSelected(true);
                    }
                });
            }
            mLastPickedFile = file;
        }
    }

    private void setIsInPicMode(boolean isInPickMode)
    {
        setIsInPicMode(isInPickMode, null);
    }

    /**
     * Does nothing when the flag already matches, and then the runnable is skipped as well; so a
     * long press made while already in pick mode picks nothing. The runnable runs after the flag
     * is set, which lets pickFile take the pick path.
     */
    private void setIsInPicMode(boolean isInPickMode, Runnable runBeforeListener)
    {
        if (isInPickMode != mIsInPickMode)
        {
            mIsInPickMode = isInPickMode;

            if (runBeforeListener != null)
            {
                runBeforeListener.run();
            }

            if (mListener != null)
            {
                mListener.onPickModeChanged(isInPickMode);
            }
        }
    }

    /**
     * Repeating the current mode changes nothing. Every switch clears the selection; NONE and
     * SINGLE_CLICK turn pick mode on and disable long presses, while LONG_PRESS turns it off and
     * installs a long-press handler that enters pick mode and picks the pressed file.
     */
    public void setPickModeStart(EPickModeStart pickModeStart)
    {
        if (pickModeStart != mPickModeStart)
        {
            switch (pickModeStart)
            {
                case PICK_MODE_START_NONE:
                    mPickModeStart = pickModeStart;
                    mSelection.clear();
                    setIsInPicMode(true);
                    setListenerOnLongPress(null);
                    break;

                case PICK_MODE_START_SINGLE_CLICK:
                    mPickModeStart = pickModeStart;
                    mSelection.clear();
                    setIsInPicMode(true);
                    setListenerOnLongPress(null);
                    break;

                case PICK_MODE_START_LONG_PRESS:
                    mPickModeStart = pickModeStart;
                    mSelection.clear();
                    setIsInPicMode(false);
                    setListenerOnLongPress(new MVW_FilePickerOnLongPress()
                    {
                        @Override
                        public void onLongPressedFile(final VirtualDataObject file)
                        {
                            // A long press on an image whose bitmap is not ready is ignored, like
                            // a click in goIn.
                            final View v = getLastPresseView();
                            if (v instanceof ViewImageFixedSize)
                            {
                                if (!((ViewImageFixedSize) v).isBitmapOk())
                                {
                                    return;
                                }
                            }
                            setIsInPicMode(true, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    pickFile(file);
                                }
                            });
                        }
                    });
                    break;

                default:
                    throw new IllegalStateException("Unknown pick mode start: " + pickModeStart);
            }
        }
    }

    // # # # # # S E T T E R # # # # #

    public void setListenerOnLongPress(final MVW_FilePickerOnLongPress listener)
    {
        // Makes children long-pressable and maps the pressed position to a file of the current
        // source; positions without a file are ignored. Passing null only disables long presses on
        // the children.
        if (listener != null)
        {
            mScrollList.setChildrenLongPressable(true);
            mScrollList.getLongPressedHandler().registerListner(new MCSHLongPressed.MCSHLongPressedListener()
            {
                @Override
                public void onLongPressed(int position)
                {
                    if (listener != null)
                    {
                        final VirtualDataObject vdo = mSourceCurrent.getFile(position);
                        if (vdo != null)
                        {
                            listener.onLongPressedFile(vdo);
                        }
                    }
                }
            });
        } else
        {
            mScrollList.setChildrenLongPressable(false);
        }
    }

    public void setListenerOnDoubleClick(final MVW_FilePickerOnDoubleClick listener)
    {
        // Same mapping as for long presses, for double clicks.
        if (listener != null)
        {
            mScrollList.setChildrenDoubleClickable(true);
            mScrollList.getDoubleClickedHandler().registerListner(new MCSHDoubleClicked.MCSHDoubleClickedListener()
            {
                @Override
                public void onDoubleClicked(int position)
                {
                    if (listener != null)
                    {
                        VirtualDataObject vdo = mSourceCurrent.getFile(position);
                        if (vdo != null)
                        {
                            listener.onDoubleClickFile(vdo);
                        }
                    }
                }
            });
        } else
        {
            mScrollList.setChildrenDoubleClickable(false);
        }
    }

    public EPickMode getPickModePerItem()
    {
        return mPickModePerItem;
    }

    /**
     * The selection object is told too, since it applies the per-item mode itself.
     */
    public void setPickModePerItem(EPickMode pickModePerItem)
    {
        if (pickModePerItem != this.mPickModePerItem)
        {
            this.mPickModePerItem = pickModePerItem;

            if (mSelection != null)
            {
                mSelection.setPickMode(pickModePerItem);
            }
        }
    }

    public MVW_FilePickerSelection getSelection()
    {
        return mSelection;
    }

    // # # # # # D E S T R U C T O R # # # # #

    public void stopLoadingContent()
    {
        ViewGroup vg = mScrollList.getModview().getViewGroup();
        int childCount = vg.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View v = vg.getChildAt(i);
            if (v instanceof ViewPhoto)
            {
                ((ViewPhoto) v).stopLoading();
            } else if (v instanceof ViewIconText)
            {
                ((ViewIconText) v).stopLoading();
            }

        }
    }

    /**
     * Destroys the source, posts a null adapter and drops the source reference, after which
     * canGoUp is false and getCurrentPath returns null.
     */
    public synchronized void destroy()
    {
        if (mSourceCurrent != null)
        {
            mSourceCurrent.destroy();
        }

        this.setAdapter(null);
        mSourceCurrent = null;
    }

    // # # # # # Z U G R I F F &&& F L A G S # # # # #

    public void setColorText(int color)
    {

        Iterator<Map.Entry<Class<? extends Source<?>>, SourceSettings>> it = this.mSourceSettings.entrySet()
                .iterator();
        while (it.hasNext())
        {
            SourceSettings settings = it.next().getValue();
            if (settings instanceof IHasColorText)
            {
                ((IHasColorText) settings).setColorText(color);
            }
        }
    }

    /**
     * Declared with a constant initializer, so it already holds its value when the constructor
     * calls initDefaultSources.
     */
    private final int mDefaultColorPressedState = 0xFF1A667E;

    /**
     * Unlike setIconAdded, this leaves the default untouched, so sources registered later through
     * addSource still get mDefaultColorPressedState.
     */
    public void setColorPressedState(int colorPressedState)
    {
        Iterator<Map.Entry<Class<? extends Source<?>>, SourceSettings>> it = this.mSourceSettings.entrySet()
                .iterator();
        while (it.hasNext())
        {
            SourceSettings settings = it.next().getValue();
            if (settings instanceof IHasColorPressedState)
            {
                ((IHasColorPressedState) settings).setColorPressedState(colorPressedState);
            }
        }
    }

    /**
     * Also updates the default, so sources registered later through addSource get this icon.
     */
    public void setIconAdded(int resId)
    {
        mDefaultIconAddedResId = resId;
        Iterator<Map.Entry<Class<? extends Source<?>>, SourceSettings>> it = this.mSourceSettings.entrySet()
                .iterator();
        while (it.hasNext())
        {
            SourceSettings settings = it.next().getValue();
            if (settings instanceof IHasResIdIconAdd)
            {
                ((IHasResIdIconAdd) settings).setResIdIconAdd(resId);
            }
        }
    }

    /**
     * Only settings of file-based sources carry the overlay and border switches.
     */
    public void setDrawSelectionOverlay(boolean draw)
    {
        Iterator<Map.Entry<Class<? extends Source<?>>, SourceSettings>> it = this.mSourceSettings.entrySet()
                .iterator();
        while (it.hasNext())
        {
            SourceSettings settings = it.next().getValue();
            if (settings instanceof Src_Files.FilesSettings)
            {
                ((Src_Files.FilesSettings) settings).drawSelectionOverlay = draw;
            }
        }
    }

    public void setDrawSelectionBorder(boolean draw)
    {
        Iterator<Map.Entry<Class<? extends Source<?>>, SourceSettings>> it = this.mSourceSettings.entrySet()
                .iterator();
        while (it.hasNext())
        {
            SourceSettings settings = it.next().getValue();
            if (settings instanceof Src_Files.FilesSettings)
            {
                ((Src_Files.FilesSettings) settings).drawSelectionBorder = draw;
            }
        }
    }

    public boolean isInPickMode()
    {
        return mIsInPickMode;
    }

    public void setUseAdapterSourceAsRoot(boolean use)
    {
        mUseAdapterSourceAsRoot = use;

    }

    public VirtualDataObject getLastPickedFile()
    {
        return mLastPickedFile;
    }

    public View getLastPresseView()
    {
        return mScrollList.getLastPressedView();
    }

    /**
     * Only children currently laid out are checked, so picked items scrolled out of view are not
     * returned.
     */
    public ArrayList<View> getPickedViews()
    {
        ArrayList<View> res = new ArrayList<View>();

        ViewGroup vg = mScrollList.getModview().getViewGroup();
        int childCount = vg.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View v = vg.getChildAt(i);

            if (v.isSelected())
            {
                res.add(v);
            }
        }
        return res;
    }

    /**
     * The source marks its items; the flag refresh then runs on the calling thread, even without a
     * current source.
     */
    public void pickAllInCurrentView()
    {
        if (mSourceCurrent != null)
        {
            mSourceCurrent.pickAllInCurrentView();
        }

        updatePickedFlags();
    }

    public void setPickDragModeEnabled(boolean enabled)
    {
        mPickModeDragEnabled = enabled;
    }


    // #######
    // Wenn man direkt den Source Albums setzen will
    public void setAlbumAtStart(String nameOfAlbumAtStart)
    {
        if (!mSourceSettings.containsKey(Src_Albums.class))
        {
            throw new IllegalStateException("No settings for Albums has been found");
        }

        Src_Albums.AlbumsSettings settings = (Src_Albums.AlbumsSettings) mSourceSettings
                .get(Src_Albums.class);

        settings.nameOfAlbumAtStart = nameOfAlbumAtStart;
    }

    void scrollToStart()
    {
        mScrollList.scrollToStart();
    }

    MVW_BasicScrollList getScrollList()
    {
        return mScrollList;
    }

    /**
     * Returns the live settings object, so changes made through it reach the next init of that
     * source.
     */
    public SourceSettings getSettings(Class<? extends Source<?>> source)
    {
        return mSourceSettings.get(source);
    }

    public Source<?> getCurrentSource()
    {
        return mSourceCurrent;
    }

    public void setSourceAtStart(Class<? extends Source<?>> source)
    {
        mSourceAtStart = source;
    }

    /**
     * Requires a current source.
     */
    public void notifyDataSetChanged()
    {
        mSourceCurrent.notifyDataSetChanged();
    }

    /**
     * For source id "A" and path "p/q" the key is "A///p/q"; this form keys the remembered scroll
     * offsets.
     */
    public String getCurrentPath()
    {
        return mSourceCurrent == null ? null : mSourceCurrent.getId()
                + PATH_SPLITTER + mSourceCurrent.getCurrentPath();
    }


    /**
     * Runs on mExec. The key is split into id and path; "A///" splits to just ["A"], because split
     * drops trailing empty strings, leaving the path null. The first settings whose ID matches are
     * switched to without scroll restore, the path is set, and the offset remembered under the
     * full key is restored. Unknown ids change nothing, and errors are printed, not passed to the
     * future.
     */
    public ListenableFuture<Void> setCurrentPath(final String path)
    {
        return mExec.submit(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                String[] pathParts = path.split(PATH_SPLITTER);
                String sourceId = pathParts[0];
                String sourcePath = null;
                if (pathParts.length > 1)
                {
                    sourcePath = pathParts[1];
                }

                Iterator<Map.Entry<Class<? extends Source<?>>, SourceSettings>> it = mSourceSettings.entrySet()
                        .iterator();

                while (it.hasNext())
                {
                    SourceSettings settings = it.next().getValue();
                    if (settings.getID().equals(sourceId))
                    {
                        try
                        {
                            // If the source is already current this returns false, yet the path
                            // below is still applied.
                            switchSource(settings.getSourceClass(), false);
                            mSourceCurrent.setCurrentPath(sourcePath);
                            mCanSourceGoUp = mSourceCurrent.canGoUp();
                            restoreScrollLocation(path);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                return null;
            }
        });
    }

    /**
     * Scrolling this view moves the list's content instead of shifting this group.
     */
    @Override
    public void scrollTo(int x, int y)
    {
        mScrollList.scrollTo(x, y);
    }


    @Override
    public void scrollBy(int x, int y)
    {
        mScrollList.scrollBy(x, y);
    }

    /**
     * Seeds a remembered offset; navigation looks offsets up by getCurrentPath keys, so the path
     * must be in that "id///path" form to be found.
     */
    public void setScrollPosition(String path, int x, int y)
    {
        mLastScrollPositions.put(path, new Point(x, y));
    }
}

package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 *
 * The {@link DnDContext} is a meeting point of {@link DragSource}s and {@link DropTarget}s.
 * It encapsulates the logic to distinguish between one {@link DragSource} and {@link DropTarget}, when many of them
 * are registered to one instance.
 * <p>
 * The {@link DnDContext} is the central hub which must be fed by user interactions which tell, that they are going to drag something.
 * Use the method {@link #onTouch(MotionEvent)} to forward motion events to the context.
 * 
 */
public class DnDContext {
    private static final boolean IGNORE_SUBSEQUENT_DRAGSTARTS = false;

    /**
     * The current instance of dragged transferable, not null if a drag is currently performed or pending
     */
    private Transferable mCurrentTransferable;
    /**
     * The current dragsource, not null if a drag is currently performed or pending
     */
    private DragSource mCurrentDragSource;
    /**
     * The current export handler, null if no drag is currently performed, otherwise not null.
     */
    private ExportHandler mCurrentExportHandler;
    /**
     * The current drop target, null if not set. It may be <code>null</code> even if a drag is currently pending or performed.
     */
    private DropTarget mCurrentDropTarget;
    /**
     * True, if the current {@link DropTargetListener} has accepted the currently performed drag. Corresponding to the {@link DropTargetListener}'s dragEnter and dragExit.
     */
    private boolean mAccepted;
    /**
     * True, means that the last drop must be accepted as success.
     */
    private boolean mCompletedSuccess;
    /**
     * Means that the current gesture is completely over and the proper callbacks were sent so that the next gesture may start.
     */
    private boolean mCompleted;
    /**
     * Set to true when the current drag is rejected, see {@link #reject()}.
     */
    private boolean mRejected;
    /**
     * All known {@link DragSource}s. 
     */
    private ArrayList<DragSource> mDragSources = new ArrayList<DragSource>();
    /**
     * All known {@link DropTarget}s.
     */
    private ArrayList<DropTarget> mDragTargets = new ArrayList<DropTarget>();
    /**
     * The current event instance of this context. It will/this must be updated to be ready for reuse when dispatching.
     */
    private DnDEvent mEvent;
    private boolean mDragStarted;

    public DnDContext() {
        // One event instance is created per context and reused for every callback, so listeners
        // must not keep it beyond the call.
        mEvent = new DnDEvent(this);
    }

    public void dispatchDnDPreviewDraw(Canvas canvas) {
        // The preview is drawn only while a source is active, a motion event is held and the
        // gesture is not yet completed.
        if (mCurrentDragSource != null && mEvent.getMotionEvent() != null) {
            if (!mCompleted) {
                mCurrentDragSource.getPreviewRenderer().draw(canvas, mEvent);
            }
        }
    }

    /**
     * Only meant to be called by the drophandler if relevant.
     *
     * @return
     */
    protected boolean wasAccepted() {
        return mAccepted;
    }

    /**
     * Same as {@link #wasAccepted()}. Only valid until the next call of {@link #onTouch(MotionEvent)}.
     *
     * @return
     */
    protected boolean wasCompleted() {
        return mCompleted;
    }

    /**
     * Same as, {@link #wasAccepted()} and wasCompleted. Only valid until the next call of {@link #onTouch(MotionEvent)}.
     *
     * @return
     */
    protected boolean wasCompletedSuccessful() {
        return mCompletedSuccess;
    }

    /**
     * True if the {@link DropTarget} has rejected this drag.
     *
     * @return
     */
    protected boolean wasRejected() {
        return mRejected;
    }

    /**
     * Register a source, so that it can drag on it.
     *
     * @param dragSource
     */
    public void registerDragSource(final DragSource dragSource) {
        mDragSources.add(dragSource);
        // ACTION_DOWN on a registered source starts a drag and consumes the event. Every other
        // action returns false, so other handlers still see it.
        dragSource.addOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean b = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startAsDrag(dragSource, motionEvent);
                    b = true;
                }
                return b;
            }
        });
    }


    /**
     * Starts a drag from the given source, if it can export.
     *
     * @param event The event that caused the gesture to start. In doubt the actual finger event.
     * @return True, if the drag could be started and the drag source was notified, otherwise false.
     */
    public boolean startAsDrag(DragSource dragSource, MotionEvent event) {
        boolean b = false;
        // A second start is only logged. reset() below drops the earlier drag without sending end
        // callbacks to its source.
        if (mDragStarted) {
            Log.w(getClass(), "a drag is already pending, startAsDrag again");
        }
        reset();
        if (dragSource.canExport()) {
            mCurrentExportHandler = dragSource.getExportHandler();
            if (mCurrentExportHandler == null) {
                throw new IllegalStateException("The dragsource " + dragSource + " wanted to export a drag but delievered a null-transferhandler.");
            }
            mCurrentDragSource = dragSource;
            mCurrentTransferable = mCurrentExportHandler.createTransferable(mCurrentDragSource);
            // This runs after the transferable is created, so the event carries it.
            updateEvent(event);
            // A null transferable resets the context. The source never receives dragStart, and
            // false is returned.
            if (mCurrentTransferable == null) {
                Log.w(getClass(), "WHAT? I should transfer a null-transferable, no way, cancelling...");
                reset();
            } else {
                mCurrentDragSource.getDragSourceListener().dragStart(mEvent);
                // onTouch processes move, up and cancel only after this flag is set.
                mDragStarted = true;
                b = true;
            }

        }
        return b;
    }

    /**
     *
     * Returns true if a drag source is currently performing a drag&drop.
     */
    public boolean isDragging() {
        return mCurrentDragSource != null;
    }

    /**
     * Register a DropTarget to this dnd context.
     * <p>
     * A register should be performed only once.
     *
     * @param dropTarget The dropTarget
     */
    public void registerDropTarget(DropTarget dropTarget) {
        mDragTargets.add(dropTarget);
    }

    /**
     * Finds the first registered drop target, other than the current drag source, that can import and is under the event.
     *
     * @param event The current event.
     * @return the found drop target or null
     */
    private final DropTarget findDropTarget(MotionEvent event) {
        final int size = mDragTargets.size();
        DropTarget dropTarget = null;
        for (int i = 0; i < size; i++) {
            DropTarget dt = mDragTargets.get(i);
            // The current source is skipped by identity, so a view that is both source and target
            // never receives its own drag. When targets overlap, the first one in registration
            // order wins.
            if (mCurrentDragSource != dt && dt.canImport() && dt.movedOver(event)) {
                dropTarget = dt;
                break;
            }
        }
        return dropTarget;

    }

    /**
     * The user released the drag.
     *
     * @param event the release event, may be null
     */
    private void userReleased(MotionEvent event) {

        //we are done here. This flag now indicates that it was a callback from a Touch event.
        mCompleted = true;

		/*
         * conditional dropping
		 */
        if (mAccepted && !mRejected) {
            // A drop happens only after the current target accepted and no rejection occurred;
            // mAccepted is only true while a target is set. The result becomes mCompletedSuccess,
            // which the callbacks below read through the shared event.
            mCompletedSuccess = mCurrentDropTarget.getDropTargetListener().drop(updateEvent(event));
        }

        if (mCurrentDropTarget != null) {
            mCurrentDropTarget.getDropTargetListener().dragExit(mEvent);
        }

        // Order for the source: dragExit, then dragDropRejected if the drag was rejected, then
        // dragDropEnd. All of them run before reset() clears the state they query.
        if (mCurrentDragSource != null) {
            mCurrentDragSource.getDragSourceListener().dragExit(mEvent);

            if (mRejected) {
                mCurrentDragSource.getDragSourceListener().dragDropRejected(mEvent);
            }
            mCurrentDragSource.getDragSourceListener().dragDropEnd(updateEvent(event));
        }

        //clear the state so that no further callbacks are sent for this drag
        reset();

    }

    private void userMoved(MotionEvent event) {
        updateEvent(event);

        // A completed gesture is cleared instead of being processed as a move.
        if (mCompleted) {
            reset();
        } else {  //was still dragging!
            if (mCurrentDragSource != null) {
                //JUST DRAGGING CHANGED, independant of the target handler
                mCurrentDragSource.getDragSourceListener().onDrag(mEvent);
				/*
                 * cases: target now disappared, but there is a new one? (cant be the same, otherwise no event required)
				 */
                if (mCurrentDropTarget == null || !mCurrentDropTarget.movedOver(event)) { //no target or just left target

                    //dragExit changes
                    if (mCurrentDropTarget != null && mAccepted) { //left last target
                        // dragExit is sent only if the old target had accepted. This keeps it
                        // paired with dragEnter, which is only sent on acceptance.
                        mCurrentDropTarget.getDropTargetListener().dragExit(mEvent);
                        mCurrentDragSource.getDragSourceListener().dragExit(mEvent);
                    }
                    DropTarget newDropTarget = findDropTarget(event);

                    //new target over?
                    mCurrentDropTarget = newDropTarget;
                    // Acceptance is decided again for every new target, and is false when there is
                    // none.
                    mAccepted = false;

                    if (mCurrentDropTarget != null) { //over a new target, ask whether it accepts
                        mAccepted = mCurrentDropTarget.getDropTargetListener().accepts(mEvent);

                        if (mAccepted) {
                            mCurrentDropTarget.getDropTargetListener().dragEnter(mEvent);
                            mCurrentDragSource.getDragSourceListener().dragEnter(mEvent);
                        }
                    }

                } else { //we still have exactly the same target as always
                    // dragOver is sent only to a target that accepted.
                    if (mAccepted) {
                        mCurrentDropTarget.getDropTargetListener().dragOver(mEvent);
                        mCurrentDragSource.getDragSourceListener().dragOver(mEvent);
                    }
                }


            }
        }
    }

    public void onTouch(MotionEvent event) {
        // Events are ignored unless a drag has started. ACTION_DOWN is skipped because the
        // source's touch listener already started the drag.
        if (getCurrentDragSource() == null) {
            return;
        }
        if (!mDragStarted) {
            return;
        }
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN ) :
                break;
            case (MotionEvent.ACTION_MOVE ) :
                userMoved(event);
                break;
            case (MotionEvent.ACTION_UP ) :
                userReleased(event);
                break;
            case (MotionEvent.ACTION_CANCEL ) :
                // A cancel ends the drag as a rejection, so no drop is attempted. Listeners still
                // receive the end callbacks.
                updateEvent(event);
                reject();
                break;
        }

    }


    /**
     * Clears all per-gesture state and empties the shared event. It runs on start, on a failed
     * start and after every release.
     */
    private void reset() {
        mCurrentDragSource = null;
        mCurrentDropTarget = null;
        mCurrentExportHandler = null;
        mCurrentTransferable = null;
        mAccepted = false;
        mCompleted = false;
        mDragStarted = false;
        mCompletedSuccess = false;
        mRejected = false;
        updateEvent(null);
    }

    /**
     * Ends the current drag at once through the release path, using the last motion event, which
     * may be null. All end callbacks run before this returns.
     */
    public void reject() {
        this.mRejected = true;
        userReleased(mEvent.getMotionEvent());
    }
    /**
     * Updates the shared event instance with the given motion event and the current transferable.
     *
     * @param event
     * @return the shared event instance
     */
    private final DnDEvent updateEvent(MotionEvent event) {
        // The transferable is read from the field, so it must be set or cleared before this call.
        mEvent.reset(event, mCurrentTransferable);
        return mEvent;
    }

    public DragSource getCurrentDragSource() {
        return mCurrentDragSource;
    }

    public DropTarget getCurrentDropTarget() {
        return mCurrentDropTarget;
    }



}

package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 *
 * A virtual representation of {@link java.awt.dnd.DragSourceEvent} and {@link java.awt.dnd.DropTargetEvent}.
 *
 * <p>
 * Use the methods {@link #getSource()}, {@link #getTarget()}, {@link #getCurrentDragState()} and {@link #getTransferable()}
 * to inspect the current drag'n'drop state.
 * 
 */
public class DnDEvent {
	/**
	 * Values reported by getCurrentDragState and passed to DnDView.switchState.
	 */
	public static final int STATE_NONE = -1;
	public static final int STATE_DRAG = 0;
	public static final int STATE_DRAGOVER_UNACCEPTED = 1;
	public static final int STATE_DRAGOVER_ACCEPTED = 2;
	public static final int STATE_DROP_SUCCESS = 3;
	public static final int STATE_DROP_FAIL = 4;
	public static final int STATE_DRAG_REJECTED = 5;


	private Transferable _transferable;

	private MotionEvent _event;

    private DnDContext _context;

	/**
	 * State is read live from the context. After the context resets, getSource and getTarget
	 * return null and the success flag reads false.
	 */
	public DnDEvent(DnDContext context) {
		_context = context;
	}

	/**
	 * 
	 * Derives the virtual drag state: {@link #STATE_NONE} without a source, {@link #STATE_DROP_SUCCESS} after a
	 * successful drop, {@link #STATE_DRAG} without a target, {@link #STATE_DROP_FAIL} if completed without success,
	 * {@link #STATE_DRAG_REJECTED} if rejected, otherwise {@link #STATE_DRAGOVER_ACCEPTED} or
	 * {@link #STATE_DRAGOVER_UNACCEPTED}.
	 * 
	 * @return the virtual drag state
	 */
	public int getCurrentDragState() {
		// The checks run in this order, so a completed drag with no target reports STATE_DRAG, not
		// STATE_DROP_FAIL. A success is reported even when no target is set.
		if (getSource() == null) {
			return STATE_NONE;
		} else if (_context.wasCompletedSuccessful()) {
			return STATE_DROP_SUCCESS;
		} else if (getTarget() == null) {
			return STATE_DRAG;

		} else if (_context.wasCompleted()) {
			return STATE_DROP_FAIL;
		} else if (_context.wasRejected()) {
			return STATE_DRAG_REJECTED;
		}else if (_context.wasAccepted()) {
			return STATE_DRAGOVER_ACCEPTED;
		} else {
			return STATE_DRAGOVER_UNACCEPTED;
		}

	}

	/**
	 * The current single motion event which results in a Drag&Drop. Use only for precise touch processing. Do
	 * NOT modify it! In doubt, create a copy of it and work on the copy. List events for maximum accurancy are not
	 * available. One reason is that one single motionevent can trigger many DnDEvents.
	 * 
	 * @return MotionEvent, the current motion event triggering the current event, may be <code>null</code>.
	 */
	public final MotionEvent getMotionEvent() {
		return _event;
	}

	/**
	 * Only intended to be called internally.
	 * 
	 * @param event
	 *            The current motion event. May be null.
	 */
	protected void reset(MotionEvent event, Transferable transferable) {
		// The context calls this before each dispatch. Both arguments are null after a reset.
		_transferable = transferable;
		_event = event;
	}

	/**
	 * Rejects the current drag and ends it.
	 * <p>
	 * {@link #wasDropSuccessful()} will return false in any case (for this drag&drop session).
	 */
	public void rejectDrag() {
        // Synchronous: the end callbacks, including the caller's own, run before this returns.
        _context.reject();
	}

    /**
     * See {@link DnDContext#wasCompletedSuccessful()}
     * @return
     */
	public boolean wasDropSuccessful() {
        return _context.wasCompletedSuccessful();
    }

    /**
     * The transferable of the current drag.
     * @return
     */
    public Transferable getTransferable() {
        return _transferable;
    }

    /**
     * See {@link DnDContext#getCurrentDragSource()}
     * @return
     */
    public DragSource getSource() {
        return _context.getCurrentDragSource();
    }

    /**
     * See {@link DnDContext#getCurrentDropTarget()}
     * @return
     */
    public DropTarget getTarget() {
        return _context.getCurrentDropTarget();
    }
}

/*
 * Both decisions are made by the drop target's own import handler, fetched anew on each event, so
 * a target that replaces its handler is honoured from the next event on; the enter, exit, over and
 * action-change callbacks have no effect.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * The default {@link DropTargetListener} which is mostly empty; it accepts and drops by delegating to the
 * target's {@link DropTarget#getImportHandler()}.
 */
public class DefaultDropTargetListener implements DropTargetListener {

    @Override
    public boolean accepts(DnDEvent dragAndDropEvent) {
        // The result becomes DnDContext's accepted flag, which gates dragEnter, dragOver and the
        // later drop.
        return dragAndDropEvent.getTarget().getImportHandler()
                .canImport(dragAndDropEvent.getSource(), dragAndDropEvent.getTarget(), dragAndDropEvent.getTransferable());
    }

    @Override
    public void dragEnter(DnDEvent dragAndDropEvent) {
    }

    @Override
    public void dragExit(DnDEvent dragAndDropEvent) {
    }

    @Override
    public void dragOver(DnDEvent dragAndDropEvent) {
    }

    @Override
    public boolean drop(DnDEvent dragAndDropEvent) {
        // The result becomes the context's completed-success flag, which DnDEvent reports through
        // wasDropSuccessful.
        return dragAndDropEvent.getTarget().getImportHandler()
                .importData(dragAndDropEvent.getSource(), dragAndDropEvent.getTarget(), dragAndDropEvent.getTransferable());
    }

    @Override
    public void dropActionChanged(DnDEvent dragAndDropEvent) {
    }

}

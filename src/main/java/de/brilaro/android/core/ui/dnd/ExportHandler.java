/*
 * Base for the source side of a transfer: subclasses build the Transferable, and the context is
 * kept for them.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;

/**
 * Creates the data a drag carries from its source.
 */
public abstract class ExportHandler {
	protected Context mContext;

	public ExportHandler(Context context) {
		mContext = context;
	}

	public abstract Transferable createTransferable(DragSource source);

	public boolean canExport(DragSource source, DropTarget target) {
		return true;
	}
}

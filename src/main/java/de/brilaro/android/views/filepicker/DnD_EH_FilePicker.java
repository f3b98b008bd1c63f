/*
 * Export handler that makes a drag payload from the file picker's pressed view, or its last
 * pressed one, using the view's id as the adapter position. A DnDAbleView is rendered into a
 * DnDViewSimple that is created once and then updated. The item at that position is put into one
 * reused transferable, so an item that is not a VirtualDataObject leaves the earlier payload in
 * place. Unlike the scroll-list handler, containers are passed as they are, without expanding
 * their children.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.VirtualDataObject;

public class DnD_EH_FilePicker extends ExportHandler
{
	private MVW_FilePicker mFilePicker;
	private DnDTransferableImage mImgTrans = new DnDTransferableImage();
	private DnDViewSimple mDnDViewAlbumsPhotos;

	public DnD_EH_FilePicker(Context context, MVW_FilePicker viewAlbumsPhotos)
	{
		super(context);
		mFilePicker = viewAlbumsPhotos;
	}

	@Override
	public Transferable createTransferable(DragSource c)
	{
		View v = mFilePicker.getPressedView();
		if (v == null)
			v = mFilePicker.getLastPresseView();
		if (v == null)
		{
			Log.d(getClass(), "yeah no view to create thumbnail of, take more care!");
			return null;
		}
		int pos = v.getId();

		if (v instanceof DnDAbleView)
		{
			if (mDnDViewAlbumsPhotos == null)
				mDnDViewAlbumsPhotos = new DnDViewSimple(mContext, (DnDAbleView) v);
			else
				mDnDViewAlbumsPhotos.setDnDAble((DnDAbleView) v);

		}
		Object dragged = mFilePicker.getAdapter().getItem(pos);
		if (dragged instanceof VirtualDataObject)
		{
			VirtualDataObject vdo = (VirtualDataObject) dragged;
			mImgTrans.set(vdo,
					mDnDViewAlbumsPhotos);
		}
		return mImgTrans;
	}

	@Override
	public boolean canExport(DragSource source, DropTarget target)
	{
		// Every drag source and target is accepted.
		return true;
	}

}

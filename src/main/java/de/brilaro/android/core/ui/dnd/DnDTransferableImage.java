package de.brilaro.android.core.ui.dnd;

import de.brilaro.vfs.VirtualDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A transferable containing one or more images.
 * 
 */
public class DnDTransferableImage implements Transferable {
	/**
	 * Flavors are keyed by class name. Multiple pictures use ArrayList's name whatever List type
	 * is actually passed in.
	 */
	public final static DataFlavor PICTURE_FLAVOR = new DataFlavor(VirtualDataObject.class);
	public final static DataFlavor MULTIPLE_PICTURE_FLAVOR = new DataFlavor(ArrayList.class);
	public final static DataFlavor[] PICTURE_FLAVORS = new DataFlavor[] { PICTURE_FLAVOR, MULTIPLE_PICTURE_FLAVOR };
	private VirtualDataObject mSinglePhoto;
	private List<VirtualDataObject> mMultiplePhotos;
	private DnDView mDnD;

	/**
	 * 
	 * Sets a single image to transfer.
	 * 
	 * @param photo
	 *            the image
	 * @param dnd
	 *            the view shown while dragging
	 */
	public void set(VirtualDataObject photo, DnDView dnd) {
		// The two set methods exclude each other: each clears the field the other one fills.
		this.mSinglePhoto = photo;
		this.mMultiplePhotos = null;
		this.mDnD = dnd;
	}

	public void set(List<VirtualDataObject> pics, DnDView dnd) {
		this.mMultiplePhotos = pics;
		this.mSinglePhoto = null;
		this.mDnD = dnd;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The single picture flavor always yields the single photo, which may be null. Otherwise the
		// list is returned whenever one is set; else the single photo is returned.
		if (flavor.equals(PICTURE_FLAVOR)) {
			return mSinglePhoto;
		}
		return (mMultiplePhotos != null) ? mMultiplePhotos : mSinglePhoto;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return PICTURE_FLAVORS;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// The multiple flavor is supported only while a list is set. The single picture flavor is
		// supported only while no list is set.
		return (flavor.equals(MULTIPLE_PICTURE_FLAVOR)) ? (mMultiplePhotos != null) : (flavor.equals(PICTURE_FLAVOR) && mMultiplePhotos == null);
	}

	@Override
	public DnDView getDnDView() {
		return mDnD;
	}

}

/*
 * Offers the media-store albums as a picker source: a grid of albums in an AdapterAlbums and, once
 * one is entered, that album's children in the inherited files adapter. Whichever of the two
 * adapters is set on mPickerCallback is the view state, and most overrides branch on it. On init,
 * an album that was open before is reopened; otherwise nameOfAlbumAtStart is tried, and the album
 * list is the fallback. Sort order comes from the settings and is pushed into the shared
 * VFSMediaStore each time the album model is loaded.
 */
package de.brilaro.android.views.filepicker;

import android.graphics.Bitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.vfsmediastore2fs.VFSMediaStore;
import de.brilaro.android.views.R;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.IOException;
import java.util.List;

/**
 * Depends on {@link VFSMediaStore}
 */
public class Src_Albums extends Src_Files<Src_Albums.AlbumsSettings> {

	private static final String ID = "Albums";
	/**
	 * Album grid adapter, rebuilt on every init; the album view is active exactly when this is the
	 * picker's current adapter.
	 */
	private AdapterAlbums mAdapterAlbums;
	/**
	 * Gap between children in the album grid, reset to 0 on each init and applied when the album
	 * list is shown.
	 */
	private int mPaddingBetweenChildrenAlbums;

	public interface Src_AlbumsListener {

		public void onAlbumChanged(String name);
	}

	public static class AlbumsSettings extends FilesSettings {

		public enum Order {
			FROM_A_TO_Z,
			FROM_Z_TO_A
		}

		/**
		 * When set and an album with this name exists, init opens it straight away instead of the
		 * album list.
		 */
		String nameOfAlbumAtStart = null;

		public void setOrder(Order order) {
			this.order = order;
		}

		Order order = Order.FROM_A_TO_Z;

		@Override
		public Class<? extends Source<?>> getSourceClass() {
			return Src_Albums.class;
		}

		@Override
		public String getID() {
			return ID;
		}

	}

	@Override
	public void init(final AlbumsSettings settings) throws ISource.ExceptionSourceInit {
		// maybe a previous init was made, so try to remember current selected album
		VirtualDataObject currentParentFile = null;
		// Only true on a repeated init while album files are shown; on the first init the files
		// adapter does not exist yet, so nothing is saved.
		if (isCurrentAdapterFiles()) {
			// save before init is called again
			currentParentFile = super.getParentFile();
		}

		// The base init builds the files adapter and loads a folder into it, but initPicker is
		// overridden empty here, so no adapter is installed; the code below decides which one is
		// shown.
		super.init(settings);

		mPaddingBetweenChildrenAlbums = 0;
		try {

			// create adapter for albums
			final int thumbSizeBig = computeThumbSizeBig(settings);
			// Small thumbs are 50 dip; the third size is the big size times 1.1 truncated, e.g.
			// 266 px gives (int) 292.6 = 292.
			final int thumSizeSmall = UIProperties.dipToPix(50);

			mAdapterAlbums = new AdapterAlbums(mContext, thumSizeSmall, thumbSizeBig,
					(int) (thumbSizeBig * 1.1f)) {

				@Override
				protected Bitmap createBitmapAdded(int iconResId) {
					// A negative resIdIconAdd turns off the added marker; otherwise the icon from
					// the settings is used in place of the passed id.
					return settings.resIdIconAdd < 0 ? null : super
							.createBitmapAdded(settings.resIdIconAdd);
				}
			};
			// init Model
			initVFS(settings);

			// initVFS above must run after the adapter exists, because it sets the model on
			// mAdapterAlbums; the picker's selection is shared so albums can show their selected
			// state.
			mAdapterAlbums.setSelectionList(mPickerCallback.getSelection());
			mAdapterAlbums.setTextColor(settings.colorText);


		} catch (IOException e) {
			e.printStackTrace();
			// IOException from building the adapter is rethrown unchecked, so init does not
			// complete.
			throw new IllegalStateException(e);
		}

		// The saved album is reopened through enterAlbum, which requeries its children; if it now
		// has no child list the picker keeps whatever adapter it had.
		if (currentParentFile != null) {
			// restore
			enterAlbum(currentParentFile);
		} else {
			// If the name is unknown or the album has no child list, the album list is shown
			// instead.
			if (settings.nameOfAlbumAtStart != null && enterAlbum(settings.nameOfAlbumAtStart)) {

				mPickerCallback.setPaddingBetweenChildreen(getViewPadding());

				// set the adapter for the created files
				setAdapterFilesAsCurrent();
			} else {
				mPickerCallback.setPaddingBetweenChildreen(mPaddingBetweenChildrenAlbums);
				// otherwise show the albums
				mPickerCallback.setAdapter(mAdapterAlbums);
			}
		}
	}

	// called by Src_Files init
	@Override
	protected void initPicker(AlbumsSettings pickerSettings) {
	}

	/**
	 * Maps FROM_A_TO_Z to ascending and anything else to descending, sets it on the shared
	 * VFSMediaStore instance and reloads the album model, so each call also refreshes the list.
	 */
	private void initVFS(AlbumsSettings pickerSettings) {

		de.brilaro.android.vfsmediastore2fs.Order order;

		if (pickerSettings.order == AlbumsSettings.Order.FROM_A_TO_Z) {
			// first a, then z
			order = de.brilaro.android.vfsmediastore2fs.Order.ASC;
		} else {
			// first z, then a
			order = de.brilaro.android.vfsmediastore2fs.Order.DESC;
		}

		VFSMediaStore vfs = VFSMediaStore.getInstance(mContext);
		vfs.getMediaStore().setSortOrder(order);
		mAdapterAlbums.setModel(vfs);
	}

	/**
	 * In album view the tapped album is entered; if it cannot be (no child list), or the files
	 * view is current, the base version resolves the position against the files adapter.
	 */
	@Override
	public boolean goIn(int position) {

		// we are currently in albums view
		if (mPickerCallback.getAdapter() == mAdapterAlbums) {
			VirtualDataObject album = mAdapterAlbums.getItem(position);
			if (enterAlbum(album)) {
				// we entered the album
				return true;
			}
		}

		return super.goIn(position);
	}

	/**
	 * Null children mean the album cannot be opened; the picker is then left unchanged and false
	 * is returned.
	 */
	private boolean enterAlbum(VirtualDataObject album) {

		List<VirtualDataObject> files = album.getChildren();
		if (files != null) {
			setFiles(album, files);

			// Album contents use a 2 dip gap, unlike the album grid's
			// mPaddingBetweenChildrenAlbums.
			mPickerCallback.setPaddingBetweenChildreen(UIProperties.dipToPix(2));

			// set the adapter for the created files
			setAdapterFilesAsCurrent();

			return true;
		}

		return false;

	}

	/**
	 * Only one level up exists: from an album's files back to the album list; the files adapter's
	 * own goUp is not consulted, and in album view this returns false.
	 */
	@Override
	public boolean goUp() {
		// if the files of an album are shown
		if (isCurrentAdapterFiles()) {
			mPickerCallback.setPaddingBetweenChildreen(mPaddingBetweenChildrenAlbums);
			// so change the adapter
			mPickerCallback.setAdapter(mAdapterAlbums);

			return true;
		}

		return false;
	}

	@Override
	public boolean canGoUp() {
		return isCurrentAdapterFiles();
	}

	/**
	 * The album adapter is null if init failed before creating it.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (mAdapterAlbums != null) {
			mAdapterAlbums.destroy();
		}
	}

	/**
	 * Looks the album up by name in the album adapter; an unknown name returns false without
	 * touching the picker.
	 */
	private boolean enterAlbum(String nameOfAlbumAtStart) {
		VirtualDataObject album = mAdapterAlbums.getAlbumByName(nameOfAlbumAtStart);
		if (album == null) {
			return false;
		} else {
			return enterAlbum(album);
		}
	}

	@Override
	public int getResIdIcon() {
		return R.drawable.mvw_filepicker_albums_enabled;
	}

	@Override
	public int getResIdName() {
		return R.string.filepicker_adaptersources_albums;
	}

	/**
	 * Positions refer to whichever adapter is current.
	 */
	@Override
	public VirtualDataObject getFile(int position) {
		if (mPickerCallback.getAdapter() == mAdapterAlbums) {
			return mAdapterAlbums.getItem(position);
		} else {
			return super.getFile(position);
		}
	}

	/**
	 * In album view every album object is added to the selection; in the files view the base adds
	 * the open album itself.
	 */
	@Override
	public void pickAllInCurrentView() {

		if (mPickerCallback.getAdapter() == mAdapterAlbums) {

			int count = mAdapterAlbums.getCount();
			MVW_FilePickerSelection sel = mPickerCallback.getSelection();

			for (int i = 0; i < count; i++) {
				sel.addToSelection(mAdapterAlbums.getItem(i));
			}

		} else {
			super.pickAllInCurrentView();
		}
	}

	/**
	 * Gives the source name, or source name, "/" and the album name while an album is open.
	 */
	@Override
	public String getCurrentPathReadable() {

		// prefix with source name
		String res = mContext.getString(getResIdName());

		if (isCurrentAdapterFiles()) {
			String nameCurrentAlbum = getCurrentAlbumName();
			if (nameCurrentAlbum != null) {
				res += "/" + nameCurrentAlbum;
			}
		}

		return res;
	}

	/**
	 * Null in album view; otherwise the open album's URI as a string.
	 */
	@Override
	public String getCurrentPath() {
		if (isCurrentAdapterFiles()) {
			return getCurrentUri().toString();
		}
		return null;
	}

	@Override
	public void setCurrentPath(String uri) {
		// Any exception while wrapping the URI leaves vdo null, which falls back to the album
		// list.
		VirtualDataObject vdo = null;
		try {
			VFSMediaStore vfs = VFSMediaStore.getInstance(mContext);
			vdo = vfs.wrap(new VFSURI(uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (vdo == null) {
			mPickerCallback.setAdapter(mAdapterAlbums);
		} else {
			// The files adapter is installed before it is loaded with the album's children.
			setAdapterFilesAsCurrent();
			setFiles(vdo, vdo.getChildren());
		}
	}

	public String getCurrentAlbumName() {
		VirtualDataObject vdoParent = super.getParentFile();
		// Prefers the display-name abstraction and falls back to the object's id; null when no
		// folder is loaded.
		return vdoParent == null ? null
				: (!vdoParent.hasAbstraction(AbstractionDisplayName.class) ? vdoParent.getId()
				: vdoParent.getAbstraction(AbstractionDisplayName.class).getDisplayName());
	}

	@Override
	public void notifyDataSetChanged() {

		// In album view the album model is reloaded; in the files view only the album icon cache
		// is cleared, and the base call requeries the open album.
		if (mPickerCallback.getAdapter() == mAdapterAlbums) {
			initVFS(mSettings);
		} else {
			// requery the files in the current album, if some where added or deleted
			// super will call setFiles(mAdapterFiles.getCurrentParentFile());
			mAdapterAlbums.clearCacheIconFiles();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public MVW_FilePicker.ScrollStartPosition getScrollStartPosition() {

		// if albums, seek to beginning (default anyway)
		if (mPickerCallback.getAdapter() == mAdapterAlbums) {
			return MVW_FilePicker.ScrollStartPosition.BEGINNING;
		}

		// Null leaves the scroll start to the picker in the files view.
		return null;
	}

	@Override
	public String getId() {
		return ID;
	}
}

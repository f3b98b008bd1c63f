/*
 * Offers one camera folder as a picker source, sorted by the configured date order. Init takes the
 * folder from the settings or the media store's camera bucket, fails when there is none, loads its
 * children into the files adapter and installs it. The folder's URI string is kept so canGoUp
 * stops at the camera folder.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.core.ui.model.Order;
import de.brilaro.android.vfsmediastore2fs.VFSMediaStore;
import de.brilaro.android.views.R;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

/**
 * Depends on {@link VFSMediaStore}
 */
public class Src_CameraRoll extends Src_Files<Src_CameraRoll.CameraRollSettings> {

	private static final String ID = "CameraRoll";
	/**
	 * URI string of the camera folder, set at the end of init; null before then.
	 */
	private String mCameraPath = null;

	public static class CameraRollSettings extends FilesSettings {

		public void setCameraFolderVDO(VirtualDataObject cameraFolderVDO) {
			this.cameraFolder = cameraFolderVDO;
		}

		DateOrder dateOrder = DateOrder.FROM_NEW_TO_OLD;

		public void setDateOrder(DateOrder dateOrder) {
			this.dateOrder = dateOrder;
		}

		/**
		 * Optional; when null init asks the media store for its camera bucket.
		 */
		VirtualDataObject cameraFolder;

		@Override
		public Class<? extends Source<?>> getSourceClass() {
			return Src_CameraRoll.class;
		}

		@Override
		public String getID() {
			return ID;
		}

	}

	@Override
	public int getResIdIcon() {
		return R.drawable.mvw_filepicker_cameraroll_enabled;
	}

	@Override
	public int getResIdName() {
		return R.string.filepicker_adaptersources_cameraroll;
	}

	private VFSMediaStore initVFS(CameraRollSettings pickerSettings) {

		// Converts the date order to ascending or descending with ascending as the default; any
		// result other than ASC becomes the media store's DESC.
		Order order = DateOrder.getSQLOrder(pickerSettings.dateOrder, Order.ASC);
		de.brilaro.android.vfsmediastore2fs.Order sortOrder = order == Order.ASC ? de.brilaro.android.vfsmediastore2fs.Order.ASC : de.brilaro.android.vfsmediastore2fs.Order.DESC;

		VFSMediaStore vfs = VFSMediaStore.getInstance(mContext);
		// The order is set on the VFSMediaStore instance from getInstance, which Src_Albums also
		// configures.
		vfs.getMediaStore().setSortOrder(sortOrder);
		return vfs;
	}

	@Override
	public void init(CameraRollSettings pickerSettings) throws ISource.ExceptionSourceInit {
		// The base init loads the filesystem root, but initPicker is empty here, so the files
		// adapter is installed only below.
		super.init(pickerSettings);

		VFSMediaStore vfs = initVFS(pickerSettings);
		VirtualDataObject camera = pickerSettings.cameraFolder;

		if (camera == null) {
			camera = vfs.getCameraBucket();
		}

		if (camera == null) {
			// Init fails with a localized message when neither the settings nor the media store
			// provides a camera folder.
			throw new ISource.ExceptionSourceInit(mContext.getString(R.string.filepicker_nocamerarollimage));
		} else {
			setFiles(camera, camera.getChildren());
			setAdapterFilesAsCurrent();
			// Read after setFiles, so this is the camera folder's URI.
			mCameraPath = getCurrentPath();
		}

	}

	@Override
	protected void initPicker(CameraRollSettings pickerSettings) {
	}

	@Override
	public String getCurrentPathReadable() {
		String pathOfFileAdapter = getCurrentPath();

		// prefix with source name
		String res = mContext.getString(getResIdName());

		if (pathOfFileAdapter != null) {
			// The whole URI string is appended after the source name and a slash.
			res += "/" + pathOfFileAdapter;
		}

		return res;
	}

	@Override
	public String getCurrentPath() {
		return getCurrentUri().toString();
	}

	@Override
	public void setCurrentPath(String uri) {
		// If wrapping throws or returns null, the current folder stays as it is.
		VirtualDataObject vdo = null;
		try {
			VFSMediaStore vfs = VFSMediaStore.getInstance(mContext);
			vdo = vfs.wrap(new VFSURI(uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (vdo != null) {
			setAdapterFilesAsCurrent();
			setFiles(vdo, vdo.getChildren());
		}
	}

	@Override
	public MVW_FilePicker.ScrollStartPosition getScrollStartPosition() {
		return MVW_FilePicker.ScrollStartPosition.END;
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * At the camera folder this returns false even if the files adapter could go higher; elsewhere
	 * the adapter decides.
	 */
	@Override
	public boolean canGoUp() {
		String current = getCurrentPath();
		if (mCameraPath != null) {
			if (current.equals(mCameraPath)) {
				return false;
			}
		}
		return super.canGoUp();
	}
}

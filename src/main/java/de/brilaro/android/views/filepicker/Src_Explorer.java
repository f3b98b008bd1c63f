/*
 * Offers local filesystem browsing as a picker source, using the base files source unchanged for
 * init and navigation, so it starts at the filesystem root with the files adapter installed. It
 * adds a readable path built from the current URI and a way to jump to a URI through
 * VFS_Filesystem.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.views.R;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

public class Src_Explorer extends Src_Files<Src_Explorer.ExplorerSettings> {

	private static final String ID = "Explorer";

	public static class ExplorerSettings extends FilesSettings {

		@Override
		public Class<? extends Source<?>> getSourceClass() {
			return Src_Explorer.class;
		}

		@Override
		public String getID() {
			return ID;
		}
	}


	@Override
	public int getResIdIcon() {
		return R.drawable.ic_action_collection;
	}

	@Override
	public int getResIdName() {
		return R.string.filepicker_adaptersources_explorer;
	}

	@Override
	public String getCurrentPathReadable() {
		String pathOfFileAdapter = getCurrentPath();

		// prefix with source name
		String res = mContext.getString(getResIdName());

		if (pathOfFileAdapter != null) {
			// Avoids a double slash: a path already starting with "/" is appended as is, any other
			// path gets "/" in front.
			if (pathOfFileAdapter.startsWith("/")) {
				res += pathOfFileAdapter;
			} else {
				res += "/" + pathOfFileAdapter;
			}
		}

		return res;
	}

	@Override
	public String getCurrentPath() {
		return getCurrentUri().toString();
	}

	@Override
	public void setCurrentPath(String uri) {
		// A URI that fails to wrap or wraps to null leaves the current folder unchanged.
		VirtualDataObject vdo = null;
		try {
			VFS_Filesystem vfs = VFS_Filesystem.getInstance();
			vdo = vfs.wrap(new VFSURI(uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (vdo != null) {
			setAdapterFilesAsCurrent();
			// The files adapter is installed first, then loaded with the wrapped folder's
			// children.
			setFiles(vdo, vdo.getChildren());
		}
	}


	@Override
	public MVW_FilePicker.ScrollStartPosition getScrollStartPosition() {
		return MVW_FilePicker.ScrollStartPosition.BEGINNING;
	}

	@Override
	public String getId() {
		return ID;
	}
}

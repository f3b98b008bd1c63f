/*
 * Finds a writable removable storage location for the app's data directory and reports which kind
 * of storage it found. On KitKat and later it probes fixed mount locations for child directories
 * whose path contains a known card name. It creates the app's Android/data/<package> directory
 * there and accepts the first one that is readable and writable. On older releases it asks
 * Environment2 for secondary, then primary external storage, and accepts only a removable,
 * writable device. Every returned result carries a state, and path stays null for NO_SD_CARD.
 */
package de.brilaro.plantiety.service;

import android.os.Build;
import android.util.Log;

import de.jockels.open.Device;
import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;
import de.brilaro.core.io.UtilFile;
import de.brilaro.plantiety.ui.UIController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UtilSDCard {

	/**
	 * Holder returned by isSDCartUsable; path is the app's data directory on the card and is left
	 * unset (null) when state is NO_SD_CARD.
	 */
	public static class SD_CARD_STATE_RESULT {
		public SD_CARD_STATE state;
		public String path;
	}

	public static enum SD_CARD_STATE {

		NO_SD_CARD, PRIMARY_SD_CARD, SECONDARY_SD_CARD, KIT_KAT;

		private SD_CARD_STATE() {

		}

		/**
		 * Enum constants are single shared instances, so any value stored here is seen by every
		 * caller; none of the four constants is declared through the String constructor.
		 */
		public String	path	= null;

		private SD_CARD_STATE(String path) {
			this.path = path;
		}

	}

	public static SD_CARD_STATE_RESULT isSDCartUsable(final UIController controller) {
		// Refreshes Environment2's device list before the secondary and primary storage queries
		// below.
		Environment2.rescanDevices();
		Log.d("CacheController", "Checking for sdcard..");
		SD_CARD_STATE_RESULT result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The returned array is discarded; only the call's side effect of setting up
			// app-specific directories on each volume is relied on.
			controller.getContext().getExternalFilesDirs(null);
			
			List<String> mntLocations = new ArrayList();
			mntLocations.add("/storage");
			mntLocations.add("/mnt");
			mntLocations.add("/mnt/sdcard");

			List<String> mntPoints = new ArrayList();
			mntPoints.add("extSdCard");
			mntPoints.add("sdcard1");
			mntPoints.add("sdcard2");
			mntPoints.add("external_SD");

			// look for a known sd card mount point below each mount location
			for (String mntLocation : mntLocations) {
				Log.d("CacheController", "Checking mntLocation: " + mntLocation);
				File mntLocationFile = new File(mntLocation);
				File[] mntChilds = mntLocationFile.listFiles();
				if (mntChilds == null)
					continue;
				for (int i = 0; i < mntChilds.length; i++) {
					File child = mntChilds[i];
					if (child.isDirectory() == false)
						continue;
					Log.d("CacheController", "Checking child: " + child.getName());
					for (String mntPoint : mntPoints) {
						// Plain substring match on the full path, e.g. "/storage/extSdCard"
						// matches "extSdCard". Locations, children and mount points are tried in
						// list order and the first directory that passes returns.
						if (child.getAbsolutePath().contains(mntPoint)) {

							// single check
							String sdBasePath = child.getAbsolutePath();
							String sdFullPath = sdBasePath + File.separator + "Android" + File.separator + "data" + File.separator + controller.getContext().getPackageName();
							File sdData = new File(sdFullPath);
							Log.d("CacheController", "trying to create: " + sdFullPath);
							if (UtilFile.mkDirs(sdData) == true) {
								Log.d("CacheController", "success");
								// A successful mkDirs is not enough; the directory must also be
								// readable and writable, otherwise the search continues.
								if (sdData.canRead() == true && sdData.canWrite() == true) {
									Log.d("CacheController", "can r/w");
									result = new SD_CARD_STATE_RESULT();
									result.state = SD_CARD_STATE.KIT_KAT;
									result.path = sdData.getPath();
									return result;
								}
							}

						}
					}

				}
			}

		
		} else {

			// getSecondary
			try {
				Device secondaryStorage = Environment2.getSecondaryExternalStorage();
				if (secondaryStorage != null && secondaryStorage.isAvailable() && secondaryStorage.isRemovable() == true && secondaryStorage.isWriteable() == true) {
					Log.d("CacheController", "sdcard found as secondary.");
					result = new SD_CARD_STATE_RESULT();
					result.state = SD_CARD_STATE.SECONDARY_SD_CARD;
					// Unlike the KitKat branch, the data directory is only built as a path here,
					// not created.
					result.path = secondaryStorage.getFile().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + controller.getContext().getPackageName();
					return result;
				}
			} catch (NoSecondaryStorageException e) {
				// The exception means there is no secondary storage; control falls through to the
				// primary check.
				if (e.getMessage() != null) {
					Log.d("CacheController", e.getMessage());
				}
			}

			// getPrimary
			Device primaryStorage = Environment2.getPrimaryExternalStorage();
			// The removable test rejects a built-in primary storage, so such a device ends as
			// NO_SD_CARD.
			if (primaryStorage != null && primaryStorage.isAvailable() && primaryStorage.isRemovable() == true && primaryStorage.isWriteable() == true) {
				Log.d("CacheController", "sdcard found as primary.");
				result = new SD_CARD_STATE_RESULT();
				result.path = primaryStorage.getFile().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + controller.getContext().getPackageName();
				result.state = SD_CARD_STATE.PRIMARY_SD_CARD;
				return result;
			}
		}

		Log.d("CacheController", "sdcard not found.");
		result = new SD_CARD_STATE_RESULT();
		result.state = SD_CARD_STATE.NO_SD_CARD;
		return result;
	}

}

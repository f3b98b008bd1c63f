package de.brilaro.android.core.modules.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import de.brilaro.android.core.api.API1;
import de.brilaro.android.core.api.API8;
import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;

/**
 * Utility module to get informations about the application, e.g. the {@link PackageInfo}.
 *
 */
public class ModUtilsApp extends AbsModule {
	public static final String MOD_ID_UTILS = ModUtilsApp.class.getName();

	/**
	 * Both stay null until onModuleCreate has run initDirectories.
	 */
	protected File mExternalDirData;
	protected File mExternalDirCache;


	/**
	 * Get the full path to an application-specific cache
	 * directory on the shared/external storage. <b>IMPORTANT:</b> Devices may
	 * support multiple shared storage devices. This method will arbitrarily select one of those devices
	 * for use as in the returned path.
	 *
	 * @return the full path to an application-specific cache directory on the default shared/external storage.
	 * @see <a
	 *      href="http://developer.android.com/guide/topics/data/data-storage.html#filesExternal">Instructions for using the external file storage.</a>
	 */
	public File getDirectoryExternalCache() {
		return mExternalDirCache;
	}

	/**
	 * Get the full path to an application-specific files
	 * directory on the shared/external storage. <b>IMPORTANT:</b> Devices may
	 * support multiple shared storage devices. This method will arbitrarily select one of those devices
	 * for use as in the returned path.
	 *
	 * @return the full path to an application-specific files directory on the default shared/external storage.
	 * @see <a
	 *      href="http://developer.android.com/guide/topics/data/data-storage.html#filesExternal">Instructions for using the external file storage.</a>
	 */
	public File getDirectoryExternalData() {
		return mExternalDirData;
	}

	public ModUtilsApp() {
		super(MOD_ID_UTILS);
	}

	/**
	 * <b>ATTENTION: Tries to create a file in shared external storage!</b> Check the accessibility
	 * to the external storage directory "DCIM". If this directory does not exist and can not be created
	 * this method will return <code>false</code>.
	 *
	 * @return <code>true</code> if a probe file could be created in the directory
	 */
	private static boolean checkFsWritable() {
		// Create a temporary file to see whether a volume is really writeable.
		// It's important not to put it in the root directory which may have a
		// limit on the number of files.
		String directoryName =
			Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);

		// A missing DCIM directory is created. Failing to create it means not writable.
		if (!directory.isDirectory()) {
			if (!UtilFile.mkDirs(directory)) {
				return false;
			}
		}
		File f = new File(directoryName, ".probe");

		try {
			// An old probe file is removed first, since createNewFile fails on an existing file.
			if (f.exists()) {
				UtilFile.delete(f);
			}
			if (!f.createNewFile()) {
				return false;
			}

			// Deleting the probe keeps the check free of side effects on success.
			UtilFile.delete(f);

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return <code>true</code> if {@link Environment#MEDIA_MOUNTED} and {@link #checkFsWritable()} are
	 * <code>true</code>, otherwise <code>false</code>.
	 */
	public static boolean hasStorage() {
		return hasStorage(true);
	}

	/**
	 * Check if external storage is in consistent state
	 *
	 * @param requireWriteAccess if write-access should be performed on external store.
	 * @return <code>true</code> if {@link Environment#MEDIA_MOUNTED} (and {@link #checkFsWritable()} if write access
	 * is required) or, without required write access, {@link Environment#MEDIA_MOUNTED_READ_ONLY},
	 * otherwise <code>false</code>.
	 * @see <a
	 * href="http://developer.android.com/guide/topics/data/data-storage.html#filesExternal">Instructions for using the external file storage.</a>
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		// With write access required, a mounted volume must also pass the probe. A read-only mount
		// counts only when write access is not required. Every other state is false.
		boolean result = true;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				result = checkFsWritable();
			}
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public ModuleLifecycle onModuleCreate(ApplicationModuleManager moduleManager) {

		// Runs before super marks init complete, so the directories are set by the time the module
		// is ready.
		initDirectories();

		return super.onModuleCreate(moduleManager);
	}

	protected void initDirectories() {
		// API levels below 8 go through the API1 helpers, later levels through API8.
		if (APIAbstractionLayer.SDK_CURRENT < 8) {
			mExternalDirCache = API1.Context_getExternalCacheDir(getContext());
			mExternalDirData = API1.Context_getExternalFilesDir(getContext());
		} else {
			mExternalDirCache = API8.Context_getExternalCacheDir(getContext());
			mExternalDirData = API8.Context_getExternalFilesDir(getContext());
		}
	}

	/**
	 * Get the applications package-info
	 *
	 * @return the apps current {@link PackageInfo}
	 */
	public PackageInfo getApplicationPackageInfo() {
		// Null is returned when the package cannot be found.
		PackageInfo packageInfo = null;
		try {
			packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass(), e, "not able to get packageinfo");
		}
		return packageInfo;
	}

	public String getApplicationPackageName() {
		// Throws NullPointerException when the package info lookup returned null.
		return getApplicationPackageInfo().packageName;
	}
}

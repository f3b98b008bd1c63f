/*
 * Stand-in for Device of the "Environment2" SD-card library (de.jockels.open, not served): one
 * storage volume, its mount point and its state.
 */
package de.jockels.open;

import android.os.Environment;

import java.io.File;

public class Device
{
	private final File mFile;
	private final boolean mRemovable;

	Device(File file, boolean removable)
	{
		mFile = file;
		mRemovable = removable;
	}

	public File getFile()
	{
		return mFile;
	}

	public boolean isRemovable()
	{
		return mRemovable;
	}

	public boolean isAvailable()
	{
		String state = Environment.getExternalStorageState(mFile);
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public boolean isWriteable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(mFile)) && mFile.canWrite();
	}
}

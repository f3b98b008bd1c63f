/*
 * Stand-in for Environment2 of the "Environment2" SD-card library (de.jockels.open, not served):
 * the primary external storage as Android reports it, and a secondary card as named by the
 * SECONDARY_STORAGE environment variable or system property (the first of its paths that is a directory).
 */
package de.jockels.open;

import android.os.Environment;

import java.io.File;

public class Environment2
{
	private static Device sPrimary;
	private static Device sSecondary;

	public static void rescanDevices()
	{
		File primary = Environment.getExternalStorageDirectory();
		sPrimary = primary == null ? null : new Device(primary, Environment.isExternalStorageRemovable());
		sSecondary = null;
		String paths = System.getProperty("SECONDARY_STORAGE", System.getenv("SECONDARY_STORAGE"));
		if (paths != null)
		{
			for (String path : paths.split(File.pathSeparator))
			{
				File dir = new File(path);
				if (path.length() > 0 && dir.isDirectory())
				{
					sSecondary = new Device(dir, true);
					break;
				}
			}
		}
	}

	public static Device getPrimaryExternalStorage()
	{
		if (sPrimary == null) rescanDevices();
		return sPrimary;
	}

	public static Device getSecondaryExternalStorage() throws NoSecondaryStorageException
	{
		if (sPrimary == null) rescanDevices();
		if (sSecondary == null) throw new NoSecondaryStorageException();
		return sSecondary;
	}
}

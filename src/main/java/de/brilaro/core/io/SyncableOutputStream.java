/*
 * Wraps a FileOutputStream whose calls forward through DelegatedOutputStream, adding a close that
 * can sync the file descriptor first.
 */
package de.brilaro.core.io;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file stream that can force its bytes to the device before it closes.
 */
public class SyncableOutputStream extends DelegatedOutputStream
{
	private final FileOutputStream fout;

	/**
	 * Private, so instances come only from wrap; fout is the same stream as out, typed so getFD is
	 * available.
	 */
	private SyncableOutputStream(FileOutputStream fout)
	{
		super(fout);
		this.fout = fout;
	}

	public static SyncableOutputStream wrap(FileOutputStream fout)
	{
		return new SyncableOutputStream(fout);
	}

	/**
	 * With sync, the written bytes reach the device (fd sync) before the file is closed.
	 */
	public void close(boolean sync) throws IOException
	{
		try
		{
			if (sync)
			{
				fout.flush();
				fout.getFD().sync();
			}
		}
		finally
		{
			// In finally, so the file closes even when flush or sync throws; that exception still
			// propagates.
			fout.close();
		}
	}
}

package de.brilaro.core.io;

import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UtilIO
{
	private static final int	DEFAULT_BUFFER_SIZE	= 1024 * 32;

	/**
	 * Only the file stream is closed; the input stays open for the caller.
	 */
	public static long transfer(InputStream input, File out) throws IOException
	{
		FileOutputStream fout = new FileOutputStream(out);
		try
		{
			return transfer(input, fout);
		}
		finally
		{
			fout.close();
		}
	}

	/**
	 * Produces a new byte array, containing all data in the given stream
	 * 
	 * @param in
	 *            Not {@code null}
	 * @return Never {@code null}
	 * @throws IOException
	 */
	public static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transfer(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies everything from input towards output or fails if one of both fails.
	 * 
	 * @param input
	 *            Source data
	 * @param output
	 *            Where source goes to
	 * @return The number of transferred bytes
	 * @throws IOException
	 */
	public static long transfer(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		return transfer(input, output, buffer);
	}

	/**
	 * Copies everything from input towards output or fails if one of both fails, and updates every 32k the progress
	 * callback
	 * 
	 * @param input
	 *            Source data
	 * @param output
	 *            Where source goes to
	 * @param size
	 *            Total number of bytes
	 * @param callback
	 *            Is informed about the progress
	 * @return The number of transferred bytes
	 * @throws IOException
	 */
	public static long transfer(InputStream input, OutputStream output, long size,
			ProgressCallback<Float> callback) throws IOException
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		return transfer(input, output, buffer, size, callback);
	}

	/**
	 * @param input
	 * @param output
	 * @param buffer
	 * @return
	 * @throws IOException
	 */
	public static long transfer(InputStream input, OutputStream output, byte[] buffer)
			throws IOException
	{
		// Size 0 is harmless here because the division only happens when a callback is given.
		return transfer(input, output, buffer, 0, null);
	}

	/**
	 * TODO reimplement it using channels
	 * 
	 * @param input
	 * @param output
	 * @param buffer
	 * @param size
	 * @param callback
	 * @return
	 * @throws IOException
	 */
	public static long transfer(InputStream input, OutputStream output, byte[] buffer,
			long size, ProgressCallback<Float> callback) throws IOException
	{
		long count = 0;
		int n = 0;
		// Progress is count/size after every read, not at fixed 32k steps. A size of 0 gives
		// Infinity, and a wrong size can give values above 1.
		float fsize = size;

		while(-1 != (n = input.read(buffer)))
		{
			output.write(buffer, 0, n);
			count += n;
			if(callback != null)
			{
				callback.notifyProgress(count / fsize);

				// Interruption is unchecked, so callers see InterruptedRuntimeException. The chunk
				// just read has already been written.
				if(callback.isInterrupted())
					throw new InterruptedRuntimeException();
			}
		}
		return count;
	}
}

package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UtilFile
{
	/**
	 * delegates to Filesystem.getInstance().mkDirs(f)
	 * 
	 * @see Filesystem
	 * @param f
	 * @return
	 */
	public static boolean mkDirs(File f)
	{
		final Filesystem filesystem = Filesystem.getInstance();
		return filesystem.mkDirs(f);
	}

	/**
	 * delegates to {@link Filesystem#getInstance()}.delete(f)
	 * 
	 * @see Filesystem
	 * @param f
	 * @return
	 */
	public static boolean delete(File f)
	{
		return Filesystem.getInstance().delete(f);
	}

	/**
	 * delegates to {@link Filesystem#getInstance()}.deleteRecursive(f)
	 * 
	 * @see Filesystem
	 * @param f
	 * @return
	 */
	public static boolean deleteRecursive(File f)
	{
		return Filesystem.getInstance().deleteRecursive(f);
	}

	public static void verifiedDelete(File f) throws IOException
	{
		if(!delete(f))
			throw new IOException("not able to delete " + f);
	}

	public static void verifiedRename(File src, File dst) throws IOException
	{
		final Filesystem filesystem = Filesystem.getInstance();
		if(!filesystem.rename(src, dst))
			throw new IOException("not able to rename " + src + " into " + dst);

	}

	/**
	 * Failures are reported by the filesystem implementation, not checked here.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
		// errors will manage the filesystem implementation
		final Filesystem filesystem = Filesystem.getInstance();
		filesystem.copyFile(src, dst);
	}

	/**
	 * Returns the suffix including the dot, e.g. "a.tar.gz" gives ".gz". A name without a dot, or
	 * null, gives "".
	 */
	public static String getExt(String name)
	{
		if(name == null)
			name = "";
		else
		{
			int startAt = name.lastIndexOf('.');
			name = startAt == -1 ? "" : name.substring(startAt);
		}
		return name;
	}

	/**
	 * Strips only the last suffix, e.g. "a.tar.gz" gives "a.tar". Null gives "".
	 */
	public static String getName(String name)
	{
		if(name == null)
			name = "";
		else
		{
			int startAt = name.lastIndexOf('.');
			if(startAt != -1)
				name = name.substring(0, startAt);
		}

		return name;
	}

	/**
	 * Checks if the path is readable and writeable.
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isWritable(String path)
	{
		File f = new File(path);

		return isWritable(f);
	}

	/**
	 * Checks if the file is readable and writeable. If the file does not exist an attempt is made to create the
	 * directories.
	 */
	public static boolean isWritable(File f)
	{
		boolean fileIsWritable = false;
		try
		{
			if(!f.exists())
			{
				mkDirs(f);
			}

			if(f.exists() && f.canRead() && f.canWrite())
			{
				String path = f.getPath() + File.separator + "WriteCheck"
						+ System.currentTimeMillis();
				File f2 = new File(path);
				try
				{
					f2.createNewFile();
				}
				catch(Exception e)
				{ /**/
				}
				if(f2.exists())
				{
					fileIsWritable = true;
					f2.delete();
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fileIsWritable;
	}

	/**
	 * IO-Handling is delegated to the {@link Filesystem#getInstance()} class.
	 * 
	 * @param src
	 *            inputstream
	 * @param dst
	 *            target
	 * @throws IOException
	 */
	public static void transfer(InputStream src, File dst) throws IOException
	{
		final Filesystem filesystem = Filesystem.getInstance();
		filesystem.writeToFile(src, dst);
	}

	/**
	 * Returns a new list of all files which are part of the given root directory with respect of the exclude list. If
	 * exclude contains the a file, this file and all children of this file will be ignored. Recursive creates a list of
	 * plain files which are not part of the exclude list. No directory objects will be added to the result.
	 * 
	 * @param root
	 *            The start file
	 * @param exclude
	 *            Never {@code null}. Use {@link java.util.Collections#emptyList()} instead
	 * @return Never {@code null}
	 */
	public static List<File> createFileList(File root, List<File> exclude)
	{
		List<File> res = new ArrayList<File>();
		internalFileList(root, exclude, res);
		return res;
	}

	/**
	 * FIXME suspect. does not preserve tree structure
	 * 
	 * @param root
	 * @param exclude
	 * @param result
	 */
	private static void internalFileList(File root, List<File> exclude, List<File> result)
	{
		// Null from listFiles, for a plain file or an unreadable directory, contributes nothing.
		File[] files = root.listFiles();

		if(files != null)
		{
			for(File f : files)
			{
				// Exclusion uses File.equals, so excluded entries must use the same path form as
				// listFiles returns. Excluding a directory skips its whole subtree.
				if(!exclude.contains(f))
				{
					if(f.isDirectory())
					{
						internalFileList(f, exclude, result);
					}
					else
					{
						result.add(f);
					}
				}
			}
		}
	}

	/**
	 * Creates a zip. The zip will be stored uncompressed
	 * 
	 * @param directory
	 *            The source directory to scan
	 * @param fout
	 *            The resulting zip file
	 * @param callback
	 *            Will be notified about the progress or interruption ({@link ProgressCallback#isInterrupted()}), never
	 *            {@code null}
	 * @throws IOException
	 */
	public static void zipDirectory(File directory, File fout, ProgressCallback<Float> callback)
			throws IOException
	{
		// get a list of files from directory
		List<File> allFilesToZip = createFileList(directory, new ArrayList<File>(0));

		long totalBytes = 0;
		for(File f : allFilesToZip)
			totalBytes += f.length();

		RefLong transferredBytes = new RefLong();
		// create a ZipOutputStream to zip the data to
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fout));
		try
		{
			// STORED entries need size and CRC before putNextEntry, which is why every file is
			// read once for the CRC and again for the data.
			zos.setMethod(ZipOutputStream.STORED);
			zip(directory, directory, zos, callback, transferredBytes, totalBytes);
		}
		catch(InterruptedException e)
		{
			// catch up interrupted signal
			zos.close();
			// On interruption the partial archive is removed and the method returns normally,
			// without throwing.
			fout.delete();
			return;
		}
		finally
		{
			zos.close();
		}
	}

	private static final void zip(File directory, File base, ZipOutputStream zos,
			ProgressCallback<Float> callback, RefLong currentBytes, long totalBytes)
			throws IOException, InterruptedException
	{
		File[] files = directory.listFiles();
		if(files != null)
		{
			byte[] buffer = new byte[32 * 1024];
			int read = 0;
			for(int i = 0, n = files.length; i < n; i++)
			{
				if(files[i].isDirectory())
				{
					zip(files[i], base, zos, callback, currentBytes, totalBytes);
				}
				else
				{
					FileInputStream in = new FileInputStream(files[i]);
					try
					{
						// The entry name is the path relative to base; the +1 drops the separator,
						// e.g. base "/d" and file "/d/x/a.txt" gives "x/a.txt".
						ZipEntry entry = new ZipEntry(files[i].getPath().substring(
								base.getPath().length() + 1)); // TODO check +1 else it includes the /
						entry.setSize(files[i].length());
						entry.setCrc(getCRC32(files[i]));
						zos.putNextEntry(entry);
						while(-1 != (read = in.read(buffer)))
						{
							zos.write(buffer, 0, read);
						}
						currentBytes.set(currentBytes.get() + files[i].length());
						// Progress is the fraction of bytes done. It is computed after each whole
						// file, so an empty directory (total 0) gives 0/0.
						callback.notifyProgress(currentBytes.get() / (float) totalBytes);
					}
					finally
					{
						in.close();
					}

					// Interruption is only checked between files. The file just written stays
					// complete in the archive.
					if(callback.isInterrupted())
						throw new InterruptedException();
				}
			}
		}
	}

	/**
	 * Computes the CRC value of the given file
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static long getCRC32(File file) throws IOException
	{
		InputStream fi = new BufferedInputStream(new FileInputStream(file));
		CRC32 gCRC = new CRC32();

		byte[] buf = new byte[65536];
		int gByte = 0;
		// Stops at end of stream. The stream is only closed when no exception occurs.
		while((gByte = fi.read(buf)) > 0)
		{
			gCRC.update(buf, 0, gByte);
		}
		fi.close();

		return gCRC.getValue();
	}

	/**
	 * Returns the total uncompressed bytes of all files inside the given zip-file.
	 * 
	 * @param zip
	 *            Zip file
	 * @return Size in bytes
	 * @throws IOException
	 */
	public static final long getZipTotalUncompressedSize(File zip) throws IOException
	{
		ZipFile archive = new ZipFile(zip);
		try
		{
			long totalBytes = 0;
			for(Enumeration<? extends ZipEntry> entries = archive.entries(); entries
					.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				totalBytes += entry.getSize();
			}
			return totalBytes;
		}
		finally
		{
			archive.close();
		}

	}

	/**
	 * Extracts the given zip while updating the progress periodically.
	 * 
	 * @param zip
	 *            Compressed
	 * @param extractTo
	 *            Destination directory
	 * @param totalUncompressed
	 *            Total number of bytes of all uncompressed files, see {@link #getZipTotalUncompressedSize(File)}
	 * @param callback
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static final void unzip(File zip, File extractTo, long totalUncompressed,
			ProgressCallback<Float> callback) throws IOException, InterruptedException
	{
		long totalRead = 0;
		ZipFile archive = new ZipFile(zip);
		try
		{
			// The trailing separator keeps a sibling such as "/out2" from passing the prefix check
			// for "/out".
			String targetRoot = extractTo.getCanonicalPath() + File.separator;
			for(Enumeration<? extends ZipEntry> entries = archive.entries(); entries
					.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				File file = new File(extractTo, entry.getName());
				// reject entries which would be written outside of the target directory
				if(!file.getCanonicalPath().startsWith(targetRoot))
					throw new IOException("illegal zip entry " + entry.getName());
				if(entry.isDirectory())
				{
					if(!file.exists())
						file.mkdirs();
					continue;
				}
				else
				{
					if(!file.getParentFile().exists())
						file.getParentFile().mkdirs();
				}

				InputStream in = archive.getInputStream(entry);
				try
				{
					OutputStream out = new FileOutputStream(file);
					try
					{
						byte[] buffer = new byte[8192];
						int read = 0;
						while(-1 != (read = in.read(buffer)))
						{
							out.write(buffer, 0, read);
							totalRead += read;
							// activity
							if(callback != null)
								callback.notifyProgress(totalRead / (float) totalUncompressed);
						}
						in.close();
						out.close();

						// Interruption is checked after each complete file. Extracted files are
						// left in place.
						if(callback != null && callback.isInterrupted())
							throw new InterruptedException();
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
			}
		}
		finally
		{
			archive.close();
		}
	}

}

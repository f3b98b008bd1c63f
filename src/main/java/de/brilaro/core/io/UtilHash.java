/*
 * Computes checksums and digests of files, streams, byte arrays and strings, either as lowercase
 * hex text built by getHashSumFromDigest or as raw bytes. Most entry points create a fresh
 * MessageDigest per call and wrap any failure in a RuntimeException. The MD5 byte helpers and the
 * CRC32 helpers instead reuse one instance per thread held in ThreadLocal fields, resetting it
 * around each use. The directory checksum hashes the concatenation of the hex SHA strings of every
 * file found under the directory.
 */
package de.brilaro.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class UtilHash
{
	public static final int						BUFFER_SIZE	= 16 * 1024 * 1024;
	public static final String					MD5			= "MD5";
	public static final String					SHA			= "SHA";

	/**
	 * MessageDigest and CRC32 instances are not thread-safe, so each thread lazily gets its own
	 * copy on first use and keeps it for later calls.
	 */
	private static final ThreadLocal<MessageDigest>	sMD_MD5	= new ThreadLocal<MessageDigest>();
	private static final ThreadLocal<CRC32>			sCRC32	= new ThreadLocal<CRC32>();

	/**
	 * Walks the tree depth-first and adds only plain files; a directory whose listFiles returns
	 * null adds nothing.
	 */
	private static void listDirs(File startdatei, ArrayList<File> result) {
		if(result == null)
			result = new ArrayList<File>();
		File[] inhalt = startdatei.listFiles();
		if(inhalt == null)
			return;
		for (int i = 0; i < inhalt.length; i++)
			if(inhalt[i].isDirectory())
				listDirs(inhalt[i], result);
			else
				result.add(inhalt[i]);
	}
	

	/**
	 * The result follows the order in which listFiles returns entries, and each file's hash is
	 * also printed to standard output.
	 */
	public static String getSHADirChecksum(String dir)
	{
		File start = new File(dir);
		ArrayList<File> liste = new ArrayList<File>();
		listDirs(start, liste);
		String text = new String("");

		for(int i = 0; i < liste.size(); i++)
		{
			File file = liste.get(i);
			String t = UtilHash.getSHA1(file);
			text += t;
			System.out.println(file.getPath() + ": " + t);
		}

		try
		{
			MessageDigest md = MessageDigest.getInstance(UtilHash.SHA);
			md.update(text.getBytes());

			text = getHashSumFromDigest(md.digest());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return text;
	}

	/**
	 * Each byte is masked with 0xFF so negative bytes map to 0..255, and single hex digits are
	 * zero-padded. For example, -1 becomes "ff" and 10 becomes "0a", so the text is twice the
	 * digest length.
	 */
	private static String getHashSumFromDigest(byte[] digest)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < digest.length; ++i)
		{
			String s = Integer.toHexString(digest[i] & 0xFF);
			if(s.length() == 1)
				sb.append('0');
			sb.append(s);
		}
		return sb.toString();
	}

	public static String getHashSumNIO(File file, String algo)
	{
		try
		{
			MessageDigest messagedigest = MessageDigest.getInstance(algo);

			// Allocates a 16 MiB direct buffer on every call.
			ByteBuffer bb = ByteBuffer.allocateDirect(BUFFER_SIZE);

			FileInputStream in = new FileInputStream(file);

			FileChannel fc = in.getChannel();

			// read returns -1 only at end of file. flip exposes the bytes just read, update
			// consumes them, and clear readies the buffer for the next read.
			while(fc.read(bb) > -1)
			{
				bb.flip();
				messagedigest.update(bb);
				bb.clear();
			}

			in.close();

			byte[] digest = messagedigest.digest();

			return getHashSumFromDigest(digest);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getHashSum(File file, String algo)
	{
		try
		{
			FileInputStream fin = new FileInputStream(file);
			try
			{
				return getHashSum(fin, algo);
			}
			finally
			{
				fin.close();
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getHashSum(InputStream fin, String algo)
	{
		try
		{
			MessageDigest messagedigest = MessageDigest.getInstance(algo);
			byte[] buffer = new byte[8192];
			int read;
			// The stream is read to its end but not closed here; the caller owns it.
			while((read = fin.read(buffer)) > 0)
			{
				messagedigest.update(buffer, 0, read);
			}
			byte[] digest = messagedigest.digest();
			return getHashSumFromDigest(digest);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static byte[] getHashSumAsBytes(File file, String algo)
	{
		try
		{
			MessageDigest messagedigest = MessageDigest.getInstance(algo);

			byte[] buffer = new byte[8192];

			FileInputStream in = new FileInputStream(file);
			int n = 0;

			while((n = in.read(buffer)) > -1)
			{
				messagedigest.update(buffer, 0, n);

			}
			in.close();

			return messagedigest.digest();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getHashSum(byte[] data, String algo)
	{
		try
		{
			MessageDigest messagedigest = MessageDigest.getInstance(algo);

			messagedigest.update(data, 0, data.length);

			return getHashSumFromDigest(messagedigest.digest());

		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getHashSum(String data, String algo)
	{
		// A null string yields the literal "0", not a digest. getBytes uses the platform default
		// charset, so non-ASCII text can give different hashes on differently configured JVMs.
		return data == null ? "0" : getHashSum(data.getBytes(), algo);
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------
	// ------- Wrapper

	public static String getSHA1(File file)
	{
		return getHashSum(file, SHA);
	}

	public static String getSHA1(InputStream in)
	{
		return getHashSum(in, SHA);
	}

	public static String getSHA_256(File file)
	{
		return getHashSum(file, "SHA-256");
	}

	public static String getSHA1(String data)
	{
		return getHashSum(data, SHA);
	}

	public static String getSHA1(byte[] data)
	{
		return getHashSum(data, SHA);
	}

	// -------------------------------------------

	public static String getMD5(File file)
	{
		return getHashSum(file, MD5);
	}

	public static String getMD5(InputStream in)
	{
		return getHashSum(in, MD5);
	}

	public static String getMD5(String data)
	{
		return getHashSum(data, MD5);
	}

	public static String getMD5(byte[] data)
	{
		return getHashSum(data, MD5);
	}

	public static byte[] getMD5Bytes(File file)
	{
		return getHashSumAsBytes(file, MD5);
	}

	public static byte[] getMD5Bytes(byte[] data)
	{
		MessageDigest perThreadDigestInstance = sMD_MD5.get();
		if(perThreadDigestInstance == null)
		{
			try
			{
				perThreadDigestInstance = MessageDigest.getInstance(MD5);
				sMD_MD5.set(perThreadDigestInstance);
			}
			catch(NoSuchAlgorithmException e)
			{
				throw new RuntimeException("no MD5", e);
			}
		}
		// digest finishes the computation. The explicit reset leaves the shared per-thread
		// instance empty for the next call on this thread.
		byte[] digest = perThreadDigestInstance.digest(data);
		perThreadDigestInstance.reset();
		return digest;
	}

	public static byte[] getMD5Bytes(byte[]... data)
	{
		MessageDigest perThreadDigestInstance = sMD_MD5.get();
		if(perThreadDigestInstance == null)
		{
			try
			{
				perThreadDigestInstance = MessageDigest.getInstance(MD5);
				sMD_MD5.set(perThreadDigestInstance);
			}
			catch(NoSuchAlgorithmException e)
			{
				throw new RuntimeException("no MD5", e);
			}
		}
		// All arrays are fed in order into one digest, so the result equals the MD5 of their
		// concatenation.
		for(byte[] buffer : data)
		{
			perThreadDigestInstance.update(buffer);
		}
		byte[] digest = perThreadDigestInstance.digest();
		perThreadDigestInstance.reset();
		return digest;
	}

	public static int getCRC32(byte[] data)
	{
		CRC32 perThread = sCRC32.get();
		if(perThread == null)
		{
			perThread = new CRC32();
			sCRC32.set(perThread);
		}
		// The instance is shared by every CRC32 call on this thread, so it must be cleared before
		// new data is added.
		perThread.reset();
		perThread.update(data);
		// getValue holds an unsigned 32-bit value in a long, and the cast keeps the low 32 bits.
		// For example, 0xFFFFFFFF comes back as -1.
		return (int)perThread.getValue();
	}

	public static int getCRC32(byte[]... data)
	{
		CRC32 perThread = sCRC32.get();
		if(perThread == null)
		{
			perThread = new CRC32();
			sCRC32.set(perThread);
		}
		perThread.reset();
		for(byte[] buffer : data)
		{
			perThread.update(buffer);
		}
		return (int)perThread.getValue();
	}

	public static int getCRC32(File f) throws IOException
	{
		FileInputStream fin = new FileInputStream(f);
		try
		{
			return getCRC32(fin);
		}
		finally
		{
			fin.close();
		}
	}

	public static int getCRC32(InputStream in) throws IOException
	{
		CRC32 perThread = sCRC32.get();
		if(perThread == null)
		{
			perThread = new CRC32();
			sCRC32.set(perThread);
		}
		perThread.reset();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1. The stream is left open for the caller, while the File
		// overload closes the stream it opens.
		for(int len = -1; (len = in.read(buffer)) > -1;)
		{
			perThread.update(buffer, 0, len);
		}
		return (int)perThread.getValue();
	}

	/**
	 * Starts at 1 and folds each element as result * 31 + hashCode, with overflow wrapping. For
	 * example, hashes 2 and 3 give (31 + 2) * 31 + 3 = 1026. Every element must be non-null,
	 * because hashCode is called on it.
	 */
	public static int hashCode(Object... objects)
	{
		int result = 1;
		for(Object o : objects)
		{
			result = result * 31 + o.hashCode();
		}

		return result;
	}
}

/*
 * Measures write and read throughput of two session providers: first the disk LRU one, then the
 * JDBC/H2 one, each registered under its own alias with a 128 MiB capacity. For each blob size
 * from 32 MiB down to 4 KiB, benchWithQuota writes about 1000 MiB of one random blob under keys
 * test0, test1 and so on, reads every key back, and prints MB/s for both phases. The JDBC run ends
 * by checking that the session's tracked size equals a freshly calculated one.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.io.NullOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;

import java.io.File;
import java.util.Random;

public class Benchmark {

	public static File file;

	public static void main(String[] args) throws Exception {
		performBenchmarkLRU();
		performBenchmarkJDBC();
	}

	private static void performBenchmarkJDBC() throws Exception {
		// A path set beforehand is kept; otherwise whichever benchmark runs first stores its
		// temp-dir path here, and the later one reuses it.
		if(file == null) {
			file = new File(System.getProperty("java.io.tmpdir"), "filedb");
		}
		new JDBCSessionProviderBuilder().configureH2(file).setTable("testtable2").setCapacity(1024 * 1024 * 128).register("test2");
		Session session = SessionManager.createSession("test2");
		JDBCSession ses = (JDBCSession) session;
		ses.setLogGC(false);
		try {


			benchWithQuota(session, 1024 * 1024 * 32); // 32MB
			benchWithQuota(session, 1024 * 1024 * 16); // 16MB
			benchWithQuota(session, 1024 * 1024 * 4); // 4MB

			benchWithQuota(session, 1024 * 1024); // 1MB
			benchWithQuota(session, 1024 * 512); // 512KB
			benchWithQuota(session, 1024 * 16); // 16KB
			benchWithQuota(session, 1024 * 4); // 4KB

		} finally {
			session.close();
		}

		long sesSize = ses.getSize();
		long calcSize = ses.calculateSize();
		// A mismatch between the tracked and the recalculated size aborts the run with
		// InternalError.
		if (sesSize != calcSize) {
			throw new InternalError("test is inconsistent: " + sesSize + " vs real " + calcSize);
		}
	}

	private static void performBenchmarkLRU() throws Exception {
		if(file == null) {
			file = new File(System.getProperty("java.io.tmpdir"), "filedbLRU");
		}
		new DiskSessionProviderBuilder().setDirectory(file)
			.setCapacity(1024 * 1024 * 128).register("test3");
		Session session = SessionManager.createSession("test3");
		try {

			benchWithQuota(session, 32*1024*1024); // 32MB
			benchWithQuota(session, 16*1024*1024); // 16MB
			benchWithQuota(session, 4*1024*1024); // 4MB

			benchWithQuota(session, 1024 * 1024); // 1MB
			benchWithQuota(session, 1024 * 512); // 512KB
			benchWithQuota(session, 1024 * 16); // 16KB
			benchWithQuota(session, 1024 * 4); // 4KB

		} finally {
			session.close();
		}
	}

	/**
	 * blobSize is in bytes and sets both the blob length and how many puts fill about 1000 MiB.
	 */
	public static void benchWithQuota(Session session, int blobSize) throws Exception {
		byte[] lastWrittenBytes = new byte[blobSize];
		new Random(System.currentTimeMillis()).nextBytes(lastWrittenBytes);

        // Integer division: 4096-byte blobs give 256000 puts, 32 MiB blobs give 31, so large sizes
        // write slightly under 1000 MiB.
        long max = (1024 * 1024 * 1000) / blobSize; // number of blobs for about 1000 MiB

		long start = System.nanoTime();
		for (int i = 0; i < max; i++) {
			Entry entry = new Entry();
			// The same random array is stored under every key, so randomness is generated only
			// once per blob size.
			entry.setBytes("data", lastWrittenBytes, 0, lastWrittenBytes.length);
			session.put("test" + i, entry);
		}

		double stop = System.nanoTime() - start;
		double dur = stop / 1000.0 / 1000.0;
		// dur is in milliseconds, so throughput divides by dur/1000 to get MiB per second.
		double mbytes = lastWrittenBytes.length * max / 1024.0 / 1024.0;
		String bsize;
		// Strictly greater: exactly 1 MiB is printed as 1024KB, while 4 MiB prints as 4.0MB.
		if (blobSize > 1024 * 1024) {
			bsize = blobSize / 1024f / 1024f + "MB";
		} else {
			bsize = (blobSize / 1024) + "KB";
		}

		System.out.println("blob-size " + bsize + ": " + "written " + mbytes + " mbytes in " + dur + "ms which is " + (float) (mbytes / (dur / 1000)) + " mbytes/s");
		
		start = System.nanoTime();
		long totalRead = 0;
		for (int i = 0; i < max; i++) {
			Result r = session.get("test" + i);
			// Keys the store no longer holds return null and are skipped, so totalRead can fall
			// below what was written.
			if (r != null) {
				NullOutputStream out = new NullOutputStream();
				long bytes = UtilIO.transfer(r.getBinaryStream("data"), out);
				totalRead += bytes;
			}
		}

		stop = System.nanoTime() - start;
		dur = stop / 1000.0 / 1000.0;
		mbytes = totalRead / 1024.0 / 1024.0;
		if (blobSize > 1024 * 1024) {
			bsize = blobSize / 1024f / 1024f + "MB";
		} else {
			bsize = (blobSize / 1024) + "KB";
		}
		System.out.println("blob-size " + bsize + ": " + "read " + mbytes + " mbytes in " + dur + "ms which is " + (mbytes / (dur / 1000)) + " mbytes/s");
	}

}

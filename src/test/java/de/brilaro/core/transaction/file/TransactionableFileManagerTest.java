/*
 * Runs two file transactions against real files in a temporary folder. The first writes and
 * deletes through the transaction and is rolled back; the second does the same and is committed.
 * The transaction sees its own changes at once, while the files on disk keep their old content
 * until commit. A finished transaction refuses further use.
 */
package de.brilaro.core.transaction.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.transaction.TransactionFailedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionableFileManagerTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	private static void write(File f, String s) throws Exception
	{
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void commitAppliesWritesAndDeletesRollbackLeavesFiles() throws Exception
	{
		File data = tmp.newFolder("data");
		File txDir = tmp.newFolder("tx");
		File a = new File(data, "a");
		File b = new File(data, "b");
		write(a, "old a");
		write(b, "old b");
		TransactionableFileManager manager = new TransactionableFileManager(txDir);

		IFileTransaction tx = manager.transactionStart();
		// open returns the file that takes the transaction's new content for a; that content only
		// reaches a at commit.
		write(tx.open(a, 2), "new a");
		tx.close(a);
		tx.delete(b);
		assertFalse(tx.exists(b));
		assertTrue(b.exists());
		assertEquals("old a", read(a));
		manager.transactionRollback(tx);
		assertEquals("old a", read(a));
		assertTrue(b.exists());

		tx = manager.transactionStart();
		File c = new File(data, "c");
		write(tx.open(c, 0), "new c");
		// Here a is not closed before commit, and the commit applies its new content all the same.
		write(tx.open(a, 2), "new a");
		tx.delete(b);
		manager.transactionCommit(tx);
		assertEquals("new a", read(a));
		assertEquals("new c", read(c));
		assertFalse(b.exists());
		// Commit leaves nothing behind in the transaction folder.
		assertEquals(0, txDir.list().length);
		try
		{
			tx.exists(a);
			throw new AssertionError("a finished transaction must not be usable");
		}
		catch (TransactionFailedException expected)
		{
		}
	}
}

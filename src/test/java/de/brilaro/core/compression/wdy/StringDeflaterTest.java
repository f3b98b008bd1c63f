/*
 * Checks StringDeflater against strings written with DataOutputStream.writeUTF, each stored as a
 * two-byte length followed by modified UTF-8 bytes.
 */
package de.brilaro.core.compression.wdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import de.brilaro.core.compression.wdy.StringDeflater.IndexedStringEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringDeflaterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Strings written in their stored layout come back by byte offset and in sequence. */
	@Test
	public void restoresStringsByOffsetAndInSequence() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("Rosa");
		// The umlaut takes two bytes in modified UTF-8, so this entry's length prefix counts one
		// byte more than it has characters.
		out.writeUTF("Bellis perennis \u00e4");
		out.close();
		File file = tmp.newFile();
		Files.write(file.toPath(), bytes.toByteArray());
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			StringDeflater deflater = new StringDeflater(raf);
			// "Rosa" takes a two-byte length and four bytes, so the second entry starts at offset 6
			assertEquals("Bellis perennis \u00e4", deflater.read(6, null, IndexedStringEntry.class).getValue());
			assertEquals("Rosa", deflater.read(0, null, IndexedStringEntry.class).getValue());
		}
		finally
		{
			raf.close();
		}
		Iterator<IndexedStringEntry> it = StringDeflater.iterator(new ByteArrayInputStream(bytes.toByteArray()),
				IndexedStringEntry.class, true);
		IndexedStringEntry first = it.next();
		assertEquals("Rosa", first.getValue());
		// The iterator hands back the same entry instance on each call and overwrites its value,
		// so a caller that keeps entries must copy the value before advancing.
		assertSame(first, it.next());
		assertEquals("Bellis perennis \u00e4", first.getValue());
		assertFalse(it.hasNext());
	}
}

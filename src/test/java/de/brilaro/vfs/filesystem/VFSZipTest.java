/*
 * Checks the zip systems. VFS_ZipFileWriteOnly writes files and a folder that VFS_ZipFileReadOnly
 * and java.util.zip then read back. VFS_ZipFileReadOnly also builds a folder tree from an archive
 * written by ZipOutputStream alone. write creates a child through OperationCreate and fills it
 * through OperationStreamWrite. read wraps a path under the system's UID and reads it whole
 * through OperationStreamRead.
 */
package de.brilaro.vfs.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.brilaro.core.io.UtilIO;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.TestContract;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSZipTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	private static void write(VirtualDataObject parent, String id, String text) throws IOException
	{
		VirtualDataObject vdo = parent.getAbstraction(OperationCreate.class).createChild(id, false);
		try (OutputStream out = vdo.getAbstraction(OperationStreamWrite.class).writeStream())
		{
			// getBytes uses the platform's default charset, and read decodes with the same
			// default, so the text matches.
			out.write(text.getBytes());
		}
	}

	private static String read(VirtualFileSystem vfs, String path) throws IOException
	{
		return new String(UtilIO.read(vfs.wrap(VFSURI.create(vfs.getUID(), path)).getAbstraction(OperationStreamRead.class).readStream()));
	}

	@Test
	public void writeOnlyArchiveReadsBack() throws Exception
	{
		File file = tmp.newFile("w.zip");
		VirtualFileSystem zw = new VFS_ZipFileWriteOnly("zw", file, false);
		write(zw.getRoot(), "x.txt", "hello");
		VirtualDataObject dir = zw.getRoot().getAbstraction(OperationCreate.class).createChild("dir", true);
		write(dir, "y.txt", "world");
		assertEquals("vfs://zw/dir/y.txt", zw.wrap(new VFSURI("vfs://zw/dir/y.txt")).getURI().toString());
		// The file is opened with ZipFile only after destroy has ended the writing system.
		zw.destroy();
		try (ZipFile z = new ZipFile(file))
		{
			// entry names are relative, as the zip format asks
			for (String name : new String[] { "x.txt", "dir/", "dir/y.txt" })
			{
				// Folders are stored as entries of their own whose names end in a slash.
				assertNotNull(name, z.getEntry(name));
			}
		}

		VirtualFileSystem zr = new VFS_ZipFileReadOnly("zr", file);
		assertEquals("hello", read(zr, "x.txt"));
		assertEquals("world", read(zr, "dir/y.txt"));
		// In the read-only system, the parent is derived from the entry's path.
		assertEquals("dir", zr.wrap(VFSURI.create("zr", "dir/y.txt")).getParent().getId());
		zr.destroy();
	}

	/**
	 * A plain archive: one-letter folder names, folders with no entry of their own, and a file in a
	 * new folder that has the name of a top-level file.
	 */
	@Test
	public void readOnlyBuildsTheTreeOfAPlainArchive() throws Exception
	{
		File file = tmp.newFile("r.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (String name : new String[] { "a.txt", "d/e/f.txt", "d/g.txt", "s/a.txt" })
			{
				z.putNextEntry(new ZipEntry(name));
				z.write(name.getBytes());
			}
		}
		VirtualFileSystem zr = new VFS_ZipFileReadOnly("zr", file);
		TestContract.testVFS(zr, true);
		VirtualDataObject d = zr.getRoot().getChild("d");
		// d holds e and g.txt though the archive has no d/ or d/e/ entry. The root holds a.txt, d
		// and s, and s/a.txt does not clash with the top-level a.txt.
		assertEquals(2, d.getChildren().size());
		assertEquals(3, zr.getRoot().getChildren().size());
		// Each entry's content is its own name.
		assertEquals("d/g.txt", read(zr, "d/g.txt"));
		// A folder offers no read stream.
		assertFalse(d.hasAbstraction(OperationStreamRead.class));
		try
		{
			// A missing name below an existing folder throws a FileSystemException.
			zr.wrap(VFSURI.create("zr", "d/nope"));
			fail();
		} catch (FileSystemException expected)
		{
		}
		zr.destroy();
	}
}

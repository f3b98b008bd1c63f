/*
 * Tests the virtual file system layer on plain JVM files in temporary folders. It covers a
 * virtualizer that mounts a sub-folder as a new root, a navigation cache, a pool resolving URIs
 * across a zip and the local system, and TestContract's main. tree builds the small folder fixture
 * that the first two tests share. fs wraps every local file, turning it into a VirtualDataObject
 * or a URI.
 */
package de.brilaro.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.vfs.filesystem.VFS_Filesystem;
import de.brilaro.vfs.filesystem.VFS_ZipFileReadOnly;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	private final VFS_Filesystem	fs	= VFS_Filesystem.getInstance();

	/** home/sub/g.txt and home/sub/inner/f.txt */
	private File tree() throws Exception
	{
		File home = tmp.newFolder("home");
		new File(home, "sub/inner").mkdirs();
		Files.write(new File(home, "sub/g.txt").toPath(), "g".getBytes());
		Files.write(new File(home, "sub/inner/f.txt").toPath(), "f".getBytes());
		return home;
	}

	@Test
	public void virtualizerRemountsASubFolderAsRoot() throws Exception
	{
		File home = tree();
		// The contract checks first run on a virtual system rooted at the whole home folder,
		// before a second one is mounted on sub.
		TestContract.testVFSVirtSubRoot(VirtualFileSystemVirtualizer.createVirtual("home", fs.asVDO(home)));

		VirtualFileSystem virt = VirtualFileSystemVirtualizer.createVirtual("virt", fs.asVDO(new File(home, "sub")));
		VirtualDataObject f = virt.wrap(new VFSURI("vfs://virt/inner/f.txt"));
		assertEquals("vfs://virt/inner/f.txt", f.getURI().toString());
		assertEquals("inner", f.getParent().getId());
		// The virtual root has the id / and no parent, so walking up stops at sub and never
		// reaches home.
		assertEquals("/", f.getParent().getParent().getId());
		assertNull(f.getParent().getParent().getParent());
		try
		{
			virt.wrap(new VFSURI("vfs://virt/inner/missing.txt"));
			// Only the last segment is missing here, and wrap must still throw rather than build
			// an object for it.
			fail("a missing last segment is not found");
		} catch (EntityNotFoundException expected)
		{
		}

		VirtualDataObject made = f.getParent().getAbstraction(OperationCreate.class).createChild("new.txt", false);
		assertEquals("vfs://virt/inner/new.txt", made.getURI().toString());
		// The new child belongs to the virtual system, not to the local one beneath it, yet its
		// file appears on disk.
		assertSame(virt, made.getContext());
		assertTrue(new File(home, "sub/inner/new.txt").exists());
	}

	@Test
	public void cachedNavigationKeepsAnswersForTwoSeconds() throws Exception
	{
		File home = tree();
		// Wraps the local system's URI navigation, and answers are reused until two seconds pass.
		NavigationTree<VFSURI> nav = new CachedNavigationTree<VFSURI>(fs.getNavigationByURI());
		VFSURI uri = fs.asURI(home);
		List<VFSURI> children = nav.getChildren(uri);
		assertFalse(nav.hasChild(uri, "late.txt"));

		assertTrue(new File(home, "late.txt").createNewFile());
		// The same list instance comes back inside the window: the cache did not look again,
		// though late.txt now exists.
		assertSame(children, nav.getChildren(uri));
		assertFalse(nav.hasChild(uri, "late.txt"));

		Thread.sleep(2100);
		// 2.1 seconds is past the two-second window, so the disk is read again. sub and late.txt
		// make two children.
		assertEquals(2, nav.getChildren(uri).size());
		assertTrue(nav.hasChild(uri, "late.txt"));
	}

	@Test
	public void poolResolvesAndCopiesBetweenFileSystems() throws Exception
	{
		File zip = tmp.newFile("a.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String name : new String[] { "a.txt", "dir/b.txt" })
			{
				z.putNextEntry(new ZipEntry(name));
				z.write(name.getBytes());
			}
		}
		VirtualFileSystem zr = new VFS_ZipFileReadOnly("zr", zip);
		// A pool of a pool and fs. Resolving picks the system by the URI's id, either zr or the
		// local one.
		VFSPool pool = VFSPool.createPool(VFSPool.createPool(zr), fs);
		File target = tmp.newFolder("target");

		// The whole zip root is copied into target, recreating dir. Each entry's name is also its
		// content.
		UtilVFS.copyRecursive(pool.resolve("vfs://zr/"), pool.resolve(fs.asURI(target)));
		assertEquals("dir/b.txt", new String(Files.readAllBytes(new File(target, "dir/b.txt").toPath())));
		assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));

		try
		{
			pool.resolve("vfs://unknown/a");
			fail();
		} catch (VFSPool.UnkownVFSException expected)
		{
		}
		try
		{
			// A second system with the id zr is rejected by a pool that already holds one.
			VFSPool.createPool(pool, new VFS_ZipFileReadOnly("zr", zip));
			fail();
		} catch (IllegalArgumentException expected)
		{
		}
		zr.destroy();
	}

	/** TestContract's own main: URI rules, then the write contract on the home folder and its Downloads. */
	@Test
	public void testContractMainSucceedsOnAHomeFolder() throws Exception
	{
		File home = tmp.newFolder("user");
		assertTrue(new File(home, "Downloads").mkdir());
		// user.home and System.out are process-wide, so both are saved and then restored in
		// finally even if main throws.
		String oldHome = System.getProperty("user.home");
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setProperty("user.home", home.getAbsolutePath());
		System.setOut(new PrintStream(out, true));
		try
		{
			TestContract.main(new String[0]);
		} finally
		{
			System.setOut(oldOut);
			System.setProperty("user.home", oldHome);
		}
		// Success is judged only by the line main prints.
		assertTrue(out.toString().contains("ugly main test success"));
	}
}

/*
 * Checks the thumbnail storage with and without a global cache alias. Both tests run one shared
 * load sequence. The only difference is whether the second load of the changed file returns the
 * cached first bitmap or decodes the new content, and that shows in the height.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.storage.BS_RotatedRects;
import de.brilaro.gplus.ExifSample;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;
import de.brilaro.test.AndroidHostTest;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Thumbnails load in the background; with a global cache alias the second request comes from the
 * jkvc cache. In between, the 80x40 file gets the content of a 40x80 one, keeping its time stamp.
 */
public class BitmapStorageTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Loads a.png, replaces its bytes with those of the 40x80 b.png, and loads it again through
	 * the same storage and data object. Returns both bitmaps, first load first. The storage is
	 * destroyed even when a load fails or times out.
	 */
	private Bitmap[] loadTwice() throws Exception
	{
		File f = TestImages.write(tmp.newFile("a.png"), 80, 40, Bitmap.CompressFormat.PNG, 0);
		File other = TestImages.write(tmp.newFile("b.png"), 40, 80, Bitmap.CompressFormat.PNG, 0);
		VirtualDataObject vdo = VFS_Filesystem.getInstance().asVDO(f);
		BitmapStorage storage = new BS_RotatedRects(RuntimeEnvironment.getApplication(), 100, 80);
		try
		{
			// get waits up to 20 seconds for the background load; a slower load fails with a
			// timeout instead of hanging the test.
			Bitmap first = storage.getBitmap(vdo, null).get(20, TimeUnit.SECONDS);
			// The time stamp is read before the rewrite and set back after it, so the file's
			// content is the only thing that changes.
			long modified = f.lastModified();
			ExifSample.write(f, Files.readAllBytes(other.toPath()));
			f.setLastModified(modified);
			return new Bitmap[] {first, storage.getBitmap(vdo, null).get(20, TimeUnit.SECONDS)};
		}
		finally
		{
			storage.destroy();
		}
	}

	@Test
	public void secondRequestComesFromTheCache() throws Exception
	{
		// Registers an in-memory session provider under the alias that the bitmap cache is then
		// told to use.
		new MemSessionProviderBuilder().register("thumbs-test");
		KVCBitmapProviderCache.setGlobalCacheAlias("thumbs-test");
		try
		{
			Bitmap[] res = loadTwice();

			// Both heights are 68, the height for an 80x40 image, so the second bitmap was not
			// decoded from the 40x80 content now in the file.
			assertEquals(68, res[0].getHeight());
			assertEquals(68, res[1].getHeight());
		}
		finally
		{
			// Reset in finally because the alias is global and would turn the cache on for every
			// later test.
			KVCBitmapProviderCache.setGlobalCacheAlias(null);
		}
	}

	@Test
	public void withoutCacheAliasEveryRequestReadsTheFile() throws Exception
	{
		// No alias is set here, so the second request decodes the changed file again.
		Bitmap[] res = loadTwice();

		// long edge 64 and 36 room: 100x68, then 68x100
		assertEquals(68, res[0].getHeight());
		assertEquals(100, res[1].getHeight());
	}
}

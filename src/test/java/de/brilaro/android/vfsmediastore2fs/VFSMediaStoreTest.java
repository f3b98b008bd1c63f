/*
 * Checks the media-store file system over MediaProviderStandIn. Three images in two folders must
 * appear as two albums, and the Holiday album must list its images. An image id must wrap to a
 * non-container object whose URI wraps back to an equal object. The image size must account for
 * EXIF orientation, and deleting the image must remove it from the album's listing.
 */
package de.brilaro.android.vfsmediastore2fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap.CompressFormat;

import de.brilaro.android.bitmap.TestImages;
import de.brilaro.test.AndroidHostTest;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

public class VFSMediaStoreTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Uses the display name when the object offers one and falls back to its id otherwise.
	 */
	static List<String> ids(List<VirtualDataObject> vdos)
	{
		List<String> res = new ArrayList<String>();
		for (VirtualDataObject v : vdos)
			res.add(v.hasAbstraction(AbstractionDisplayName.class)
					? v.getAbstraction(AbstractionDisplayName.class).getDisplayName() : v.getId());
		return res;
	}

	@Test
	public void albumsAndImagesAreFoldersAndFiles() throws Exception
	{
		// Must come before getInstance, so the instance is built over this test's provider.
		MediaProviderStandIn.install();
		Context ctx = RuntimeEnvironment.getApplication();
		ContentResolver cr = ctx.getContentResolver();
		File holiday = tmp.newFolder("Holiday"), camera = tmp.newFolder("DCIM", "Camera");
		MediaProviderStandIn.addImage(cr, TestImages.write(new File(holiday, "beach.jpg"), 80, 40, CompressFormat.JPEG, 0), "Holiday", 1000, 80, 40);
		// Written with orientation 6 and stored as 30x60, dated 2000. It is newer than beach.jpg
		// (1000), so it lists first in the album.
		long sea = MediaProviderStandIn.addImage(cr, TestImages.write(new File(holiday, "sea.jpg"), 30, 60, CompressFormat.JPEG, 6), "Holiday", 2000, 30, 60);
		MediaProviderStandIn.addImage(cr, TestImages.write(new File(camera, "img1.jpg"), 20, 20, CompressFormat.JPEG, 0), "Camera", 3000, 20, 20);

		VFSMediaStore vfs = VFSMediaStore.getInstance(ctx);
		// newest first and Z to A by default
		assertEquals(List.of("Holiday", "Camera"), ids(vfs.getRoot().getChildren()));
		VirtualDataObject album = vfs.getRoot().getChildren().get(0);
		assertTrue(album.isContainer());
		assertEquals(List.of("sea.jpg", "beach.jpg"), ids(album.getChildren()));
		// The camera bucket is the album of the DCIM/Camera folder.
		assertEquals("Camera", ids(List.of((VirtualDataObject) vfs.getCameraBucket())).get(0));

		VirtualDataObject image = vfs.wrap(sea);
		assertFalse(image.isContainer());
		// Wrapping by row id and wrapping by the object's URI must give equal objects.
		assertEquals(image, vfs.wrap(image.getURI()));
		OperationImageSize size = image.getAbstraction(OperationImageSize.class);
		assertEquals(30, size.getImageSize().getWidth());
		// EXIF orientation 6: turned by 90 degrees
		assertEquals(60, size.getImageSizeRotated().getWidth());
		// The media-store row's height is the stored HEIGHT column, 60, with no rotation applied.
		assertEquals(60, ((AbstractionMediaStoreImage) image).getMediaStoreImage().getHeight());

		image.getAbstraction(OperationDelete.class).delete();
		// The same album object lists again after the delete, so its children are read anew rather
		// than kept from before.
		assertEquals(List.of("beach.jpg"), ids(album.getChildren()));
	}
}

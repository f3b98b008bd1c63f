package de.brilaro.vfs.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.test.AndroidHostTest;
import de.brilaro.vfs.EntityNotFoundException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationMove;
import de.brilaro.vfs.OperationReadExif;
import de.brilaro.vfs.UtilVFS;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** On the Android host, where the file objects find their bitmap factory. */
public class VFSFilesystemTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	private final VFS_Filesystem	fs	= VFS_Filesystem.getInstance();

	@Test
	public void listsReadsWritesRenamesMovesAndDeletes() throws Exception
	{
		File dir = tmp.newFolder("lfs");
		VirtualDataObject folder = fs.asVDO(dir);
		assertEquals("vfs://local-fs" + dir.getAbsolutePath(), folder.getURI().toString());
		assertEquals("/", fs.getRoot().getId());

		VirtualDataObject b = folder.getAbstraction(OperationCreate.class).createChild("b.txt", false);
		VirtualDataObject a = folder.getAbstraction(OperationCreate.class).createChild("a", true);
		UtilVFS.transfer(new ByteArrayInputStream("hello".getBytes()), b);
		assertEquals("a", folder.getChildren().get(0).getId()); // sorted by name
		assertEquals("b.txt", folder.getChildren().get(1).getId());
		// A plain file offers no OperationCreate, since only folders take children.
		assertFalse(b.hasAbstraction(OperationCreate.class));

		// This is a fresh object for the same file, found by its URI string, not the one that
		// wrote it.
		VirtualDataObject byUri = fs.wrap(new VFSURI(b.getURI().toString()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UtilVFS.transfer(byUri, out);
		assertEquals("hello", out.toString());
		// The string hello is 5 bytes, the blob size the metadata must report.
		assertEquals(5, byUri.getAbstraction(OperationMeta.class).getBlobSize());

		// setId renames and returns a new object. The old b is destroyed and its name is gone from
		// the folder.
		VirtualDataObject c = b.getAbstraction(OperationMove.class).setId("c.txt");
		assertTrue(b.isDestroyed());
		assertFalse(folder.hasChild("b.txt"));
		// assignParent moves c into folder a and returns the moved object, whose URI lies under
		// a's.
		VirtualDataObject moved = c.getAbstraction(OperationMove.class).assignParent(a);
		assertEquals(a.getURI() + "/c.txt", moved.getURI().toString());
		assertEquals("a", moved.getParent().getId());
		assertEquals(folder.getURI(), moved.getParent().getParent().getURI());

		// Deleting a takes c.txt with it, so the folder is empty and the old URI of moved no
		// longer wraps.
		a.getAbstraction(OperationDelete.class).delete();
		assertEquals(0, folder.getChildren().size());
		assertEquals(null, folder.getChild("a"));
		try
		{
			fs.wrap(moved.getURI());
			fail();
		} catch (EntityNotFoundException expected)
		{
		}
	}

	@Test
	public void imageFilesOfferSizeAndJpegsExif() throws Exception
	{
		File png = tmp.newFile("p.png");
		File jpg = tmp.newFile("p.jpg");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "jpg", jpg);

		VirtualDataObject p = fs.asVDO(png);
		// The images are 3 by 2 pixels, so the reported width is 3.
		assertEquals(3, p.getAbstraction(OperationImageSize.class).getImageSize().getWidth());
		// A PNG offers a size but no OperationReadExif, while the JPEG offers both.
		assertFalse(p.hasAbstraction(OperationReadExif.class));
		assertNotNull(fs.asVDO(jpg).getAbstraction(OperationReadExif.class).getExifAttributes());
		// A folder offers no image size.
		assertFalse(fs.asVDO(tmp.getRoot()).hasAbstraction(OperationImageSize.class));
	}
}

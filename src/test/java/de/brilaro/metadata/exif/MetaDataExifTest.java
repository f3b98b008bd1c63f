/*
 * Tests MetaDataExif on JPEG files made during the test. jpegWithExif writes a plain image with
 * ImageIO and adds an EXIF block with Apache Commons Imaging. The tests then read tags, change
 * tags, orientation and GPS, save the file, and check the result with Commons Imaging again. Files
 * without EXIF read as empty. Bytes that are not an image, and a null file, make readMetaData
 * return false.
 */
package de.brilaro.metadata.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.test.AndroidHostTest;

public class MetaDataExifTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/** A small JPEG with an EXIF block: software in IFD0 and a second (thumbnail) directory. */
	private File jpegWithExif() throws Exception
	{
		File plain = tmp.newFile("plain.jpg");
		// The image is 32 by 24 and all black, as a new BufferedImage is; only its EXIF block
		// matters here.
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		TiffOutputSet set = new TiffOutputSet(ByteOrder.BIG_ENDIAN);
		set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_SOFTWARE, "camera 1.0");
		// Directory 1 is the second directory, and it holds only an X resolution of 72.
		TiffOutputDirectory thumb = new TiffOutputDirectory(1, ByteOrder.BIG_ENDIAN);
		thumb.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, org.apache.commons.imaging.common.RationalNumber.valueOf(72));
		set.addDirectory(thumb);
		File withExif = tmp.newFile("exif.jpg");
		try (OutputStream out = new FileOutputStream(withExif))
		{
			// ExifRewriter keeps the image data unchanged and writes the EXIF from the set into
			// the new file.
			new ExifRewriter().updateExifMetadataLossless(plain, out, set);
		}
		return withExif;
	}

	@Test
	public void readsSetsAndSavesTagsGpsAndOrientation() throws Exception
	{
		File src = jpegWithExif();
		IMetaDataExif exif = new MetaDataExif();
		assertTrue(exif.readMetaData(src));
		// getTagValue returns ASCII values in single quotes, while getTagList is keyed by the
		// display name of the tag.
		assertEquals("'camera 1.0'", exif.getTagValue(ExifConstants.EXIF_TAG_SOFTWARE));
		assertTrue(exif.getTagList().containsKey("Software"));

		exif.setTagValue(ExifConstants.EXIF_TAG_SOFTWARE, "plantiety");
		exif.setTagValue(ExifConstants.EXIF_TAG_SOFTWARE, (Short) (short) 3); // a short does not fit an ASCII tag
		exif.setOrientation(Orientation.ROT90);
		assertTrue(exif.setGPS(13.4, 52.5, 34.0, true));
		File dst = tmp.newFile("out.jpg");
		assertTrue(exif.saveMetadata(src, dst));

		JpegImageMetadata saved = (JpegImageMetadata) Imaging.getMetadata(dst);
		// The short set after the string did not replace it, so the string is what was saved.
		assertEquals("plantiety", saved.findEXIFValue(TiffTagConstants.TIFF_TAG_SOFTWARE).getStringValue());
		// ROT90 is saved as orientation value 6.
		assertEquals(6, saved.findEXIFValue(TiffTagConstants.TIFF_TAG_ORIENTATION).getIntValue());
		// setGPS took longitude first and latitude second, as the values read back show.
		assertEquals(13.4, saved.getExif().getGPS().getLongitudeAsDegreesEast(), 1e-6);
		assertEquals(52.5, saved.getExif().getGPS().getLatitudeAsDegreesNorth(), 1e-6);
	}

	@Test
	public void removesTheThumbnailDirectoryAndSavesOverTheSource() throws Exception
	{
		File src = jpegWithExif();
		MetaDataExif exif = new MetaDataExif();
		exif.readMetaData(src);
		exif.removeThumb();
		// The same file is both source and destination here.
		assertTrue(exif.saveMetadata(src, src, false));

		TiffOutputSet saved = ((JpegImageMetadata) Imaging.getMetadata(src)).getExif().getOutputSet();
		TiffOutputDirectory thumb = saved.findDirectory(1);
		// The thumbnail directory is either gone or left without fields, while the root directory
		// keeps its software tag.
		assertTrue(thumb == null || thumb.getFields().isEmpty());
		assertNotNull(saved.getRootDirectory().findField(TiffTagConstants.TIFF_TAG_SOFTWARE));
	}

	@Test
	public void aFileWithoutExifReadsEmptyAndUnknownFilesFail() throws Exception
	{
		File plain = tmp.newFile("p.jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		IMetaDataExif exif = new MetaDataExif();
		// A JPEG without EXIF still reads successfully, with no software tag and an empty tag
		// list.
		assertTrue(exif.readMetaData(plain));
		assertNull(exif.getTagValue(ExifConstants.EXIF_TAG_SOFTWARE));
		assertTrue(exif.getTagList().isEmpty());

		File junk = tmp.newFile("junk.bin");
		Files.write(junk.toPath(), new byte[] { 1, 2, 3 });
		// Bytes that are not an image, and a null file, make readMetaData return false rather than
		// throw.
		assertFalse(exif.readMetaData(junk));
		assertFalse(exif.readMetaData(null));
	}
}

/*
 * Writes hand-built JPEG, PNG and GIF bytes to temporary files and checks the image sizes read
 * from their headers. It also checks the swap of width and height by the EXIF orientation,
 * orientation in both TIFF byte orders with upright as the fallback, and the tags collected from
 * both EXIF directories.
 */
package de.brilaro.gplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Image sizes from the headers of JPEG, PNG and GIF files, and the EXIF tags of JPEG files.
 */
public class ImageHeaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String name, byte[] data) throws Exception
	{
		return ExifSample.write(tmp.newFile(name), data).getAbsolutePath();
	}

	@Test
	public void decodeFromImageReadsTheSizeOfEachFormat() throws Exception
	{
		// 24 bytes: signature, the IHDR chunk length 13 and its type, then width 300 and height
		// 200, big-endian as ByteBuffer writes by default.
		byte[] png = ByteBuffer.allocate(24).put(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}).putInt(13)
				.put("IHDR".getBytes()).putInt(300).putInt(200).array();
		// GIF sizes are little-endian, so the order switches after the six byte signature.
		byte[] gif89 = ByteBuffer.allocate(10).put("GIF89a".getBytes()).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) 320).putShort((short) 2).array();
		byte[] gif87 = gif89.clone();
		// Index 4 turns GIF89a into GIF87a.
		gif87[4] = '7';

		assertEquals(new Dimension(640, 480), Dimension.decodeFromImage(file("a.jpg", ExifSample.jpegHeader(640, 480)), false));
		assertEquals(new Dimension(300, 200), Dimension.decodeFromImage(file("b.png", png), false));
		assertEquals(new Dimension(320, 2), Dimension.decodeFromImage(file("c.gif", gif89), false));
		assertEquals(new Dimension(320, 2), Dimension.decodeFromImage(file("d.gif", gif87), false));
	}

	@Test
	public void decodeFromImageTurnsTheSizeByTheExifOrientation() throws Exception
	{
		byte[] jpeg = ExifSample.withSegment(ExifSample.jpegHeader(640, 480), ExifSample.app1(6, ByteOrder.BIG_ENDIAN));
		String f = file("r.jpg", jpeg);

		// Orientation 6 with the flag set gives width and height swapped; without the flag the
		// header size is kept.
		assertEquals(new Dimension(480, 640), Dimension.decodeFromImage(f, true));
		assertEquals(new Dimension(640, 480), Dimension.decodeFromImage(f, false));
	}

	@Test
	public void orientationIsReadInBothByteOrders() throws Exception
	{
		String motorola = file("m.jpg", ExifSample.withSegment(ExifSample.jpegHeader(8, 8), ExifSample.app1(8, ByteOrder.BIG_ENDIAN)));
		String intel = file("i.jpg", ExifSample.withSegment(ExifSample.jpegHeader(8, 8), ExifSample.app1(3, ByteOrder.LITTLE_ENDIAN)));

		assertEquals(ImageOrientation.LeftSideBottom, ImageOrientation.decodeFromImage(motorola));
		assertEquals(ImageOrientation.BottomRightSide, ImageOrientation.decodeFromImage(intel));
		// no EXIF block, and no JPEG at all: upright
		assertEquals(ImageOrientation.TopLeftSide, ImageOrientation.decodeFromImage(file("n.jpg", ExifSample.jpegHeader(8, 8))));
		assertEquals(ImageOrientation.TopLeftSide, ImageOrientation.decodeFromImage(file("x.jpg", "GIF89a".getBytes())));
	}

	@Test
	public void metaTagsHoldTheTagsOfBothDirectories() throws Exception
	{
		MetaTags tags = MetaTags.loadFromFile(file("t.jpg",
				ExifSample.withSegment(ExifSample.jpegHeader(8, 8), ExifSample.app1(1, ByteOrder.LITTLE_ENDIAN))));

		assertEquals("Cam", tags.get("Make"));
		assertEquals("1", tags.get("Orientation"));
		assertEquals("1/60", tags.get("Exposure Time"));
		assertNull(tags.get("Model"));
		// Three entries: Make and Orientation from IFD0, and Exposure Time from the sub directory.
		// The entry that points to the sub directory is not listed.
		assertEquals(3, tags.getEntries().size());
	}
}

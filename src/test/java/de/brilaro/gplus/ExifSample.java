/*
 * Builds test image bytes by hand with ByteBuffer: a minimal JPEG header, and a TIFF-structured
 * EXIF segment that can be spliced in after the JPEG's start marker. A helper writes the bytes to
 * a file.
 */
package de.brilaro.gplus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test files: an EXIF APP1 segment (IFD0 with orientation and make "Cam", a sub directory with
 * exposure time 1/60) and JPEG files with and without it.
 */
public class ExifSample
{
	public static byte[] app1(int orientation, ByteOrder order)
	{
		// 76 bytes. The 8 byte header points to IFD0 at offset 8, which holds a count and three 12
		// byte entries up to offset 46, then its next-directory offset. The sub directory starts
		// at 50 with one entry and its own next offset, and the rational 1/60 sits at 68.
		ByteBuffer tiff = ByteBuffer.allocate(76).order(order);
		// The byte order mark repeats its first byte, so the header reads MM or II to match the
		// chosen order.
		tiff.put(order == ByteOrder.BIG_ENDIAN ? (byte) 'M' : (byte) 'I').put(tiff.get(0)).putShort((short) 42).putInt(8);
		tiff.putShort((short) 3);
		tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
		tiff.putShort((short) 0x010F).putShort((short) 2).putInt(4).put("Cam\0".getBytes());
		tiff.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(50);
		tiff.putInt(0);
		tiff.putShort((short) 1);
		tiff.putShort((short) 0x829A).putShort((short) 5).putInt(1).putInt(68);
		tiff.putInt(0);
		tiff.putInt(1).putInt(60);
		ByteBuffer seg = ByteBuffer.allocate(4 + 6 + 76);
		// The length field counts itself, the six byte Exif header and the TIFF data, 2 + 6 + 76 =
		// 84, but not the marker.
		seg.putShort((short) 0xFFE1).putShort((short) (2 + 6 + 76)).put("Exif\0\0".getBytes()).put(tiff.array());
		return seg.array();
	}

	/**
	 * The JPEG with the segment put right after its start marker.
	 */
	public static byte[] withSegment(byte[] jpeg, byte[] segment)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, 2);
		out.write(segment, 0, segment.length);
		out.write(jpeg, 2, jpeg.length - 2);
		return out.toByteArray();
	}

	/**
	 * The header of a JPEG of the given size, up to its frame header, and its end marker.
	 */
	public static byte[] jpegHeader(int width, int height)
	{
		// 23 bytes: start marker, frame marker, a length of 17 that covers the length field
		// through the component table, then the end marker; height comes before width.
		return ByteBuffer.allocate(23).putShort((short) 0xFFD8).putShort((short) 0xFFC0).putShort((short) 17)
				.put((byte) 8).putShort((short) height).putShort((short) width).put((byte) 3)
				.put(new byte[] {1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1}).putShort((short) 0xFFD9).array();
	}

	public static File write(File file, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
		return file;
	}
}

/*
 * Checks the binary text codecs. Base32 must round-trip ASCII and high-bit bytes and reject a
 * character outside its alphabet, a length no encoding produces, and a string that differs from a
 * valid one only in its last character. Base64 must honour the flags for padding, wrapping, the
 * URL-safe alphabet and CRLF line ends.
 */
package de.brilaro.core.codec.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest
{
	@Test
	public void base32IsFileNameSafeAndRejectsOtherText()
	{
		byte[] foobar = "foobar".getBytes(StandardCharsets.US_ASCII);
		assertEquals("MZXW6YTBOI", Base32.encode(foobar));
		assertArrayEquals(foobar, Base32.decode("MZXW6YTBOI"));
		byte[] handle = { (byte) 0xff, 0, 0x7f, (byte) 0x80 };
		assertArrayEquals(handle, Base32.decode(Base32.encode(handle)));
		for (String bad : new String[] { "MZ1W", "MZX", "MZXW6YTBOJ" })
		{
			try
			{
				Base32.decode(bad);
				fail(bad);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void base64FollowsAndroidFlags()
	{
		byte[] path = "/sdcard/DCIM/Camera?>".getBytes(StandardCharsets.UTF_8);
		String id = Base64.encodeToString(path, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		// URL_SAFE uses '-' where the standard alphabet has '+', and NO_PADDING leaves off
		// trailing '='.
		assertEquals("L3NkY2FyZC9EQ0lNL0NhbWVyYT8-", id);
		assertArrayEquals(path, Base64.decode(id, 11));
		// DEFAULT pads with '=' and ends the output with a newline.
		assertEquals("YQ==\n", Base64.encodeToString(new byte[] { 'a' }, Base64.DEFAULT));
		String wrapped = Base64.encodeToString(new byte[60], Base64.CRLF);
		// 60 bytes encode to 80 characters, so CRLF wrapping at 76 characters puts exactly one
		// "\r\n" at index 76.
		assertEquals(76, wrapped.indexOf("\r\n"));
		assertArrayEquals(new byte[60], Base64.decode(wrapped, Base64.DEFAULT));
	}
}

/*
 * Host tests of the native memory helpers. The first checks that a sub-buffer made by the native
 * runtime addresses the memory of its source: it writes through the part and reads through the
 * whole. The second checks that JNINative.copy moves a malloc'd buffer to the start of a larger
 * direct buffer.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.test.AndroidHostTest;

import java.nio.ByteBuffer;

import org.junit.Test;

public class JNINativeTest extends AndroidHostTest
{
	@Test
	public void subBufferSharesTheMemoryOfItsMallocedSource() throws Exception
	{
		BitmapNative.NativeRuntime runtime = BitmapNative.getRuntime();
		// The tests expect the NativeRuntimeImpl runtime on the host.
		assertTrue(runtime instanceof NativeRuntimeImpl);
		BitmapNative.ManagedByteBuffer whole = runtime.alloc(64);

		// the source's address travels as an int through getByteBufferDataPointer and getByteBuffer
		BitmapNative.ManagedByteBuffer part = runtime.subByteBuffer(whole, 16, 8);
		// Copies two bytes starting at index 1 of the array (8 and 9) to offset 2 of the part,
		// which is offset 16 + 2 = 18 of the whole buffer.
		runtime.copy(new byte[] { 7, 8, 9 }, 1, part, 2, 2);

		// The part's capacity is its length of 8, not the 64 of its source.
		assertEquals(8, part.getByteBuffer().capacity());
		assertEquals(8, whole.getByteBuffer().get(18));
		assertEquals(9, whole.getByteBuffer().get(19));
		// Each managed buffer is released with destroy; the part goes first, while its source is
		// still allocated.
		part.destroy();
		whole.destroy();
	}

	@Test
	public void copyMovesTheWholeSourceToTheStartOfTheDestination()
	{
		// Four malloc'd bytes with 1 at the start and 4 at the end; the destination has room for
		// six.
		ByteBuffer src = JNINative.malloc(4).put(0, (byte) 1).put(3, (byte) 4);
		ByteBuffer dst = ByteBuffer.allocateDirect(6);

		JNINative.copy(src, dst);

		// The end bytes arrive at indices 0 and 3, so the copy starts at the destination's start
		// and covers the whole source.
		assertEquals(1, dst.get(0));
		assertEquals(4, dst.get(3));
		// Only the malloc'd source is freed here; the destination is an ordinary direct buffer.
		JNINative.free(src);
	}
}

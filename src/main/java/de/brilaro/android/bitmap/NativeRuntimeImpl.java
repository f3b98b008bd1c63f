/*
 * Supplies the BitmapNative.NativeRuntime operations by forwarding each one. Allocation, freeing,
 * copying and sub-buffer views go to JNINative, while file mapping and unmapping go to the VM
 * runtime returned by BitmapNative.getVMRuntime(). The constructor refuses to build an instance
 * when the JNINative library did not load, so the other methods can assume the natives are linked.
 * The copy from a byte array and subByteBuffer check offset plus length against the buffer sizes
 * before native memory is touched.
 */
package de.brilaro.android.bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This is the default implementation of BitmapNative.NativeRuntime based on the
 * current VMRuntime and JNINative.
 */
public class NativeRuntimeImpl implements BitmapNative.NativeRuntime {

	public NativeRuntimeImpl() {

		// can only be used if this is avaialble

		if(!JNINative.LIB_AVAIL) {
			// Failing at construction reports the missing library once, at the point where this
			// runtime is chosen.
			throw new RuntimeException("native library not available");
		}
	}

	@Override
	public ByteBuffer malloc(long size) {
		return JNINative.malloc(size);
	}

	@Override
	public void free(ByteBuffer byteBuffer) {
		JNINative.free(byteBuffer);
	}

	@Override
	public void munmap(MappedByteBuffer byteBuffer) {
		BitmapNative.getVMRuntime().munmap(byteBuffer);
	}

	@Override
	public MappedByteBuffer map(FileChannel channel, FileChannel.MapMode mapMode, long pos, long size) throws IOException {
		return BitmapNative.getVMRuntime().map(channel, mapMode, pos, size);
	}

	@Override
	public String toString() {
		return getClass().getName() + "\n" + BitmapNative.getVMRuntime().toString();
	}

	@Override
	public void copy(ByteBuffer src, ByteBuffer dst) {
		JNINative.copy(src, dst);
	}

	@Override
	public BitmapNative.ManagedByteBuffer alloc(long bytes) {
		return new JNINative.DirectBuffer(bytes);
	}

	@Override
	public void copy(byte[] source, int sourceOffset, BitmapNative.ManagedByteBuffer destination, int destOffset, int count) {
		ByteBuffer buffer = destination.getByteBuffer();
		// Example: a 10-byte source with offset 8 and count 3 gives 11 > 10 and throws, while
		// offset 7 with count 3 passes.
		if(sourceOffset + count > source.length) {
			throw new RuntimeException("srcoffset and length " + sourceOffset + "+" + count + " is exceeding source buffer capacity " + source.length);
		}
		// The bound is the capacity, not the limit or position, so the copy may write past the
		// buffer's current limit.
		if(destOffset + count > destination.getByteBuffer().capacity()) {
			throw new RuntimeException("dstoffset and length " + destOffset + "+" + count + " is exceeding destination buffer capacity " + buffer
					.capacity());
		}
		JNINative.copyArrayToByteBuffer(source, sourceOffset, buffer, destOffset, count);

	}

	@Override
	public BitmapNative.ManagedByteBuffer subByteBuffer(BitmapNative.ManagedByteBuffer source, int offset, int length) {

		if(offset + length > source.getByteBuffer().capacity()) {
			throw new RuntimeException("coffset and length " + offset + "+" + length + " is exceeding source buffer capacity " + source.getByteBuffer()
					.capacity());
		}

		// Only a direct buffer has a fixed native address to offset from; a heap buffer's bytes
		// live in a Java array.
		if(!source.getByteBuffer().isDirect()) {
			throw new RuntimeException("can currently only subbuffer a direct buffer");
		}

		/*
		 * the sub buffer references the memory of the source buffer at the given offset, it does not own it
		 */
		int pointer = JNINative.getByteBufferDataPointer(source.getByteBuffer());
		// The offset is added to the raw address, so the view starts offset bytes into the source
		// and spans length bytes. It stays usable only while the source memory is alive.
		ByteBuffer subbuffer = JNINative.getByteBuffer(pointer + offset, length);
		return new JNINative.DirectBuffer(subbuffer, false);
	}

	@Override
	public void copy(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int length) {
		JNINative.copyDirectByteBuffer2(src, srcOffset, dst, dstOffset, length);
	}

	@Override
	public void copy(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset, int length) {
		JNINative.copyDirectByteBuffer3(src, srcOffset, dst, dstOffset, length);
	}

}

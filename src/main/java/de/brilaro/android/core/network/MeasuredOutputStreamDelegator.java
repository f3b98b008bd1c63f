package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This {@link OutputStream} delegator will always update the last written time,
 * for each write call. So ie socket is just supervised (by the {@link WatchDogSocket})
 * for timeout.
 */
public class MeasuredOutputStreamDelegator extends OutputStream {	
	private OutputStream mDelegate;
	/**
	 * Stays 0 until the first write completes, and the watchdog treats 0 as no activity yet.
	 */
	private long mLastWritten;
	
	public MeasuredOutputStreamDelegator(OutputStream os) {
		this.mDelegate = os;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Stamped only after the delegate accepts the data. A write that throws leaves the
		// previous time.
		mDelegate.write(oneByte);
		mLastWritten = System.currentTimeMillis();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		mDelegate.write(buffer);
		mLastWritten = System.currentTimeMillis();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		mDelegate.write(buffer, offset, count);
		mLastWritten = System.currentTimeMillis();
	}
	
	@Override
	public void close() throws IOException {
		mDelegate.close();
	}	

	@Override
	public void flush() throws IOException {
		// Flushing is not counted as activity.
		mDelegate.flush();
	}

	public long getLastWrittenTime() {
		return mLastWritten;
	}

	public OutputStream getDelegated() {
		return mDelegate;
	}
}

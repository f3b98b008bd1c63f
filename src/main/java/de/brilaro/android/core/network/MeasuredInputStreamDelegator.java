package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * This {@link InputStream} delegator will always update the last read time,
 * for each read call. So ie socket is just supervised (by the {@link WatchDogSocket})
 * for timeout.
 */
public class MeasuredInputStreamDelegator extends InputStream {

	private InputStream mDelegate;
	/**
	 * Stays 0 until the first read returns, and the watchdog treats 0 as no activity yet.
	 */
	private long mLastRead;
	
	
	public MeasuredInputStreamDelegator(InputStream is) {
		this.mDelegate = is;
	}

	@Override
	public int read() throws IOException {
		// The time is taken only after the delegate returns, so a blocked read counts once data or
		// end of stream (-1) arrives. A read that throws leaves the old time.
		int result = mDelegate.read();
		mLastRead = System.currentTimeMillis();
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int result = mDelegate.read(buffer);
		mLastRead = System.currentTimeMillis();
		return result;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result = mDelegate.read(buffer, offset, length);
		mLastRead = System.currentTimeMillis();
		return result;
	}

	public void close() throws IOException {
		mDelegate.close();
	}
	
	public long getLastReadTime() {
		return mLastRead;
	}

	public InputStream getDelegated() {
		return mDelegate;
	}
}

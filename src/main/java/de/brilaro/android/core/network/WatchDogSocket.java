/*
 * A Socket that, once connected, starts a WatchDogThread to watch it and hands out input and
 * output streams wrapped in measuring delegators that record the time of each read and write call.
 * The thread polls getLastReadTime and getLastWrittenTime on this socket and closes it once both
 * have gone stale. connect must succeed before a watchdog exists, and close stops it again.
 */
package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

/*
 * This socket will always update the last read time,
 * for each read call, when one of the relating input streams
 * gets read. So ie socket gets just supervised 
 * (by the {@link WatchDogThread}).
 */
public class WatchDogSocket extends Socket {
	private WatchDogThread mWatchDogThread;
	private MeasuredInputStreamDelegator mMeasuredInputStreamDelegator;
	private MeasuredOutputStreamDelegator mMeasuredOutputStreamDelegator;

	@Override
	public void connect(SocketAddress remoteAddr) throws IOException {
		// A timeout of 0 waits without limit for the connection; the watchdog only guards traffic
		// after connecting.
		connect(remoteAddr, 0);
	}
	
	@Override
	public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
		// A reconnect first stops the previous watchdog, so at most one thread started here stays
		// active per socket. If super.connect throws, no new watchdog is started.
		if (mWatchDogThread != null) {
			mWatchDogThread.setActive(false);
		}
		super.connect(remoteAddr, timeout);
		mWatchDogThread = new WatchDogThread(this);
		mWatchDogThread.start();
	}
	
	@Override
	public synchronized void close() throws IOException {
		if (mWatchDogThread != null) {
			mWatchDogThread.setActive(false);
		}
		super.close();
	}	
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream os = super.getOutputStream();
		// The wrapper is reused while the platform returns the same stream object, so repeated
		// calls share one last-written timestamp.
		if (mMeasuredOutputStreamDelegator == null || mMeasuredOutputStreamDelegator.getDelegated() != os) {
			mMeasuredOutputStreamDelegator = new MeasuredOutputStreamDelegator(os);
		}
		return mMeasuredOutputStreamDelegator;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		InputStream in = super.getInputStream();
		if (mMeasuredInputStreamDelegator == null || mMeasuredInputStreamDelegator.getDelegated() != in) {
			mMeasuredInputStreamDelegator = new MeasuredInputStreamDelegator(in);
		}
		return mMeasuredInputStreamDelegator;
	}		
	
	public long getLastReadTime() {
		// Returns 0 before any stream was requested or used, which the watchdog reads as no
		// traffic yet.
		return (mMeasuredInputStreamDelegator != null) ? mMeasuredInputStreamDelegator.getLastReadTime() : 0L;
	}	
	
	public long getLastWrittenTime() {
		return (mMeasuredOutputStreamDelegator != null) ? mMeasuredOutputStreamDelegator.getLastWrittenTime() : 0L;
	}		
}

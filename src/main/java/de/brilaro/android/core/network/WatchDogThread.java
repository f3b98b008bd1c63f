/*
 * Background loop that force-closes a WatchDogSocket once neither a read nor a write has been
 * recorded for 20 seconds. Every 20 seconds it compares the newer of the two timestamps with the
 * clock; after a timeout it shuts down both directions, closes the socket and wakes any thread
 * waiting on the socket's monitor.
 */
package de.brilaro.android.core.network;

import de.brilaro.core.log.Log;

public class WatchDogThread extends Thread {
	private WatchDogSocket mSocket;
	private long mTimeout = 20*1000;
	private boolean mActive = true;
	
	public WatchDogThread(WatchDogSocket socket) {
		super("Socket: WatchDogThread");	
		mSocket = socket;
	}
	
	@Override
	public void run() {
		while (mActive) {
			try {				
				long lastWriteAction = mSocket.getLastWrittenTime();
				long lastReadAction = mSocket.getLastReadTime();
				long lastAction = lastWriteAction > lastReadAction ?
									lastWriteAction : lastReadAction;
				long currentTime = System.currentTimeMillis();
				// A last action of 0 means no read or write was recorded yet, so an idle new
				// connection is left open. Because checks are 20 s apart, a socket idle since just
				// after a check is closed about 40 s after its last action.
				if (lastAction != 0 && currentTime > lastAction + mTimeout) {
					mActive = false;
					Log.w(getClass(), "WatchDog Timeout reached for ", mSocket, " will try to force close");
					try {
						mSocket.shutdownInput();
						mSocket.shutdownOutput();
						mSocket.close();
					} catch (Exception e) {}
		
					// Notifies under the socket's monitor, the same lock its synchronized close()
					// takes.
					synchronized (mSocket) {
						mSocket.notify();				
					}					
					break;
				} else {
					Thread.sleep(mTimeout);
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during sleep, ends the loop.
				mActive = false;	
				Log.e(getClass(), e, "got WatchDogException, will die");
			}	
		}		
	}
	
	public void setActive(boolean active) {
		this.mActive = false;
	}
}

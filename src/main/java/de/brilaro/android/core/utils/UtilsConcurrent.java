package de.brilaro.android.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class UtilsConcurrent {
	/**
	 * Returns true if the caller is running on the android main thread.
	 * @return
	 */
	public static boolean IsOnMainThread() {
		 return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * On the main thread r runs synchronously before this returns. Otherwise it is queued and runs
	 * later on the thread of h's Looper.
	 */
	public static void postIfNeeded(Handler h, Runnable r) {
		if (IsOnMainThread()) {
			r.run();
		} else {
			h.post(r);
		}
	}
	/**
	 * On the main thread r runs synchronously. Otherwise the view queues it for later.
	 */
	public static void postIfNeeded(View v, Runnable r) {
		if (IsOnMainThread()) {
			r.run();
		} else {
			v.post(r);
		}
	}
}

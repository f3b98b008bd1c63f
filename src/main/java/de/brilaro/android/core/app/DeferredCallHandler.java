package de.brilaro.android.core.app;

import android.os.Looper;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility for deferring execution.
 * Add Runnable, and call execute, when all Runnables will executed via Main-Looper. 
 *
 */
public class DeferredCallHandler {
	private List<Runnable> mDeferred;
	private IHandler mHandler;


	public DeferredCallHandler() {
		// Synchronized because POST_SECURE runnables may be added from any thread that calls
		// handle.
		this.mDeferred = Collections.synchronizedList(new ArrayList<Runnable>());
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}
	
	/**
	 * Adds an Runnable to the list of deferred executions
	 * @param r
	 */
	public void add(Runnable r){
		if(mDeferred == null){
			Log.w(getClass(), "cannot execute on dead callhandler");
		} else {
			mDeferred.add(r);
		}
	}
	
	/**
	 * Executes every added Runnable on the main thread, directly if already called from it,
	 * otherwise through the default handler.
	 */
	public void execute(){
		// Deferred runnables always run on the main looper thread, inline when already on it.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					exec();
				}
			});
		} else {
			exec();
		}
	}
	
	private void exec() {
		List<Runnable> deferred = mDeferred;
		if(deferred == null){
			return;
		}
		List<Runnable> pending;
		synchronized (deferred) {
			pending = new ArrayList<Runnable>(deferred);
			// The list is emptied before running, so runnables added meanwhile wait for the next execute.
			deferred.clear();
		}
		for(Runnable r : pending){
			r.run();
		}
	}

	/**
	 * Kills this Handler 
	 */
	public void destroy() {
		mDeferred.clear();
		// After this, add logs a warning and drops the runnable.
		mDeferred = null;
		mHandler = null;
	}

	
}

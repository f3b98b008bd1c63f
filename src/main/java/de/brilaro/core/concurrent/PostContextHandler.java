/*
 * Holds runnables per key until that key is marked valid. Each key has an Entry with a validity
 * flag and a FIFO queue. A post to a valid key runs at once on the caller's thread, while holding
 * both locks. A post to an invalid key is queued, or, if queueing is off, rejected with false.
 * Marking a key valid drains its queue, either inline or through mHandler. The unkeyed IHandler
 * methods throw.
 */
package de.brilaro.core.concurrent;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A handler able to postpone runnables per key until that key is marked valid.
 * 
 * @param <Key>
 */
public class PostContextHandler<Key> implements IHandler {
	private boolean mQueueInvalid = true, mPostQueueWhenValid = false;
	private HashMap<Key, Entry> mRunnables = new HashMap<Key, Entry>();
	private IHandler mHandler;

	public PostContextHandler(IHandler handler, boolean queueWhenInvalid, boolean postQueuedWhenValid) {
		mHandler = handler;
		mQueueInvalid = queueWhenInvalid;
		mPostQueueWhenValid = postQueuedWhenValid;
	}

	public PostContextHandler() {
		this(HandlerFactory.getInstance().getDefaultHandler(), true, false);
	}

	@Override
	public synchronized boolean post(Runnable r) {
		throw new RuntimeException("not yet implemented");
	}

	/**
	 * An unknown key gets a fresh, invalid Entry, so the runnable is queued or rejected until
	 * setValid(key, true).
	 */
	public synchronized boolean post(Key queue, Runnable r) {
		Entry entry = mRunnables.get(queue);
		if (entry == null) {
			entry = new Entry(queue);
			mRunnables.put(queue, entry);
		}
		return entry.post(r);

	}

	public synchronized void clear() {
		mRunnables = new HashMap<Key, PostContextHandler<Key>.Entry>();
	}

	/**
	 * Removes the queued runnables and the validity of that key together, so the key counts as
	 * invalid again.
	 */
	public synchronized void removePosted(Key queue) {
		if (mRunnables != null) {
			mRunnables.remove(queue);
		}
	}

	@Override
	public synchronized boolean postDelayed(Runnable r, long delayMillis) {
		throw new RuntimeException("not yet implemented");

	}

	public synchronized void setValid(Key queue, boolean valid) {
		Entry entry = mRunnables.get(queue);
		if (entry == null) {
			entry = new Entry(queue);
			mRunnables.put(queue, entry);
		}
		entry.setValid(valid);
	}

	public synchronized void setValid(boolean valid, Key... queue) {
		for (Key k : queue) {
			setValid(k, valid);
		}
	}

	public synchronized boolean isValid(Key queue) {
		Entry entry = mRunnables.get(queue);
		return entry == null ? false : entry.valid;
	}

	private class Entry {
		private LinkedList<Runnable> runnables = new LinkedList<Runnable>();
		private boolean valid = false;
		private Key key;

		public Entry(Key key) {
			this.key = key;
		}

		public synchronized boolean post(Runnable r) {
			if (valid) {

				r.run();
			} else {
				if (!mQueueInvalid) {
					return false;
				}

				System.out.println(key + " is invalid, enqueuing call ");
				runnables.add(r);
			}
			return true;
		}

		/**
		 * Turning invalid only flips the flag and keeps the queue. Turning valid swaps in an empty
		 * list before draining, and replays each runnable through post. If the key turns invalid
		 * again before a deferred drain runs, the runnables are queued again in order.
		 */
		public synchronized void setValid(boolean valid) {
			this.valid = valid;
			if (this.valid) {
				final LinkedList<Runnable> tmp = runnables;
				runnables = new LinkedList<Runnable>();

				if (mPostQueueWhenValid) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							for (Runnable r : tmp) {
								post(r);
							}

						}
					});
				} else {
					for (Runnable r : tmp) {
						post(r);
					}
				}
			}

		}

	}

	@Override
	public void removeCallbacks(Runnable r) {
		throw new RuntimeException("not yet implemented");
	}
}

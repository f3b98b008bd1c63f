package de.brilaro.core.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A simple immediate and immutable list view over an object collection which does nothing unless it is asked for a
 * specific value. Additionally the returned objects can be stored, so that a second call is effectively a cache hit.
 * This strategy infuses a huge overhead for random access but it is faster than copying data between from big lists to
 * a new list which is used eg for a {@link ListAdapter}.
 * <p>
 * This strategy makes full sense if you do not know how many objects actually will be requested but also if you want to
 * avoid the cost of the data conversion ahead of time or alternatively the memory overhead of caching vast data.
 * However there is nothing for free. Calling the next operation is implicitly expensive, as well as a get with a small
 * index (an index out of range may be fast).
 * <p>
 * The underlying collection may be accessed if the view is successfully closed.
 * 
 * @param <E>
 */
public class LazyImmutableAdapterList<E> implements CloseableList<E> {

	/**
	 * The adaptee list.
	 */
	private ListAdapter<E> mAdapter;
	/**
	 * The size of the adaptee list
	 */
	private final int mSize;
	/**
	 * The cache data
	 */
	private Object[] mCache;
	/**
	 * how often is the cache populated
	 */
	private int mPopulated;
	/**
	 * Stands in the cache for an element the adapter returned as null, so it is fetched and counted once.
	 */
	private static final Object NULL_ELEMENT = new Object();

	/**
	 * whether {@link #close()} has already been called
	 */
	private boolean mClosed;

	/**
	 * nice to know if {@link #close()} shall be externally invoked or internally (default true)
	 */
	private boolean mEarlyClose = true;

	public LazyImmutableAdapterList(ListAdapter<E> adapter) {
		if (adapter == null) {
			throw new IllegalArgumentException();
		}
		mAdapter = adapter;
		// The count is read once. Later changes in the adapter change neither size() nor the cache
		// length.
		mSize = mAdapter.getCount();
		mCache = new Object[mSize];
	}

	@Override
	public boolean add(E object) {

		throw new RuntimeException("list is immutable");

	}

	@Override
	public void add(int location, E object) {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public boolean addAll(Collection<? extends E> arg0) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean addAll(int arg0, Collection<? extends E> arg1) {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public void clear() {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public boolean contains(Object object) {
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> arg0) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized E get(int location) {

		Object data = mCache[location];
		if (data == null) {
			// immediately populate the cache, as long as we have the monitor
			// this is thread-safe
			data = mAdapter.get(location);
			mCache[location] = data == null ? NULL_ELEMENT : data;

			mPopulated++;

			// in this strategy, once if the cache was filled (completely), we call close
			if (mPopulated == mCache.length) {
				close();
			}
		}

		return data == NULL_ELEMENT ? null : (E) data;
	}

	@Override
	public int indexOf(Object object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public boolean isEmpty() {
		// Based on the count taken at construction.
		return mSize == 0;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {

			private int mIdx;

			{
				mIdx = 0;
			}

			@Override
			public boolean hasNext() {
				return mIdx < mSize;
			}

			@Override
			public E next() {
				// Goes through get(), so a full iteration fills the cache and thereby closes the
				// adapter.
				return get(mIdx++);
			}

			@Override
			public void remove() {
				throw new RuntimeException("list is immutable");

			}

		};
	}

	@Override
	public int lastIndexOf(Object object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public ListIterator<E> listIterator() {
		return new ListIterator<E>() {

			private int mIdx;

			{
				mIdx = 0;
			}

			@Override
			public void add(E object) {
				throw new RuntimeException("list is immutable");

			}

			@Override
			public boolean hasNext() {
				return mIdx < mSize;
			}

			@Override
			public boolean hasPrevious() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public E next() {
				return get(mIdx++);
			}

			@Override
			public int nextIndex() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public E previous() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public int previousIndex() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public void remove() {
				throw new RuntimeException("list is immutable");

			}

			@Override
			public void set(E object) {
				throw new RuntimeException("list is immutable");

			}
		};
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public E remove(int location) {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public boolean remove(Object object) {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public boolean removeAll(Collection<?> arg0) {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public E set(int location, E object) {
		throw new RuntimeException("list is immutable");

	}

	@Override
	public int size() {
		return mSize;
	}

	@Override
	public List<E> subList(int start, int end) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public Object[] toArray() {
		// Fetches every entry, so this also completes the cache and closes the adapter.
		Object[] r = new Object[mSize];
		for (int i = 0; i < mSize; i++) {
			r[i] = get(i);
		}

		return r;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		// The array must hold at least size() elements; it is filled in place and never replaced
		// by a new one.
		for (int i = 0; i < mSize; i++) {
			array[i] = (T) get(i);
		}
		return array;
	}

	/**
	 * Clears all cache entries and forces a repopulation on demand. This way you can minimize the memory footprint if
	 * you do not need this view ATM.
	 */
	public void clearCache() {
		// Has no effect once closed, so entries cached before close stay available.
		if (!mClosed) {
			java.util.Arrays.fill(mCache, null);
			mPopulated = 0;
		}
	}

	@Override
	public void close() {
		// The adapter is closed only once, whether close comes from get() or from outside.
		if (!mClosed) {
			mClosed = true;
			mAdapter.close();
		}
	}

}

/*
 * Wraps another NavigationTree and answers each query from per-method maps whose entries stay
 * valid for 2000 ms after being fetched. Each method looks up its map and returns a fresh entry
 * directly; otherwise it calls the delegate, stores the result with the current time and returns
 * it. Results are cached even when null, so a missing child or parent is remembered for the same
 * window. Stale entries are overwritten when next requested, and two threads that miss at once may
 * both call the delegate, in which case the later put wins.
 */
package de.brilaro.vfs;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A proxy based cache for fetching a Navigation tree.
 */
public class CachedNavigationTree<E> implements NavigationTree<E> {
	private CachedItem<E> cacheRoot;
	/**
	 * How long an entry counts as fresh, in milliseconds.
	 */
	private long lifeTimeMilliseconds = 2000;
	private final NavigationTree<E> delegate;
	private ConcurrentHashMap<E, CachedItem<List<E>>> cacheChildren;
	private ConcurrentHashMap<E, CachedItem<E>> cacheParent;
	private ConcurrentHashMap<E, CachedItem<Boolean>> cacheIsContainer;
	/**
	 * getChild results keyed by the pair of parent and child id.
	 */
	private ConcurrentHashMap<PairedKey<E, String>, CachedItem<E>> cacheChildOf;

	public CachedNavigationTree(final NavigationTree<E> delegate) {
		this.delegate = delegate;
		int capacity = 256;
		float growthloadfactor = 0.9f;
		// Concurrency level 1 sizes each map for about one writing thread; capacity 256 and load
		// factor 0.9 set the initial size and the resize point.
		int concurrencyLevel = 1;
		cacheChildren = new ConcurrentHashMap<E, CachedItem<List<E>>>(capacity, growthloadfactor, concurrencyLevel);
		cacheParent = new ConcurrentHashMap<E, CachedItem<E>>(capacity, growthloadfactor, concurrencyLevel);
		cacheIsContainer = new ConcurrentHashMap<E, CachedItem<Boolean>>(capacity, growthloadfactor, concurrencyLevel);
		cacheChildOf = new ConcurrentHashMap<PairedKey<E, String>, CachedItem<E>>(capacity, growthloadfactor, concurrencyLevel);

	}

	@Override
	public E getRoot() throws Exception, FileSystemException {
		// Read once into a local, so the check and the return use the same entry even if another
		// thread replaces cacheRoot.
		CachedItem<E> cached = cacheRoot;
		if (isValid(cached)) {
			return cached.getItem();
		} else {
			cached = new CachedItem<E>(System.currentTimeMillis(), delegate.getRoot());
			cacheRoot = cached;
			return cached.getItem();
		}

	}

	@Override
	public List<E> getChildren(E parent) throws Exception, FileSystemException {
		// ConcurrentHashMap rejects null keys, so a null parent throws NullPointerException here;
		// the same List instance is returned to every caller until it expires.
		CachedItem<List<E>> children = cacheChildren.get(parent);
		if (isValid(children)) {
			return children.getItem();
		} else {
			children = new CachedItem<List<E>>(System.currentTimeMillis(), delegate.getChildren(parent));
			cacheChildren.put(parent, children);
			return children.getItem();
		}
	}

	@Override
	public E getParent(E entity) throws Exception, FileSystemException {
		CachedItem<E> parent = cacheParent.get(entity);
		if (isValid(parent)) {
			return parent.getItem();
		} else {
			parent = new CachedItem<E>(System.currentTimeMillis(), delegate.getParent(entity));
			cacheParent.put(entity, parent);
			return parent.getItem();
		}
	}

	@Override
	public boolean isContainer(E entity) throws Exception, FileSystemException {
		CachedItem<Boolean> isContainer = cacheIsContainer.get(entity);
		if (isValid(isContainer)) {
			return isContainer.getItem().booleanValue();
		} else {
			isContainer = new CachedItem<Boolean>(System.currentTimeMillis(), delegate.isContainer(entity));
			cacheIsContainer.put(entity, isContainer);
			return isContainer.getItem();
		}
	}

	@Override
	public boolean hasChild(E entity, String childId) throws Exception, FileSystemException {
		// Goes through the getChild cache, so a found or missed child stays so for up to 2000 ms.
		return getChild(entity, childId) != null;
	}

	@Override
	public E getChild(E entity, String childId) throws Exception, FileSystemException {
		PairedKey<E, String> key = new PairedKey<E, String>(entity, childId);
		CachedItem<E> child = cacheChildOf.get(key);
		if (isValid(child)) {
			return child.getItem();
		} else {
			// A null child is stored too, so repeated misses within the window do not reach the
			// delegate.
			child = new CachedItem<E>(System.currentTimeMillis(), delegate.getChild(entity, childId));
			cacheChildOf.put(key, child);
			return child.getItem();
		}
	}

	private boolean isValid(CachedItem<?> item) {
		// E.g. cachedAt 10000 with a lifetime of 2000 is valid while the clock reads below 12000;
		// at 12000 it counts as stale.
		return item != null && item.cachedAt + lifeTimeMilliseconds > System.currentTimeMillis();
	}

	public static class CachedItem<E> {
		private final long cachedAt;
		private final E item;

		public CachedItem(long cachedAt, E item) {
			this.cachedAt = cachedAt;
			this.item = item;
		}

		public long getCachedAt() {
			return cachedAt;
		}

		public E getItem() {
			return item;
		}
	}

	/**
	 * Key built from two values; equals and hashCode treat null components alike, so (entity,
	 * childId) pairs work as map keys.
	 */
	public static class PairedKey<A, B> {
		private final A first;
		private final B second;

		public PairedKey(A first, B second) {
			this.first = first;
			this.second = second;
		}

		public A getA() {
			return first;
		}

		public B getB() {
			return second;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((first == null) ? 0 : first.hashCode());
			result = prime * result
					+ ((second == null) ? 0 : second.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires the exact same class, so a subclass instance never equals a PairedKey.
			if (getClass() != obj.getClass())
				return false;
			PairedKey other = (PairedKey) obj;
			if (first == null) {
				if (other.first != null)
					return false;
			} else if (!first.equals(other.first))
				return false;
			if (second == null) {
				if (other.second != null)
					return false;
			} else if (!second.equals(other.second))
				return false;
			return true;
		}
	}
}

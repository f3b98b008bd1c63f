/*
 * Keeps elements through weak references in a linked list, so holding them here does not stop
 * garbage collection. Adding wraps each element and reads unwrap it. The iteration and closure
 * methods skip references whose element has been collected, and each, find, collect and both
 * remove-by-match methods also drop those references from the list as they pass; defragment does
 * only that purge. Index access and size work on the raw reference list, so positions and counts
 * include collected entries until a purge removes them.
 */
package de.brilaro.core.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A list which only holds weak references to its elements. Many of the {@link List} methods are not implemented.
 */
public class WeakLinkedList<E> implements List<E>, LambdaList<E>
{
	/**
	 * List which stores only weak references.
	 */
	private LinkedList<WeakReference<E>> mList = new LinkedList<WeakReference<E>>();

	public boolean add(E object)
	{
		return mList.add(new WeakReference<E>(object));
	}

	public void add(int location, E object)
	{
		mList.add(location, new WeakReference<E>(object));
	}

	public boolean addAll(Collection<? extends E> collection)
	{
		for (E e : collection) {
			mList.add(new WeakReference<E>(e));
		}
		return true;
	}

	public boolean addAll(int location, Collection<? extends E> collection)
	{
		throw new RuntimeException("not implemented yet");
	}

	public void clear()
	{
		mList.clear();
	}

	public boolean contains(Object object)
	{
		throw new RuntimeException("not implemented yet");
	}

	public boolean containsAll(Collection<?> collection)
	{
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Returns null when the element at that position has been collected, since the index counts
	 * collected entries too.
	 */
	public E get(int location)
	{
		return mList.get(location).get();
	}

	public int indexOf(Object object)
	{
		throw new RuntimeException("not implemented yet");
	}

	public boolean isEmpty()
	{
		return mList.isEmpty();
	}

	/**
	 * Copies the live elements into a snapshot, so the iterator does not see later changes and its
	 * remove only affects the snapshot; the snapshot keeps the elements strongly reachable while
	 * it is held.
	 */
	public Iterator<E> iterator()
	{
		Iterator<WeakReference<E>> it = mList.iterator();
		ArrayList<E> res = new ArrayList<E>();
		while (it.hasNext()) {
			E obj = it.next().get();
			if (obj != null) {
				res.add(obj);
			}
		}
		return res.iterator();
	}

	public int lastIndexOf(Object object)
	{
		return 0;
	}

	public ListIterator<E> listIterator()
	{
		Iterator<WeakReference<E>> it = mList.iterator();
		ArrayList<E> res = new ArrayList<E>();
		while (it.hasNext()) {
			E obj = it.next().get();
			if (obj != null) {
				res.add(obj);
			}
		}
		return res.listIterator();
	}

	public ListIterator<E> listIterator(int location)
	{
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Returns null if the removed entry had already been collected.
	 */
	public E remove(int location)
	{
		return mList.remove(location).get();
	}

	public boolean remove(Object object)
	{
		// Matches by identity (==), not equals, removes every matching entry rather than only the
		// first, and purges collected references on the way; true if at least one match was
		// removed.
		boolean found = false;
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> we = it.next();
			E e = we.get();
			if (e == null) {
				it.remove();
				continue;
			}
			if (e == object) {
				it.remove();
				found = true;
			}
		}
		return found;
	}

	public boolean removeAll(Collection<?> collection)
	{
		throw new RuntimeException("not implemented yet");
	}

	public boolean retainAll(Collection<?> collection)
	{
		throw new RuntimeException("not implemented yet");
	}

	public E set(int location, E object)
	{
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Counts all references, including cleared ones, so it can be larger than the number of
	 * elements the iterator yields.
	 */
	public int size()
	{
		return mList.size();
	}

	public List<E> subList(int start, int end)
	{

		throw new RuntimeException("not implemented yet");
	}

	public Object[] toArray()
	{
		throw new RuntimeException("not implemented yet");
	}

	public <T> T[] toArray(T[] array)
	{
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Manually clean up existing weak references
	 */
	public void defragment()
	{
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> e = it.next();
			if (e.get() == null) {
				// unreference the object
				it.remove();
			}
		}
	}

	@Override
	public void each(EachClosure<E> closure)
	{
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> wItem = it.next();
			E item = wItem.get();
			if (item == null) {
				it.remove();
				continue;
			}
			closure.onEach(item);
		}
	}

	@Override
	public E find(EachResultClosure<E, Boolean> closure)
	{
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> wItem = it.next();
			E item = wItem.get();
			if (item == null) {
				it.remove();
				continue;
			}
			// Returns at the first accepted element, so references after it are not checked or
			// purged in this call.
			if (closure.onEach(item).booleanValue()) {
				return item;
			}
		}
		return null;
	}

	@Override
	public LambdaList<E> collect(EachResultClosure<E, Boolean> closure)
	{
		// The result holds strong references, so its elements stay alive as long as it does.
		LambdaArrayList<E> res = new LambdaArrayList<E>();
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> wItem = it.next();
			E item = wItem.get();
			if (item == null) {
				it.remove();
				continue;
			}
			if (closure.onEach(item).booleanValue()) {
				res.add(item);
			}
		}
		return res;
	}

	/**
	 * Returns only the number of live elements the closure removed; purged collected references
	 * are not counted.
	 */
	@Override
	public int remove(EachResultClosure<E, Boolean> closure)
	{
		int i = 0;
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			E e = it.next().get();
			if (e == null) {
				it.remove();
				continue;
			}
			if (closure.onEach(e).booleanValue()) {
				it.remove();
				i++;
			}
		}
		return i;
	}

	@Override
	public void close()
	{
		/*
		 * ignore it. Weak refence list does not need closing
		 */
	}

}

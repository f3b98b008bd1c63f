/*
 * Keeps cache entries in a linked list in insertion order, so MemCache evicts from the head,
 * oldest first. Lookups and removals scan the whole list linearly.
 */
package de.brilaro.android.core.collections;

import java.util.Iterator;
import java.util.LinkedList;

public class MemCacheFIFO<Key, Value extends MemCache.AllocatedObject>
		extends
			MemCache<Key, Value>
{
	private LinkedList<CEntry> mCache = new LinkedList<CEntry>();

	public MemCacheFIFO(String name, int maxCache)
	{
		super(name, maxCache);
	}

	@Override
	protected Value get(Key key)
	{
		Value value = null;
		for (CEntry entry : mCache)
		{
			// Matches by identity or equals; the first match in insertion order wins.
			if ((entry.key == key) || (entry.key.equals(key)))
			{
				value = entry.value;
				break;
			}
		}
		return value;
	}

	@Override
	protected void put(Key key, Value value)
	{
		CEntry entry = new CEntry();
		entry.key = key;
		entry.value = value;
		mCache.add(entry);
	}

	@Override
	protected Value remove(Key key)
	{
		Value value = null;
		Iterator<CEntry> it = mCache.iterator();
		while (it.hasNext())
		{
			CEntry entry = it.next();

			// Only the first matching entry is removed; MemCache purges before each put, so a key
			// is expected at most once in the list.
			if ((entry.key == key)
					|| (entry.key.hashCode() == key.hashCode() && entry.key
							.equals(key)))
			{

				it.remove();
				value = entry.value;
				break;
			}
		}

		return value;
	}

	@Override
	protected Key getNextKeyToPurge()
	{
		// the oldest entry is at the head of the list
		return mCache.getFirst().key;
	}

	@Override
	protected void clearContent()
	{
		// Frees every stored value before dropping the entries, since MemCache.clear resets its
		// counters without freeing anything itself.
		for (CEntry e : mCache)
		{
			e.value.free();
		}
		mCache.clear();
	}

	private class CEntry
	{
		Key key;
		Value value;
	}

}

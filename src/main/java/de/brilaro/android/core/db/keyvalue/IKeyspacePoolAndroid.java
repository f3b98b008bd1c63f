package de.brilaro.android.core.db.keyvalue;

import android.content.Context;

import de.brilaro.keyvalue.IKeyspacePool;

/**
 * as default android implementation
 */
public interface IKeyspacePoolAndroid extends IKeyspacePool
{
	/**
	 * returns the android context of this {@link KeyspacePoolAndroid}
	 * 
	 * @return context
	 */
	public Context getContext();
	
	/**
	 * Narrows the manager type, so callers get Android builders without casting.
	 */
	public KeyspacePoolManagerAndroid getManager();
}

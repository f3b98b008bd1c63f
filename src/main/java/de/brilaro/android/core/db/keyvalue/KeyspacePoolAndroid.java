package de.brilaro.android.core.db.keyvalue;

import android.content.Context;

import de.brilaro.keyvalue.KeyspacePool;

/**
 * {@link KeyspacePoolAndroid} extends {@link KeyspacePool} for android support.
 * <p>
 * use this {@link KeyspacePoolAndroid} instead of a normal {@link KeyspacePool}
 */
public class KeyspacePoolAndroid extends KeyspacePool implements IKeyspacePoolAndroid
{
	/**
	 * Kept only to hand out through getContext().
	 */
	private Context mContext;

	/**
	 * creates a new {@link KeyspacePoolAndroid} with the given context and the given
	 * {@link KeyspacePoolManagerAndroid}.
	 * 
	 * @param context
	 * @param keyspacePoolManager
	 */
	public KeyspacePoolAndroid(Context context, KeyspacePoolManagerAndroid keyspacePoolManager)
	{
		super(keyspacePoolManager);
		this.mContext = context;
	}

	/**
	 * returns the android context of this {@link KeyspacePoolAndroid}
	 * 
	 * @return context
	 */
	@Override
	public Context getContext()
	{
		return mContext;
	}

	@Override
	public KeyspacePoolManagerAndroid getManager()
	{
		// The constructor only accepts a KeyspacePoolManagerAndroid and passes it to the
		// superclass. The cast relies on the superclass returning that same manager.
		return (KeyspacePoolManagerAndroid) super.getManager();
	}
}

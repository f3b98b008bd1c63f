package de.brilaro.core.beans.property;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialisierbares Property für reines Java, das bei jeder Zuweisung seine
 * AssignedListener benachrichtigt.
 *
 * @param <T>
 */
public class ObjectProperty<T> implements Property<T>, Serializable
{

	/**
	 * Only parent, name and value are serialized; listeners and the interceptor are empty after
	 * deserialization, and a non-null parent must be serializable.
	 */
	private Object mParent;
	private String mName;
	private T mValue;
	private transient PropertyInterceptor<T> mPropertyInterceptor;
	private transient ArrayList<AssignedListener<? super T>> mListenerAssigned;
	private transient IHandler mHandler;

	/**
	 * creates a Property with bean, name and initial value
	 * 
	 * @param parentBean
	 * @param name
	 * @param initialValue
	 */
	public ObjectProperty(Object parentBean, String name, T initialValue)
	{
		mParent = parentBean;
		mName = name;
		mValue = initialValue;
		init();
	}

	/**
	 * creates a Property with bean and name
	 * 
	 * @param parentBean
	 * @param name
	 */
	public ObjectProperty(Object parentBean, String name)
	{
		mParent = parentBean;
		mName = name;
		init();
	}

	/**
	 * creates a Property without bean and name.
	 */
	public ObjectProperty(T initialValue)
	{
		mValue = initialValue;
		init();
	}

	/**
	 * Generic Empty Property.
	 */
	public ObjectProperty()
	{
		init();
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException
	{
		s.defaultReadObject();
		// transient fields are not restored by deserialization
		init();
	}

	private void init()
	{

		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	@Override
	public Object getBean()
	{
		return mParent;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public T getValue()
	{
		return mValue;
	}

	/**
	 * null removes the interceptor.
	 */
	public void setPropertyInterceptor(PropertyInterceptor<T> interceptor)
	{
		this.mPropertyInterceptor = interceptor;

	}

	@Override
	public void setValue(T value)
	{
		// the interceptor may veto the assignment
		if (mPropertyInterceptor == null || !mPropertyInterceptor.onInterceptAssignEvent(this, mValue, value))
		{
			// The value is assigned outside the lock; listeners run on the calling thread for
			// every accepted assignment, even when the value is unchanged, in registration order.
			T old = mValue;
			mValue = value;
			if (mListenerAssigned != null)
			{
				// Listeners are called while holding the lock of this property.
				synchronized (this)
				{
					ArrayList<AssignedListener<? super T>> listeners = new ArrayList<AssignedListener<? super T>>(mListenerAssigned);
					int s = listeners.size();
					for (int i = 0; i < s; i++)
					{
						listeners.get(i).assigned(this, old, value);
					}
				}
			}
		}
	}

	@Override
	public void addListener(AssignedListener<? super T> listener)
	{
		// The list is created lazily; null means no listener was ever added.
		if (mListenerAssigned == null)
			mListenerAssigned = new ArrayList<AssignedListener<? super T>>();

		synchronized (this)
		{
			// re-adding moves an already registered listener to the end
			mListenerAssigned.remove(listener);
			mListenerAssigned.add(listener);
		}
	}

	@Override
	public void removeListener(AssignedListener<? super T> listener)
	{
		if (mListenerAssigned != null)
		{
			synchronized (this)
			{
				mListenerAssigned.remove(listener);
			}
		}
	}

}

/*
 * Change record with no setters: instances come only from the public obtain, which fills
 * observable, action code, new and old value and extra data in one step.
 */
package de.brilaro.core.beans.property;

public class ChangeEvent<T, M>
{
	/**
	 * Action codes are declared as bytes but stored and returned as int.
	 */
	public static final byte	ACTION_ASSIGN					= 1;
	public static final byte	ACTION_CONTENTCHANGED	= 2;

	private ObservableValue<? extends T> mObservable;
	private int mActionCode;
	private T mOldValue;
	private T mNewValue;
	private M mData;

	private ChangeEvent()
	{
	}

	public ObservableValue<? extends T> getObservable()
	{
		return mObservable;
	}

	public int getAction()
	{
		return mActionCode;
	}

	public M getData()
	{
		return mData;
	}

	public T getOldValue()
	{
		return mOldValue;
	}

	public T getNewValue()
	{
		return mNewValue;
	}

	public final void recycle()
	{
		// derzeit ohne Wirkung
	}

	private static <A, B> ChangeEvent<A, B> obtain()
	{
		return new ChangeEvent<A, B>();
	}

	/**
	 * The argument order puts newValue before oldValue.
	 */
	public static <A, B> ChangeEvent<A, B> obtain(ObservableValue<? extends A> observable, int action, A newValue,
			A oldValue, B data)
	{
		ChangeEvent<A, B> event = obtain();
		event.mActionCode = action;
		event.mData = data;
		event.mObservable = observable;
		event.mNewValue = newValue;
		event.mOldValue = oldValue;
		return event;
	}

}

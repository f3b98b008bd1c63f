/*
 * Holds one value, with an optional owning bean and name, and notifies registered ChangedListeners
 * when a value is assigned or its content changes. Adding or removing a listener is posted to the
 * default IHandler from HandlerFactory, so it takes effect when that handler runs it.
 * Notifications run at once on the caller's thread, under the instance monitor that the posted
 * runnables also take. The handler and the listener list are transient: readObject fetches the
 * handler again, and listeners are not restored. The deprecated AssignedListener and
 * DataChangedListener registrations are adapted through WrappedChangedListener.
 */
package de.brilaro.core.beans.property;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extended Variante für die Nutzung des ChangeEvents und Listeners
 */
public class ObjectPropertyExtended<T, M> implements PropertyExtended<T, M>, Serializable{

	/**
	 * Runs the listener-list changes; every constructor and readObject set it through init, so it
	 * is non-null whenever addListener or removeListener posts.
	 */
	private transient IHandler mHandler;
	/**
	 * Created on the first addListener call; while it is null, removeListener posts nothing and
	 * both notify methods return without firing.
	 */
	private transient ArrayList<ChangedListener<T, M>> mListenerChanged;

	private T mValue;
	private Object mParent;
	private String mName;

	public ObjectPropertyExtended(Object parentBean, String name, T initialValue) {
		super();
		this.mParent = parentBean;
		this.mName = name;
		this.mValue = initialValue;
		init();
	}

	public ObjectPropertyExtended(Object parentBean, String name) {
		super();
		this.mParent = parentBean;
		this.mName = name;
		init();
	}

	public ObjectPropertyExtended(T initialValue) {
		this.mValue = initialValue;
		init();
	}

	public ObjectPropertyExtended() {
		init();
	}
	
	/**
	 * defaultReadObject restores value, parent and name, but the transient handler comes back
	 * null, so init must run before any listener call.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		ois.defaultReadObject();
		init();
	}


	private void init() {

		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	@Override
	public void addListener(final ChangedListener<T, M> listener) {
		
		// The list is created on the caller's thread before posting, so the posted runnable never
		// finds it null.
		if (mListenerChanged == null) {
			mListenerChanged = new ArrayList<ChangedListener<T, M>>();
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// Removing before adding keeps one entry per listener; re-adding a listener moves
				// it to the end, so it is notified last.
				synchronized (ObjectPropertyExtended.this) {
					mListenerChanged.remove(listener);
					mListenerChanged.add(listener);
				}
			}
		});

	}

	@Override
	public void removeListener(final ChangedListener<T, M> listener) {

		if (mListenerChanged != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					synchronized (ObjectPropertyExtended.this) {
						mListenerChanged.remove(listener);
					}
				}
			});
		}
	}

	public void notifyDataChanged() {

		notifyDataChanged(null);

	}

	/**
	 * Fires ACTION_CONTENTCHANGED with the current value as both the old and the new value. what is passed
	 * through as a hint and may be null.
	 */
	public void notifyDataChanged(M what) {

		if (mListenerChanged != null) {

			// Shares the monitor with the posted add and remove runnables, so the list cannot
			// change from them during the loop.
			synchronized (this) {
				int s = mListenerChanged.size();
				for (int i = 0; i < s; i++) {

					// ACTION_CONTENTCHANGED: the data of the value has changed
					ChangeEvent<T, M> event = ChangeEvent.obtain(this, ChangeEvent.ACTION_CONTENTCHANGED,
							this.mValue, this.mValue, what);
					// Each listener gets its own event, and both value slots hold the current
					// value, because the content changed in place.
					mListenerChanged.get(i).changed(event);
				}
			}
		}
	}

	public void notifyAssigned(T oldValue, T newValue) {

		if (mListenerChanged != null) {

			synchronized (this) {
				int s = mListenerChanged.size();
				for (int i = 0; i < s; i++) {

					// ACTION_ASSIGN: a new value has been assigned
					ChangeEvent<T, M> event = ChangeEvent.obtain(this, ChangeEvent.ACTION_ASSIGN,
							newValue, oldValue, null);
					mListenerChanged.get(i).changed(event);
				}
			}
		}

	}

	@Override
	public Object getBean() {
		return mParent;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public T getValue() {
		return this.mValue;
	}

	@Override
	public void setValue(T value) {
		T old = mValue;
		this.mValue = value;
		
		// There is no equality check, so assigning the same value still sends ACTION_ASSIGN to
		// every listener.
		notifyAssigned(old, mValue);
	}

	/**
	 * @deprecated use {@link #addListener(ChangedListener)}
	 */
	@Override
	public void addListener(AssignedListener<? super T> listener) {
		
		// Each call creates a new wrapper, so the remove-then-add in addListener never matches an
		// earlier wrapper; adding the same AssignedListener twice registers it twice.
		addListener(new WrappedChangedListener(null, listener));
		
	}

	/**
	 * @deprecated use {@link #removeListener(ChangedListener)}
	 */
	@Override
	public void removeListener(AssignedListener<? super T> listener) {
		
		throw new RuntimeException("implement me but do it right");
		
	}

	/**
	 * @deprecated use {@link #addListener(ChangedListener)}
	 */
	@Override
	public void addListener(DataChangedListener<? super T> listener) {
		addListener(new WrappedChangedListener(listener, null));
		
	}

	/**
	 * @deprecated use {@link #removeListener(ChangedListener)}
	 */
	@Override
	public void removeListener(DataChangedListener<? super T> listener) {
		throw new RuntimeException("implement me but do it right");
		
	}

	/**
	 * Routes ACTION_ASSIGN to the AssignedListener with the old and new value, and
	 * ACTION_CONTENTCHANGED to the DataChangedListener with only this property; a null side
	 * ignores its action.
	 */
	private class WrappedChangedListener implements ChangedListener<T, M>{

		private DataChangedListener<? super T> mDataListener;
		private AssignedListener<? super T> mAssignedListener;
		
		
		public WrappedChangedListener(DataChangedListener<? super T> dataListener, AssignedListener<? super T> assignedListener){
			
			this.mDataListener = dataListener;
			this.mAssignedListener = assignedListener;
			
		}

		
		
		@Override
		public void changed(ChangeEvent<T, M> event) {
			if( event.getAction() == ChangeEvent.ACTION_ASSIGN && mAssignedListener != null){
				mAssignedListener.assigned(ObjectPropertyExtended.this, event.getOldValue(), event.getNewValue());
			}
			if( event.getAction() == ChangeEvent.ACTION_CONTENTCHANGED && mDataListener != null){
				mDataListener.dataChangedListener(ObjectPropertyExtended.this);
				
			}
			
		}
		
	}
}

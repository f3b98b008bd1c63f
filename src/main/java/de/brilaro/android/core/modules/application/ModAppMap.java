package de.brilaro.android.core.modules.application;

import android.app.Activity;

import de.brilaro.android.core.app.IActivity;
import de.brilaro.core.app.ExceptionMissingModule;
import de.brilaro.android.core.modules.activity.ModActLifecycleCallbacks;
import de.brilaro.core.app.ModuleDependency;

import java.util.HashMap;

/**
 * This module holds a map, which can be used between different java elements e.g. different activities to store extra data.
 * 
 */
public class ModAppMap extends AbsModule {
	public static final String MOD_ID_MAP = ModAppMap.class.getName();
	/**
	 * Shared across activities. HashMap is not synchronized, so use it from one thread.
	 */
	private HashMap<Object, Object> mMap;
	/**
	 * The lifecycle module of the activity last passed in.
	 */
	private ModActLifecycleCallbacks mCallbacks;
	
	public ModAppMap() {
		this(MOD_ID_MAP);
	}
	
	public ModAppMap(String id, ModuleDependency... moduleDependencies) {
		super(id, moduleDependencies);
		mMap = new HashMap<Object, Object>();
	}

	/**
	 * Entries put here stay until they are removed or cleared.
	 */
	public void put(Object key, Object value) {
		mMap.put(key, value);
	}

	public Object get(Object key) {
		return mMap.get(key);
	}

	public Object remove(Object key) {
		return mMap.remove(key);
	}

	public boolean containsKey(Object key) {
		return mMap.containsKey(key);
	}

	public void clear() {
		mMap.clear();
	}

	/**
	 * Puts the value and removes it again when the activity is destroyed.
	 * 
	 * @param activity
	 * @param key
	 * @param value
	 * @throws ExceptionMissingModule
	 */
	public void put(IActivity activity, Object key, Object value) throws ExceptionMissingModule {
		//Put in the hash maps
		mMap.put(key, value);
		// The key is removed from the map when this activity is destroyed.
		getCallbacks(activity).register(new MyActivityLifecycleCallback(key));
	}

	/**
	 * 
	 * @param activity
	 * @param key
	 * @return the removed value or null
	 */
	public Object remove(IActivity activity, Object key) {
		// A fresh callback can unregister the stored one because callbacks compare equal by owning
		// map and key.
		getCallbacks(activity).unregister(new MyActivityLifecycleCallback(key));
		return mMap.remove(key);
	}

	private ModActLifecycleCallbacks getCallbacks(IActivity activity) {
		// each activity has its own module, so it is looked up for the given one
		mCallbacks = activity.getModuleManager().getModule(ModActLifecycleCallbacks.class);
		return mCallbacks;
	}

	private class MyActivityLifecycleCallback implements ModActLifecycleCallbacks.ActivityLifecycleCallback {
		private Object mKey;
		
		public MyActivityLifecycleCallback(Object key) {
			mKey = key;
		}
		
		public void onResume(Activity activity) {
		}
		public void onPause(Activity activity) {
		}

		/**
		 * Called on Destroy.
		 */
		public void onDestroy(Activity activity) {
			// Removes by key alone, so any value stored under this key since then is dropped too.
			mMap.remove(mKey);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The owning map and the key both take part in hashCode and equals, which lets
			// unregister match a new instance.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			MyActivityLifecycleCallback other = (MyActivityLifecycleCallback) obj;
			if (!getOuterType().equals(other.getOuterType())) return false;
			if (mKey == null) {
				if (other.mKey != null) return false;
			} else if (!mKey.equals(other.mKey)) return false;
			return true;
		}

		private ModAppMap getOuterType() {
			return ModAppMap.this;
		}
	}
}

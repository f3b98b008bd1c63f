package de.brilaro.android.core.app;

/**
 * Implementing this interface is similar to override onCrash and fetch the ActivityModuleManager for processing. 
 *
 */
public interface IActivity {
	
	/**
	 * Returns the ActivityModuleManager of this Activity.
	 */
	public ActivityModuleManager getModuleManager();

	/**
	 * Fires onCrash for each bundled Module. 
	 * @param thread
	 * @param throwable
	 */
	public void onCrash(Thread thread, Throwable throwable);
	
	
	/** 
	 * Returns true if this Instance is finishing. 
	 * @return true if {@link android.app.Activity#isFinishing()} is true, otherwise false.
	 */
	public boolean isFinishing();
	
	

}

package de.brilaro.android.core.app;

/**
 * Gives callers the ApplicationModuleManager that dispatches application events.
 */
public interface IApplication {

	/**
	 * Returns the ApplicationModuleManager of this Application.
	 */
	public ApplicationModuleManager getModuleManager();
	

}

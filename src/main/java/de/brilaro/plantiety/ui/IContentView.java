package de.brilaro.plantiety.ui;

/**
 * Implemented by views that fetch their content on demand and must drop listeners once hidden.
 */
public interface IContentView {

	/**
	 * Ask the content view to load its content. This should be done async. but careful: this call is most probably
	 * called from the ui thread.<br>
	 * Remember to check the view lifecycle before updating the ui.
	 */
	public void loadContent();

	/**
	 * Called to release all used resources and listeners especially the content view will not be shown anymore
	 */
	public void release();

}

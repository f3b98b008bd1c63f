package de.brilaro.android.core.ui.mvw;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

/**
 * A viewgroup consist of simple Android View items (see GridView in Android SDK).
 * The viewgroup provides the views via an adapter (see ListView in Android SDK). 
 * In most cases the ViewGroup is drawn by a traditional ViewGroup. 
 * 
 * This interface models this dependency, to avoid dependencies or bound in code
 * for one traditional ViewGroup (e.g. LinearLayout). 
 */
public interface ModularViewGroup {
	/**
	 * Returns the count of items in the {@link #setAdapter(Adapter) listset} adapter
	 * @return count of items in the adapter. 
	 */
	public int getItemCount();
	
	/**
	 * Provides the view to a given position together with flags of it's reuse state. 
	 * @param position position item within the adapter
	 * @param isReused whether the view to a given position is reused one
	 * @param force force that a view is required.
	 * @return the view of the given adapter item
	 */
	public View obtainView(int position, RefBoolean isReused, boolean force);
	
	
	/**
	 * Reports the size of the item at position through the width and height holders rather than a
	 * return value.
	 */
	public void obtainViewSize(int position, RefInt width, RefInt height);
	
	
	/**
	 * Sets the view rect together with an alpha value (usable for scale / alpha etc)
	 */
	public void setViewRect(int left, int top, int width, int height, float alpha);
	
	/**
	 * Returns the the first child, if available
	 * @return the first child, if available
	 */
	public View getFirstChild();
	
	/**
	 * Returns the the last child, if available
	 * @return the last child, if available
	 */
	public View getLastChild();
	
	/**
	 * Returns the the middle child, if available.
	 * The middle child depends on the child count.
	 * @return the the inner middle child, if available
	 */
	public View getMidChild();
		
	/**
	 * Removes the child from the displayed group
	 * @param view
	 */
	public void removeChild(View view);
	

	public boolean removeChildrenStateHandler(ModularChildrenStateHandler modularChildrenStateHandler);
	
	public void addChildrenStateHandler(ModularChildrenStateHandler modularChildrenStateHandler);
	
	public void clearChildrenStateHandler();
	
	public void onLayoutSizeChanged();

	
	/**
	 * Same signature as ViewGroup's protected addViewInLayout, whose int argument is the child
	 * index; implementing it on a ViewGroup makes that method public.
	 */
	public boolean addViewInLayout(View view, int viewType, ViewGroup.LayoutParams layoutParams, boolean preventRequestLayout);
	
	/**
	 * Same signature as View.isLayoutRequested, so a View subclass satisfies it without extra
	 * code.
	 */
	public boolean isLayoutRequested();
	
	/**
	 * attachViewToParent and cleanupLayoutState match protected ViewGroup methods, so an
	 * implementing ViewGroup exposes them publicly.
	 */
	public void attachViewToParent(View view, int index, ViewGroup.LayoutParams layoutParams);
	
	public void removeAllChildren();
	
	public void cleanupLayoutState(View view);
	
	/**
	 * Restores the state of the given view
	 * @param view
	 */
	public void restoreState(View view);
	
	/**
	 * Returns the viewgroup itself
	 * @return the viewgroup itself
	 */
	public ViewGroup getViewGroup();
	
	public void setGravity(int gravity);
	
	public void setAdapter(Adapter adapter);
	
	public Adapter getAdapter();
	
	/**
	 * returns the currently mounted layout. For code simplification, the
	 * layout algorithm is not integrated into the scroller view. 
	 * 
	 * @return currently mounted layout
	 */
	public ModularLayout<ModularLayoutParams> getLayoutCurrent();
}

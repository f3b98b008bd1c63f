/*
 * Keeps detached views in scrap lists, one per view type, so they can be handed out again.
 * setViewTypeCount must run before the other methods because it creates the lists. addScrapView
 * files a view under the viewType from its ModularLayoutParams and passes negative types to the
 * listener for removal. getScrapView prefers a scrap whose id equals the position, otherwise it
 * returns the first one. The IRecycler listener removes detached views, is told when a view enters
 * the heap, and maps positions to view types.
 */
package de.brilaro.android.core.ui.mvw;

import android.view.View;

import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 * A RecycleBin holding scrap views per view type for the ModularViewGroup.
 */
public class ModularRecycleBin {

	/**
	 * Written by clearIds; because getScrapView compares ids with positions, a cleared view
	 * matches only a request for position -1.
	 */
	private static final int CLEAR_ID = -1;
	
	private IRecycler mRecyclerListener;
		
	private int mViewTypeCount;
	
	private ArrayList<View> mCurrentScrap;
	
	/**
	 * Indexed by view type; mCurrentScrap aliases index 0 and is the only list used when there is
	 * one type.
	 */
	private ArrayList<View>[] mScrapViews;
	
	public interface IRecycler {
		public void RB_removeDetachedView(View view);
		public void RB_onMovedToScrapHeap(View view);
		public int RB_getItemViewType(int position);
		
	}	
	
	
	public ModularRecycleBin(IRecycler listener) {
		// Rejecting null here lets the other methods call the listener directly.
		if(listener==null)
			throw new IllegalStateException();
		
		mRecyclerListener=listener;
	}

	/** Creates one scrap list per view type */
    public void setViewTypeCount(int viewTypeCount) {
		if(viewTypeCount < 1)
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		
        // Java cannot create generic arrays, so a raw array is filled with one empty list per
        // type.
        final ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
		
        for(int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new ArrayList<View>();
        }
		
		mViewTypeCount = viewTypeCount;
		mCurrentScrap = scrapViews[0];
		mScrapViews = scrapViews;
	}
	
	public void addScrapView(View scrap) {
		if(scrap==null) {
			Log.w(getClass(),"got a crap view which is null, ignoring that");
			return;
		}
		
		// Params of another class throw ClassCastException; null params make the view be neither
		// stored nor removed.
		ModularLayoutParams lp = (ModularLayoutParams)scrap.getLayoutParams();
		if(lp==null)
			return;
		
		
		int viewType = lp.viewType;
		// Negative types are never stored; the listener removes the view instead.
		if(!shouldRecycleViewType(viewType)) {
			// can't be recycled
			mRecyclerListener.RB_removeDetachedView(scrap);
			return;
		}
		
		scrap.clearFocus();
		
		// With a single type, viewType is ignored and every view goes to list 0. With several
		// types, a viewType at or above the count throws ArrayIndexOutOfBoundsException.
		if (mViewTypeCount == 1) {
            scrap.onStartTemporaryDetach();
			mCurrentScrap.add(scrap);
		} else {
            scrap.onStartTemporaryDetach();            
			mScrapViews[viewType].add(scrap);
		}
		
        if (mRecyclerListener != null) {
            mRecyclerListener.RB_onMovedToScrapHeap(scrap);
        }
	}

	public boolean shouldRecycleViewType(int viewType) {
        return viewType >= 0;
    }
	
	public boolean shouldRecycleView(View view) {
		ModularLayoutParams lp = (ModularLayoutParams)view.getLayoutParams();
		return shouldRecycleViewType(lp.viewType);
	}
	
	public View getScrapView(int position) {
		
	    // With one type, the position's view type is not consulted.
	    if(mViewTypeCount==1) {
    		ArrayList<View> scrapViews = mCurrentScrap;
    		final int size = scrapViews.size();
    		if (size > 0) {
    			// if an id exists with this position, return that view
    			for (int i = 0; i < size; i++)
    			    if (scrapViews.get(i).getId() == position)
    			        return scrapViews.remove(i);
                
    			return scrapViews.remove(0);
    		}
    	} else {
    			// The listener supplies the type; a type outside the list range yields null.
    			int whichScrap  = mRecyclerListener.RB_getItemViewType(position);
        		
        		if (whichScrap >= 0 && whichScrap < mScrapViews.length) {            

                    ArrayList<View> scrapViews = mScrapViews[whichScrap];
            		final int size = scrapViews.size();
            		if (size > 0) {
            			// See above comment.
            			for (int i = 0; i < size; i++)
            			    if (scrapViews.get(i).getId() == position)
            			        return scrapViews.remove(i);
                
            			return scrapViews.remove(0);
            		}            
        		}
    	}
		// Null means no scrap is available, and the caller has to create a view.
		return null;
	}
	
	  public void clear() {
		  if (mViewTypeCount == 1) {
            	final ArrayList<View> scrap = mCurrentScrap;
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    // Always removing the last element keeps removals cheap and the indexes valid
                    // until the list is empty; each removed view goes to the listener.
                    mRecyclerListener.RB_removeDetachedView(scrap.remove(scrapCount - 1 - j));
                }
            } else {
            	final int typeCount = mViewTypeCount;
                for (int i = 0; i < typeCount; i++) {
                    final ArrayList<View> scrap = mScrapViews[i];
                    final int scrapCount = scrap.size();
                    for (int j = 0; j < scrapCount; j++) {
                        mRecyclerListener.RB_removeDetachedView(scrap.remove(scrapCount - 1 - j));
                    }
                }
            }
        }

        /**
         * Clears the focus of every scrap view and removes it as detached view.
         * The scrap lists themselves are left untouched.
         */
        public void clearFocusAndRemoveDetachedView() {
            // Unlike clear(), this keeps the views in their lists after the listener removes them.
            if (mViewTypeCount == 1) {
                final ArrayList<View> scrap = mCurrentScrap;
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    scrap.get(j).clearFocus();
                    if (mRecyclerListener != null) {
                        mRecyclerListener.RB_removeDetachedView(scrap.get(j));
                    }
                }
            } else {
                final int typeCount = mViewTypeCount;
                for (int i = 0; i < typeCount; i++) {
                    final ArrayList<View> scrap = mScrapViews[i];
					final int scrapCount = scrap.size();
					for (int j = 0; j < scrapCount; j++) {
						scrap.get(j).clearFocus();
                    	if (mRecyclerListener != null) {
                        	mRecyclerListener.RB_removeDetachedView(scrap.get(j));
                    	}
                	}
                }
            }
        }
        
        public void clearIds() {
            if (mViewTypeCount == 1) {
                final ArrayList<View> scrap = mCurrentScrap;
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    // Resetting ids means getScrapView falls back to the first entry instead of
                    // matching an old position.
                    scrap.get(j).setId(CLEAR_ID);  
                }
            } else {
                final int typeCount = mViewTypeCount;
                for (int i = 0; i < typeCount; i++) {
                    final ArrayList<View> scrap = mScrapViews[i];
                    final int scrapCount = scrap.size();
                    for (int j = 0; j < scrapCount; j++) {
                    	scrap.get(j).setId(CLEAR_ID);                                
                    }
                }
            }
        }
        
        public void logIds() {
        	
        	if (mViewTypeCount == 1) {
                final ArrayList<View> scrap = mCurrentScrap;
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    Log.d(getClass(), "### recycler view "+j+" id: "+scrap.get(j).getId());
                }
            } else {
                final int typeCount = mViewTypeCount;
                for (int i = 0; i < typeCount; i++) {
                    final ArrayList<View> scrap = mScrapViews[i];
                    final int scrapCount = scrap.size();
                    for (int j = 0; j < scrapCount; j++) {
                    	// In the multi-type branch, the logged number is the view type, not the
                    	// view's index in its list.
                    	Log.d(getClass(), "### recycler view "+i+" id: "+scrap.get(j).getId());
                    }
                }
            }
        }
	
}

/*
 * Lays out a search bar, a message text, a plant grid and a loading bar, and loads plants page by
 * page from the controller's service. Every request goes through updateData, and only the reply to
 * the most recent request reaches setResultPlant. setResultPlant appends the page, advances mIndex
 * and writes the list, search text, group name and group id into the "session_subgroup" and
 * "session_search" caches. When no group or search text was given, loadContent reads those caches
 * back to restore the last session. Scrolling to the bottom of the grid requests the next page.
 */
package de.brilaro.plantiety.ui.states.listplants;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.fenlerel.webservice.model.PlantGroup;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.fenlerel.webservice.model.ResultPlant;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.IContentView;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.adapter.AdapterListPlants;
import de.brilaro.plantiety.ui.views.ViewLoading;
import de.brilaro.plantiety.ui.views.ViewSearch;

public class ViewListPlants extends RelativeLayout implements IContentView{

	
	private static final String ID_PERSISTENCE = "list_plants";
	private static final String ID_PERSISTENCE_SEARCH = "text_search";
	private static final String ID_PERSISTENCE_GROUP_NAME = "list_plants_group_name";
	private static final String ID_PERSISTENCE_GROUP_ID = "list_plants_group_id";
	private static final String ID_PERSISTENCE_POSITION = "list_plants_position";
	/**
	 * Page size is 10 on smartphone screens and 20 otherwise; onScrollListPlants also divides by
	 * it to find the last page.
	 */
	public final static int ITEMS_TO_LOAD = UIProperties.IsScreenSmarphone() ? 10 : 20;
	/**
	 * Page index to request next; new and cleared searches reset it to 0, and setResultPlant sets
	 * it to the result's index plus one.
	 */
	int mIndex;
	
	
	private GridView mViewPlants;
	private AdapterListPlants mAdapter;
	/**
	 * Total reported by the last result; while it is 0, scrolling never requests another page.
	 */
	private int mTotalItems;
	/**
	 * True while a request is outstanding, so scroll events don't start a second load.
	 */
	private boolean mUpdating;
	/**
	 * Incremented for each request; callbacks carrying an older id are ignored, so a slow reply to
	 * an earlier search can't append to a newer list.
	 */
	private int mRequestId;
	private ViewSearch mViewSearch;
	private UIController mController;
	private ViewLoading mLoading;
	private IViewListPlants mListener;
	private String mTextSearch;
	/**
	 * Null means all groups; such lists are always fetched through searchPlant.
	 */
	private Short mIdGrp;
	private String mPlantGroupName;
	private TextView mTvEmptyList;
 	
	public ViewListPlants(UIController controller, PlantGroup plantGroup, String textSearch) {
		super(controller.getContext());
		mIndex = 0;
		mUpdating = false;
		mController = controller;
		// A null group means all groups, titled with the localized all-groups string.
		mIdGrp = plantGroup == null ? null : plantGroup.getId();
		mPlantGroupName = plantGroup == null ?
				getResources().getString(R.string.title_all_groups)
				: plantGroup.getName();
		mTextSearch = textSearch;
		initUI();
		loadContent();
	}


	public String getTitleActionbar(){
		return mPlantGroupName;
	}
	
	
	/**
	 * Initializes the UI
	 */
	private void initUI() {
		//SYSTEM
		Context context = getContext();
		
		int pad = UIProperties.GetPadding();
		int margin = UIProperties.GetMargin();
		setPadding(pad,pad,pad,pad);
		
		//SEARCH
		mViewSearch = new ViewSearch(context);
		mViewSearch.setTextSearch(mTextSearch);
		mViewSearch.setListener(new ViewSearch.IViewSearch() {
			@Override
			public void searchPlant(String search) {newSearch(search);}
			@Override
			public void removeTextSearch() {
				clearSearch();
			}
		});
		// The fixed ids let the RelativeLayout rules below place siblings with BELOW and ABOVE.
		mViewSearch.setId(123);
		LayoutParams paramsSearchView = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsSearchView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsSearchView.bottomMargin = margin;
		addView(mViewSearch, paramsSearchView);
		
		//EMPTY LIST
		mTvEmptyList = new TextView(context);
		mTvEmptyList.setVisibility(GONE);
		mTvEmptyList.setId(3333);
		mTvEmptyList.setPadding(UIProperties.GetPadding(),0,0,0);
		mTvEmptyList.setTextColor(0xFF3D3D3D);
		mTvEmptyList.setTextSize(UIProperties.IsScreenSmarphone() ? 15f : 20f);
		LayoutParams paramsTxtAttributed = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsTxtAttributed.addRule(RelativeLayout.BELOW,mViewSearch.getId());
		addView(mTvEmptyList,paramsTxtAttributed);
		
		//LOADING
		mLoading = new ViewLoading(getContext());
		mLoading.setId(1235);
		LayoutParams paramsLoading = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(mLoading, paramsLoading);
		
		//LIST PLANT
		mViewPlants = new GridView(context);
		mViewPlants.setId(778);
		mViewPlants.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView absListView, int i) {}
			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {
				// onScroll fires on every scroll change, so the end-of-list test is left to
				// onScrollListPlants.
				onScrollListPlants();
			}
		});
		mViewPlants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (mListener != null && mAdapter != null){
					mListener.onItemClicked(mAdapter.getItem(i));
					// The first visible position is stored so scrollToPosition can restore it when
					// the list is rebuilt from the cache.
					int index =  mViewPlants.getFirstVisiblePosition();
					mController.getCacheController().persistInteger("session_subgroup", ID_PERSISTENCE_POSITION, index);
				}
			}
		});
		LayoutParams paramsListPlants = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsListPlants.addRule(RelativeLayout.BELOW,mTvEmptyList.getId());
		// With both rules the grid fills the space between the message text and the loading bar.
		paramsListPlants.addRule(RelativeLayout.ABOVE,mLoading.getId());
		addView(mViewPlants, paramsListPlants);
		
		mAdapter = new AdapterListPlants(mController);
		mViewPlants.setAdapter(mAdapter);
	}
	
	
	public void clearSearch(){
		// With no group, clearing the search asks the listener to go back; with a group, or with
		// no listener, it drops the items and fetches page 0 again without search text.
		if (mIdGrp == null && mListener != null) mListener.backToGroupPlant();
		else {
			mAdapter.clear();
			mTextSearch = null;
			mIndex = 0;
			updateData();
		}
	}
	
	/**
	 * Searching a new plant
	 * @param textSearch
	 */
	public void newSearch(String textSearch){
		mAdapter.clear();
		// Blank or whitespace-only text becomes null, so a group is browsed through
		// getPlantsPerGroup instead of being searched.
		mTextSearch = textSearch == null || textSearch.trim().length() == 0 ? null : textSearch;
		mIndex = 0;
		updateData();
	}
	/**
	 * Called when we are scrolling in the list of plants.
	 * Loads more data once the last element is fully visible.
	 */
	private void onScrollListPlants(){
		
		// With no child views nothing has been laid out yet.
		if (mViewPlants.getChildCount() == 0) return;
		// The last adapter item must be visible and its bottom edge must lie within the grid's
		// height.
		if ( mViewPlants.getLastVisiblePosition() == mViewPlants.getAdapter().getCount() - 1 &&
				mViewPlants.getChildAt(mViewPlants.getChildCount()-1).getBottom() <= mViewPlants.getHeight() ){
			if (mUpdating) return;
			if(mTotalItems > 0){
				// For example, 45 total items with a page size of 10 give 4.5, truncated to 4, so
				// pages are requested while mIndex is at most 4.
				int maxIndex = (int)((float) mTotalItems/ITEMS_TO_LOAD );
				if (mIndex <= maxIndex)	updateData();
			}
		}
	}
	
	
	/**
	 * Loads the plants from the cache
	 * or from the service.
	 */
	@Override
	public void loadContent() {
		
		// Search text always goes to the service; search results are only read back from the cache
		// in the restore branch below.
		if (mTextSearch != null) updateData();
		
		else if (mIdGrp != null) {
			// Each group is cached under "list_plants" followed by its id; a missing or empty list
			// triggers a fetch.
			ResultPlant resultGrp = mController.getCacheController().loadObject("session_subgroup", ID_PERSISTENCE + mIdGrp, ResultPlant.class);
			if (resultGrp == null || resultGrp.getPlants() == null || resultGrp.getPlants().size() == 0)
				updateData();
			else setResultPlant(resultGrp);
		}
		else{
			
			// In the restore branch a stored 0 stands for no group, matching the value written in
			// setResultPlant.
			mIdGrp =(short) mController.getCacheController().loadInteger("session_subgroup",ID_PERSISTENCE_GROUP_ID);
			if (mIdGrp ==0) mIdGrp=null;
			mPlantGroupName = mController.getCacheController().loadString("session_subgroup", ID_PERSISTENCE_GROUP_NAME);
			if (mPlantGroupName == null) mPlantGroupName = getResources().getString(R.string.title_all_groups);
			
			String textSearch = mController.getCacheController().loadString("session_search", ID_PERSISTENCE_SEARCH);
			// An empty stored search means the last session showed a plain group list.
			if (textSearch == null || textSearch.equals("")){
				// The all-groups list is cached under "list_plants" with no suffix.
				ResultPlant resultGrp = mController.getCacheController().loadObject("session_subgroup", ID_PERSISTENCE + (mIdGrp == null ? "" : mIdGrp), ResultPlant.class);
				if (resultGrp == null) updateData();
				else {
					setResultPlant(resultGrp);
					scrollToPosition();
				}
			}
			else{
				ResultPlant resultSearch = mController.getCacheController().loadObject("session_search", ID_PERSISTENCE, ResultPlant.class);
				// Without a cached result list, the stored text is searched again from page 0.
				if (resultSearch == null || resultSearch.getPlants() == null){
					mTextSearch = textSearch;
					mViewSearch.setTextSearch(mTextSearch);
					updateData();
				}
				else {
					// A cached search carries its own text and group id, which replace the
					// restored values.
					mTextSearch = resultSearch.getTextSearch();
					mIdGrp = resultSearch.getIdGrp();
					mViewSearch.setTextSearch(mTextSearch);
					setResultPlant(resultSearch);
					scrollToPosition();
				}
			}
		}
	}
	
	@Override
	public void release() {
		if (mAdapter != null)
			mAdapter.destroy();
	}
	
	
	private void scrollToPosition(){
		int index  = mController.getCacheController().loadInteger("session_subgroup", ID_PERSISTENCE_POSITION);
		// -1 means no pending position; resetting it after use makes the restore apply only once.
		if (index != -1){
			mViewPlants.setSelection(index);
			mController.getCacheController().persistInteger("session_subgroup", ID_PERSISTENCE_POSITION, -1);
		}
	}
	
	private void updateData(){
			mUpdating = true;
			// The pre-increment gives this request a fresh id that its callbacks compare against.
			final int requestId = ++mRequestId;
			mTvEmptyList.setVisibility(GONE);
			mLoading.setVisibility(VISIBLE);
			(mTextSearch != null 
					|| mIdGrp == null 
					? mController.getService().searchPlant(mTextSearch,ITEMS_TO_LOAD,mIndex,mIdGrp)
					: mController.getService().getPlantsPerGroup(mIdGrp, ITEMS_TO_LOAD, mIndex))
			.addCallback(new PostFutureCallback<ResultPlant>() {
				@Override
				protected void onCompleted(ResultPlant resultPlant) {if (requestId == mRequestId) setResultPlant(resultPlant);	}
				@Override
				protected void onFailed(Throwable throwable) {
					if (requestId == mRequestId) {
						mUpdating = false;
						mLoading.setVisibility(GONE);
					}
					// Every failure is passed to the exception handler, including failures of
					// stale requests.
					mController.getHandlerException().handleException(throwable);
				}
			});
	}
	
	/**
	 * display if we have
	 * replaced the search
	 * or if the search is
	 * empty.
	 * @param resultSize
	 * @param correctedSearch
	 */
	private void showInfoResult(int resultSize, final String correctedSearch){
		// Messages are only shown for searches.
		if (mTextSearch == null) return;
		String info = "";
		if (resultSize == 0) info = getResources().getString(R.string.search_no_item,mTextSearch);
		if (correctedSearch != null && !correctedSearch.equalsIgnoreCase(mTextSearch)) {
			// In offline mode the corrected text is appended as a plain notice.
			if (mController.getService().usesOfflineMode()) info += getResources().getString(R.string.search_corrected, correctedSearch);
			else{
				String text = getResources().getString(R.string.search_suggestion,correctedSearch);
				// Span bounds run from the first double quote to the first question mark in the
				// suggestion text, shifted by the length of any no-result message before it; with
				// a prefix of 20 chars, a quote at 5 and a '?' at 30, the span covers 25 to 50.
				final int start = info.length() + text.indexOf("\"");
				final int end = info.length() + text.indexOf("?");
					info += text;
				mTvEmptyList.setVisibility(VISIBLE);
				// LinkMovementMethod is required for the clickable span to receive taps.
				mTvEmptyList.setMovementMethod(LinkMovementMethod.getInstance());
				mTvEmptyList.setText(info, TextView.BufferType.SPANNABLE);
				ClickableSpan myClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						mViewSearch.setTextSearch(correctedSearch);
						newSearch(correctedSearch);
					}
				};
				((Spannable) mTvEmptyList.getText()).setSpan(myClickableSpan,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Returning skips the plain setText below, which would replace the clickable text.
				return;
			}
		}
		if (info.length() > 0) {
			mTvEmptyList.setVisibility(VISIBLE);
			mTvEmptyList.setText(info);
		}
	}
	
	
	/**
	 * Method called when we receive
	 * the result
	 */
	private void setResultPlant(ResultPlant resultPlant){
		showInfoResult(resultPlant.getPlants().size(), resultPlant.getCorrectedSearch());
		mAdapter.setIdGrp(mIdGrp);
		mAdapter.addItems(resultPlant.getPlants());
		mTotalItems = resultPlant.getTotal();
		// The next request asks for the page after the one just received.
		mIndex = resultPlant.getIndex();
		mIndex ++;
		mUpdating = false;
		mLoading.setVisibility(GONE);
		if (mTextSearch == null){
			// Plain group lists are cached per group with the whole accumulated adapter model, so
			// loadContent can rebuild every loaded page.
			mController.getCacheController().persistObject(
				"session_subgroup",
				ID_PERSISTENCE + (mIdGrp == null ? "" : mIdGrp),
				new ResultPlant(mIdGrp, mTextSearch, mAdapter.getModel(),resultPlant.getTotal(),resultPlant.getIndex()));
		}
		// The search snapshot is always written, but its plant list is kept only during a search;
		// a null list makes the restore path refetch.
		ResultPlant rp = new ResultPlant(mIdGrp, mTextSearch, mTextSearch == null ? null : mAdapter.getModel(),resultPlant.getTotal(),resultPlant.getIndex());
		rp.setCorrectedSearch(resultPlant.getCorrectedSearch());
		mController.getCacheController().persistObject("session_search", ID_PERSISTENCE,rp);
		mController.getCacheController().persistString("session_search",ID_PERSISTENCE_SEARCH, mTextSearch == null ? "" : mTextSearch);
		mController.getCacheController().persistString("session_subgroup", ID_PERSISTENCE_GROUP_NAME, mPlantGroupName);
		// A null group is stored as 0, which loadContent turns back into null.
		mController.getCacheController().persistInteger("session_subgroup", ID_PERSISTENCE_GROUP_ID, mIdGrp == null ? 0 : mIdGrp);
	}
	
	public void clearTextSearch(){
		// An empty stored search sends the next restore in loadContent down the group path.
		mController.getCacheController().persistString("session_search", ID_PERSISTENCE_SEARCH, "");	
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		// In landscape, tablets get two columns and other screens one; portrait always gets one.
		if (w > h) mViewPlants.setNumColumns(UIProperties.IsScreenTablet() ? 2 : 1);
		else mViewPlants.setNumColumns(1);
		
		if (mLoading.getVisibility() == VISIBLE){
			// While loading, the indicator fills the whole view when the grid is empty and shrinks
			// to a bottom strip otherwise.
			if (mViewPlants.getCount() == 0){
				LayoutParams paramsLoading = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mLoading.setLayoutParams(paramsLoading);
			}
			else{
				LayoutParams paramsLoading = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mLoading.setLayoutParams(paramsLoading);
			}
		}
		
		// super is called last so this pass measures the new column count and loading-bar params.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListener(IViewListPlants listener) {
		mListener = listener;
	}
	
	/**
	 * Callbacks to the owning state for item taps and for leaving an all-groups search.
	 */
	interface IViewListPlants{
		void onItemClicked(PlantSearchItem plantSearchItem);
		void backToGroupPlant();
	}
	
}

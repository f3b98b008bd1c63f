/*
 * A RelativeLayout with a search bar at the top, a grid of plant groups below it, and a loading
 * indicator centred over both. loadContent first reads the groups from the cache controller under
 * "session_group"/"groups". On a miss, it shows the loading view, requests the groups from the
 * service, caches the result and fills the grid. A failure restores the grid and passes the error
 * to the controller's exception handler. Grid taps and search input are forwarded to an IViewStart
 * listener, which the owner sets after construction, and onMeasure adapts the column count to the
 * orientation.
 */
package de.brilaro.plantiety.ui.states.start;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import de.fenlerel.webservice.model.PlantGroup;
import de.fenlerel.webservice.model.PlantGroups;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.IContentView;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.adapter.AdapterGrid;
import de.brilaro.plantiety.ui.views.ViewLoading;
import de.brilaro.plantiety.ui.views.ViewSearch;

public class ViewGroupPlant extends RelativeLayout implements IContentView {
    private ViewSearch mViewSearch;
    private UIController mController;
    private GridView mGridGroup;
    private ViewLoading mViewLoading;
    private AdapterGrid mAdapterGridGroup;

    public ViewGroupPlant(UIController controller) {
        super(controller.getContext());
        mController = controller;
        initUI();
    }

    private void initUI() {
        Context context = getContext();
        int padding = UIProperties.GetPadding();
        int margin = UIProperties.GetMargin();
        setPadding(padding, padding, padding, padding);
        mViewSearch = new ViewSearch(context);
        mViewSearch.setTextSearch("");
        mViewSearch.setListener(new ViewSearch.IViewSearch() {
            @Override
            public void searchPlant(String s) {
                if (mListener != null) {
                    mListener.searchPlant(s);
                }
            }

            @Override
            public void removeTextSearch() {
            }
        });
        // The search view needs an id so the grid's BELOW rule can refer to it. The id must not be
        // shared with a sibling view in this layout.
        mViewSearch.setId(123);
        LayoutParams paramsSearch = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsSearch.addRule(ALIGN_PARENT_TOP);
        paramsSearch.bottomMargin = margin;
        addView(mViewSearch, paramsSearch);

        mGridGroup = new GridView(context);
        // This is only the starting value; onMeasure sets the column count again on every measure
        // pass.
        mGridGroup.setNumColumns(UIProperties.IsScreenSmarphone() ? 3 : 4);
        mGridGroup.setHorizontalSpacing(margin);
        mGridGroup.setVerticalSpacing(margin);
        mGridGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is null until createGroupView has run, so taps before the groups
                // load are ignored.
                if (mListener != null && mAdapterGridGroup != null) {
                    mListener.onItemClicked(mAdapterGridGroup.getItem(i));
                }
            }
        });
        mGridGroup.setSelector(R.drawable.selector_groups);
        mGridGroup.setDrawSelectorOnTop(true);
        LayoutParams paramsGrid = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsGrid.addRule(BELOW, mViewSearch.getId());
        addView(mGridGroup, paramsGrid);

        mViewLoading = new ViewLoading(context);
        mViewLoading.setLoadingText(R.string.loading_groups);
        // The loading view stays hidden unless loadContent has to fetch the groups from the
        // service.
        mViewLoading.setVisibility(GONE);
        LayoutParams paramsLoading = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsLoading.addRule(CENTER_IN_PARENT);
        addView(mViewLoading, paramsLoading);

        // This runs during construction, before setListener can be called; that works because the
        // listener is only used later, from user events.
        loadContent();

    }


    @Override
    public void loadContent() {

        PlantGroups plantGroups = mController.getCacheController().loadObject("session_group", "groups", PlantGroups.class);
        // A cached object whose list is null counts as a miss and triggers a fetch.
        if (plantGroups != null && plantGroups.getPlantGroups() != null) {
            createGroupView(plantGroups);
        } else {
            mViewLoading.setVisibility(VISIBLE);
            mGridGroup.setVisibility(GONE);
            ListenableFuture<PlantGroups> future = mController.getService().getPlantGroups();
            future.addCallback(new PostFutureCallback<PlantGroups>() {
                @Override
                protected void onFailed(Throwable t) {
                    mViewLoading.setVisibility(GONE);
                    mGridGroup.setVisibility(VISIBLE);
                    mController.getHandlerException().handleException(t);
                }

                @Override
                protected void onCompleted(PlantGroups result) {
                    // Once the result is cached, later calls such as reloadContent read from the
                    // cache and skip the network request.
                    mController.getCacheController().persistObject("session_group", "groups", result);
                    mViewLoading.setVisibility(GONE);
                    mGridGroup.setVisibility(VISIBLE);
                    createGroupView(result);
                }
            });
        }
    }

    @Override
    public void release() {
        // Only the adapter needs explicit cleanup here; before any groups have loaded, there is
        // none.
        if (mAdapterGridGroup != null) {
            mAdapterGridGroup.destroy();
        }
    }

    /**
     * Builds a new adapter on every call and attaches it to the grid in place of any previous one.
     */
    private void createGroupView(PlantGroups plantGroups) {
        mAdapterGridGroup = new AdapterGrid(mController);
        mAdapterGridGroup.setModel(plantGroups.getPlantGroups());
        mGridGroup.setAdapter(mAdapterGridGroup);
    }

    public String getTextSearch() {
        return mViewSearch.getTextSearch();
    }

    public void setListener(IViewStart l) {
        mListener = l;
    }

    /**
     * Null until setListener is called; both forwarding callbacks check for that.
     */
    private IViewStart mListener;


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Landscape (width greater than height) uses 3 columns on a phone and 4 otherwise;
        // portrait or square uses 2 and 3. For example, a phone at 1080 by 1920 gets 2 columns.
        // The count is set before super.onMeasure so that the grid is measured with it.
        if (width > height) {
            mGridGroup.setNumColumns(UIProperties.IsScreenSmarphone() ? 3 : 4);
        } else {
            mGridGroup.setNumColumns(UIProperties.IsScreenSmarphone() ? 2 : 3);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This interface is package-private, so only classes in this package, such as UIS_Start, can
     * implement it.
     */
    interface IViewStart {
        void onItemClicked(PlantGroup plantGroup);

        void searchPlant(String textSearch);
    }
}

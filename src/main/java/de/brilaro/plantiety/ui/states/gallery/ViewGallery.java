/*
 * Lays out the gallery: a PagerContainer with a PagerAdapterGallery fills the space above a
 * centred CirclePageIndicator pinned to the bottom. The constructor wires the adapter, the pager
 * and the indicator together, hands the pictures to the adapter, and then selects the starting
 * image. release destroys the adapter.
 */
package de.brilaro.plantiety.ui.states.gallery;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;

import de.fenlerel.webservice.model.Pictures;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.ui.IContentView;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.adapter.PagerAdapterGallery;

public class ViewGallery extends RelativeLayout implements IContentView {
    private PagerContainer mPagerContainer;
    private PagerAdapterGallery mPagerAdapter;

    public ViewGallery(UIController controller, Pictures pictures, final int posSelectedImage) {
        super(controller.getContext());
        Context context = getContext();

        mPagerAdapter = new PagerAdapterGallery(controller);

        mPagerContainer = new PagerContainer(context);
        mPagerContainer.setAdapter(mPagerAdapter);

        final CirclePageIndicator indicator = new CirclePageIndicator(context);
        // The fixed id lets the pager's layout rule place it above the indicator, so it must be
        // set before that rule is added.
        indicator.setId(114);
        indicator.setViewPager(mPagerContainer.getViewPager());
        // The indicator takes over as the pager's listener and forwards page events to its own
        // listener. The container is registered here so it keeps receiving scroll and state
        // callbacks.
        indicator.setOnPageChangeListener(mPagerContainer);

        indicator.setPageColor(Color.GRAY);
        indicator.setFillColor(Color.WHITE);
        indicator.setCentered(true);

        int pad = UIProperties.GetPadding();
        indicator.setPadding(0, pad, 0, pad);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(indicator, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ABOVE, indicator.getId());
        addView(mPagerContainer, lp);

        mPagerAdapter.setModel(pictures.getPictureItems());
        // Selecting the page is posted so that it runs after the constructor, once the model is
        // set and the view is in place.
        post(new Runnable() {
            @Override
            public void run() {
                mPagerContainer.getViewPager().setCurrentItem(posSelectedImage);
            }
        });
    }

    @Override
    public void loadContent() {

    }

    @Override
    public void release() {
        if (mPagerAdapter != null) {
            mPagerAdapter.destroy();
        }
    }
}

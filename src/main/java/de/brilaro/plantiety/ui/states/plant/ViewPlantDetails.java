/*
 * Builds a vertical plant-details screen with three sections: a horizontal picture gallery, a row
 * of general profile fields, and a list of titled infos. Each section starts as a loading
 * placeholder that is hidden when its setter (setPictures, setProfileGeneral, setInfos) delivers
 * data. A null or empty result either leaves only the placeholder hidden or adds a "no
 * information" text. Tapping a gallery thumbnail forwards the plant and that item's position to
 * the registered listener, and release tears down the gallery adapter.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fenlerel.webservice.model.CustomField;
import de.fenlerel.webservice.model.Info;
import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorzFixedSize;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.IContentView;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.adapter.AdapterMiniGallery;
import de.brilaro.plantiety.ui.views.ViewLoading;

import java.util.List;

public class ViewPlantDetails extends LinearLayout implements IContentView {

    private ViewLoading mLoadingGallery;
    private MVW_ScrollListHorzFixedSize mScrollImages;
    private AdapterMiniGallery mAdapterMiniGallery;

    private ViewLoading mLoadingInfos;
    private LinearLayout mViewInfos;
    private LinearLayout mViewProfileGeneral;
    private ViewLoading mLoadingProfGeneral;

    private UIController mController;
    private PlantSearchItem mPlant;
    private IViewPlantDetails mListener;

    /**
     * The whole layout is built here, so every section shows its loading state until the matching
     * setter is called.
     */
    public ViewPlantDetails(UIController ctrl, PlantSearchItem plant) {
        super(ctrl.getContext());
        mController = ctrl;
        mPlant = plant;
        initUI();
    }

    private void initUI() {
        Context ctx = getContext();
        setOrientation(VERTICAL);

        // GALLERY
        mScrollImages = new MVW_ScrollListHorzFixedSize(ctx, AdapterMiniGallery.SIZE,
                AdapterMiniGallery.SIZE);
        mScrollImages.setPaddingBetweenChildreen(UIProperties.GetPadding());
        mAdapterMiniGallery = new AdapterMiniGallery(mController);
        mScrollImages.setAdapter(mAdapterMiniGallery);
        mScrollImages.setChildrenSelectable(true);
        // A new selection opens the image view at that thumbnail's position; selections made while
        // no listener is set are dropped.
        mScrollImages.getSelectedHandler().registerListner(new MCSHSelected.MCSHSelectedListener() {
            @Override
            public void onSelectionChanged(int oldItemPosition, int newItemPosition) {
                if (mListener != null) mListener.goToImages(mPlant, newItemPosition);
            }

            @Override
            public void onClickedSelected(int itemPosition) {
                // not used
            }
        });
        // The gallery stays hidden until createPicturesView receives at least one picture, and
        // mLoadingGallery occupies the space meanwhile.
        mScrollImages.setVisibility(GONE);
        LayoutParams lpGallery = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lpGallery.bottomMargin = UIProperties.GetPadding();
        addView(mScrollImages, lpGallery);

        // LOADING
        mLoadingGallery = new ViewLoading(ctx);
        mLoadingGallery.setLoadingText(R.string.loading_gallery);
        // The placeholder uses the thumbnail size as its height.
        addView(mLoadingGallery, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                AdapterMiniGallery.SIZE));

        addDivisor(this);

        // PROFILE GENERAL
        mLoadingProfGeneral = new ViewLoading(ctx);
        mLoadingProfGeneral.setLoadingText(R.string.loading_info);
        addView(mLoadingProfGeneral, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                UIProperties.dipToPix(50.0f)));

        // createProfileGeneralView fills this row with up to three bold texts weighted 0.5, 0.25
        // and 0.25.
        mViewProfileGeneral = new LinearLayout(ctx);
        mViewProfileGeneral.setOrientation(HORIZONTAL);
        mViewProfileGeneral.setGravity(Gravity.CENTER_VERTICAL);
        addView(mViewProfileGeneral, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        addDivisor(this);

        // INFO
        mLoadingInfos = new ViewLoading(ctx);
        mLoadingInfos.setLoadingText(R.string.loading_info);
        addView(mLoadingInfos, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        mViewInfos = new LinearLayout(ctx);
        mViewInfos.setOrientation(VERTICAL);

        // The resulting child order is: gallery, gallery loading, divider, profile loading,
        // profile row, divider, info loading, info list.
        addView(mViewInfos);
    }

    /****************************************
     * FUNCTION CALLS
     ****************************************/

    void setInfos(Infos infos) {
        // A null Infos hides the placeholder and shows the no-information text. Otherwise the
        // type-31 info is moved to the front before the views are built, so it is rendered first.
        if (infos == null) {
            mLoadingInfos.setVisibility(GONE);
            TextView txt = new TextView(getContext());
            txt.setText(R.string.no_information);
            mViewInfos.addView(txt);
        } else {
            setInfoDescriptionTop(infos);
            createInfoView(infos);
        }
    }

    void setPictures(Pictures pictures) {
        createPicturesView(pictures);
    }

    void setProfileGeneral(PlantProfileGeneral profileGeneral) {
        // A null profile only hides the placeholder, leaving the row empty with no fallback text.
        if (profileGeneral == null) {
            mLoadingProfGeneral.setVisibility(GONE);
        } else {
            createProfileGeneralView(profileGeneral);
        }
    }

    private void createProfileGeneralView(PlantProfileGeneral profileGeneral) {
        mLoadingProfGeneral.setVisibility(GONE);

        // Each field is shown only when it exists and has a non-null string. Weights are shared
        // among the texts actually added, so if only WHZ and PFLANZE are present, each takes half
        // the row.
        CustomField cfDirectName = profileGeneral.getCustomField("DIREKTBEZEICHNUNG");
        CustomField cfWHZ = profileGeneral.getCustomField("WHZ");
        CustomField cfPlant = profileGeneral.getCustomField("PFLANZE");

        if (cfDirectName != null && cfDirectName.getStringValue() != null) {
            TextView txt = new TextView(getContext());
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setText(cfDirectName.getStringValue());
            mViewProfileGeneral.addView(txt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
        }

        if (cfWHZ != null && cfWHZ.getStringValue() != null) {
            TextView txt = new TextView(getContext());
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setText(cfWHZ.getStringValue());
            mViewProfileGeneral.addView(txt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f));
        }

        if (cfPlant != null && cfPlant.getStringValue() != null) {
            TextView txt = new TextView(getContext());
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setText(cfPlant.getStringValue());
            mViewProfileGeneral.addView(txt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f));
        }
    }


    // Moves the first info of type 31 to the top of the list
    private void setInfoDescriptionTop(Infos infos) {
        List<Info> listInfo = infos.getInfos();

        Info info = null;
        for (Info i : listInfo) {
            if (i.getType() == 31) {
                info = i;
                break;
            }
        }

        // remove drops the first equal element and add(0, ...) reinserts it in front, so only the
        // first type-31 info moves; e.g. types [5, 31, 7, 31] become [31, 5, 7, 31].
        if (info != null) {
            listInfo.remove(info);
            listInfo.add(0, info);
        }
    }

    private void createInfoView(Infos infos) {
        mLoadingInfos.setVisibility(GONE);

        Context ctx = getContext();
        List<Info> listInfo = infos.getInfos();

        // Each info becomes a bold title, its value text and a divider. An empty list gets the
        // no-information text instead.
        if (listInfo.size() > 0) {
            for (Info info : listInfo) {
                TextView txt = new TextView(ctx);
                txt.setTypeface(Typeface.DEFAULT_BOLD);
                txt.setText(info.getTitle());
                mViewInfos.addView(txt);

                TextView txt2 = new TextView(ctx);
                txt2.setText(info.getValue());
                mViewInfos.addView(txt2);

                addDivisor(mViewInfos);
            }
        } else {
            TextView txt = new TextView(ctx);
            txt.setText(R.string.no_information);
            mViewInfos.addView(txt);
        }
    }

    private void addDivisor(ViewGroup viewGroup) {
        View v = new View(getContext());
        v.setBackgroundColor(getResources().getColor(R.color.color_divisor));
        viewGroup.addView(v, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1.0f)));
    }

    private void createPicturesView(Pictures pictures) {
        mLoadingGallery.setVisibility(GONE);

        // A null Pictures, a null item list and an empty list all leave the gallery hidden, while
        // the loading view is hidden in every case.
        if (pictures != null && pictures.getPictureItems() != null
                && pictures.getPictureItems().size() > 0) {
            mScrollImages.setVisibility(VISIBLE);
            mAdapterMiniGallery.setModel(pictures.getPictureItems());
        }
    }

    public void setListener(IViewPlantDetails l) {
        mListener = l;
    }

    @Override
    public void loadContent() {
        // not used
    }

    @Override
    public void release() {
        if (mAdapterMiniGallery != null) {
            mAdapterMiniGallery.destroy();
        }
    }

    /**
     * Callback for the hosting state; goToImages receives the plant given to the constructor and
     * the selected thumbnail's position.
     */
    public interface IViewPlantDetails {

        void goToImages(PlantSearchItem plant, int indexImage);

    }

}

/*
 * Adapter for plant search results: each row shows a small thumbnail, the botanic name, an icon
 * and colored divider lines, where icon and color come from the group id given to setIdGrp.
 * Thumbnails load through getImage under the "list" prefix. When the parent grid has more than one
 * column, a vertical divider is shown on even positions to separate them from the next column.
 */
package de.brilaro.plantiety.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fenlerel.webservice.model.MainPicture;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.ui.UIController;

public class AdapterListPlants extends AbsAdapterImage<PlantSearchItem> {

    public static final String ID_LIST_PLANTS = "list";
    public static final int SIZE = UIProperties.dipToPix(80);
    private int mColor;
    private int mIconRes;


    public AdapterListPlants(UIController controller) {
        super(controller);
    }

    /**
     * Must be called before rows are created, since PlantListView reads mColor and mIconRes only
     * in its constructor; rows already built keep their old icon and color.
     */
    public void setIdGrp(Short idGrp) {
        mColor = getColorGroup(idGrp);
        mIconRes = getIconRes(idGrp);
    }

    @Override
    protected Bitmap getNoBitmap() {
        return mController.getNoBitmapSmall();
    }

    /**
     * Empties the model list in place, which is the same list object passed to setModel.
     */
    public void clear() {
        mModel.clear();
        notifyDataSetChanged();
    }

    @Override
    public String getIdPersistence() {
        return ID_LIST_PLANTS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        PlantListView view = (PlantListView) convertView;
        if (view == null) {
            view = new PlantListView(mContext);
        }
        PlantSearchItem plantSearchItem = getItem(position);
        view.setName(plantSearchItem.getNameBotanic());
        MainPicture mainPicture = plantSearchItem.getMainPicture();
        // A missing picture or one with id 0 gives a null URL and so the fallback bitmap.
        view.getImageFutureCallback().setFuture(getImage(plantSearchItem.getId(), mainPicture == null || mainPicture.getId() == 0 ? null : mainPicture.getBitmapUrl(SIZE, SIZE)));

        // The parent must be a GridView, or this cast fails.
        GridView grid = (GridView)viewGroup;
        // With two columns, position 0 sits on the left and gets the divider while position 1 does
        // not; with one column no row shows it.
        if(grid.getNumColumns() > 1 && position % 2 == 0){
            view.setDivisorVerticalVisibility(true);
        }else{
            view.setDivisorVerticalVisibility(false);
        }

        return view;
    }


    /**
     * Built as a horizontal row of thumbnail, name, icon and hidden vertical divider, with a
     * full-width horizontal divider beneath it.
     */
    class PlantListView extends LinearLayout {

        private ImageFutureCallback mImageFutureCallback;
        private TextView name;
        private View mDivisorVertical;


        public PlantListView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            final int padding = UIProperties.GetPadding();

            LinearLayout llH = new LinearLayout(AdapterListPlants.this.mContext);



            mImageFutureCallback = new ImageFutureCallback(mController);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SIZE, SIZE);
            layoutParams.setMargins(padding, padding, padding, padding);
            llH.addView(mImageFutureCallback, layoutParams);

            name = new TextView(context);
            name.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the name take all width left over after the thumbnail
            // and icon.
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            detailParams.gravity = Gravity.CENTER_VERTICAL;

            llH.addView(name, detailParams);

            ImageView icon = new ImageView(context);
            icon.setAdjustViewBounds(true);
            icon.setImageResource(mIconRes);

            LinearLayout.LayoutParams imageParamas = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageParamas.rightMargin = padding;
            imageParamas.gravity = Gravity.CENTER_VERTICAL;
            llH.addView(icon, imageParamas);

            mDivisorVertical = new View(context);
            mDivisorVertical.setBackgroundColor(mColor);
            // Stays hidden until getView turns it on for even positions in multi-column grids.
            mDivisorVertical.setVisibility(View.GONE);

            LinearLayout.LayoutParams paramsDivisorVertical = new LinearLayout.LayoutParams(UIProperties.dipToPix(3), ViewGroup.LayoutParams.MATCH_PARENT);
            llH.addView(mDivisorVertical, paramsDivisorVertical);


            addView(llH, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View divisor = new View(context);
            divisor.setBackgroundColor(mColor);

            LinearLayout.LayoutParams paramsDivisor = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(3));
            addView(divisor, paramsDivisor);

        }

        public void setDivisorVerticalVisibility(boolean visible){
            mDivisorVertical.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public ImageFutureCallback getImageFutureCallback() {
            return mImageFutureCallback;
        }


        public void setName(String namePlant) {
            name.setText(namePlant);
        }


    }

}

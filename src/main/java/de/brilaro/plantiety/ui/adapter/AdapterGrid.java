/*
 * Grid adapter for plant groups: each cell is a square image filling the cell with the group's
 * name on a colored bar along the bottom, the color chosen by group id through getColorGroup.
 * Images are requested at one fixed pixel size and cached under the "group" prefix.
 */
package de.brilaro.plantiety.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.fenlerel.webservice.model.PlantGroup;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.ui.UIController;

public class AdapterGrid extends AbsAdapterImage<PlantGroup> {

    public static final String ID_GRID_GROUP = "group";
    /**
     * 250 dip converted to pixels once, used as both width and height of the requested image.
     */
    public static final int SIZE = UIProperties.dipToPix(250);

    public AdapterGrid(UIController controller) {
        super(controller);
    }

    @Override
    protected Bitmap getNoBitmap() {
        return UIProperties.IsScreenTabletBig() ? mController.getNoBitmapBig() : mController.getNoBitmapMedium();
    }

    @Override
    public String getIdPersistence() {
        return ID_GRID_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Reuses the recycled cell when given; the cast assumes this adapter's grid only recycles
        // GroupPlantView cells.
        GroupPlantView view = (GroupPlantView) convertView;
        if (view == null) {
            view = new GroupPlantView(mContext);
        }
        PlantGroup pg = getItem(position);

        view.setText(pg.getName(), getColorGroup(pg.getId()));
        // A group without a main picture passes a null URL, so getImage yields the fallback
        // bitmap.
        view.getImageFutureCallback().setFuture(getImage(pg.getId(), pg.getMainPicture() == null ? null : pg.getMainPicture().getBitmapUrl(SIZE, SIZE)));
        return view;
    }

    public class GroupPlantView extends RelativeLayout {

        private ImageFutureCallback mImageFutureCallback;
        private TextView name;

        public GroupPlantView(Context context) {
            super(context);
            mImageFutureCallback = new ImageFutureCallback(mController);
            mImageFutureCallback.setId(333);
            LayoutParams imageViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(mImageFutureCallback, imageViewParams);

            name = new TextView(context);
            name.setTextSize(UIProperties.IsScreenSmarphone() ? 15 : 20);
            name.setTextColor(0xFFFFFFFF);
            name.setGravity(Gravity.CENTER_HORIZONTAL);

            LayoutParams detailParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Pins the name bar to the bottom so it lies over the lower edge of the image.
            detailParams.addRule(ALIGN_PARENT_BOTTOM);

            addView(name, detailParams);

        }

        public ImageFutureCallback getImageFutureCallback() {
            return mImageFutureCallback;
        }


        public void setText(String nameGroup, int color) {
            name.setBackgroundColor(color);
            name.setText(nameGroup);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec makes the cell square, so a cell 300 px
            // wide is also 300 px high.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            int measureSpecWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            // Re-measures the image at exactly the cell width in both directions so it fills the
            // square.
            mImageFutureCallback.measure(measureSpecWidth, measureSpecWidth);
        }
    }
}

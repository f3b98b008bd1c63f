/*
 * Gallery adapter whose cells are bare ImageFutureCallback views, each loading the largest picture
 * available up to a fixed pixel size and caching it under the "minigallery" prefix. No fallback
 * image is supplied.
 */
package de.brilaro.plantiety.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.fenlerel.webservice.model.PictureItem;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.ui.UIController;

public class AdapterMiniGallery extends AbsAdapterImage<PictureItem> {

    public static final String ID_MINI_GALLERY = "minigallery";
    public static final int SIZE = UIProperties.dipToPix(150);

    public AdapterMiniGallery(UIController controller) {
        super(controller);
    }

    @Override
    protected Bitmap getNoBitmap() {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ImageFutureCallback view = (ImageFutureCallback) convertView;
        if (view == null) {
            view = new ImageFutureCallback(mController);
        }
        PictureItem pi = getItem(position);
        // The id in the cache key is the picture's own id, so one picture is cached once however
        // many items show it.
        view.setFuture(getImage(pi.getId(), pi.getBitmapUrlBiggest(SIZE, SIZE, "")));
        return view;
    }

    @Override
    public String getIdPersistence() {
        return ID_MINI_GALLERY;
    }
}

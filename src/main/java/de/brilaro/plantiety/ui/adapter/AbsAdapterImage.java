/*
 * Backs adapters whose rows show a remote image: the adapter holds a model list, and subclasses
 * build each row's view and call getImage, which runs on a fixed thread pool and returns a future
 * bitmap. getImage first checks the controller's bitmap cache under a key made from the subclass's
 * getIdPersistence prefix plus the item id, downloads when needed, and stores fresh results back.
 * A pool-backed copy of the subclass's fallback bitmap stands in when there is no URL or the app
 * is offline with nothing cached. Call destroy when the adapter is finished so the pool stops
 * taking work.
 */
package de.brilaro.plantiety.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.BaseAdapter;

import de.fenlerel.webservice.model.CachedTime;
import de.brilaro.android.bitmap.BitmapPoolFactory;
import de.brilaro.android.core.io.SecureFinally;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsAdapterImage<Model> extends BaseAdapter {

    protected boolean mUseOffline;
    protected Context mContext;
    protected UIController mController;
    protected List<Model> mModel;
    private ListeningExecutorService mService;
    /**
     * Fallback image from getNoBitmap; it is only read here, never handed out, because
     * getSecureFailBitmap copies it.
     */
    protected Bitmap mBmpFail;

    public AbsAdapterImage(UIController controller) {
        mController = controller;
        mContext = controller.getContext();
        mModel = new ArrayList<Model>();
        mUseOffline = mController.getService().usesOfflineMode();
        // mController must already be set at this point, because subclass overrides of getNoBitmap
        // read it from within this constructor.
        mBmpFail = getNoBitmap();
        // One worker per available processor, so on four cores at most four images load at once
        // and the rest wait in the queue.
        mService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
    }

    protected abstract Bitmap getNoBitmap();

    /**
     * The list is kept by reference, not copied, so addItems and a subclass's clear change the
     * caller's list.
     */
    public void setModel(List<Model> model) {
        mModel = model;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mModel.size();
    }

    @Override
    public Model getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted before it.
        return position;
    }

    public void addItems(List<Model> list) {
        mModel.addAll(list);
        notifyDataSetChanged();
    }

    public List<Model> getModel() {
        return mModel;
    }

    /**
     * Returns a new bitmap from the shared pool with the fallback drawn on it, so a view may later
     * return it to the pool without affecting the shared mBmpFail.
     */
    private Bitmap getSecureFailBitmap() {
        Bitmap secureToGiveAway = BitmapPoolFactory.getDefaultPool().borrowBitmap(mBmpFail.getWidth(), mBmpFail.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(secureToGiveAway);
        canvas.drawBitmap(mBmpFail, 0, 0, null);
        return secureToGiveAway;
    }

    protected ListenableFuture<Bitmap> getImage(final long id, final String url) {
        return mService.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Bitmap bmp;
                // The key is prefix plus id, so "group" and 42 give "group42"; offline mode reads
                // a different cache bucket.
                CachedTime<Bitmap> cachedBitmap = mController.getCacheController().loadCachedBitmap(mUseOffline ? "session_json" : "session_image", getIdPersistence() + id);
                // Reloads when there is no entry, or when online and isDateOneDayOld reports the
                // entry's date; offline mode uses any cached entry regardless of its age.
                if (cachedBitmap == null || (cachedBitmap != null && (!mUseOffline && mController.isDateOneDayOld(cachedBitmap.getDate())))) {
                    if (mUseOffline) {
                        // Offline with nothing cached gives the fallback copy, and that copy is
                        // not persisted.
                        bmp = getSecureFailBitmap();
                    } else {
                        try {
                            if (url == null) {
                                bmp = getSecureFailBitmap();
                            } else {
                                bmp = getBitmapUrl(url);
                            }
                        } catch (Exception e) {
                            Logger logger = LoggerFactory.getLogger(getClass());
                            logger.error("failed to get bitmap", e);
                            // Rethrowing fails the future, so the view's onFailure runs and
                            // nothing is cached.
                            throw e;
                        }
                        // mUseOffline is false on this branch, so this always writes to
                        // "session_image"; the fallback copy made for a null URL is cached as
                        // well.
                        mController.getCacheController().persistCachedBitmap(mUseOffline ? "session_json" : "session_image", getIdPersistence() + id, new CachedTime<>(bmp, System.currentTimeMillis()));

                    }
                } else {
                    bmp = cachedBitmap.getObjCached();
                }
                return bmp;

            }
        });

    }

    public abstract String getIdPersistence();

    public void destroy() {
        // Tasks already queued still run; the pool no longer accepts new submissions.
        mService.shutdown();
    }

    private Bitmap getBitmapUrl(String urlImage) throws Exception {
        Bitmap bmp;
        URL url = new URL(urlImage);
        URLConnection conn = url.openConnection();
        // Opened before the try, so if connecting fails there is no stream to close.
        InputStream stream = conn.getInputStream();
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = true;
            // decodeStream returns null for data it cannot decode, and that null is returned and
            // then passed on to the cache.
            bmp = BitmapFactory.decodeStream(stream, null, opts);
        } finally {
            SecureFinally.InputStream_close(stream);
        }
        return bmp;
    }


    /**
     * Ids 230 and 320 to 325 each have their own color; null or any other id keeps the default.
     */
    protected int getColorGroup(Short id) {
        int color = 0xFFAFCB08;
        if(id != null) {
            switch (id) {
            case 230:
                color = 0xFF567D28;
                break;
            case 320:
                color = 0xFFB70D7F;
                break;
            case 321:
                color = 0xFFE7304D;
                break;
            case 322:
                color = 0xFFE82E8A;
                break;
            case 323:
                color = 0xFF287F6B;
                break;
            case 324:
                color = 0xFFCB5C8A;
                break;
            case 325:
                color = 0xFFA1C3D5;
                break;
            }
        }
        return color;
    }

    /**
     * Covers the same ids as getColorGroup, mapping each to a drawable resource; null or any other
     * id keeps the default icon.
     */
    protected int getIconRes(Short id) {
        int iconRes = R.drawable.ic_action_next_item_40_0_100_0;
        if(id != null) {
            switch (id.shortValue()) {
            case 230:
                iconRes = R.drawable.ic_action_next_item_60_10_95_38;
                break;
            case 320:
                iconRes = R.drawable.ic_action_next_item_30_100_0_0;
                break;
            case 321:
                iconRes = R.drawable.ic_action_next_item_0_90_60_0;
                break;
            case 322:
                iconRes = R.drawable.ic_action_next_item_0_90_0_0;
                break;
            case 323:
                iconRes = R.drawable.ic_action_next_item_70_0_50_40;
                break;
            case 324:
                iconRes = R.drawable.ic_action_next_item_20_75_20_0;
                break;
            case 325:
                iconRes = R.drawable.ic_action_next_item_30_0_0_20;
                break;
            }
        }
        return iconRes;
    }
}

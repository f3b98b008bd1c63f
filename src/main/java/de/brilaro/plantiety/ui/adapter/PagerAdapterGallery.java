/*
 * Supplies a ViewPager with one zoomable image page per PictureItem and loads each picture off the
 * main thread. instantiateItem reuses or creates a ViewGallery for the position. Once setLandscape
 * has set a positive width and height, it also hands that page a future from getImage. getImage
 * runs on a pool sized to the processor count. It reads the bitmap from the controller's cache, or
 * downloads and persists it, and falls back to a pooled copy of the fail bitmap. Each ViewGallery
 * shows a spinner until its future completes, then swaps in the bitmap on the main thread and
 * returns the previous one to the bitmap pool.
 */
package de.brilaro.plantiety.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.fenlerel.webservice.model.CachedTime;
import de.fenlerel.webservice.model.PictureItem;
import de.brilaro.android.bitmap.BitmapPoolFactory;
import de.brilaro.android.core.io.SecureFinally;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.views.TouchImageViewNew;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

public class PagerAdapterGallery extends PagerAdapter {
    public static final String ID_GALLERY_LANDSCAPE = "gallery_landscape";
    public static final String ID_GALLERY_PORTRAIT = "gallery_portrait";
    private List<PictureItem> mModel;
    /**
     * Page views keyed by position. destroyItem only detaches a view from the container, so the
     * entry stays in the map and is reused the next time that position is instantiated.
     */
    private HashMap<Integer, ViewGallery> mModelViews;
    private UIController mController;
    private Context mContext;

    protected boolean mUseOffline;

    private int mHeightImage;
    private int mWidthImage;
    private boolean mIsLandscape;

    protected Bitmap mBmpFail;

    private CachedTime mCacherBitmap;
    private ListeningExecutorService mService;
    /**
     * Image of the primary page, tracked so its zoom can be reset when another page becomes
     * primary.
     */
    private TouchImageViewNew mCurrentView;


    public PagerAdapterGallery(UIController controller) {
        this.mController = controller;
        this.mContext = controller.getContext();
        mModel = new ArrayList<>();
        mModelViews = new HashMap<>();
        this.mUseOffline = this.mController.getService().usesOfflineMode();
        mBmpFail = this.mController.getNoBitmapBig();


        // One worker per available processor, so on a four-core device at most four pictures load
        // at once.
        mService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Runtime.getRuntime()
                                                                                        .availableProcessors()));
    }


    /**
     * Width and height are the target size passed to getBitmapUrlBiggest. notifyDataSetChanged
     * together with POSITION_NONE rebuilds every page, so existing pages reload at the new size
     * and under the orientation's cache prefix.
     */
    public void setLandscape(boolean isLandscape,int w,int h) {
        mIsLandscape = isLandscape;
        mWidthImage = w;
        mHeightImage = h;
        notifyDataSetChanged();
    }

    /**
     * Prefix of the cache key, so landscape and portrait pictures of the same item are stored
     * separately, e.g. gallery_portrait42 for id 42.
     */
    public String getIdPersistence() {
        return mIsLandscape ? ID_GALLERY_LANDSCAPE : ID_GALLERY_PORTRAIT;
    }

    public void setModel(List<PictureItem> model) {
        mModel = model;
        notifyDataSetChanged();
    }


    /**
     * Page view stacking a centered spinner under a full-size zoomable image. It holds at most one
     * pending future and one displayed bitmap, and its bitmap changes must run on the main thread
     * because recycle enforces it.
     */
    public class ViewGallery extends FrameLayout implements FutureCallback<Bitmap>{
        private TouchImageViewNew mImage;
        private ListenableFuture<Bitmap> future;
        private ProgressBar mProgressCircle;
        protected Handler mHandler= new Handler(Looper.getMainLooper());
        private Bitmap mBitmap;


        public ViewGallery(Context context) {
            super(context);

            mProgressCircle = new ProgressBar(context);
            FrameLayout.LayoutParams params_h = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params_h.gravity = Gravity.CENTER;
            addView(mProgressCircle, params_h);

            mImage = new TouchImageViewNew(PagerAdapterGallery.this.mContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(mImage, params);
        }

        public TouchImageViewNew getTouchImage() {
            return mImage;
        }

        /**
         * Hides the spinner only for a non-null bitmap, and clears the loading tag that setFuture
         * set.
         */
        private void setImageBitmap(Bitmap bmp){
            if(bmp!=null){
                mProgressCircle.setVisibility(GONE);
                mImage.setVisibility(VISIBLE);
            }
            mBitmap = bmp;
            mImage.setImageBitmap(bmp);
            mImage.setTag(null);
        }

        /**
         * Must be called on the main thread, since recycle throws otherwise. The old future is
         * cancelled, which reaches onFailure as a CancellationException and is ignored there. The
         * old bitmap is returned to the pool before the spinner is shown.
         */
        public void setFuture(ListenableFuture<Bitmap> bmp) {
            if (future != null) {
                future.cancel(true);
            }

            recycle();
            mImage.setImageBitmap(null);
            mImage.setTag("load");
            mImage.setVisibility(GONE);
            mProgressCircle.setVisibility(VISIBLE);
            future = bmp;
            // The callback passes along the future it was registered on, so onSuccess can drop a
            // result whose future has since been replaced.
            future.addCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    ViewGallery.this.onSuccess(bmp, bitmap);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ViewGallery.this.onFailure(throwable);
                }
            });
        }

        /**
         * Invoked with the result of the {@code Future} computation when it is
         * successfull.
         *
         * @param bitmap the result of the computation.
         */
        @Override
        public void onSuccess(final Bitmap bitmap) {
            // Passes the future current at call time; if setFuture replaces it before the posted
            // runnable runs, this bitmap is dropped.
            onSuccess(future, bitmap);
        }

        private void onSuccess(final ListenableFuture<Bitmap> from, final Bitmap bitmap) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A bitmap from a future that has since been replaced is not shown.
                    if (from != future) {
                        return;
                    }
                    // Returns any bitmap already shown to the pool before taking the new one.
                    recycle();
                    mBitmap = bitmap;
                    setImageBitmap(bitmap);

                    // When the page is still narrower than 10 pixels, a layout pass is requested
                    // so the new image gets measured.
                    if(getWidth()<10){
                        requestLayout();
                    }
                }
            });
        }

        /**
         * Throws unless called on the main thread, because it touches the image view and the
         * shared pool. Afterwards mBitmap is null and the image is cleared.
         */
        private void recycle() {
            if(Thread.currentThread()!=Looper.getMainLooper().getThread()){
                throw new RuntimeException("called from wrong thread");
            }
            if(mBitmap!=null){
                BitmapPoolFactory.getDefaultPool().returnBitmap(mBitmap);
                mBitmap=null;
                mImage.setImageBitmap(null);
            }
        }

        /**
         * Invoked when a {@code Future} computation fails or is canceled.
         * <p/>
         * <p>If the future's {@code get} method throws an {@code ExecutionException},
         * then the cause is passed to this method. Any other thrown object is passed
         * unaltered.
         *
         * @param throwable the failure
         */
        @Override
        public void onFailure(final Throwable throwable) {
            // Only an exact CancellationException is ignored, which covers futures cancelled by
            // setFuture. Other failures are printed, then on the main thread the bitmap is
            // recycled and the throwable goes to the controller's exception handler.
            if(throwable.getClass()!=CancellationException.class){
                throwable.printStackTrace();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recycle();
                        mController.getHandlerException().handleException(throwable);
                    }
                });
            }
        }
    }

    @Override
    public int getCount() {
        return mModel.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view==o;
    }


    /**
     * Always reports that the item's position has changed, so every page is
     * recreated after {@link #notifyDataSetChanged()}.
     *
     * @return -2
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PictureItem pi = mModel.get(position);
        long id = pi.getId();

        ViewGallery  viewGallery;
            if(mModelViews.get(position)==null){
                viewGallery = new ViewGallery(mContext);
                mModelViews.put(position,viewGallery);
            }else{
                viewGallery = mModelViews.get(position);
            }


            // Both sizes start at zero until setLandscape sets them; until then the page is added
            // without starting a load.
            if (mHeightImage > 0 && mWidthImage > 0) {
                String url = pi.getBitmapUrlBiggest(mHeightImage,mWidthImage,"");
                viewGallery.setFuture(getImage(id, url));
            }


        container.addView(viewGallery);
        return viewGallery;
    }

    /**
     * Called to inform the adapter of which item is currently considered to be the "primary",
     * that is the one show to the user as the current page.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position that is now the primary.
     * @param object    The same object that was returned by {@link #instantiateItem(android.view.ViewGroup, int)}.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // When the primary page changes, both the old and the new image get resetZoom, so a page
        // swiped to starts from its reset zoom.
        TouchImageViewNew nexView = ((ViewGallery)object).getTouchImage();
        if(mCurrentView!=nexView){

            if(mCurrentView!=null)
                mCurrentView.resetZoom();
            nexView.resetZoom();

            mCurrentView = nexView;
        }
    }

    public TouchImageViewNew getCurrentImage() {
        return mCurrentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view stored for the position rather than the passed object; the two are the
        // same as long as the map entry is unchanged.
        container.removeView(mModelViews.get(position));
    }

    /**
     * Returns a pooled ARGB_8888 copy with the fail bitmap's size and content. recycle hands shown
     * bitmaps back to the pool, so giving out a copy keeps mBmpFail itself from being handed over.
     */
    private Bitmap getSecureFailBitmap() {
        Bitmap secureToGiveAway = BitmapPoolFactory.getDefaultPool().borrowBitmap(mBmpFail.getWidth(), mBmpFail.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(secureToGiveAway);
        c.drawBitmap(mBmpFail, 0, 0, null);
        return secureToGiveAway;
    }

    public ListenableFuture<Bitmap> getImage(final long id, final String url) {
        return mService.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                // Offline mode stores pictures under session_json and online mode under
                // session_image, each keyed by orientation prefix plus id.
                CachedTime<Bitmap> cachedBitmap = mController.getCacheController().loadCachedBitmap(mUseOffline ? "session_json" : "session_image", getIdPersistence() + id);
                Bitmap bmp;
                // A cached bitmap is used if present and either offline mode is on or
                // isDateOneDayOld is false for its date; otherwise the picture is fetched again.
                if (cachedBitmap != null && (cachedBitmap == null || mUseOffline || !mController.isDateOneDayOld(cachedBitmap.getDate()))) {
                    bmp = cachedBitmap.getObjCached();
                } else {
                    try {
                        // A null url gives the fail copy, which is then persisted like a download.
                        // A null decode or any exception returns the fail copy without caching it.
                        if (url == null)
                            bmp = getSecureFailBitmap();
                        else
                            bmp = getBitmapUrl(url);
                        if (bmp == null)
                            return getSecureFailBitmap();
                    } catch (Exception e) {
                        LoggerFactory.getLogger(getClass()).error("failed to get bitmap", e);
                        bmp = getSecureFailBitmap();
                        return bmp;
                    }
                    // The timestamp stored here is the date the age check above reads on the next
                    // load.
                    mController.getCacheController().persistCachedBitmap(mUseOffline ? "session_json" : "session_image", getIdPersistence() + id, new CachedTime<Bitmap>(bmp, System.currentTimeMillis()));
                }

                return bmp;
            }
        });
    }

    /**
     * Shuts down the load pool so it takes no new tasks; tasks already submitted still run.
     */
    public void destroy() {
        mService.shutdown();
    }

    private Bitmap getBitmapUrl(String urlImage) throws Exception {
        URL url = new URL(urlImage);
        URLConnection conn = url.openConnection();
        InputStream in = conn.getInputStream();
        Bitmap bmp;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Requests a mutable bitmap, so the decoded result can be changed later, e.g. drawn on
            // with a Canvas.
            opts.inMutable = true;
            // decodeStream returns null for data it cannot decode, and getImage turns that null
            // into the fail copy.
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            // The stream is closed whether decoding succeeds or throws.
            SecureFinally.InputStream_close(in);
        }

        return bmp;
    }
}

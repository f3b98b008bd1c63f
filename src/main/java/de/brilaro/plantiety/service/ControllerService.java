/*
 * Routes the app's plant queries to an online service, an offline file service or an SQLite search
 * index, and imports the downloadable offline package. The choice of backend comes from two
 * persisted flags, offline mode and data present; when offline mode is set without data, the flags
 * are reset and the online service answers instead. Importing runs on a background task: download
 * the zip, unzip it, cache scaled bitmaps for every image, save the JSON files through the offline
 * service and SQLite, rebuild the search index and delete the temporary files. Every query is
 * wrapped in a GCD future, so callers get a listenable result rather than blocking.
 */
package de.brilaro.plantiety.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import de.fenlerel.webservice.model.ArticleSearchCondidtion;
import de.fenlerel.webservice.model.CachedTime;
import de.fenlerel.webservice.model.Info;
import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.MainPicture;
import de.fenlerel.webservice.model.PictureItem;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantGroup;
import de.fenlerel.webservice.model.PlantGroups;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.fenlerel.webservice.model.ResultPlant;
import de.brilaro.android.bitmap.BitmapPoolFactory;
import de.brilaro.android.bitmap.provider.BP_Quadratic;
import de.brilaro.android.bitmap.provider.BP_RectCenterInside;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;
import de.brilaro.plantiety.ui.HandlerException;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.adapter.AdapterGrid;
import de.brilaro.plantiety.ui.adapter.AdapterListPlants;
import de.brilaro.plantiety.ui.adapter.AdapterMiniGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class ControllerService {
    public static final int INTERNET_MODE = 0;
    public static final int OFFLINE_MODE = 1;
    private UIController mController;
	private SQLiteService mSQLiteService;
    private Context mContext;
    private Gson gson = new Gson();
    private OnlineService mOnlineService;
    private OfflineService mOfflineService;
    /**
     * When true, each query method shows a toast on the calling thread whenever the online service
     * is the selected backend.
     */
    private boolean DEBUG_CALL_SERVER = false;
    /**
     * Maps an image id, taken from the extracted file name, to the extracted image file; filled by
     * the image pass and read later when group and list thumbnails are built.
     */
    private Map<Long,File> mImagesFiles = new HashMap<>();
    /**
     * One worker per available processor; the three bitmap variants of each image are rendered on
     * this pool in parallel.
     */
    private ExecutorService mImageExec =  Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public ControllerService(UIController controller){
        mController = controller;
        mContext = controller.getContext();
    }


    /**
     * Settings flags live under "session_settings" and sync data under "session_json" in the cache
     * controller, so setters and getters must use the same store and key pairs.
     */
    public void setOfflineMode(boolean mode){
        mController.getCacheController().persistBoolean("session_settings","mode",mode);
    }

    public void setData(boolean data){
        mController.getCacheController().persistBoolean("session_settings","data",data);
    }

    public void setExternalMedia(boolean externalMedia) {
        mController.getCacheController().persistBoolean("session_settings","use_external_media",externalMedia);
    }


    public boolean usesOfflineMode(){
        return mController.getCacheController().loadBoolean("session_settings", "mode");
    }

    public boolean hasData(){
        return mController.getCacheController().loadBoolean("session_settings","data");
    }

    public boolean usesExternalMedia() {
        return mController.getCacheController().loadBoolean("session_settings", "use_external_media");
    }

    /**
     * Stores the time as its millisecond value in string form; a null date throws here because
     * getTime is called directly.
     */
    public void setLastOfflineSync(Date lastOfflineSync) {
        mController.getCacheController().persistString("session_json","lastofflinesync",lastOfflineSync.getTime()+"");
    }

    public Date getLastOfflineSync(){
        String date = mController.getCacheController().loadString("session_json", "lastofflinesync");
        // An unset or empty value yields null, so callers must handle "never synced"; any other
        // stored string must parse as a long, or parseLong throws.
        return date==null||date.length()<1 ?null :new Date(Long.parseLong(date));
    }

    public void setLastOfflineSyncEtag(String lastOfflineSyncEtag) {
        mController.getCacheController().persistString("session_json","lastofflinesyncetag",lastOfflineSyncEtag);
    }

    public String getLastOfflineSyncEtag(){
        return mController.getCacheController().loadString("session_json", "lastofflinesyncetag");
    }

    /**
     * Offline mode without data is the one inconsistent state; it is repaired before returning
     * true, so a second call returns false.
     */
    public boolean isInconsistency(){
        if (!hasData() && usesOfflineMode()) {
            Logger.getLogger(">>> Not consistent. Lets fix it");
            fixConsistence();
            return true;
        }else{
            return false;
        }
    }

    private void fixConsistence() {
        // Hands the offline-data clearing job to the future manager, then resets both flags so
        // later backend lookups choose the online service.
        mController.getFutureManager().prepare(mController.clearDataOffline());
        setOfflineMode(false);
        setData(false);
    }

    /**
     * Searches go to SQLite only when offline mode is on and data is present; otherwise the online
     * service answers, and the inconsistent offline-without-data case is repaired first.
     */
    private IServiceSearch getSearchService() {
        IServiceSearch service ;
        if(usesOfflineMode()){
            if(hasData()){
                service = getSQLiteService();
            }else{
                fixConsistence();
                service = getOnlineService();
            }
        }else{
           service = getOnlineService();
        }

        return service;
    }

    /**
     * Same selection rule as the search lookup, except that offline reads go to the file-based
     * offline service instead of SQLite.
     */
    private IService getService() {
        IService service ;
        if(usesOfflineMode()){
            if(hasData()){
                service = getOfflineService();
            }else{
                fixConsistence();
                service = getOnlineService();
            }
        }else{
            service = getOnlineService();
        }

        return service;
    }




    /**
     * Each backend is created on first use and the same instance is reused afterwards, which lets
     * callers compare the selected backend to the online one by identity.
     */
    private OnlineService getOnlineService() {
        if(mOnlineService==null){
            mOnlineService = new OnlineService(mController);
        }
        return mOnlineService;
    }

    private SQLiteService getSQLiteService() {
        if(mSQLiteService==null){
            mSQLiteService = new SQLiteService(mContext);
        }
        return mSQLiteService;
    }


    private OfflineService getOfflineService() {
        if(mOfflineService==null){
        	mOfflineService = new OfflineService(mController);
        }
        return mOfflineService;
	}

    /**
     * The import runs as a named GCD progress task; the callable itself is passed down so each
     * step can report progress and check for cancellation.
     */
    public ListenableProgressFuture<ProgressInfo,Boolean> activateOfflineMode() {
        return GCD.submit("offline mode", new ProgressCallable<ProgressInfo, Boolean>() {
            @Override
            public Boolean call() throws Exception {
                long timestamp = System.currentTimeMillis();
                offlineMode(this);
                printDuration("Total offline:", timestamp);
                return null;
            }
        });
    }

    /**
     * A dim-screen wake lock is held for the whole import and released in finally, even when a
     * step throws or the task is cancelled.
     */
    private void offlineMode(ProgressCallable<ProgressInfo, Boolean> pc) throws Exception{
        PowerManager.WakeLock wl = null;
        try {
            final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "plantiety wake lock");
            wl.acquire();
            String path = "";
            // The package is stored either in the cache controller's external data directory or in
            // the application's internal files directory, depending on the persisted
            // external-media flag.
            if (usesExternalMedia()) {
                path = mController.getCacheController().getExternalDataDir();
            } else {
                path = mController.getActivity().getWDYApplication().getFilesDir().getPath();
            }
            File filePackageZip = new File(path, "package_download.zip");
            File filePackageDir = new File(path, "package_download");
            filePackageDir.mkdirs();
            // A false result means the download was cancelled; the partial zip has already been
            // deleted, so the import stops here.
            if (!downloadAndUnzip(filePackageZip, filePackageDir, pc)) return;
            if (filePackageZip.exists()) filePackageZip.delete();
            // Cancellation inside the JSON step returns early, which skips the index rebuild and
            // leaves the extracted directory on disk.
            handleJSONFiles(filePackageDir, pc);
            if(pc.isCancelled()) return;
            Log.i(getClass().getSimpleName(), "handleJSONFiles finished");
            // The search index is rebuilt only after all plant rows have been inserted.
            getSQLiteService().recreateSearchIndex();
            Log.i(getClass().getSimpleName(), "recreateSearchIndex finished");
            if (filePackageDir.exists()) mController.deleteDir(filePackageDir);
            if (pc.isCancelled()) return;
            Log.i(getClass().getSimpleName(), "cleanup finished");
        } catch (Exception e) {
            throw e;
        } finally {
            if (wl != null) wl.release();
        }
    }

    /**
     * Streams the package in 4096-byte chunks, reporting the running byte count against the
     * Content-Length, which URLConnection gives as -1 when the server sends none; returns true
     * after unzipping and false when cancelled.
     */
    private boolean downloadAndUnzip(File filePackageZip, File filePackageDir, ProgressCallable<ProgressInfo, Boolean> pc) throws Exception {
        long timestamp = System.currentTimeMillis();
        // Asks the online service for the package URL synchronously on this background thread.
        String urlPackage = getOnlineService().getPackageDownload();
        Log.i(getClass().getSimpleName(), "Downloading from " + urlPackage + " to " + filePackageZip.getPath());
        URL url = new URL(urlPackage);
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            URLConnection conn = url.openConnection();
            in = conn.getInputStream();
            fos = new FileOutputStream(filePackageZip);
            byte[] buf = new byte[4096];
            int count = 0;
            int totalSize = conn.getContentLength();
            int progress = 0;
            while (true) {
                count = in.read(buf);
                if (count == -1) {
                    in.close();
                    fos.close();
                    // The ETag is saved only after the last byte has been read, so a cancelled or
                    // failed download leaves the previous ETag in place.
                    mController.getService().setLastOfflineSyncEtag(conn.getHeaderField("Etag"));
                    Log.i(getClass().getSimpleName(), "ETag of " + filePackageZip.getName() + " = " + conn.getHeaderField("Etag"));
                    // One final UNZIP report carries the downloaded byte count; unzipping itself
                    // sends no further progress.
                    pc.notifyProgress(new ProgressInfo(totalSize,progress, LoadState.UNZIP));
                    if (!filePackageDir.exists()) {
                        filePackageDir.mkdir();
                    }
                    // The total uncompressed size is computed first and passed to the unzip helper
                    // together with the target directory.
                    long totalUncompressedSize = UtilFile.getZipTotalUncompressedSize(filePackageZip);
                    Log.i(getClass().getSimpleName(), "Unzipping " + filePackageZip.getPath() + " (size = " + totalUncompressedSize + ") to " + filePackageDir.getPath());
                    UtilFile.unzip(filePackageZip, filePackageDir, totalUncompressedSize, null);
                    printDuration("downloadAndUnzip", timestamp);
                    return true;
                } else {
                    fos.write(buf, 0, count);
                    fos.flush();
                    progress += count;
                    pc.notifyProgress(new ProgressInfo(totalSize,progress, LoadState.DOWNLOAD));
                }
                // Cancellation is checked after every chunk, so a stop request takes effect within
                // one 4096-byte read.
                if (pc.isCancelled()) {
                    in.close();
                    fos.close();
                    if (filePackageZip.exists()) filePackageZip.delete();
                    return false;
                }
            }
        } finally {
            if (in != null) in.close();
            if (fos != null) fos.close();
        }
    }
    
	/**
	 * Two passes over the extracted directory: first every image, so the id-to-file map is
	 * complete, then the JSON files, whose group and list thumbnails look up images in that map.
	 */
	private void handleJSONFiles(File dir, ProgressCallable<ProgressInfo,Boolean> pc) throws Exception {
	    long timestamp = System.currentTimeMillis();
	    // The total counts every entry in the directory, images and unhandled files included; for
	    // example 40 images and 60 JSON files give a total of 100, with progress starting at 1.
	    int total = dir.list().length;
        int actual = 1;
        pc.notifyProgress(new ProgressInfo(total, actual, LoadState.SAVE));
        actual = handleImagesFiles(dir, pc, actual, total);


	    
	    // A locale is required for the SQLite rows. Without one the import stops with
	    // ERROR_LOCALE_NULL after all images have already been cached.
	    Locale locale = mController.getCacheController().loadObject("session_settings","locale",Locale.class);
	    if(locale==null){
	    	throw new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_LOCALE_NULL);
	    }
	    
		// Files are sorted by substring of their name; the checks are tried in this order and only
		// the first match is processed.
		File[] files = dir.listFiles();
		for(File f : files){

            String strFile = f.getName();
            Log.i(getClass().getSimpleName(), "Processing file " + strFile);
			if (strFile.contains("plantGroups")) {
				handlePlantGroups(f);
                pc.notifyProgress(new ProgressInfo(total, actual++, LoadState.SAVE));
			} else if (strFile.contains("plantProfileFiles")) {
				handlePlantProfileFiles(f);
                pc.notifyProgress(new ProgressInfo(total, actual++, LoadState.SAVE));
			}else if (strFile.contains("plantProfileGeneral")) {
				handlePlantProfileGeneral(f,locale);
                pc.notifyProgress(new ProgressInfo(total, actual++, LoadState.SAVE));
			}else if (strFile.contains("plantProfileInfosFields")) {
				handlePlantProfileInfosFields(f);
                pc.notifyProgress(new ProgressInfo(total, actual++, LoadState.SAVE));
            } else {
                // Image files also end up here in this second pass and are only logged, since the
                // first pass has already cached them.
                Log.w(getClass().getSimpleName(), "File not handled:" + strFile);
            }
            // Cancellation is checked after each file, so files already processed stay saved.
            if (pc.isCancelled()) return;
        }

        printDuration("handleJSONFiles", timestamp);
	}

    /**
     * Caches the bitmaps for every file whose name contains "jpg", records each one in the
     * id-to-file map and returns the progress counter for the JSON pass to continue from.
     */
    private int handleImagesFiles(File dir, ProgressCallable<ProgressInfo, Boolean> pc, int actual, int total) throws Exception {
        //Slideshow sizes: half of the longer and of the shorter screen side
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // For a 1080x1920 screen the longer side is 1920 and the shorter 1080, so the landscape
        // slideshow target is 960x540.
        int aux = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        int wLandscape = aux/2;
        aux = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        int hLandscape = aux/2;

        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.getName().contains("jpg")) {
                Log.i(getClass().getSimpleName(), "Processing image file " + f.getName());
                handlePlantImages(f,wLandscape,hLandscape);
                long idImage = getIdFile(f.getName());
                mImagesFiles.put(idImage, f);
                pc.notifyProgress(new ProgressInfo(total,actual++, LoadState.SAVE));
            }
        }

        return actual;
    }

    /**
     * Takes the second dot-separated part of the name as the id, so "plant.42.json" gives 42; a
     * name with fewer than two dots or a non-numeric second part throws.
     */
    private long getIdFile(String fName) {
        String[] strFields  = fName.split("\\.");
        return Long.parseLong(strFields[1]);
    }

    /**
     * Saves the parsed groups through the offline service, then caches a square thumbnail, sized
     * for the grid adapter, for each group whose main picture appears in the id-to-file map.
     */
    private void handlePlantGroups(File file) throws Exception {
		FileReader fileReader = new FileReader(file.getAbsoluteFile()); 
		JsonReader reader = new JsonReader(fileReader); 
		PlantGroups plantGroups = gson.fromJson(reader, PlantGroups.class);
		reader.close();
        getOfflineService().setPlantGroup(plantGroups);

        for(PlantGroup plantGroup : plantGroups.getPlantGroups()){
            MainPicture mainPicture = plantGroup.getMainPicture();
            if(mainPicture!=null && mImagesFiles.containsKey(mainPicture.getId())){
                BP_Quadratic bmpProvider = new BP_Quadratic(AdapterGrid.SIZE,0);
                Bitmap bmp= bmpProvider.getBitmap(BitmapPoolFactory.getDefaultPool(), mImagesFiles.get(mainPicture.getId()));
                // Thumbnails are keyed "group" plus the group id; groups without a main picture or
                // without an extracted image get no cached bitmap.
                mController.getCacheController().persistCachedBitmap("session_json","group"+plantGroup.getId(), new CachedTime(bmp, System.currentTimeMillis()));
            }
        }
	}

	/**
	 * The plant id comes from the file name, not the JSON; only the first picture of the list is
	 * turned into the cached list thumbnail.
	 */
	private void handlePlantProfileFiles(File file) throws Exception {
        long idPlant = getIdFile(file.getName());
		FileReader fileReader = new FileReader(file.getAbsoluteFile()); 
		JsonReader reader = new JsonReader(fileReader); 
		Pictures plantProfileFiles = gson.fromJson(reader, Pictures.class);
		reader.close();
        getOfflineService().setPlantProfileFiles(idPlant, plantProfileFiles);
        List<PictureItem> pictureItemList = plantProfileFiles.getPictureItems();
        if(pictureItemList.size()>0 && mImagesFiles.containsKey(pictureItemList.get(0).getId())){
            BP_Quadratic bmpProvider = new BP_Quadratic(AdapterListPlants.SIZE,0);
            Log.w("handlePlantProfileFiles","### generating sizes for bitmap file " + mImagesFiles.get(pictureItemList.get(0).getId()));
            Bitmap bmp= bmpProvider.getBitmap(BitmapPoolFactory.getDefaultPool(), mImagesFiles.get(pictureItemList.get(0).getId()));
            // Stored under "list" plus the plant id, which differs from the image id used for the
            // gallery keys.
            mController.getCacheController().persistCachedBitmap("session_json", "list"+idPlant, new CachedTime(bmp,System.currentTimeMillis()));
        }
	}

	/**
	 * Saves the general profile through the offline service and adds its search rows to SQLite
	 * using the locale checked by the caller.
	 */
	private void handlePlantProfileGeneral(final File file,Locale locale) throws Exception {
        long idPlant = getIdFile(file.getName());
        FileReader fileReader = new FileReader(file.getAbsoluteFile());
		JsonReader reader = new JsonReader(fileReader);
		PlantProfileGeneral plantProfileGeneral = gson.fromJson(reader, PlantProfileGeneral.class);
		reader.close();
        getOfflineService().setPlantProfileGeneral(idPlant, plantProfileGeneral);
        List<Short> groups = plantProfileGeneral.getPlantGroups();
        insertOnDataBank(getSQLiteService(),plantProfileGeneral,idPlant,groups,locale);
    }

    private void handlePlantProfileInfosFields(File file) throws Exception {
        long idPlant = getIdFile(file.getName());
        FileReader fileReader = new FileReader(file.getAbsoluteFile());
        JsonReader reader = new JsonReader(fileReader);
        // The file holds a bare JSON array, so a TypeToken supplies the generic list type that
        // Gson needs; the list is wrapped in Infos before saving.
        Type type = new TypeToken<ArrayList<Info>>(){}.getType();
        ArrayList<Info> plantProfileInfosFields = gson.fromJson(reader, type);
        reader.close();
        getOfflineService().setPlantProfileInfosFields(idPlant,new Infos(plantProfileInfosFields));
    }

    /**
     * Pre caches the bitmaps of the image file for the mini gallery and the slideshow
     * @param file -> the image file
     * @throws Exception
     */
    private void handlePlantImages(final File file, final int wLandscape, final int hLandscape) throws Exception{
        // Three variants are produced per image: a square mini-gallery bitmap and two slideshow
        // bitmaps with swapped bounds, keyed "minigallery", "gallery_landscape" and
        // "gallery_portrait" plus the image id.
        List<Future<?>> futures = new ArrayList<>();
        final long idImage = getIdFile(file.getName());


        //Minigallery mode
        futures.add(mImageExec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BP_Quadratic bmpProvider = new BP_Quadratic(AdapterMiniGallery.SIZE,0);
                Bitmap bmp = bmpProvider.getBitmap(BitmapPoolFactory.getDefaultPool(), file);
                CachedTime cachedBitmap = new CachedTime(bmp, System.currentTimeMillis());
                mController.getCacheController().persistCachedBitmap("session_json", "minigallery" + idImage, cachedBitmap);
                return null;
            }
        }));

        //Slideshow mode landscape
        futures.add(mImageExec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BP_RectCenterInside bmpProviderRect = new BP_RectCenterInside(wLandscape,hLandscape,0);
                Bitmap bmp = bmpProviderRect.getBitmap(BitmapPoolFactory.getDefaultPool(), file);
                CachedTime cachedBitmap = new CachedTime(bmp, System.currentTimeMillis());
                mController.getCacheController().persistCachedBitmap("session_json", "gallery_landscape" + idImage, cachedBitmap);
                return null;
            }
        }));

        //Slideshow mode portrait
        futures.add(mImageExec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Width and height are swapped, so the 960x540 landscape bounds become 540x960 for
                // portrait.
                BP_RectCenterInside bmpProviderRect = new BP_RectCenterInside(hLandscape,wLandscape,0);
                Bitmap bmp = bmpProviderRect.getBitmap(BitmapPoolFactory.getDefaultPool(), file);
                CachedTime cachedBitmap = new CachedTime(bmp, System.currentTimeMillis());
                mController.getCacheController().persistCachedBitmap("session_json", "gallery_portrait" + idImage, cachedBitmap);
                return null;
            }
        }));

        // Waiting on every future means the method returns only after all three bitmaps are
        // stored; a failure in any task is rethrown here wrapped in an ExecutionException and ends
        // the import.
        for(Future<?> future : futures){
            future.get();
        }
    }

    /**
     * Inserts one plant row per group, each tagged with the group id as text, plus a plant-group
     * link; with groups 3 and 5 that is two plant rows and two links, while an empty list gives
     * one row with an empty group.
     */
    private void insertOnDataBank(SQLiteService sqlite, PlantSearchItem plant, long idPlant,List<Short> groups,Locale locale) {
        long timestamp = System.currentTimeMillis();
        if (groups.size() == 0) {
            // The locale's string form is stored with each row; the locale must not be null, which
            // the JSON pass checks before calling here.
            sqlite.insertPlant(idPlant, plant.getNameTranslation(), plant.getNameBotanic(), locale.toString(), "");
        } else {
            for (Short grp : groups) {
                sqlite.insertPlant(idPlant, plant.getNameTranslation(), plant.getNameBotanic(), locale.toString(), grp + "");
                sqlite.insertPlantGrp(idPlant, grp);
            }
        }
        printDuration("insertOnDataBank idPlant:"+idPlant,timestamp);
    }


    /**
     * Duration is truncated to whole seconds, so 1999 ms is logged as 0s and 2500 ms as 2s.
     */
    private void printDuration(String method, long timeStampBegin) {
        long timeStampEnd = System.currentTimeMillis();
        long duration = (timeStampEnd - timeStampBegin)/1000;
        Log.d("DURATION","## "+method + " duration: " + duration+"s");
    }

    /**
     * Phases reported by the import: DOWNLOAD counts bytes, UNZIP reports once after the download,
     * and SAVE counts processed files.
     */
    public enum LoadState{
        DOWNLOAD, UNZIP, SAVE
    }

    /**
     * Immutable progress snapshot sent to the import task's listeners; the unit of total and
     * current depends on the phase.
     */
    public static class ProgressInfo{
        private int total;
        private int current;
        private LoadState state;

        public ProgressInfo(int total, int current, LoadState state) {
            this.total = total;
            this.current = current;
            this.state = state;
        }

        public int getTotal() {
            return total;
        }

        public int getCurrent() {
            return current;
        }

        public LoadState getState() {
            return state;
        }
    }

    /**
     * The debug check itself calls getService, so an offline-without-data state is already
     * repaired before the task is queued.
     */
    public ListenableFuture<PlantGroups> getPlantGroups() {
        if( getService()== getOnlineService() && DEBUG_CALL_SERVER){
            Toast.makeText(mContext, "(getPlantGroups) Calling the server.. ", Toast.LENGTH_SHORT).show();
        }
		return GCD.submit("getPlantGroups", new Callable<PlantGroups>() {
			@Override
			public PlantGroups call() throws Exception {
				// Passes 0 and Integer.MAX_VALUE as paging arguments, so a single call fetches the
				// groups without a page limit.
				return getService().getPlantGroups(0, Integer.MAX_VALUE);
			}
		});
	}

	/**
	 * Goes through the search backend, so offline listings come from the SQLite index rather than
	 * the offline files.
	 */
	public ListenableFuture<ResultPlant> getPlantsPerGroup(final short idGroup,final int pageSize, final int pageIndex) {
        if( getService()== getOnlineService() && DEBUG_CALL_SERVER){
            Toast.makeText(mContext, "(getPlantsPerGroup) Calling the server.. ", Toast.LENGTH_SHORT).show();
        }

        return GCD.submit("getPlantsPerGroup", new Callable<ResultPlant>() {
			@Override
			public ResultPlant call() throws Exception {
				// The backend is chosen again when the task runs, so a mode change between
				// submitting and running takes effect.
				return getSearchService().getListPlants(idGroup,pageSize,pageIndex);
			}
		});
	}

	public ListenableFuture<PlantProfileGeneral> getPlantProfileGeneral(final long idPlant){
        if( getService()== getOnlineService() && DEBUG_CALL_SERVER){
            Toast.makeText(mContext, "(getPlantProfileGeneral) Calling the server.. ", Toast.LENGTH_SHORT).show();
        }

        return GCD.submit("getPlantsPerGroup", new Callable<PlantProfileGeneral>() {
			@Override
			public PlantProfileGeneral call() throws Exception {
				// Profile, info and picture reads use the file-based offline service when offline,
				// not SQLite.
				return getService().getPlantProfileGeneral(idPlant);
			}
		});
	}

	public ListenableFuture<Infos> getPlantProfileInfos(final long idPlant) {
        if( getService()== getOnlineService() && DEBUG_CALL_SERVER){
            Toast.makeText(mContext, "(getPlantProfileInfos) Calling the server.. ", Toast.LENGTH_SHORT).show();
        }

        return GCD.submit("getPlantProfileInfos", new Callable<Infos>() {
			@Override
			public Infos call() throws Exception {
				return getService().getPlantProfileInfosFields(idPlant);
			}
		});		
	}

    public ListenableFuture<Pictures> getPlantImages(final long idPlant){
        if( getService()== getOnlineService() && DEBUG_CALL_SERVER){
            Toast.makeText(mContext, "(getPlantImages) Calling the server.. ", Toast.LENGTH_SHORT).show();
        }

        return GCD.submit("getPlantImages", new Callable<Pictures>() {
            @Override
            public Pictures call() throws Exception {
                return getService().getPlantProfileFiles(idPlant);
            }
        });
    }

    /**
     * The search condition is built on the calling thread; a null group leaves the group type
     * unset.
     */
    public ListenableFuture<ResultPlant> searchPlant(final String text, final int pageSize, final int pageIndex, final Short idGroup) {
        if( getService()== getOnlineService() && DEBUG_CALL_SERVER){
            Toast.makeText(mContext, "(searchPlant) Calling the server.. ", Toast.LENGTH_SHORT).show();
        }
        Log.d("ControllerService","searchPlant");
        final ArticleSearchCondidtion articleSearchCondidtion = new ArticleSearchCondidtion();
        if (idGroup!=null) articleSearchCondidtion.setPlantGroupType(idGroup);
        return GCD.submit("searchPlant", new Callable<ResultPlant>() {
            @Override
            public ResultPlant call() throws Exception {
                // Text search, like group listings, uses the SQLite index offline and the online
                // service otherwise.
                return getSearchService().searchPlants(text,pageSize,pageIndex,articleSearchCondidtion);
            }
        });
    }

    /**
     * Reconnecting always targets the online service, whatever the current mode.
     */
    public ListenableFuture<Void> reconnect(){
        return GCD.submit("reconnect", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                getOnlineService().reconnect();
                return null;
            }
        });
    }

    /**
     * Unlike the import, which asks for the URL synchronously, this wraps the same online request
     * in a future for callers on the UI side.
     */
    public ListenableFuture<String> getPackageDownload() {
        return GCD.submit("getPackageDownload", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getOnlineService().getPackageDownload();
            }
        });
    }
}

/*
 * Wraps Android's image content provider to query buckets (folders of images), the images of one
 * bucket, single image records by id, file paths, deletion and a text dump of the table. The
 * constructor first asks the provider which wanted image columns it offers. It stores them in the
 * static MSIMGprojection and in the static height/width flag, and only then creates the two cursor
 * readers that turn rows into MediaStoreBucket and MediaStoreImage objects. Each reader caches
 * column indexes from its first row, so every cursor it reads later must have the same layout.
 * List queries return the light EntityBucket and EntityImage holders, sorted in the direction set
 * by setSortOrder, which is descending by default.
 */
package de.brilaro.android.vfsmediastore2fs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MediaStore {
	/**
	 * The cursor metadata on the image objects
	 */
	private static final String[] PRJ_FILENAME={
			Images.ImageColumns.DATA
	};

	/**
	 * Index order matters: getImageById and getImages read _ID at 0, DATA at 1 and BUCKET_ID at 3.
	 */
	private static final String[] PRJ_IMG = {
			Images.ImageColumns._ID,
			Images.ImageColumns.DATA,
			Images.ImageColumns.DATE_TAKEN,
			Images.ImageColumns.BUCKET_ID };

	/**
	 * getBuckets reads these by index: 0 is the bucket id, 1 the display name, 2 the path of one
	 * image in the group.
	 */
	private static final String[] PRJ_BUCKET = {
			Images.ImageColumns.BUCKET_ID,
			Images.ImageColumns.BUCKET_DISPLAY_NAME,
			Images.ImageColumns.DATA, };

	private static final String CAMERA_STRING = "Camera";
	private static final String DOWNLOAD_STRING = "download";
	/**
	 * Built from the external storage root when the class loads, e.g. root /storage/emulated/0
	 * gives /storage/emulated/0/DCIM/Camera.
	 */
	private static final String CAMERA_BUCKET_NAME =
			(Environment.getExternalStorageDirectory().toString() + "/DCIM/" + CAMERA_STRING);
	private static final String DOWNLOAD_BUCKET_NAME =
			(Environment.getExternalStorageDirectory().toString() + "/" + DOWNLOAD_STRING);
	/**
	 * Computed once with getBucketId, so it follows the storage root seen at class load;
	 * getCameraBucket compares bucket ids against it.
	 */
	public static final int CAMERA_BUCKET_ID = getBucketId(CAMERA_BUCKET_NAME);
	public static final String CAMERA_BUCKET_ID_STR = ""+CAMERA_BUCKET_ID;
	/**
	 * Same lower-cased path hash, applied to the download folder path.
	 */
	public static final int DOWNLOAD_BUCKET_ID = getBucketId(DOWNLOAD_BUCKET_NAME);

	/**
	 * where statement for the images of a given bucket
	 */
	private static final String WHR_BUCKET_ID = Images.ImageColumns.BUCKET_ID
			+ " = ? ";

	/**
	 * The wanted image columns which are available on this device
	 */
	public static String[] MSIMGprojection;

	/**
	 * The uri for all images
	 */
	public final static Uri IMG_URI = Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * One reader of each kind per instance; each keeps the column indexes of the first cursor it
	 * reads.
	 */
	private BucketCursorReader bucketCursorReader;
	private ImageCursorReader imageCursorReader;

	/**
	 * where statement for get file by given _id
	 */
	private static final String WHR_ID = Images.ImageColumns._ID+"=?";

	/**
	 * The image columns which are requested if the device provides them
	 */
	private static final List<String> mWantedImageProjection;

	/**
	 * Set by initColumnNames and true only when the device offers both width and height;
	 * ImageCursorReader checks it before touching those columns. Being static, the most recently
	 * constructed instance decides its value.
	 */
	private static boolean mHasHeightAndWidth;

	/** fetch always a static list for quick access*/
	private static List<String> initWantedProjection(){
		// This order does not decide the query's column order: initColumnNames keeps the
		// provider's order and uses this list only to test membership.
		List<String> wantedProj = new ArrayList<>();
		wantedProj.add( Images.ImageColumns._ID);
	        wantedProj.add( Images.ImageColumns.DATA);
	        wantedProj.add( Images.ImageColumns.DATE_ADDED);
	        wantedProj.add( Images.ImageColumns.DATE_MODIFIED);
	        wantedProj.add( Images.ImageColumns.DATE_TAKEN);
	        wantedProj.add( Images.ImageColumns.DESCRIPTION);
	        wantedProj.add( Images.ImageColumns.DISPLAY_NAME);
	        wantedProj.add( Images.ImageColumns.IS_PRIVATE);
	        wantedProj.add( Images.ImageColumns.LATITUDE);
	        wantedProj.add( Images.ImageColumns.LONGITUDE);
	        wantedProj.add( Images.ImageColumns.MIME_TYPE);
	        wantedProj.add( Images.ImageColumns.MINI_THUMB_MAGIC);
	        wantedProj.add( Images.ImageColumns.ORIENTATION);
	        wantedProj.add( Images.ImageColumns.PICASA_ID);
	        wantedProj.add( Images.ImageColumns.SIZE);
	        wantedProj.add( Images.ImageColumns.TITLE);
	        wantedProj.add( Images.ImageColumns.BUCKET_DISPLAY_NAME);
	        wantedProj.add( Images.ImageColumns.BUCKET_ID);
	       wantedProj.add(Images.ImageColumns.WIDTH);
	       wantedProj.add(Images.ImageColumns.HEIGHT);

		       return wantedProj;
	}
	static {
		// Runs at class initialisation, before any constructor calls initColumnNames, which checks
		// columns against this list.
		mWantedImageProjection = initWantedProjection();

	}

	/**
	 * Turns the single aggregated row from getMediaStoreBucket into a MediaStoreBucket; it needs
	 * the columns bucket_id, _id, datetaken, bucket_display_name and the count alias anzahl.
	 */
	private static class BucketCursorReader {
		int cID, cName, cId_lastPhoto,cDate_lastPhoto,cPhotoCount;
		private boolean initDone;
		private void init(Cursor cursor) {
			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a
			// projection without the anzahl alias fails here.
			cID = cursor.getColumnIndexOrThrow("bucket_id");
			cId_lastPhoto= cursor.getColumnIndexOrThrow("_id");
			cDate_lastPhoto= cursor.getColumnIndexOrThrow("datetaken");
			cName = cursor.getColumnIndexOrThrow("bucket_display_name");
			cPhotoCount= cursor.getColumnIndexOrThrow("anzahl");

		}
		public MediaStoreBucket read(Cursor cursor) {
			// Indexes are looked up once and reused for every later cursor, which must therefore
			// have the same column layout.
			if (!initDone) {
				init(cursor);
				initDone = true;
			}
			MediaStoreBucket bucket = new MediaStoreBucket();
			bucket.displayName = cursor.getString(cName);
			bucket.entries = cursor.getInt(cPhotoCount);
			bucket.id = cursor.getString(cID);
			// datetaken is taken as milliseconds since the epoch to build the Date.
			bucket.lastImageDate = new Date(cursor.getLong(cDate_lastPhoto));
			bucket.lastImageId= cursor.getLong(cId_lastPhoto);

			return bucket;
		}
	}

	/**
	 * Maps one row of a query made with MSIMGprojection to a MediaStoreImage, caching column
	 * indexes on first use like the bucket reader.
	 */
	private static class ImageCursorReader {
		int c_ID, cDATA, cDATE_ADDED, cDATE_MODIFIED, cDATE_TAKEN,
				cDESCRIPTION,
				cDISPLAY_NAME, cIS_PRIVATE, cLATITUDE, cLONGITUDE, cMIME_TYPE,
				cMINI_THUMB_MAGIC, cORIENTATION, cPICASA_ID, cSIZE, cTITLE,
				cBUCKET_DISPLAY_NAME, cBUCKET_ID, cWIDTH,cHEIGHT;

		private boolean initDone;

		private void init(Cursor cursor) {
			c_ID = cursor.getColumnIndexOrThrow(Images.ImageColumns._ID);
			cDATA = cursor.getColumnIndexOrThrow(Images.ImageColumns.DATA);

			cDATE_ADDED = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.DATE_ADDED);
			cDATE_MODIFIED = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.DATE_MODIFIED);
			cDATE_TAKEN = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.DATE_TAKEN);
			cDESCRIPTION = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.DESCRIPTION);

			cDISPLAY_NAME = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.DISPLAY_NAME);
			cIS_PRIVATE = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.IS_PRIVATE);

			cLATITUDE = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.LATITUDE);

			cLONGITUDE = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.LONGITUDE);
			cMIME_TYPE = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.MIME_TYPE);
			cMINI_THUMB_MAGIC = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.MINI_THUMB_MAGIC);
			cORIENTATION = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.ORIENTATION);
			cPICASA_ID = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.PICASA_ID);
			cSIZE = cursor.getColumnIndexOrThrow(Images.ImageColumns.SIZE);
			cTITLE = cursor.getColumnIndexOrThrow(Images.ImageColumns.TITLE);

			cBUCKET_DISPLAY_NAME = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_DISPLAY_NAME);
			cBUCKET_ID = cursor
					.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_ID);

			// Width and height are looked up only when initColumnNames saw both columns; otherwise
			// their indexes stay 0 and are not read.
			if(mHasHeightAndWidth) {
				cWIDTH=cursor
						.getColumnIndexOrThrow(Images.ImageColumns.WIDTH);
				cHEIGHT=cursor
						.getColumnIndexOrThrow(Images.ImageColumns.HEIGHT);
			}

		}

		public MediaStoreImage read(Cursor cursor) {
			if (!initDone) {
				init(cursor);
				initDone = true;
			}
			MediaStoreImage img = new MediaStoreImage();
			img.id = cursor.getLong(c_ID);
			img.data = cursor.getString(cDATA);
			img.dateAdded = cursor.getLong(cDATE_ADDED);
			img.dateModified = cursor.getLong(cDATE_MODIFIED);
			img.dateTaken = cursor.getLong(cDATE_TAKEN);
			img.description = cursor.getString(cDESCRIPTION);
			img.displayName = cursor.getString(cDISPLAY_NAME);
			img.isPrivate = cursor.getInt(cIS_PRIVATE);
			img.latitude = cursor.getDouble(cLATITUDE);
			img.longitude = cursor.getDouble(cLONGITUDE);
			img.mimeType = cursor.getString(cMIME_TYPE);
			img.miniThumbMagic = cursor.getInt(cMINI_THUMB_MAGIC);
			img.orientation = cursor.getInt(cORIENTATION);
			img.size = cursor.getLong(cSIZE);
			img.title = cursor.getString(cTITLE);
			img.bucketDisplayName = cursor.getString(cBUCKET_DISPLAY_NAME);
			img.bucketId = cursor.getString(cBUCKET_ID);
			img.picasaId = cursor.getString(cPICASA_ID);
			// Without those columns, width and height keep their default of 0 in the object.
			if(mHasHeightAndWidth) {
				img.width = cursor.getInt(cWIDTH);
				img.height= cursor.getInt(cHEIGHT);
			}
			// Falls back to the last path segment when the provider gives no display name, e.g.
			// data /sdcard/DCIM/Camera/a.jpg gives a.jpg.
			if (img.displayName == null && img.data != null) {
				img.displayName = new File(img.data).getName();
			}

			return img;
		}
	}

	private Context mContext;

	// Variable for changing sort order
	private String mDefaultOrder;

	/**
	 * The column probe must run before the readers are used, because ImageCursorReader reads the
	 * flag it sets; each construction also replaces the shared static projection.
	 */
	public MediaStore(Context context) {
		this.mContext = context;
		// set default to descending
		setSortOrder(Order.DESC);
		MSIMGprojection = initColumnNames();
		bucketCursorReader = new BucketCursorReader();
		imageCursorReader = new ImageCursorReader();
	}



	/**
	 * Asks the provider for its column names only, and keeps those that also appear in the wanted
	 * list, in the provider's column order.
	 */
	private String[] initColumnNames() {
		List<String> columnLists = new ArrayList<String>(); // the wanted columns
															// which are available

		// Get all columns of the table via cursor
		ContentResolver cr = mContext.getContentResolver();
		Cursor cur;

		// no row matches, only the column names are needed
		String selection = Images.Media._ID + "=-1";
		// A null projection returns every column, so getColumnNames lists everything the table
		// offers.
		cur = cr.query(IMG_URI, null, selection, null, null);
		try {

			String[] colNames = cur.getColumnNames();
			List<String> neededColumn = Arrays.asList(colNames);

			for (String col : neededColumn) {
				if (mWantedImageProjection.contains(col)) {
					columnLists.add(col);
				}
			}
		} finally {
			if(cur!=null){
				cur.close();
			}
		}

		//Avoid getColIndexThrow due to miss between column and projection!
		if( columnLists.contains(Images.ImageColumns.HEIGHT) && columnLists.contains(Images.ImageColumns.WIDTH)){
			mHasHeightAndWidth =true;
					}else{
			mHasHeightAndWidth =false;
		}

		return columnLists.toArray(new String[0]); // toArray creates and fills
													// the array
	}

	/**
	 * Stores a suffix with a leading space that getBuckets and getImages append to their ORDER BY,
	 * e.g. DESC turns datetaken into datetaken DESC; it affects only queries made afterwards.
	 */
	public void setSortOrder(Order order) {
		switch (order) {
			case ASC:
				this.mDefaultOrder = " ASC";
				break;
			case DESC:
				this.mDefaultOrder = " DESC";
				break;
			default:
				// Any other value leaves the previous direction in place.
				break;
		}
	}
	
	/**
	 * heavy weight, returns bucket including information about it.
	 * @param bucketId
	 * @return the bucket or null if it was not found or has no entries
	 */
	public MediaStoreBucket getMediaStoreBucket(long bucketId){
		MediaStoreBucket bucket=null;
		// The COUNT aggregate collapses all matching rows into one row, and its alias anzahl is
		// the column BucketCursorReader expects; the bare _id and date columns take their values
		// from one of the matching rows.
		String[] PROJECTION_BUCKET = {Images.ImageColumns.BUCKET_ID, Images.ImageColumns.BUCKET_DISPLAY_NAME, Images.ImageColumns.DATE_TAKEN, Images.ImageColumns._ID, "COUNT(" + Images.ImageColumns._ID + ") AS anzahl"};
        // The numeric id is written straight into the clause, e.g. 123 gives bucket_id=123.
        String WHERE = Images.ImageColumns.BUCKET_ID +"="+ bucketId;
        Uri images = Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(images, PROJECTION_BUCKET, WHERE, null, null);
        try {
			// An aggregate query without GROUP BY still returns one row when nothing matches, with
			// a count of 0, which the check below turns into null.
			if (cur.moveToFirst()) {
				bucket=bucketCursorReader.read(cur);
				if(bucket.getEntries()==0){
					bucket=null;
				}
			}
		} finally {
			cur.close();
		}
        return bucket;
	}

	/**
	 * Returns the full record for one image id using the probed projection, or null when the id is
	 * unknown or no cursor comes back.
	 */
	public MediaStoreImage getMediaStoreImage(long imageId) {
		MediaStoreImage img = null;
		Uri images = Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = mContext.getContentResolver().query(images,
				MSIMGprojection, WHR_ID, new String[] { Long.toString(imageId) }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					img = imageCursorReader.read(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return img;
	}

	/**
	 * Walks the rows for this id and returns the first whose path exists on disk, or null if none
	 * does.
	 */
	public File getFileByImageId(long id) {
		Cursor cur = mContext.getContentResolver().query(IMG_URI,
				PRJ_FILENAME,
				WHR_ID,
				new String[]{Long.toString(id)},
				null);
		try {
			if (cur.moveToFirst()) {
				do {
					File f = new File(cur.getString(0));
					if (f.exists()) {
						return f;
					}
				}while(cur.moveToNext());
			}
		} finally {
			cur.close();
		}
		return null;
	}

	/**
	 * Reads path and bucket id at their positions in PRJ_IMG; returns null when no row matches.
	 */
	public EntityImage getImageById(long id) {
		Cursor cursor = mContext.getContentResolver().query(IMG_URI, PRJ_IMG,
				WHR_ID,
				new String[] { Long.toString(id) }, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String path = cursor.getString(1);
					long bucket = cursor.getLong(3);
					return new EntityImage(id, path, bucket);
				}
			} finally {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Deletes a media file from the media store.
	 *
	 * @param imgId
	 *            The ID of the media file to delete.
	 * @return <code>true</code> if the specified image file has been deleted
	 *         from the media store, <code>false</code> otherwise.
	 */
	public boolean deleteImageMediaFile(final long imgId) {
		// Appending the id to the content URI targets that single row, so no selection is passed.
		final Uri uri = ContentUris.withAppendedId(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				imgId);
		return mContext.getContentResolver().delete(uri, null, null) > 0;
	}

	/**
	 * Returns every image id in the provider's order, or an empty list when the table has no rows.
	 */
	public List<Long> getAllImageIds() {
		Cursor cur = mContext.getContentResolver().query(IMG_URI,
				new String[] { Images.ImageColumns._ID },
				null,
				null,
				null);
		ArrayList<Long> res = new ArrayList<>();
		try {
			if (cur.moveToFirst()) {
				do{
					res.add(cur.getLong(0));
				} while(cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		return res;
	}

	/**
	 * Builds a semicolon-separated text: first a header of column names, then one line per row,
	 * with each value followed by ';'. With no rows the result is empty, without even the header.
	 */
	public String dumpDatabase(){
		StringBuilder sb = new StringBuilder();
		Cursor cur = mContext.getContentResolver().query(IMG_URI,
				null,
				null,
				null,
				null);
		try{
		if(cur.moveToFirst()){
			for(int i=0;i<cur.getColumnCount();i++) {
				String name = cur.getColumnName(i);
				sb.append(name).append(";");
			}
			sb.append("\n");
			do{
				for(int i=0;i<cur.getColumnCount();i++) {
					sb.append(cur.getString(i)).append(";");
				}
				sb.append("\n");
			}while(cur.moveToNext());
		}
		}finally{
			cur.close();
		}
		return sb.toString();
	}

	/**
	 * Lists one entry per bucket, sorted by display name case-insensitively in the current
	 * direction.
	 */
	public List<EntityBucket> getBuckets() {
		ArrayList<EntityBucket> res = new ArrayList<>();

		// Relies on the provider wrapping the selection in parentheses, so the query reads WHERE
		// (1) GROUP BY (bucket_id ) and yields one row per bucket.
		final String BUCKET_GROUP_BY = "1) GROUP BY (" +
				Images.ImageColumns.BUCKET_ID + " ";

		final String BUCKET_ORDER_BY = Images.ImageColumns.BUCKET_DISPLAY_NAME
				+ " COLLATE NOCASE" + mDefaultOrder;

		Cursor cur = mContext.getContentResolver().query(
				IMG_URI,
				PRJ_BUCKET,
				BUCKET_GROUP_BY,
				null,
				BUCKET_ORDER_BY);
		try {
			if (cur.moveToFirst()) {
				do {
					// Rows with bucket id 0 or an empty path are skipped; continue still evaluates
					// the moveToNext condition, so the loop advances.
					long id = cur.getLong(0);
					if(id == 0){
						continue;
					}

					final String name = cur.getString(1);
					String path = cur.getString(2);
					if(path == null || path.length() == 0){
						continue;
					}
					// DATA holds one image's file path. When its last segment differs from the
					// bucket name the parent folder is used, e.g. /sdcard/DCIM/Camera/a.jpg with
					// name Camera gives /sdcard/DCIM/Camera; a path that already ends in the name
					// is kept.
					File f = new File(path);
					if(!f.getName().equals(name)){
						path = f.getParent();
					}
					res.add(new EntityBucket(id, name, path));
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
		return res;
	}

	/**
	 * A bucket named Camera becomes a fallback but the search goes on; the first bucket whose id
	 * matches CAMERA_BUCKET_ID replaces it and ends the loop. Returns null when neither test
	 * matches.
	 */
	public EntityBucket getCameraBucket(){
		EntityBucket res = null;
		final List<EntityBucket> buckets = getBuckets();
		for(EntityBucket bucket : buckets){
			if(bucket.getName().equals(CAMERA_STRING)){
				res = bucket;
			}
			// The cast keeps the low 32 bits of the long id so it compares with the int hash in
			// CAMERA_BUCKET_ID.
			if((int)bucket.getId() == CAMERA_BUCKET_ID){
				res = bucket;
				break;
			}
		}
		return res;
	}

	

	/**
	 * Returns the images of one bucket sorted by date taken, or null when the query gives no
	 * cursor; the bucket id is passed as a selection argument.
	 */
	public List<EntityImage> getImages(long bucket) {
		ArrayList<EntityImage> res = new ArrayList<>();
		Cursor cursor = mContext.getContentResolver().query(IMG_URI,
				PRJ_IMG,
				WHR_BUCKET_ID,
				new String[] { Long.toString(bucket) },
				Images.ImageColumns.DATE_TAKEN
						+ mDefaultOrder);
		if (cursor == null) {
			return null;
		}
		try {

			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					String path = cursor.getString(1);
					// Drops rows with an empty path or a non-positive id; continue jumps to the
					// moveToNext condition, so iteration goes on.
					if(path == null || path.length()==0 || id<=0){
						continue; // only valid medias;
					}
					// Stores the requested bucket id rather than reading column 3.
					res.add(new EntityImage(id, path, bucket));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	/**
	 * Hash of the lower-cased path in the default locale, e.g. /sdcard/DCIM/Camera and
	 * /SDCARD/dcim/camera give the same id.
	 */
	public static int getBucketId(String bucketPath) {
		return bucketPath.toLowerCase().hashCode();
	}

	/**
	 * Immutable holder of an image id, its file path and the bucket it was queried for; only this
	 * package can create one.
	 */
	public static final class EntityImage{
		private final long bucketId;
		private final String filename;
		private final long id;

		EntityImage(long id, String filename, long bucketId) {
			this.id = id;
			this.filename = filename;
			this.bucketId = bucketId;
		}

		public long getId() {
			return id;
		}

		public String getFilename() {
			return filename;
		}

		public long getBucketId() {
			return bucketId;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("EntityImage{");
			sb.append("id=").append(id);
			sb.append(", filename='").append(filename).append('\'');
			sb.append(", bucketId=").append(bucketId);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Immutable holder of a bucket id, display name and folder path as derived in getBuckets.
	 */
	public static final class EntityBucket {
		private final long id;
		private final String name;
		private final String path;

		EntityBucket(long id, String name, String path) {
			this.id = id;
			this.name = name;
			this.path = path;
		}


		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}


		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("EntityBucket{");
			sb.append("id=").append(id);
			sb.append(", name='").append(name).append('\'');
			sb.append(", path='").append(path).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}
}

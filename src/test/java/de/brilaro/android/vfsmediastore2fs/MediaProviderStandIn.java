/*
 * Backs the media store tests with a ContentProvider on an in-memory SQLite images table,
 * registered under the authority "media". install registers it and drops VFSMediaStore's static
 * instance, so the next getInstance builds fresh over this provider. addImage inserts through a
 * ContentResolver on MediaStore.IMG_URI. query, delete and update use the caller's selection for
 * the table URI and an _id clause for item URIs. Insert and delete notify observers, so code
 * watching the media store can reload.
 */
package de.brilaro.android.vfsmediastore2fs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's media provider in the tests: the images table of the external volume
 * in an SQLite database, queried as the provider does (the selection in parentheses).
 */
public class MediaProviderStandIn extends ContentProvider
{
	/**
	 * Columns of the images table besides _id. All are declared without a type except BUCKET_ID,
	 * which is TEXT.
	 */
	private static final String[]	COLUMNS	= {ImageColumns.DATA, ImageColumns.DATE_ADDED, ImageColumns.DATE_MODIFIED,
			ImageColumns.DATE_TAKEN, ImageColumns.DESCRIPTION, ImageColumns.DISPLAY_NAME, ImageColumns.IS_PRIVATE,
			ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.MIME_TYPE, ImageColumns.MINI_THUMB_MAGIC,
			ImageColumns.ORIENTATION, ImageColumns.PICASA_ID, ImageColumns.SIZE, ImageColumns.TITLE,
			ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.BUCKET_ID, ImageColumns.WIDTH, ImageColumns.HEIGHT};

	private SQLiteDatabase			mDb;

	/** registers the provider and forgets the media store file system of earlier tests */
	public static void install()
	{
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		// Without this reset, a VFSMediaStore built in an earlier test would stay bound to that
		// test's provider and data.
		ReflectionHelpers.setStaticField(VFSMediaStore.class, "sInstance", null);
	}

	/** a row for the image file, in the bucket of its folder */
	public static long addImage(ContentResolver cr, File image, String bucketName, long dateTaken, int w, int h)
	{
		ContentValues v = new ContentValues();
		v.put(ImageColumns.DATA, image.getAbsolutePath());
		v.put(ImageColumns.DATE_TAKEN, dateTaken);
		v.put(ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
		// The bucket id comes from the parent folder's path, so images in one folder share a
		// bucket. Columns not put here stay NULL.
		v.put(ImageColumns.BUCKET_ID, MediaStore.getBucketId(image.getParent()));
		v.put(ImageColumns.WIDTH, w);
		v.put(ImageColumns.HEIGHT, h);
		// parseId reads back the row id that insert appended to the table URI.
		return ContentUris.parseId(cr.insert(MediaStore.IMG_URI, v));
	}

	@Override
	public boolean onCreate()
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String c : COLUMNS)
			sql.append(", ").append(c).append(c.equals(ImageColumns.BUCKET_ID) ? " TEXT" : "");
		// A null path gives an in-memory database, so each provider instance starts with an empty
		// table.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL(sql.append(")").toString());
		return true;
	}

	private static String idWhere(Uri uri, String selection)
	{
		// The table URI keeps the caller's selection; any other URI is taken as an item URI, and
		// its last segment becomes the clause. For example, ".../images/media/7" gives "_id=7",
		// and the caller's selection is dropped.
		return uri.equals(MediaStore.IMG_URI) ? selection : "_id=" + ContentUris.parseId(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("images");
		return qb.query(mDb, projection, idWhere(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri res = ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return res;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Selection args go only with the table URI, because the _id clause built for an item URI
		// has no placeholders.
		int n = mDb.delete("images", idWhere(uri, selection), uri.equals(MediaStore.IMG_URI) ? selectionArgs : null);
		// The table URI is notified even when one item is deleted, so observers of the whole table
		// see the removal.
		getContext().getContentResolver().notifyChange(MediaStore.IMG_URI, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Unlike insert and delete, an update sends no change notification.
		return mDb.update("images", values, idWhere(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		// Every URI reports the JPEG type, whatever row it names.
		return "image/jpeg";
	}
}

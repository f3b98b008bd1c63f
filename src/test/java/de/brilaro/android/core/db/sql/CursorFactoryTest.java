/*
 * Checks that CursorFactory's keyed pool opens one media-store cursor per bucket URI, sorted
 * newest first, hands the same cursor out again while it is open and replaces it once it is
 * closed. The Images provider, registered under the media store authority, records each query's
 * selection, first argument and sort order, so the test can compare the exact query the pool sent.
 */
package de.brilaro.android.core.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.brilaro.android.core.ui.model.Order;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.test.AndroidHostTest;
import de.brilaro.vfs.VFSURI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CursorFactoryTest extends AndroidHostTest
{
	/** The device's media store as the host lacks it: it answers each query with an empty cursor and notes it. */
	public static class Images extends ContentProvider
	{
		/**
		 * Static so the test can read what the provider instance built by Robolectric recorded; it
		 * is never cleared, so its contents hold only for a single test.
		 */
		static final List<String>	sQueries	= new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Expects at least one selection argument; the pool's query passes the bucket id as
			// its only argument.
			sQueries.add(selection + " " + args[0] + " " + order);
			return new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Test
	public void poolsOneCursorPerBucketNewestFirst() throws Exception
	{
		Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
		KeyedObjectPool<VFSURI, Cursor> pool = new CursorFactory().createPool(2, RuntimeEnvironment.getApplication(), Order.DESC);
		VFSURI bucket = VFSURI.create("media", "42");
		Cursor c = pool.borrowObject(bucket);
		// The second part of the bucket URI, 42, becomes the single argument of a BUCKET_ID=?
		// selection, and Order.DESC becomes a DATE_TAKEN DESC sort.
		assertEquals(List.of(MediaStore.Images.ImageColumns.BUCKET_ID + "=? 42 " + MediaStore.Images.Media.DATE_TAKEN + " DESC"),
				Images.sQueries);
		pool.returnObject(bucket, c);
		// A returned cursor that is still open is handed out again instead of being queried anew.
		assertSame(c, pool.borrowObject(bucket));
		pool.returnObject(bucket, c);
		// a closed cursor fails validation and is replaced
		c.close();
		assertNotSame(c, pool.borrowObject(bucket));
	}
}

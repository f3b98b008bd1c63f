/*
 * Builds a keyed pool of MediaStore image cursors, one key per VFSURI. createPool wires a
 * KeyedCursorFactory into a GenericKeyedObjectPool. The factory queries the image bucket named by
 * each key's path, and a static counter goes up on each make and down on each destroy, so
 * validation can reject cursors once too many exist.
 */
package de.brilaro.android.core.db.sql;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.brilaro.android.core.ui.model.Order;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.core.pool.KeyedPoolableObjectFactory;
import de.brilaro.core.pool.internal.GenericKeyedObjectPool;
import de.brilaro.vfs.VFSURI;

/**
 * This is the factory for creating Cursor objects.
 */
public class CursorFactory {

    public KeyedObjectPool<VFSURI, Cursor> createPool(int cursorPoolsize, Context ctx, Order order) {

        int maxIdle = cursorPoolsize;
        int maxActive = cursorPoolsize;
        int maxTotal = maxActive;

        // weitere parameter nicht verändern

        GenericKeyedObjectPool<VFSURI, Cursor> pool = new GenericKeyedObjectPool<VFSURI, Cursor>(
                new KeyedCursorFactory(ctx, cursorPoolsize, order),
                -1,
                (byte) 1,
                -1L, maxIdle,
                maxTotal,
                0,
                true,
                true,
                60000L,
                -1,
                120000L,
                true,
                true);

        return pool;
    }

    public static class KeyedCursorFactory implements KeyedPoolableObjectFactory<VFSURI, Cursor> {

        private Context mContext;
        private String mOrder;
        /**
         * Static, so it is shared by every KeyedCursorFactory instance and counts cursors made and
         * not yet destroyed across all pools.
         */
        private static int counter = 0;
        private int mMaxCursors;
        private final static Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        public KeyedCursorFactory(Context ctx, int maxCursors, Order order) {
            mContext = ctx;
            // Allows 50 cursors beyond the pool size before validation fails, so a pool size of 10
            // gives a limit of 60.
            mMaxCursors = maxCursors + 50;
            if (order != null) {
                // When order is null, mOrder stays null and queries carry no sort clause.
                mOrder = (order == Order.ASC) ? " ASC" : " DESC";
            }
        }

        @Override
        public Cursor makeObject(VFSURI key) throws Exception {
            counter++;
            String bucketId = key.getPathStripSlashes();
            String order = null;
            if (mOrder != null) {
                order = MediaStore.Images.Media.DATE_TAKEN + mOrder;
            }

            // Selects external images whose BUCKET_ID equals the key path, passed as a bound
            // argument, sorted by DATE_TAKEN when an order was given.
            Cursor cur = mContext.getContentResolver().query(images, de.brilaro.android.vfsmediastore2fs.MediaStore.MSIMGprojection, MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[]{bucketId}, order);
            return cur;
        }

        @Override
        public void destroyObject(VFSURI key, Cursor obj) throws Exception {
            counter--;
            obj.close();
        }

        @Override
        public boolean validateObject(VFSURI key, Cursor obj) {
            // Fails once the shared count passes the limit: with pool size 10, the 61st live
            // cursor makes every validation fail until some are destroyed.
            return obj != null && !obj.isClosed() && counter <= mMaxCursors;
        }

        @Override
        public void activateObject(VFSURI key, Cursor obj) throws Exception {
        }

        @Override
        public void passivateObject(VFSURI key, Cursor obj) throws Exception {
        }

    }
}

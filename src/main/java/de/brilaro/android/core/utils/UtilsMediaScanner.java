/*
 * Keeps the system media index in step with files the app writes or deletes. add hands absolute
 * paths to MediaScannerConnection for scanning. remove looks each file up by path in the external
 * images table and deletes its row. scanAllImages asks platforms below API 19 to rescan external
 * storage through a mount broadcast.
 */
package de.brilaro.android.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.android.core.api.API;

import java.io.File;

public class UtilsMediaScanner {
    public static void add(Context context, File... files) {
        if (files == null) {
            // A null array is ignored, but a null element inside it throws at getAbsolutePath.
            return;
        }

        String[] filePath = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            filePath[i] = files[i].getAbsolutePath();
        }
        // Uses the application context rather than the caller's. Null MIME types and no completion
        // callback are passed.
        MediaScannerConnection.scanFile(context.getApplicationContext(), filePath, null, null);
    }

    public static boolean remove(Context mContext, File... files) {
        boolean result = true;
        // Every file is tried even after a failure. The result is true only if all removals
        // succeed, and true for an empty array.
        for (File file : files) {
            if (!remove(mContext, file)) {
                result = false;
            }
        }
        return result;
    }

    public static boolean remove(Context mContext, File f) {
        ContentResolver cr = mContext.getContentResolver();

        String[] retCol = {MediaStore.Images.Media._ID};

        // Matches rows whose DATA column equals the absolute path exactly, so another spelling of
        // the same path finds nothing.
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                retCol, MediaStore.Images.Media.DATA + "=?", new String[]{f.getAbsolutePath()},
                null);

        boolean result = false;
        if (cur != null && cur.getCount() != 0) {
            cur.moveToFirst();
            // Only the first matching row is deleted; further rows with the same path remain.
            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
            cur.close();
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            // True only when the resolver reports at least one deleted row. A null or empty cursor
            // leaves the result false.
            result = cr.delete(uri, null, null) > 0;
        } else if (cur != null) {
            cur.close();
        }

        return result;
    }

    /**
     * Scans all available images and adds/overwrites the directories. This may
     * take a little while and should be done concurrently. Only done below API level 19.
     */
    public static void scanAllImages(Context context) {

        // On API 19 and above nothing is sent, and any exception from sendBroadcast is swallowed.
        if (API.SDK_CURRENT < 19) {
            try {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } catch (Exception e) {
                // ignore
            }
        }

    }
}

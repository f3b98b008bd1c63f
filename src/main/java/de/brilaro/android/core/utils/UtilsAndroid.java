package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * That class contains several helper methods for interaction with the
 * android environment.
 */
public class UtilsAndroid {

    /**
     * Replaces the contents of the given file with the raw resource with the
     * given id.
     *
     * @param res  Android resources
     * @param rid  Android resource id
     * @param dest Target file.
     * @throws IOException
     */
    public static void copyResourceToFile(Resources res, int rid, File dest)
            throws IOException {
        copyResourceToFile(res, rid, dest, false);
    }

    /**
     * Replaces the contents of the given file with the raw resource with the
     * given id.
     *
     * @param res     Android resources
     * @param rid     Android resource id
     * @param dest    Target file.
     * @param ungzip set to true to unzip the ressource
     * @throws IOException
     */
    public static void copyResourceToFile(Resources res, int rid, File dest,
                                          boolean ungzip) throws IOException {
        InputStream in = res.openRawResource(rid);
        if (ungzip) {
            in = new GZIPInputStream(in);
        }
        // Opening the stream truncates an existing file, so its old contents are gone even if the
        // copy later fails.
        FileOutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[4096];
            int len;
            // Copies in 4096 byte chunks until read() reports the end of the stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Convenient access to getString(). This formates the string with the given arguments.
     */
    public static String getRString(View v, int resId, Object... args) {
        return getRString(v.getResources(), resId, args);
    }

    /**
     * Convenient access to getString(). This formates the string with the given arguments.
     */
    public static String getRString(Context c, int resId, Object... args) {
        return getRString(c.getResources(), resId, args);

    }

    /**
     * Convenient access to getString(). This formates the string with the given arguments.
     */
    public static String getRString(Resources r, int resId, Object... args) {
        String s;
        String template;
        // Without arguments the template is returned unformatted, so a '%' in it stays literal and
        // needs no escaping.
        if (args == null || args.length == 0) {
            s = r.getString(resId);
        } else {
            template = r.getString(resId);
            // Uses the default locale. For example, the template "%d files" with argument 3 gives
            // "3 files".
            s = String.format(template, args);
        }

        return s;

    }
}

package de.brilaro.android.core.io;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Closing helpers for finally blocks: null-safe, and they never throw.
 */
public class SecureFinally {

    public static void InputStream_close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // nothing to do in a finally block
            }
        }
    }

    /**
     * Flushes, syncs the file to the device and closes it.
     */
    public static void FileOutputStream_flushSyncClose(FileOutputStream out) {
        if (out != null) {
            try {
                out.flush();
                out.getFD().sync();
            } catch (Exception e) {
                // still close below
            }
            try {
                out.close();
            } catch (Exception e) {
                // nothing to do in a finally block
            }
        }
    }
}

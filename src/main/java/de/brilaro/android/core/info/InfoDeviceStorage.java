/*
 * When gatherInformation runs, measures total, used and free bytes of the data directory and the
 * primary external storage directory with StatFs. Free space is reported in whole mebibytes per
 * storage item.
 */
package de.brilaro.android.core.info;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class InfoDeviceStorage extends Info {

    public static class StorageInfo {
        public String path;
        public long size;
        public long free;
        public long used;
    }

    private StorageInfo internalMemory;
    private StorageInfo firstExternalMemory;

    public InfoDeviceStorage() {
        super(12);
    }

    @Override
    public Object getSuccesValue(Item key) {
        // Both fields are null until gatherInformation has run, so an earlier call throws
        // NullPointerException. The division truncates: 1,610,613,000 free bytes give 1536.
        // Unknown items give 0, and every result is boxed as a Long.
        long value;
        switch (key) {
            case Storage_FREE_SPACE_INTERN:
                value = internalMemory.free / 1024 / 1024;
                break;
            case Storage_FREE_SPACE_EXTERN:
                value = firstExternalMemory.free / 1024 / 1024;
                break;
            case Storage_FREE_SPACE_ALL:
                value = (internalMemory.free + firstExternalMemory.free) / 1024 / 1024;
                break;
            default:
                value = 0;
        }
       return value;
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        internalMemory=getStatFS(Environment.getDataDirectory());
        firstExternalMemory=getStatFS(Environment.getExternalStorageDirectory());
        listener.onDone();
    }

    private StorageInfo getStatFS(File path) {
        StatFs sdcard=new StatFs(path.getPath());
        StorageInfo si=new StorageInfo();
        si.path=path.getAbsolutePath();
        // Casting to long before multiplying avoids int overflow: 4096-byte blocks times 2,000,000
        // blocks is 8,192,000,000, beyond the int range.
        si.size=((long)sdcard.getBlockSize()*(long)sdcard.getBlockCount());
        si.used=((long)sdcard.getBlockSize()*(long)(sdcard.getBlockCount()-sdcard.getFreeBlocks()));
        si.free=((long)sdcard.getBlockSize()*(long)sdcard.getFreeBlocks());
        return si;
    }

    public StorageInfo getInternalMemory() {
        return internalMemory;
    }

    public StorageInfo getFirstExternalMemory() {
        return firstExternalMemory;
    }
}

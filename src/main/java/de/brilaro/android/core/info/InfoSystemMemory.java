/*
 * Takes a snapshot of system memory when gatherInformation runs, then reports the listener as
 * done. The snapshot combines the ActivityManager's MemoryInfo with the key/value lines of
 * /proc/meminfo. The getters only read that snapshot, so they need a finished gather first.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * System-wide memory: the ActivityManager's MemoryInfo plus the lines of /proc/meminfo.
 */
public class InfoSystemMemory extends Info {

    private Context mContext;
    private ActivityManager.MemoryInfo mMemoryInfo;
    /**
     * LinkedHashMap keeps the file's line order; another gather overwrites the same keys and does
     * not clear the old ones.
     */
    private Map<String, String> mMemInfo = new LinkedHashMap<String, String>();

    public InfoSystemMemory(Context ctx) {
        super(TYPE_SYSTEM_MEMORY);
        this.mContext = ctx;
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mMemoryInfo);
        // "MemTotal:  2048000 kB" gives MemTotal -> "2048000 kB"
        try {
            BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    int idx = line.indexOf(':');
                    // Lines with no colon, or with a colon in the first position, are skipped.
                    if (idx > 0) {
                        mMemInfo.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        l.onDone();
    }

    /**
     * These getters read mMemoryInfo, which is null until gatherInformation has run, so an earlier
     * call throws a NullPointerException.
     */
    public long getAvailMem() {
        return mMemoryInfo.availMem;
    }

    public long getTotalMem() {
        return mMemoryInfo.totalMem;
    }

    public long getThreshold() {
        return mMemoryInfo.threshold;
    }

    public boolean isLowMemory() {
        return mMemoryInfo.lowMemory;
    }

    public Map<String, String> getMemInfo() {
        return mMemInfo;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }
}

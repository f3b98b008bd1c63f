/*
 * Reads the device memory snapshot and this app's heap size classes from ActivityManager in one
 * synchronous pass, then calls onDone, after which the getters return the stored values.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;

import de.brilaro.android.core.api.API;

public class InfoApplicationMemory extends Info {

    private ActivityManager.MemoryInfo mMemoryInfo;
    private Context    mContext;
    /**
     * Both classes are in megabytes, as ActivityManager reports them. The large class is only read
     * from API level 11, so it stays 0 on older levels.
     */
    private int        mMemoryClass;
    private int        mMemoryLargeClass;

    public InfoApplicationMemory(Context ctx) {
        // Shares TYPE_APPLCIATION with InfoApplication, so getName gives both the same label.
        super(TYPE_APPLCIATION);
        this.mContext = ctx;
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mMemoryInfo);
        mMemoryClass = activityManager.getMemoryClass();
        if (API.SDK_CURRENT >= 11) {
            mMemoryLargeClass = activityManager.getLargeMemoryClass();
        }
        l.onDone();
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        return mMemoryInfo;
    }

    public int getMemoryClass() {
        return mMemoryClass;
    }

    public int getMemoryLargeClass() {
        return mMemoryLargeClass;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }

}

/*
 * Fetches the lists of installed packages and installed applications from PackageManager in one
 * synchronous pass, keeps them for the getters and calls onDone.
 */
package de.brilaro.android.core.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class InfoApplications extends Info {

    private Context                   mContext;
    private List<PackageInfo>         mPackages;
    private List<ApplicationInfo>     mApplicationInfo;

    public InfoApplications(final Context ctx) {
        super(TYPE_APPLICATIONS);
        this.mContext = ctx;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        PackageManager pm = mContext.getPackageManager();
        // Both queries pass the same flags value, and the lists reflect what was installed when
        // gathering ran.
        mPackages = pm.getInstalledPackages(572996);
        mApplicationInfo = pm.getInstalledApplications(572996);
        l.onDone();
    }

    public List<PackageInfo> getPackages() {
        return mPackages;
    }

    public List<ApplicationInfo> getApplicationInfo() {
        return mApplicationInfo;
    }

}

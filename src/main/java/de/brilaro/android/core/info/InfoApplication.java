/*
 * Collects facts about the running app and screen in a single synchronous pass: its PackageInfo,
 * the text of its signing certificates, the Android ID, the test-harness and monkey flags, and the
 * display size. gatherInformation fills the fields and calls onDone, and the getters only read
 * them afterwards. getSignatureHash hashes the certificate text with MD5, and getSignatureOwner
 * turns that hash into one of three labels.
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.core.io.UtilHash;

public class InfoApplication extends Info {
    private static final boolean      DEBUG              = false;
    private static final String       TAG                = "InfoApplication";

    private String                    mAndroidID;
    private Context                   mContext;
    private PackageInfo               mInfo;
    private boolean                   mIsUserAMonkey;
    private boolean                   mRunningInTestHarness;
    private String                    mSignature;
    private String                    mDisplaySize;

    public InfoApplication(final Context ctx) {
        super(TYPE_APPLCIATION);
        mContext = ctx;
    }

    /**
     * Also replaces mContext with the given context. If the lookup fails, it logs the error and
     * returns an empty PackageInfo, so mInfo is never null after gathering.
     */
    private PackageInfo getPackageInfo(final Context context, final String pckName) {
        this.mContext = context;
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(pckName,
                    PackageManager.GET_ACTIVITIES);
        } catch (final Exception e) {
            Log.e(getClass().getName(), "no context/packageinfo", e);
            pi = new PackageInfo();
        }
        return pi;
    }

    /**
     * Joins each certificate's char string followed by a newline; if anything throws, it returns
     * whatever was joined so far, possibly "", and never null.
     */
    private String getSignatures(final Context context) {
        String signaturesString = "";
        try {
            String packageName = context.getApplicationContext().getPackageName();
            for (Signature signature : context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures) {
                signaturesString += signature.toCharsString() + "\n";
            }
        } catch (final Exception e) {
        }

        return signaturesString;
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        final String packageName = mContext.getApplicationContext().getPackageName();
        mInfo = getPackageInfo(mContext, packageName);
        mSignature = getSignatures(mContext);

        mAndroidID = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Both flags are read only where the API level allows and otherwise keep their default of
        // false.
        if (API.SDK_CURRENT >= 11) {
            mRunningInTestHarness = ActivityManager.isRunningInTestHarness();
        }

        if (API.SDK_CURRENT >= 8) {
            mIsUserAMonkey = ActivityManager.isUserAMonkey();
        }

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        int height;
        // Below API level 13 the size comes from getWidth and getHeight.
        if (API.SDK_CURRENT < 13) {

            width = display.getWidth();
            height = display.getHeight();
        } else {
            // From API level 13 on the size is read via getSize()
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        // Stored as width "x" height, for example "1080x1920".
        mDisplaySize = width + "x" + height;
        l.onDone();
    }

    public boolean isRunningInTestHarness() {
        return mRunningInTestHarness;
    }

    public boolean isIsUserAMonkey() {
        return mIsUserAMonkey;
    }

    public PackageInfo getPackageInfo() {
        return mInfo;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Fills mSignature itself if gathering has not run, then hashes it on each call. Because
     * getSignatures never returns null, the MD5 input is at least "".
     */
    public String getSignatureHash() {
        if (mSignature == null) {
            mSignature = getSignatures(mContext);
        }
        return UtilHash.getMD5(mSignature);
    }

    /**
     * Compares the hash with fixed values: one gives "public", two others give "developer", and
     * any other hash, including that of an empty signature text, leaves "unknown".
     */
    public String getSignatureOwner() {
        String owner = "unknown";

        String hash = getSignatureHash();
        if (hash.equals("d1bcbfa5b5b54d2b78265db2e5fc5ead")) {
            owner = "public";
        } else if (hash.equals("2cd754683455b11e033e6ab1de20a01d") ||
                hash.equals("cf59d6a6c7ed699b0fd733d26eeed184")) {
            owner = "developer";
        }
        return owner;
    }

    public String getAndroidID() {
        return mAndroidID;
    }

    public String getDisplaySize() {
        return mDisplaySize;
    }

    /**
     * No Item checks apply here, so the answer is null for every item.
     */
    @Override
    public Object getSuccesValue(Item item) {
        return null;
    }

}

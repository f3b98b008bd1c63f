/*
 * Reads the battery state from the ACTION_BATTERY_CHANGED broadcast. Because that broadcast is
 * sticky, registering the receiver brings the current state without waiting for a change.
 * gatherInformation only saves the listener and registers, so it returns before any data exists.
 * The receiver fills the fields and the ordered key/value list mData, then unregisters itself and
 * calls onDone. Until onDone, the getters return null or 0 and toString returns "".
 */
package de.brilaro.android.core.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InfoBattery extends Info {
    
    /**
     * Text values for health, status and plug state; HEALTH_UNKOWN, STATUS_UNKOWN and
     * PLUGGED_UNKOWN share the same text, "unkown".
     */
    public static final String HEALTH_DEAD = "dead";
    public static final String HEALTH_GOOD = "good";
    public static final String HEALTH_OVERHEAT = "overheat";
    public static final String HEALTH_OVERVOLTAGE = "overvoltage";
    public static final String HEALTH_UNKOWNFAILURE = "unkownfailure";
    public static final String HEALTH_UNKOWN = "unkown";
    public static final String STATUS_CHARGING = "charging";
    public static final String STATUS_DISCHARGING = "discharging";
    public static final String STATUS_NOT_CHARGING = "notcharging";
    public static final String STATUS_FULL = "full";
    public static final String STATUS_UNKOWN = "unkown";
    public static final String PLUGGED_UNKOWN = "unkown";
    public static final String PLUGGED_AC = "ac";
    public static final String PLUGGED_USB = "usb";
    public static final String PLUGGED_AC_USB = "ac_usb";
    
    /**
     * Fully qualified class names of activities inside the com.android.settings package; each one
     * that resolves on the device is recorded in mData as an entry with a null value.
     */
    private static final String PUS = "com.android.settings.fuelgauge.PowerUsageSummary";
    private static final String BH = "com.android.settings.battery_history.BatteryHistory";
    
    
    /**
     * Ordered pairs of key and value text, rebuilt on each delivery and joined by toString.
     */
    private ArrayList<String[]> mData = new ArrayList<String[]>();
    private Context mContext;
    /**
     * Kept so the receiver, which runs later on delivery, can call onDone.
     */
    private StatusListener mListener;
    private String mHealth;
    private String mStatus;
    private String mTechnology;
    private int mVoltage;
    private float mTemperature;
    private String mPlugged;
    private int mLoadLevel;


    public InfoBattery(final Context context) {
        super(TYPE_BATTERY);
        this.mContext = context;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }

    @Override
    protected void gatherInformation(final StatusListener l) {
        mListener = l;
        mContext.registerReceiver(this.mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    /**
     * Receiver that turns one battery broadcast into the fields, then detaches and completes the
     * gathering.
     */
    private BroadcastReceiver mBatteryInfoReceiver  =  new BroadcastReceiver(){
    
        @Override
        public void onReceive(Context context, Intent intent) {
    
            String action = intent.getAction();
            // Any other action skips all parsing but still reaches the unregister and the onDone
            // below.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Cleared first so a delivery never adds a second set of entries to an earlier
                // one.
                mData.clear();
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Scales the raw level to percent with integer division: level 37 with scale 50
                // gives 3700 / 50 = 74. Scale falls back to 100 when the extra is missing.
                mLoadLevel = level * 100 / scale;
                String lStr = String.valueOf(level * 100 / scale) + "%";
                mData.add(new String[]{"batt-level", lStr});
                
                // A health code that matches no case, or a missing extra, ends as "unkown".
                int health = intent.getIntExtra("health",
                        BatteryManager.BATTERY_HEALTH_UNKNOWN);
                String hStr = HEALTH_UNKOWN;
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        hStr = HEALTH_DEAD;
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        hStr = HEALTH_GOOD;                        
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        hStr = HEALTH_OVERHEAT;
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        hStr = HEALTH_OVERVOLTAGE;
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        hStr = HEALTH_UNKOWNFAILURE;
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    default:
                        hStr = HEALTH_UNKOWN;
                }
                
                mHealth = hStr;
                mData.add(new String[]{"health", hStr});

                int status = intent.getIntExtra("status",
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                String sStr = STATUS_UNKOWN;
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        sStr = STATUS_CHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        sStr = STATUS_DISCHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        sStr = STATUS_NOT_CHARGING;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        sStr = STATUS_FULL;
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    default:
                        sStr = STATUS_UNKOWN;
                }
                mStatus = sStr;
                mData.add(new String[]{"battstatus", sStr});
                
                // The technology extra may be absent, in which case null is stored and toString
                // prints "tech: null".
                String tStr = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                mData.add(new String[]{"tech", tStr});
                mTechnology = tStr;
                // Missing voltage reads as 0 and is shown as "0mV".
                final int voltage = intent.getIntExtra("voltage", 0);
                final String vStr = String.valueOf(voltage) + "mV";
                mVoltage = voltage;
                mData.add(new String[]{"bat_voltage", vStr});
                
                final int temperature = intent.getIntExtra("temperature", 0);
                // The extra is in tenths of a degree Celsius: 253 gives "25.3", -52 gives "-5.2".
                final String ct = String.valueOf(temperature / 10f);
                // Fahrenheit in hundredths: 253 * 18 + 3200 = 7754, so the text is "77.54"; two
                // decimal places.
                String ft = String.format(Locale.ROOT, "%.2f", (temperature * 18 + 3200) / 100f);
                String tpStr = ct + "\u00B0C / " + ft + "\u00B0F";
                // The float is parsed back from the Celsius text, so a raw 253 gives 25.3f.
                mTemperature = Float.parseFloat(ct);
                mData.add(new String[]{"bat_tmp", tpStr});
                
                // The combined AC plus USB bitmask has its own case. A value of 0, or any other
                // value, gives "unkown".
                int plugged = intent.getIntExtra("plugged", 0);
                String pStr = PLUGGED_UNKOWN;
                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        pStr = PLUGGED_AC;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        pStr = PLUGGED_USB;
                        break;
                    case (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB):
                        pStr = PLUGGED_AC_USB;
                        break;
                    case 0:
                    default:
                        pStr = PLUGGED_UNKOWN;
                }
                mData.add(new String[]{"batplugged", pStr});
                mPlugged = pStr;
                PackageManager pm = mContext.getPackageManager();
                // The value slot stays null, so toString prints the class name followed by ":
                // null".
                if (getSettingsIntent(pm, PUS) != null) {
                    mData.add(new String[]{PUS,
                            null
                            });
                }
                if (getSettingsIntent(pm, BH) != null) {
                    mData.add(new String[]{BH,
                            null
                            });
                }
            }
            // The receiver detaches after the first delivery, so each gathering yields exactly one
            // snapshot, and since gatherInfoIfNeeded runs only once, the values never refresh
            // afterwards.
            mContext.unregisterReceiver(this);
            mListener.onDone();
        }
    };
    
    @Override
    public String toString() {
        // Joins the entries as "key: value" with newlines only between them, for example
        // "batt-level: 74%\nhealth: good", and returns "" when mData is empty.
        String res = "";
        int i = 0;
        for (String[] d : mData) {
            if (i++ > 0) {
                res += "\n";
            }
            res += d[0] + ": " + d[1];
        }
        return res;
    }

    /**
     * Builds an explicit MAIN intent for that Settings class and returns it only if at least one
     * activity resolves for it, otherwise null.
     */
    private Intent getSettingsIntent(final PackageManager pm,
            final String clzName) {
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.setClassName("com.android.settings", clzName);
        List<ResolveInfo> acts = pm.queryIntentActivities(it, 0);
        if (acts.size() <= 0) {
            it = null;
        }
        return it;
    }

    public String getHealth() {
        return mHealth;
    }
    
    public int getLoadLevel() {
        return mLoadLevel;
    }
    
    public String getStatus() {
        return mStatus;
    }
    
    public String getTechnology() {
        return mTechnology;
    }
    
    public int getVoltage() {
        return mVoltage;
    }
    
    public float getTemperature() {
        return mTemperature;
    }
    
    public String getPlugged() {
        return mPlugged;
    }
    
}

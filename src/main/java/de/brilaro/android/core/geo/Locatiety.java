package de.brilaro.android.core.geo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.log.Log;

import java.util.Date;

/**
 * Static helpers that get a device location, either from last-known fixes or by listening briefly
 * for a new one.
 */
public class Locatiety {

    /**
     * This method has the same behavior as {@link Locatiety#getLastBestLocation(Context, Long)}
     * The @param 'timeOut' is set to null
     *
     * @param context Locatiety needs a context to init a LocationManager
     */
    public static Location getLastBestLocation(Context context) {
        return getLastBestLocation(context, null);
    }

    /**
     * Determines the best location. Returns the position when a GPS or network sensor
     * was found. We use GPS rather network location. We initialize a locationManager service
     * using your context
     *
     * @param context Locatiety needs a context to init a LocationManager
     * @param timeOut If timeOut is null, a valid location can be returned in any case of time.
     *                Otherwise, fixes older than timeOut milliseconds are ignored.
     */
    public static Location getLastBestLocation(Context context, final Long timeOut) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return getLastBestLocation(locationManager, timeOut);
    }

    /**
     * Determines the best location. Returns the position when a GPS or network sensor
     * was found. We use GPS rather network location.
     *
     * @param locationManager reference to a valid locationManager
     * @param timeOut         If timeOut is null, a valid location can be returned in any case of time.
     *                        Otherwise, fixes older than timeOut milliseconds are ignored.
     */
    public static Location getLastBestLocation(LocationManager locationManager, final Long timeOut) {
        // Returns null when neither the GPS nor the network provider is enabled.
        Location locationGPS = null;
        if (!isLocationServiceAvailable(locationManager))
            return locationGPS;

        // The caller needs location permission; getLastKnownLocation throws SecurityException
        // without it.
        locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long currentTime = new Date().getTime();
        // A value of 0 marks the GPS fix as unusable, because it is missing or too old, so the
        // network fix is chosen instead.
        long GPSLocationTime = 0;

        if (locationGPS != null) {
            GPSLocationTime = locationGPS.getTime();
            if (timeOut != null) {
                // With timeOut 60000, a fix taken 90000 ms ago is discarded.
                long time_diff = currentTime - GPSLocationTime;
                if (time_diff > timeOut) {
                    GPSLocationTime = 0;
                }
            }
        }

        if (locationNet != null) {
            long NetLocationTime = locationNet.getTime();
            if (timeOut != null) {
                long time_diff = currentTime - NetLocationTime;
                if ((time_diff) > timeOut) {
                    locationNet = null;
                }
            }
        }
        if (GPSLocationTime > 0) {
            Log.d(Locatiety.class, "###### To retrieve your position, we use GPS sensor!");
        }
        else {
            Log.d(Locatiety.class, "###### To retrieve your position, we use your network connection");
            // This fallback can return null when the network fix is missing or stale too.
            locationGPS = locationNet;
        }
        return locationGPS;
    }

    /**
     * Runs on a GCD worker. timeOfLastLoc is the maximum age of an acceptable last-known fix, and
     * it is always applied because it is boxed and never null. Otherwise the call listens for up
     * to waitForLocation ms.
     */
    public static ListenableProgressFuture<Float, Location> getLocation(final Context context, final long timeOfLastLoc, final long waitForLocation) {
        return GCD.submit("getLocation", new ProgressCallable<Float, Location>() {
            @Override
            public Location call() throws Exception {
                Location res;

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                res = getLastBestLocation(locationManager, timeOfLastLoc);
                if (res == null)
                {
                    // Passes the location from the listener callback back to this worker thread.
                    final SettableFuture<Location> lock = SettableFuture.create();
                    LocationService locService = new LocationService();
                    // false means no provider is enabled, and the result stays null.
                    if (!locService.getLocation(context, new LocationService.LocationResult()
                    {
                        @Override
                        public void gotLocation(Location location)
                        {
                            lock.set(location);
                        }
                    }, waitForLocation, this))
                        res = null;
                    else
                    {
                        try
                        {
                            // LocationService returns true only after a result has been or is
                            // being delivered, so this wait ends.
                            res = lock.get();
                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    }

                }

                return res;
            }
        });

    }

    /**
     * A one-shot listener: it delivers a single result through LocationResult and removes its
     * listeners afterwards.
     */
    private static class LocationService {
        private LocationManager mLm;
        private LocationResult mLocationResult;
        private boolean mEnabledGPS = false;
        private boolean mEnabledNetwork = false;
        private boolean mDone = false;

        public abstract static class LocationResult {
            public abstract void gotLocation(Location location);
        }

        public boolean getLocation(Context context, LocationResult result, long timeout, ProgressCallable<Float, ?> pc) {
            // the LocationResult callback passes the location back to the caller
            mLocationResult = result;
            if (mLm == null)
                mLm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            //exceptions will be thrown if provider is not permitted.
            try {
                // If this throws, the flag stays false and the provider is skipped.
                mEnabledGPS = mLm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ex) {
            }
            try {
                mEnabledNetwork = mLm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ex) {
            }

            // Progress 0 is published even when the method returns early below.
            pc.publishProgress(0f);
            //don't start listeners if no provider is enabled
            if (!mEnabledGPS && !mEnabledNetwork)
                return false;

            // Registration goes through the main looper. requestLocationUpdates without a Looper
            // argument needs a looper on the calling thread, which this worker does not have.
            final Handler h = new Handler(Looper.getMainLooper());

            h.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocationService.this) {
                        // Skip registration once the worker has finished and removed the listeners.
                        if (mDone)
                            return;
                        if (mEnabledGPS)
                            mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                        if (mEnabledNetwork)
                            mLm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                    }
                }
            });


            // Polls every 200 ms, with progress t/timeout capped at 1. A timeout of 5000 reports
            // 0.2 after 1000 ms and stops after 25 sleeps; a timeout of 0 stops after the first
            // sleep.
            long t = 0;
            long tWait = 200;

            // Cancellation or interruption ends the wait early, but a last-known fix is still
            // delivered below.
            while (!pc.isCancelled() && !pc.isInterrupted()) {
                // A listener has already delivered a fix and removed both listeners, so
                // GetLastLocation is skipped.
                if (mDone)
                    return true;
                try {
                    Thread.sleep(tWait);
                    t += tWait;
                    float p = Math.min((float) t / (float) timeout, 1);
                    pc.publishProgress(p);
                    if (t >= timeout)
                        break;
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // The timeout or cancellation path removes the listeners and delivers the best
            // last-known fix, or null.
            GetLastLocation();

            return true;
        }

        private LocationListener locationListenerGps = new LocationListener() {
            public void onLocationChanged(Location location) {
                // mDone is set first so the polling loop stops. Both listeners are removed so only
                // this fix is reported.
                mDone = true;
                mLocationResult.gotLocation(location);
                mLm.removeUpdates(this);
                mLm.removeUpdates(locationListenerNetwork);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        private LocationListener locationListenerNetwork = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Mirrors the GPS listener, with the roles swapped.
                mDone = true;
                mLocationResult.gotLocation(location);
                mLm.removeUpdates(this);
                mLm.removeUpdates(locationListenerGps);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        /**
         * Always calls gotLocation exactly once, with null when neither provider has a fix, so a
         * waiting future completes.
         */
        private void GetLastLocation() {
            synchronized (this) {
                mDone = true;
                mLm.removeUpdates(locationListenerGps);
                mLm.removeUpdates(locationListenerNetwork);
            }

            Location net_loc = null, gps_loc = null;
            if (mEnabledGPS)
                gps_loc = mLm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mEnabledNetwork)
                net_loc = mLm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // When both fixes have the same time, the network fix wins.
                if (gps_loc.getTime() > net_loc.getTime())
                    mLocationResult.gotLocation(gps_loc);
                else
                    mLocationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                mLocationResult.gotLocation(gps_loc);
                return;
            }

            else if (net_loc != null) {
                mLocationResult.gotLocation(net_loc);
                return;
            }
            mLocationResult.gotLocation(null);

        }


    }

    /**
     * Returns true if GPS and/or NETWORK sensor is enabled
     *
     * @param context The context is used to retrieve the LocationService
     */
    public static final boolean isLocationServiceAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isLocationServiceAvailable(locationManager);
    }

    /**
     * Returns true if GPS and/or NETWORK sensor is enabled
     *
     * @param locationManager The reference to the current locationManager is used to query the providers
     */
    private static final boolean isLocationServiceAvailable(LocationManager locationManager) {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            // An exception here counts as the provider being disabled.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Opens a dialog that offers to open the location settings
     *
     * @param context The context is used to start the new Activity on the current context
     */
    public static final void showDlgAskForLocationService(final Context context) {


        // The context has to be an Activity; an application context can neither show the dialog
        // nor start the settings screen without a new-task flag.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("GPS network is not enabled");
        dialog.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(myIntent);

            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Shows both last-known fixes as degrees:minutes:seconds strings without checking that the
     * providers are enabled. The message is empty when neither fix exists.
     */
    public static final void showLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        String msg = "";
        if (locationGPS != null) {
            msg += "\n locationGPS - Latitude: " + Location.convert(locationGPS.getLatitude(), Location.FORMAT_SECONDS);
            msg += "\n locationGPS - Longitude: " + Location.convert(locationGPS.getLongitude(), Location.FORMAT_SECONDS);
        }
        if (locationNet != null) {
            msg += "\n\n locationNet - Latitude: " + Location.convert(locationNet.getLatitude(), Location.FORMAT_SECONDS);
            msg += "\n locationNet - Longitude: " + Location.convert(locationNet.getLongitude(), Location.FORMAT_SECONDS);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(msg);
        dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.show();
    }

}

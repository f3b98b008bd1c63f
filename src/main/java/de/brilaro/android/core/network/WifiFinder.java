/*
 * Finds, joins and checks Wi‑Fi networks through the platform WifiManager and ConnectivityManager,
 * running the slow steps as tasks on GCD and returning ListenableFutures. getNetworks switches
 * Wi‑Fi on, scans and optionally keeps only results whose SSID contains one of the filter strings;
 * its list can be fed to connectToBestNetwork. That method picks the strongest network, adds it as
 * an open network and enables it right away, then polls isConnected and hasInet on a GCD task. The
 * static helpers work without an instance and share no state with it.
 */
package de.brilaro.android.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.brilaro.core.concurrent.FutureEvent;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WifiFinder {

	private Context mContext;
	private List<String> mFilter;
	
	/**
	 * Copies the varargs into a new list; with no filter strings, filtered scans match nothing.
	 */
	public WifiFinder(Context controller, String... filter) {
		mContext = controller;
		mFilter = new ArrayList<String>();
		for (String f : filter) {
			mFilter.add(f);
		}
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list change the filter.
	 */
	public void setFilter(List<String> filter) {
		mFilter = filter;
	}
	
	public static ListenableFuture<List<ScanResult>> wifimanagerScanResults(Context context) {	
		final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final FutureEvent<List<ScanResult>> event = new FutureEvent<List<ScanResult>>();
		
		// The receiver unregisters itself on its first delivery, so the future gets exactly one
		// scan result list.
		final BroadcastReceiver r = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				event.publishResult(manager.getScanResults());
				Log.w(getClass(), "received scan result");
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); 
		// Registering before startScan means a broadcast sent for this scan cannot arrive before
		// the receiver exists.
		context.registerReceiver(r, filter);
		
		manager.startScan();
		
		return event.getFuture();
	}
	
	
	/** 
	 * Returns the list of scan results from the wifi manager.
	 * Supports a work-around for a bug in the Android API.
	 * 
	 * @param filtered if this result should just get filtered names for this device, else all available networks are returned.
	 * 
	 * @return List of {@link ScanResult}s
	 */
	public ListenableFuture<List<ScanResult>> getNetworks(final boolean filtered) {		
		final WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		return GCD.submit("getNetworks", new Callable<List<ScanResult>>() {
			@Override
			public List<ScanResult> call() throws Exception {				
				if (!manager.isWifiEnabled()) {
					if (!manager.setWifiEnabled(true)) {
						throw new RuntimeException("cannot enable wifi");
					}
				}
				
				manager.startScan();
				List<ScanResult> res, results = manager.getScanResults();
				// Polls every 100 ms until the manager returns a list; if the thread is
				// interrupted it returns the null list at once.
				while (results == null) {
					results = manager.getScanResults();
					Thread.sleep(100);
					Log.w(getClass(), "found bug in Android API, waiting to resolve");
					if (Thread.interrupted()) return results;
				}
				
				if (!filtered) {
					res = results;
				} else {
					res = filter(results);
					
					if (res.size() == 0) {
						// When the immediate results hold no match, this blocks the GCD task until
						// the next scan-results broadcast and filters that list instead.
						results = wifimanagerScanResults(mContext).get();
						if (results == null) {
							throw new RuntimeException("another bug");
						}
						res = filter(results);
					}
				}
				
				return res;
			}
		});
	}
	
	private List<ScanResult> filter(List<ScanResult> results) {
		List<ScanResult> found = new ArrayList<ScanResult>();
		for (int i = 0; i < results.size(); i++) {		
			if (checkResult(results.get(i))) {
				found.add(results.get(i));
			}
		}
		return found;
	}
	
	private boolean checkResult(ScanResult check) {
		for (String f : mFilter) {
			// Substring match: the filter "cam" accepts the SSIDs "cam01" and "mycam".
			if (check.SSID.contains(f)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Connect to best wifi with wifi-strength from {@link ScanResult}s.
	 * @param wifis list of {@link ScanResult} to connect to.
	 */
	public ListenableFuture<Boolean> connectToBestNetwork(List<ScanResult> wifis) {		
		ScanResult connectTo = null;	
		
		for (ScanResult scan : wifis) {
			// compareSignalLevel below 0 means the scanned level is stronger, so the loop keeps
			// the highest level; on a tie the earlier result stays.
			if (connectTo == null || WifiManager.compareSignalLevel(connectTo.level, scan.level) < 0) {
				connectTo = scan;
			}
		}
		
		ListenableFuture<Boolean> future;
		
		// An empty list still yields a future, which completes with false.
		if(connectTo == null) {			
			future = GCD.submit("fail", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {						
					Log.w(getClass(), "no wifi found");						
					return false;
				}
			});			
		} else {	
			Log.d(getClass(), connectTo.SSID + " is best WIFI.");
			
			// Runs synchronously on the caller's thread before the polling task is submitted.
			connect(connectTo);
			final String connectToSSID = connectTo.SSID;
			future = GCD.submit("wififinder_connecttobestnetwork", new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					// After a 200 ms head start, checks up to 10 times with 1 s pauses, so the
					// future reports false after about 10 s without a link.
					Thread.sleep(200);
					final int maxCheckRequests = 10;
					int tryCount = 0;
					boolean connected = false;

					while (tryCount < maxCheckRequests && !connected) {
						if (Thread.interrupted()) return false;

						if (isConnected(connectToSSID) && hasInet()) {
							connected = true;
						} else {
							Thread.sleep(1000);
							tryCount++;
						}
					}	
					return connected;
				}
			});
		}	
		
		return future;		
	}
	
	private boolean hasInet() {		
		final WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiinfo = wifi.getConnectionInfo();
		final int intaddr = wifiinfo.getIpAddress();
		
		// A non-zero IP address in the Wi‑Fi connection info is taken as having network access.
		return intaddr != 0;
	}
	
	/** 
	 * Checks if the device is connected to SSID in the [toSSID]. 
	 */
	private boolean isConnected(String toSSID) {
		final ConnectivityManager connectivityManager;
		final NetworkInfo networkInfo;				
		
		connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			networkInfo = null;
		}
		
		final WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiinfo = wifi.getConnectionInfo();
		final int intaddr = wifiinfo.getIpAddress();
		boolean result;
		
		if (networkInfo == null || intaddr == 0) {
			result = false;
			
		} else {
			// Uses contains, since getSSID may return the name in quotes; the target "cam"
			// therefore also matches a connection to "cam2".
			result = networkInfo.isConnected()
						&&
						wifiinfo.getSSID().contains(toSSID);
		}			

		return result;
	}

	public static ListenableFuture<Boolean> connect(final Context context, final int networkId) {
		
		return GCD.submit("wififinder_connecttobestnetwork", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
				// Passing true to enableNetwork disables the other configured networks, and the
				// result of this call, not of setWifiEnabled, is what the future returns.
				boolean res = manager.enableNetwork(networkId, true);
				
				try {
					manager.setWifiEnabled(true);
				} catch (Throwable t) {
					Log.w(WifiFinder.class, "seen this on Samsung Galaxy S4");
					t.printStackTrace();
				}
				return res;
			}
		});
	}
	
	/**
	 * Disconnects from the currently active wifi network.
	 */
	public static boolean disconnect(Context context) {
		final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.disconnect();
	}
	
	public static int getCurrentNetworkId(Context context) throws IOException {
		final ConnectivityManager connectivityManager;
		final NetworkInfo networkInfo;				
		
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			networkInfo = null;
		}
				
		// Throws unless the Wi‑Fi network info exists and reports connected, so the returned id
		// belongs to an active link.
		if (networkInfo == null || !networkInfo.isConnected()) {
			throw new IOException("not connected");
		}

		
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager.getConnectionInfo().getNetworkId();		
	}
		
	/**
	 * Connect with wifi from {@link ScanResult}.
	 * 
	 * @param scan Wifi to connect. 
	 */
	private boolean connect(ScanResult scan) {
		Log.d(getClass(), "Connecting to: " + scan.SSID);
		
		boolean success = true;
		
		WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo currentInfo = manager.getConnectionInfo();

		// getSSID may give the name with or without surrounding quotes, so both forms are
		// compared; already being on that network returns true without changes.
		if (scan.SSID != null && (scan.SSID.equals(currentInfo.getSSID()) || ("\"" + scan.SSID + "\"").equals(currentInfo.getSSID()))) {
			Log.w(getClass(), "already connected to " + scan.SSID +". ignoring request");
		} else {
			WifiConfiguration wc = new WifiConfiguration();
			// WifiConfiguration expects the SSID in double quotes, and KeyMgmt.NONE adds it as an
			// open network.
			wc.SSID = "\"" + scan.SSID + "\"";
			
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			manager.addNetwork(wc);
			// Stays false unless a configured network with the quoted SSID is found and
			// enableNetwork reports success.
			success = false;
			
			try {				
				List<WifiConfiguration> list = manager.getConfiguredNetworks(); 
				for( WifiConfiguration i : list ) {
					if(i.SSID != null && i.SSID.equals("\"" + scan.SSID + "\"")) {
						// Disconnects first, then enables the matching entry exclusively and calls
						// reconnect so the device joins it.
						manager.disconnect(); 
						Log.d(getClass(), "### trying to connect to: " + scan.SSID); 
						success = manager.enableNetwork(i.networkId, true);
						Log.d(getClass(), "### enableNetwork returned " + success); 
						manager.reconnect(); 						
						break;            
					}
				}
			} catch (Throwable t) {
				Log.w(getClass(), "seen this on Samsung Galaxy S4");
				t.printStackTrace();
			}
			
			Log.d(getClass(), "enableNetwork returned " + success); 
		}		
		
		return success;
	}	
}

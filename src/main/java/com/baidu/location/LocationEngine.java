/*
 * Cell, GPS and Wi-Fi data reach the engine through listeners that start registers, one try block
 * per source, so a source that fails to register leaves the other two working. The handlers store
 * each source as a JSON string or Location, and getLocalLocation combines whatever is current into
 * one request. Periodic and delayed tasks run on a Handler that start creates, so start must be
 * called on a thread with a Looper, and every later post depends on start having run. stop cancels
 * those tasks, unregisters everything and clears all cached data, so a restart begins empty.
 */
package com.baidu.location;

import android.content.Context;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects the device's cell, Wi-Fi and GPS data and turns them into the JSON request that
 * LocationService uploads. In background mode the data is collected periodically and handed to
 * the update dispatchers when it changed; in immediate mode requestScan collects once and hands
 * the request to the network callback.
 */
public class LocationEngine {
	/** Wi-Fi access points put into one request at most */
	private static final int MAX_WIFI = 10;
	/** a GPS fix older than this is left out */
	private static final long GPS_MAX_AGE_MS = 60 * 1000L;
	/** delay between a scan request and the read of its results */
	private static final long REFRESH_DELAY_MS = 1500L;

	private final Context context;
	/**
	 * Must be set before start, since start only launches the periodic tasks in Background mode.
	 */
	private LocationScanMode scanMode = LocationScanMode.Background;
	private boolean started = false;
	private String extraData = null;
	private String extraParam = null;
	private LocationResultListener networkCallback = null;
	private TelephonyManager telephonyManager = null;
	private CellLocationListener cellListener = null;
	private GpsLocationListener gpsListener = null;
	private GpsStatusListener gpsStatusListener = null;
	private WifiScanReceiver wifiReceiver = null;
	private LocationRefreshTask refreshTask = null;

	Location lastLocation = null;
	LocationManager locationManager = null;
	GpsStatus gpsStatus = null;
	int satelliteCount = 0;
	long lastLowSignalTime = 0;
	boolean released = false;
	boolean suspended = false;
	/** bit 1 cell, bit 2 Wi-Fi, bit 4 GPS: the sources of the last request */
	int modeCode = 0;
	int lastModeCode = 0;
	String cellInfo = null;
	String lastCellInfo = null;
	String wifiInfo = null;
	String lastWifiInfo = null;
	Location lastGpsLocation = null;
	/** StringCallback update dispatchers (background mode) */
	ArrayList listeners = null;
	String networkResult = null;
	String lastNetworkResult = null;
	Handler handler = null;
	LocationCollectTask collectTask = null;
	/**
	 * First delay before the collect task; startPeriodicTasks posts it this long after start or
	 * resume.
	 */
	long collectIntervalMs = 5000L;
	WifiScanTask scanTask = null;
	long wifiScanIntervalMs = 15000L;
	WifiManager wifiManager = null;

	public LocationEngine(Context context) {
		this.context = context;
	}

	public void setScanMode(LocationScanMode mode) {
		scanMode = mode;
	}

	/**
	 * A dispatcher that equals one already in the list is ignored, so each is notified at most
	 * once.
	 */
	public void addUpdateDispatcher(StringCallback dispatcher) {
		if (listeners == null) {
			listeners = new ArrayList();
		}
		if (!listeners.contains(dispatcher)) {
			listeners.add(dispatcher);
		}
	}

	/**
	 * Drops every dispatcher at once; a later addUpdateDispatcher builds a new list.
	 */
	public void removeChangeListener() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}

	public void setNetworkCallback(LocationResultListener callback) {
		networkCallback = callback;
	}

	public void removeNetworkCallback() {
		networkCallback = null;
	}

	/**
	 * background mode caches each changed request for a later upload
	 */
	public boolean isCacheEnabled() {
		return scanMode == LocationScanMode.Background;
	}

	public void setData(String data) {
		extraData = data;
	}

	public void setParam(String param) {
		extraParam = param;
	}

	/**
	 * A second call while started does nothing. released and suspended are reset here so that
	 * start after stop works again.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		released = false;
		suspended = false;
		handler = new Handler();
		try {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				cellListener = new CellLocationListener(this);
				telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
				CellLocation cell = telephonyManager.getCellLocation();
				if (cell != null) {
					// Reads the current cell straight away, so cellInfo is filled before the first
					// change event arrives.
					handleCellLocationChanged(cell);
				}
			}
		} catch (Exception e) {
			cellListener = null;
		}
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				gpsListener = new GpsLocationListener(this);
				gpsStatusListener = new GpsStatusListener(this);
				// Asks for GPS updates every 1000 ms with no minimum distance.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener);
				locationManager.addGpsStatusListener(gpsStatusListener);
				Location known = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (known != null) {
					// The last known location seeds lastLocation. getLocalLocation still drops it
					// if it is more than 60 s old.
					lastLocation = known;
				}
			}
		} catch (Exception e) {
			gpsListener = null;
			gpsStatusListener = null;
		}
		try {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiReceiver = new WifiScanReceiver(this);
				context.registerReceiver(wifiReceiver,
						new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				// Uses the results the system already holds, so Wi-Fi data is there before the
				// first new scan finishes.
				handleScanResults(wifiManager.getScanResults());
			}
		} catch (Exception e) {
			wifiReceiver = null;
		}
		if (scanMode == LocationScanMode.Background) {
			startPeriodicTasks();
		}
	}

	/**
	 * Returns early once stop has cleared the handler. Each task is removed before it is posted,
	 * so repeated calls such as resume never queue a task twice. The Wi-Fi scan runs at once; the
	 * collect task waits collectIntervalMs, 5000 ms by default.
	 */
	private void startPeriodicTasks() {
		if (handler == null) {
			return;
		}
		if (wifiManager != null) {
			if (scanTask == null) {
				scanTask = new WifiScanTask(this);
			}
			handler.removeCallbacks(scanTask);
			handler.post(scanTask);
		}
		if (collectTask == null) {
			collectTask = new LocationCollectTask(this);
		}
		handler.removeCallbacks(collectTask);
		handler.postDelayed(collectTask, collectIntervalMs);
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		released = true;
		// Callbacks are removed before handler is set to null; after that the posted tasks could
		// no longer be reached.
		if (handler != null) {
			if (collectTask != null) {
				handler.removeCallbacks(collectTask);
			}
			if (scanTask != null) {
				handler.removeCallbacks(scanTask);
			}
			if (refreshTask != null) {
				handler.removeCallbacks(refreshTask);
			}
		}
		// Any exception while unregistering is swallowed, and the fields below are cleared either
		// way.
		try {
			if (telephonyManager != null && cellListener != null) {
				telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
			}
			if (locationManager != null) {
				if (gpsListener != null) {
					locationManager.removeUpdates(gpsListener);
				}
				if (gpsStatusListener != null) {
					locationManager.removeGpsStatusListener(gpsStatusListener);
				}
			}
			if (wifiReceiver != null) {
				context.unregisterReceiver(wifiReceiver);
			}
		} catch (Exception e) {
		}
		cellListener = null;
		gpsListener = null;
		gpsStatusListener = null;
		wifiReceiver = null;
		collectTask = null;
		scanTask = null;
		refreshTask = null;
		handler = null;
		removeChangeListener();
		networkCallback = null;
		cellInfo = lastCellInfo = null;
		wifiInfo = lastWifiInfo = null;
		lastLocation = lastGpsLocation = null;
		networkResult = lastNetworkResult = null;
		modeCode = lastModeCode = 0;
	}

	/**
	 * Only sets the flag; tasks that are already posted are not removed here.
	 */
	public void pause() {
		suspended = true;
	}

	/**
	 * The periodic tasks restart only if the engine was suspended, is still started and is in
	 * Background mode.
	 */
	public void resume() {
		if (suspended) {
			suspended = false;
			if (started && scanMode == LocationScanMode.Background) {
				startPeriodicTasks();
			}
		}
	}

	/**
	 * Immediate mode: starts a Wi-Fi scan and hands the request to the network callback a moment
	 * later. False when not started or no callback is set.
	 */
	public boolean requestScan() {
		if (!started || released || networkCallback == null || handler == null) {
			return false;
		}
		try {
			// A scan is only asked for while Wi-Fi is on. The request goes out either way, using
			// the last Wi-Fi data held.
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				wifiManager.startScan();
			}
		} catch (Exception e) {
		}
		if (refreshTask == null) {
			refreshTask = new LocationRefreshTask(this);
		}
		// Removing before posting merges several calls within 1500 ms into one callback, timed
		// from the last call.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, REFRESH_DELAY_MS);
		return true;
	}

	/**
	 * hands the current request (or null when nothing is known) to the network callback
	 */
	void refreshLocation() {
		// The callback is read once into a local, so the null check and the call use the same
		// object.
		LocationResultListener callback = networkCallback;
		if (callback != null) {
			callback.onReceive(getLocalLocation());
		}
	}

	/**
	 * @return the request JSON of the current cell, Wi-Fi and GPS data, or null when none is known
	 */
	public String getLocalLocation() {
		try {
			JSONObject request = new JSONObject();
			// Each source present adds its bit. For example, cell data plus a GPS location 30 s
			// old gives mode 1 | 4 = 5, while a location 90 s old is left out and gives 1.
			int mode = 0;
			if (cellInfo != null) {
				request.put("cell", new JSONObject(cellInfo));
				mode |= 1;
			}
			if (wifiInfo != null) {
				request.put("wifi", new JSONArray(wifiInfo));
				mode |= 2;
			}
			Location gps = lastLocation;
			if (gps != null && System.currentTimeMillis() - gps.getTime() <= GPS_MAX_AGE_MS) {
				JSONObject fix = new JSONObject();
				fix.put("lat", gps.getLatitude());
				fix.put("lng", gps.getLongitude());
				fix.put("acc", (double) gps.getAccuracy());
				fix.put("sat", satelliteCount);
				request.put("gps", fix);
				mode |= 4;
			}
			// modeCode is updated even when the result is null, so with no data it drops to 0.
			modeCode = mode;
			if (mode == 0) {
				return null;
			}
			// data and param are only added when at least one source is known; they never make a
			// request alone.
			if (extraData != null) {
				request.put("data", extraData);
			}
			if (extraParam != null) {
				request.put("param", extraParam);
			}
			return request.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * builds the request of the current data into networkResult; false when nothing is known
	 */
	boolean isCollectReady() {
		// Stores the new request, or null, in networkResult, so hasChanges always compares against
		// this latest build.
		networkResult = getLocalLocation();
		return networkResult != null;
	}

	/**
	 * the request differs from the one last handed to the dispatchers
	 */
	boolean hasChanges() {
		return networkResult != null && !networkResult.equals(lastNetworkResult);
	}

	void handleCellLocationChanged(CellLocation location) {
		try {
			JSONObject cell = new JSONObject();
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) location;
				// A negative cid or lac means the cell is unknown. The method then returns and
				// keeps the previous cellInfo.
				if (gsm.getCid() < 0 || gsm.getLac() < 0) {
					return;
				}
				String operator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
				// The first three digits of the operator code go in mcc and the rest in mnc, so
				// "46000" gives mcc "460" and mnc "00". A code shorter than five characters leaves
				// both out.
				if (operator != null && operator.length() >= 5) {
					cell.put("mcc", operator.substring(0, 3));
					cell.put("mnc", operator.substring(3));
				}
				cell.put("lac", gsm.getLac());
				cell.put("cid", gsm.getCid());
			} else if (location instanceof CdmaCellLocation) {
				CdmaCellLocation cdma = (CdmaCellLocation) location;
				if (cdma.getBaseStationId() < 0) {
					return;
				}
				cell.put("sid", cdma.getSystemId());
				cell.put("nid", cdma.getNetworkId());
				cell.put("bid", cdma.getBaseStationId());
			} else {
				// Cell types other than GSM and CDMA are ignored, and cellInfo keeps its old
				// value.
				return;
			}
			cellInfo = cell.toString();
		} catch (JSONException e) {
		}
	}

	/**
	 * keeps the strongest access points of a scan
	 */
	void handleScanResults(List<ScanResult> results) {
		if (results == null || results.isEmpty()) {
			return;
		}
		// The list is sorted as a copy, so the caller's list keeps its order.
		List<ScanResult> sorted = new ArrayList<ScanResult>(results);
		Collections.sort(sorted, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult a, ScanResult b) {
				// Sorts by signal level from strongest to weakest, so -45 dBm comes before -70
				// dBm.
				return b.level - a.level;
			}
		});
		try {
			JSONArray wifi = new JSONArray();
			for (ScanResult ap : sorted) {
				if (wifi.length() >= MAX_WIFI) {
					break;
				}
				if (ap.BSSID == null) {
					continue;
				}
				JSONObject entry = new JSONObject();
				// Colons are removed and letters made lower case, so "AA:BB:CC:DD:EE:FF" becomes
				// "aabbccddeeff".
				entry.put("mac", ap.BSSID.replace(":", "").toLowerCase());
				entry.put("rssi", ap.level);
				wifi.put(entry);
			}
			// If no access point has a BSSID, the previous wifiInfo is kept rather than emptied.
			if (wifi.length() > 0) {
				wifiInfo = wifi.toString();
			}
		} catch (JSONException e) {
		}
	}
}

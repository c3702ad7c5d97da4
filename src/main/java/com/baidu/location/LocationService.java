/*
 * Client-facing location service. start sets up the engine for background or immediate scanning
 * and registers its listeners. Scan requests and engine callbacks lead to requestLocation, which
 * starts an upload thread. On success that thread stores the response in networkResult and
 * cachedResult and posts to uiHandler, which calls notifyResult to inform every result callback.
 * The cache, lastRequest, uploading and the static network fields are shared with the task,
 * listener and thread classes in this package.
 */
package com.baidu.location;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class LocationService {
	/**
	 * Used with scanIntervalMs to throttle requestScan: a second call within 2000 ms returns 6.
	 */
	private long lastScanTime;
	private final long scanIntervalMs = 2000;
	
	private final int modeCodeA = 1, modeCodeB = 2;
	
	// 1: wap proxy, 2: other mobile network, 3: wifi, 4: no network
    static int networkType = 4;
    /**
     * Static, so the upload thread can read it without a service reference; detectNetworkType
     * replaces it when it finds a wap APN.
     */
    static String proxyHost = "10.0.0.172";
    static int proxyPort = 80;
	private static Uri preferApnUri = null;
	/**
	 * Checks WiFi first. Otherwise it reads the preferred APN name from the telephony provider,
	 * and a name containing ctwap or wap switches to proxy mode and sets the proxy host and port.
	 * Any exception, including a refused provider query, gives 4.
	 */
	private static int detectNetworkType(Context context) {
		try {
	        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(
	        		Context.CONNECTIVITY_SERVICE);
	        if (connect != null) {
	            NetworkInfo activeNetInfo = connect.getActiveNetworkInfo();
	            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
	                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	                	return 3;
	                } else {
	                	preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
	                	Cursor c = context.getContentResolver().query(preferApnUri, 
	                			null, null, null, null);
	                	try {
	                	if (c != null && c.moveToFirst()) {
	                		String apn = c.getString(c.getColumnIndex("apn"));
	                		// ctwap is tested before wap because every ctwap name also contains
	                		// wap; reversing the order would give it the other fallback host.
	                		if (apn != null && apn.toLowerCase().contains("ctwap")) {
	                			String host = Proxy.getDefaultHost();
                                // A missing, empty or literal "null" default host falls back to
                                // the fixed address.
                                proxyHost = host == null || host.equals("") || host.equals("null")
                                        ? "10.0.0.200" : host;
	                			proxyPort = 80;
	                			return 1;
	                		} else if (apn != null && apn.toLowerCase().contains("wap")) {
	                			String host = Proxy.getDefaultHost();
                                proxyHost = host == null || host.equals("") || host.equals("null")
                                        ? "10.0.0.172" : host;
	                			proxyPort = 80;
	                			return 1;
	                		}
	                	}
	                	} finally {
	                		// The finally block closes the cursor on both the early return of 1
	                		// and the fall-through to 2.
	                		if (c != null)
	                			c.close();
	                	}
	                	// A mobile network with no APN row, or a name without wap, is treated as a
	                	// direct connection.
	                	return 2;
	                }
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 4;
	}
	
	// uploads the request, together with one cached entry, on a background thread
    final void requestLocation(String jsonRequest) {
    	// Requests made before start, or after stop, are dropped.
    	if (started == false)
    		return;
    	
    	// Each request carries at most one cache entry, taken from the front (oldest first). For
    	// example, a cache of three entries has two left after this call.
    	String cacheUpload = null;
    	if (cache.size() >= 1) {
    		cacheUpload = (String) cache.get(0);
    		cache.remove(0);
    	}
    	
	    // The type is refreshed before every upload so the thread uses the current proxy decision.
	    refreshNetworkType();
		// If another upload is still running, the new thread returns at once without sending
		// anything.
		new LocationUploadThread(this, jsonRequest, cacheUpload).start();
    }
	
	/**
	 * A null response is replaced by cachedResult, so callbacks get the last successful response;
	 * before any success this is still null.
	 */
	final void notifyResult(String jsonResponse) {
		if (jsonResponse == null)
			jsonResponse = cachedResult;
		if (resultCallbacks != null && resultCallbacks.size() > 0) {
			// A copy: a listener may remove the callbacks while it is told (GeoLocateView stops locating).
			for(LocationResultListener callback : new ArrayList<LocationResultListener>(resultCallbacks)) {
				callback.onReceive(jsonResponse);
			}
		}
	}
	
	// handler for upload results
	NetworkResultHandler uiHandler = null;
	
	private Context context = null;
	private boolean started = false;
	/**
	 * Changed by pause and resume, and read by start to choose the effective scan mode.
	 */
	private boolean foreground = true;
	// scan mode, in background mode the results are fed to the cache
	LocationScanMode scanMode = LocationScanMode.Background;
	// the scanning mode passed to the engine
	private LocationScanMode effectiveScanMode = LocationScanMode.Background;
	// the location engine
	LocationEngine locationEngine = null;
	
	/**
	 * Response of the most recent upload; a non-200 reply sets it to null.
	 */
	String networkResult = null;
	/**
	 * Last successful response; unlike networkResult, a failed upload does not clear it.
	 */
	String cachedResult = null;
	/**
	 * Request that last uploaded successfully; used to skip sending the same data again.
	 */
	String lastRequest = null;
	
	// listeners notified of location changes in background mode
	ArrayList changeListeners = null;
	/**
	 * Dispatcher registered with the engine that feeds the cache and the change listeners.
	 */
	private LocationUpdateDispatcher cacheListener = null;
	
	// result callbacks registered by the application
	private ArrayList resultCallbacks = null;
	/**
	 * Registered with the engine so that engine responses are uploaded or answered from the cache.
	 */
	private NetworkLocationCallback resultForwarder = null;
	
	/**
	 * Exists only in background mode; without it requestScan returns 7.
	 */
	private Handler handler = null;
	private LocalLocationTask fetchTask = null;
	// pending entries uploaded along with the next request
	ArrayList cache = new ArrayList();
	
	/**
	 * Set and cleared by LocationUploadThread around each upload.
	 */
	boolean uploading = false;
	
	/**
	 * Creates the engine but starts nothing; start must be called before uploads or scans work.
	 */
	public LocationService(Context context) {
		this.context = context;
		locationEngine = new LocationEngine(this.context);
	}
	
	// configure location engine and start service
	public void start() {
		// The effective mode is immediate only when immediate scanning was requested and the
		// service is not in the foreground. For example, requesting immediate mode while in the
		// foreground still gives background mode.
		if (!started) {
			started = true;
			if (scanMode == LocationScanMode.Immediat && !foreground) {
				effectiveScanMode = LocationScanMode.Immediat;
			} else {
				effectiveScanMode = LocationScanMode.Background;
			}
			locationEngine.setScanMode(effectiveScanMode);
			if (effectiveScanMode == LocationScanMode.Background) {
				if (cacheListener == null) {
					cacheListener = new LocationUpdateDispatcher(this);
					locationEngine.addUpdateDispatcher(cacheListener);
				}
				// new Handler() binds to the calling thread's Looper, so start needs a thread that
				// has one, such as the main thread.
				handler = new Handler();
			}
			uiHandler = new NetworkResultHandler(this);
			locationEngine.start();
		}
	}
	
	public void stop() {
		// Clears results and listeners. The upload cache and scanMode are kept for a later start.
		if (started) {
			started = false;
			locationEngine.stop();
			networkResult = null;
			cachedResult = null;
			lastRequest = null;
			if (changeListeners != null) {
				changeListeners.clear();
				changeListeners = null;
			}
			cacheListener = null;
			if (resultCallbacks != null) {
				resultCallbacks.clear();
				resultCallbacks = null;
			}
			resultForwarder = null;
			handler = null;
			fetchTask = null;
		}
	}
	
	/**
	 * A duplicate listener is ignored. The first call installs the forwarder with the engine,
	 * whether or not the service has started.
	 */
	public void addCallback(LocationResultListener listener) {
		if (resultCallbacks == null) {
			resultCallbacks = new ArrayList();
		}
		if (!resultCallbacks.contains(listener)) {
			resultCallbacks.add(listener);
		}
		if (resultForwarder == null) {
			resultForwarder = new NetworkLocationCallback(this);
			locationEngine.setNetworkCallback(resultForwarder);
		}
	}
	
	/**
	 * Removes every callback, not just one, and unhooks the forwarder from the engine.
	 */
	public void removeCallback() {
		if (resultForwarder != null) {
			locationEngine.removeNetworkCallback();
			resultForwarder = null;
		}
		if (resultCallbacks != null) {
			resultCallbacks.clear();
			resultCallbacks = null;
		}
	}
	
	// application manually posts a scan request for the most recent local info
	// return the result of scan attempt
	public int requestScan() {
		// Checks run in this order: not started gives 1, too fast gives 6, no listener gives 2,
		// and then the mode decides.
		if (started) {
			if (System.currentTimeMillis() - lastScanTime > scanIntervalMs) {
				// The time is stored before the listener check, so even a call that returns 2
				// opens a new window. For example, a call at 0 ms returns 2 and a call at 1500 ms
				// returns 6.
				lastScanTime = System.currentTimeMillis();
				if (resultCallbacks == null || resultCallbacks.size() < 1) {
					return 2; // no listener
				}
				if (effectiveScanMode == LocationScanMode.Immediat) {
					if (resultForwarder == null) {
						Log.e("locSDK", "immediat scan but no callbacks ...");
						return 5;
					}
					if (!locationEngine.requestScan())
						return 3; // scan failed
					return 0; // OK
				} else if (effectiveScanMode == LocationScanMode.Background) {
					if (handler == null)
						return 7;
					if (fetchTask == null) {
						fetchTask = new LocalLocationTask(this);
					}
					// LocalLocationTask runs 10 ms later on the handler's thread and either
					// uploads the local data or reports the cached result.
					handler.postDelayed(fetchTask, 10L);
					return 0; // OK
				}
				return 4; // unknown mode
			}
			return 6; // scan too fast
		}
		return 1; // not started
	}
	
	public void addChangeListener(LocationChangeListener listener) {
		if (scanMode == LocationScanMode.Immediat) {
			return; // change listeners can be set only in background mode.
		}
		if (changeListeners == null) {
			changeListeners = new ArrayList();
		}
		if (!changeListeners.contains(listener)) {
			changeListeners.add(listener);
		}
		// The dispatcher is registered with the engine only once, however many listeners are
		// added.
		if (cacheListener == null) {
			cacheListener = new LocationUpdateDispatcher(this);
			locationEngine.addUpdateDispatcher(cacheListener);
		}
	}
	
	public void removeChangeListener() {
		if (cacheListener != null) {
			locationEngine.removeChangeListener();
			cacheListener = null;
		}
		if (changeListeners != null) {
			changeListeners.clear();
			changeListeners = null;
		}
	}
	
	public void refreshNetworkType() {
		// Writes the static fields, so the result is shared by every instance.
		networkType = detectNetworkType(context);
	}
	
	public void pause() {
		// Acts only while the service is not started; it records the foreground state that the
		// next start reads.
		if (!started) {
			foreground = false;
			locationEngine.pause();
		}
	}
	
	public void resume() {
		if (!started) {
			foreground = true;
			locationEngine.resume();
		}
	}
	
	public void setExtraData(String bls) {
		// Acts only before start; calls made later are ignored.
		if (!started)
			locationEngine.setData(bls);
	}
	
	public void setExtraParam(String bls) {
		if (!started)
			locationEngine.setParam(bls);
	}
	
	/** GeoLocateView: scan for the current position at once instead of using background updates. */
	public void enableCurrentLocation() {
		// Ignored while started. The mode is read at the next start, and even then immediate
		// scanning applies only when the service is not in the foreground.
		if (!started)
			scanMode = LocationScanMode.Immediat;
	}
	
	/** GeoLocateView: use the background updates (the default). */
	public void disableCurrentLocation() {
		if (!started)
			scanMode = LocationScanMode.Background;
	}
	
	/** GeoLocateView: stops the service for good; it is not started again. */
	public void release() {
		// stop runs first so the engine and listeners are released before the context is dropped.
		stop();
		context = null;
	}
}

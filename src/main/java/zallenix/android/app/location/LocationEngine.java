package zallenix.android.app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

/**
 * Singleton thread whose Looper lets requestStop() post listener removal and quit onto it; each
 * location fix is posted to the server.
 */
public class LocationEngine extends Thread implements IWebServiceListener {

    private static float mMinDistance;
    
    static String mUri = null;
    private static WebServiceEngine mWebService = null;
    private static LocationEngine mRef = null;
    private static Handler mHandler = null;
    static LocationManager mLM = null;
    /**
     * 2 × 60000 ms = 120000 ms, the minimum time between updates.
     */
    private static long mMinTime = 2 * 60000L;
    private static Location mCurrentLocation = null;
    
    static HttpPost<LocationDataModel> mPostReq = null;
    
    static boolean mGpsEnabled = false;
    static boolean mNetworkEnabled = false;
    
    static boolean  mPermissionDenied = false;

    private LocationEngine() {
    }
    
    public static void  setPermissionDenied() {
    	mPermissionDenied = true;
    }

    public static LocationEngine connect(Context aCtx) {
    	
        // Once set, the flag is never cleared here, so every later call returns null.
        if (mPermissionDenied == true) {
        	return null;
        }
    	
	// Setup runs only while no instance exists; later calls return the existing instance.
	if (mRef == null) {
	    try {
		mUri = RESTkit.resourceFor("user_location") + "?as=json";
	    } catch (ResourceNotFoundException e) {
		ZallenixDEBUG.log(e.toString());
	    } catch (Exception e) {
		ZallenixDEBUG.log(e.toString());
	    }
	    
	    // Without the resource URI there is nothing to post to, so no thread is started.
	    if (mUri == null)
		return null;

	    if (mLM == null) {
		mLM = (LocationManager) aCtx.getSystemService(Context.LOCATION_SERVICE);
	    }

	    mWebService = WebServiceEngine.connect();
	    mRef = new LocationEngine();
	    mRef.start();
	    
		// stores a default distance threshold when none is set yet
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
			mMinDistance = prefs.getFloat("LOCATION_DIST_TRESHOLD", 0);
			if (mMinDistance == 0) {
				prefs.edit().putFloat("LOCATION_DIST_TRESHOLD", 20).commit();
			}
	    
	    
		if (LocationEngine.startLocationListener()) {
		} else {
			return null;
		}
	}
	return mRef;
    }
    
    @Override
    public void run() {
	try {
	    // prepare() must come before new Handler(), which binds to this thread's Looper; loop()
	    // blocks until quit.
	    Looper.prepare();
	    ZallenixDEBUG.log("\n \n \n \n -------- LocationEngine:: Entering Loop ------\n \n \n \n ");
		mHandler = new Handler();
	    Looper.loop();
	    ZallenixDEBUG.log("\n \n \n -------- LocationEngine:: Exiting gracefully ------\n \n \n \n");
	    
	    // Clearing the singleton lets the next connect() set everything up again.
	    mRef = null;
	    mHandler = null;
	}
	catch (Throwable t) {
	    ZallenixDEBUG.log( t.toString());	
	}
    }
    
    /**
     * Does nothing if run() has not created the Handler yet.
     */
    public static void requestStop() {

		if (mHandler != null) {
			mHandler.post(new Runnable() {
	
				public void run() {
					ZallenixDEBUG.log("\n \n-------- LocationEngine looper quitting by request -------\n \n");
					if (mLocationListenerGps != null) {
						mLM.removeUpdates(mLocationListenerGps);
						ZallenixDEBUG.log("---- LocationEngine : GPS loc listener removed   ----");
					}
					if (mLocationListenerNetwork != null) {
						mLM.removeUpdates(mLocationListenerNetwork);
						ZallenixDEBUG.log("---- LocationEngine : Network loc listener removed   ----");
					}

					// Runs on the engine thread, so this is the engine's own Looper.
					Looper.myLooper().quit();
				}
	
			});
		}
    }
    
    /**
     * Asks the provider now, unlike mGpsEnabled, which is set only during setup.
     */
    public Boolean isGPSenabled() {
    	return mLM.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    public Location getLastKnownGPSLocation() {
    	return mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
    
    public Location getLastKnownNetworkLocation() {
    	return mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
    
    public Location getCurrentLocation() {
    	return mCurrentLocation;
    }
    
    /**
     * Each fix replaces the current location and is posted at once.
     */
    static LocationListener mLocationListenerGps = new LocationListener() {
	public void onLocationChanged(Location location) {
	    mCurrentLocation = location;
	    post();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    };

    static LocationListener mLocationListenerNetwork = new LocationListener() {
	public void onLocationChanged(Location location) {
	    mCurrentLocation = location;
	    post();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    };

    /**
     * Prefers the network provider; GPS is registered only when network is off. Returns false when
     * neither is enabled.
     */
    private static boolean startLocationListener() {
	boolean ret = false;
	try {
	    mNetworkEnabled = mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	catch (Exception ex) {
		ZallenixDEBUG.log(ex.toString());
	    mNetworkEnabled = false;
	}

	// GPS is only checked when the network provider is unavailable
	if (!mNetworkEnabled) {
	    try {
		mGpsEnabled = mLM.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch (Exception e) {
		ZallenixDEBUG.log(e.toString());
		mGpsEnabled = false;
	    }
	}

	if (mGpsEnabled || mNetworkEnabled) {
	    if (mNetworkEnabled) {
		// mMinTime (ms) and mMinDistance (metres) set the minimum interval and movement between
		// updates.
		mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMinTime, mMinDistance, mLocationListenerNetwork);
		ZallenixDEBUG.log("----LocationEngine : NETWORK LOC PROVIDER RUNNING---------------");
		ret = true;
	    } else {
		if (mGpsEnabled) {
		    mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTime, mMinDistance, mLocationListenerGps);
		}
		ZallenixDEBUG.log("----LocationEngine : GPS LOC PROVIDER RUNNING---------------");
		ret = true;
	    }
	}

	return ret;
    }
    
    private static void post() {
	if (mCurrentLocation != null) {
		// Longitude goes first, matching the constructor; e.g. 13.4 becomes "13.4".
		LocationDataModel out = new LocationDataModel(Double.toString(mCurrentLocation.getLongitude()), Double.toString(mCurrentLocation.getLatitude()));
	    mPostReq = new HttpPost<LocationDataModel>(mUri, out, LocationDataModel.class, 1111, null);
	    mWebService.submit(mPostReq);
	}
    }

    /**
     * The result of location posts is not acted on.
     */
    @Override
    public void onRequestComplete(int aStatus, int aReqId) {
    }
}

/*
 * Finds a device location through up to two providers: a best coarse one, called network, and a
 * best fine one, called GPS. getLastKnownLocation chooses between their cached fixes.
 * requestLocationUpdates registers both listeners and arms a timeout on a Handler. The network
 * listener stops its own updates after its first accepted fix, the GPS listener stops both, and
 * the timeout removes everything and reports null if no fix arrived. mLocation holds the best
 * accepted fix, and a later fix with a larger accuracy radius is ignored.
 */
package me.lorlato.android.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class LocationHelper {

  /**
   * 43,200,000 ms, which still fits in an int.
   */
  private static final int TIME_THRESHOLD = 1000 * 60 * 60 * 12; // 12 hours.
  private static final int DEFAULT_TIMEOUT = 1000 * 30; // 30 seconds.
  private static final int NETWORK_MINTIME = 1000 * 30; // 30 seconds.
  private static final int NETWORK_MINDISTANCE = 10; // 10 meters.
  private static final int GPS_MINTIME = 1000 * 30; // 30 seconds.
  private static final int GPS_MINDISTANCE = 10; // 10 meters.

  private LocationManager mLM;
  private String mNetworkProvider, mGPSProvider;
  private LocationListener mLocationListener;
  private Location mLocation;

  public LocationHelper(Context context) {
    mLM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Criteria c = new Criteria();
    c.setAccuracy(Criteria.ACCURACY_COARSE);
    mNetworkProvider = mLM.getBestProvider(c, true);
    c = new Criteria();
    c.setAccuracy(Criteria.ACCURACY_FINE);
    mGPSProvider = mLM.getBestProvider(c, true); // can be null.
    // With no coarse provider the fine one is dropped as well, so both are null. If both criteria
    // choose the same provider, for example "gps", it is used only through the network listener.
    if (mNetworkProvider == null || mNetworkProvider.equals(mGPSProvider)) {
      mGPSProvider = null;
    }
  }

  public Location getLastKnownLocation() {
    Location la = null;
    if (mNetworkProvider != null) {
      la = mLM.getLastKnownLocation(mNetworkProvider);
    }
    Location lg = null;
    if (mGPSProvider != null) {
      lg = mLM.getLastKnownLocation(mGPSProvider);
    }

    // With only one fix present, that fix is returned; only the case with both fixes falls through
    // to the comparison below.
    if (la == null && lg == null) {
      return null;
    } else if (la != null) {
      if (lg == null) {
        return la;
      }
    } else {
      return lg;
    }

    // Of two fixes more than TIME_THRESHOLD apart, the newer wins.
    if (Math.abs(la.getTime() - lg.getTime()) > TIME_THRESHOLD) {
      return la.getTime() > lg.getTime() ? la : lg;
    }

    // Lower getAccuracy means a smaller radius in meters, so it is the better fix. For example, 20
    // m against 50 m picks la; on a tie lg is returned.
    return la.getAccuracy() < lg.getAccuracy() ? la : lg;
  }

  public void requestLocationUpdates(LocationListener listener) {
    requestLocationUpdates(listener, DEFAULT_TIMEOUT);
  }

  public void requestLocationUpdates(LocationListener listener, int timeout) {
    mLocationListener = listener;
    // The timeout is posted before any provider is registered, so it is armed even when no
    // provider exists.
    mMainThreadHandler.postDelayed(mTimeoutRunnable, timeout);
    if (mNetworkProvider != null || mGPSProvider != null) {
      if (mNetworkProvider != null) {
        mLM.requestLocationUpdates(mNetworkProvider, NETWORK_MINTIME, NETWORK_MINDISTANCE, mNetworkListener);
      }
      if (mGPSProvider != null) {
        mLM.requestLocationUpdates(mGPSProvider, GPS_MINTIME, GPS_MINDISTANCE, mGPSListener);
      }
    } else { // nothing to do.
      // With no provider at all, the listener receives null at once.
      mLocationListener.onLocationChanged((Location) null);
    }
  }

  public void removeUpdates() {
    // Cancels the pending timeout and unregisters both internal listeners; it leaves mLocation as
    // it is.
    mMainThreadHandler.removeCallbacks(mTimeoutRunnable);
    mLM.removeUpdates(mNetworkListener);
    mLM.removeUpdates(mGPSListener);
  }

  private Runnable mTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      removeUpdates();
      // mLocation is null only if no listener accepted a fix before the timeout; after any
      // accepted fix, nothing more is reported here.
      if (mLocation == null) {
        // no location update arrived before the timeout.
        mLocationListener.onLocationChanged((Location) null);
      }
    }
  };

  private LocationListener mNetworkListener = new LocationListener() {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
      if (mLocation != null && location.getAccuracy() > mLocation.getAccuracy()) {
        return;
      }

      mLocation = location;
      // When a GPS provider exists the timeout stays armed, so GPS can still improve the fix; the
      // timeout later removes the GPS updates.
      if (mGPSProvider == null) {
        mMainThreadHandler.removeCallbacks(mTimeoutRunnable);
      }
      mLM.removeUpdates(mNetworkListener);

      if (mLocationListener != null) {
        mLocationListener.onLocationChanged(location);
      }
    }
  };

  private LocationListener mGPSListener = new LocationListener() {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
      if (mLocation != null && location.getAccuracy() > mLocation.getAccuracy()) {
        return;
      }

      mLocation = location;
      // Both registrations are removed, but the timeout is not cancelled; when it fires it finds
      // mLocation set and reports nothing.
      mLM.removeUpdates(mNetworkListener);
      mLM.removeUpdates(mGPSListener);

      if (mLocationListener != null) {
        mLocationListener.onLocationChanged(location);
      }
    }
  };

  /**
   * Handler() binds to the Looper of the thread that constructs the helper, and the timeout
   * Runnable runs on that thread.
   */
  private Handler mMainThreadHandler = new Handler();

}

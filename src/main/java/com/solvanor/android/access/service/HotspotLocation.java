/*
 * Collects location fixes for a 30-second window after each start request and forwards them to the
 * SkypeWiFi service bound in onCreate. Each start request arms a delayed stop and registers
 * network updates, plus GPS updates when the intent asks for them, and fixes inside the window go
 * to sendLocaton. The end of the window, a late fix or one of the listed Wi-Fi states stops the
 * service. onDestroy then cancels the timer, the location updates and the binding.
 */
package com.solvanor.android.access.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.solvanor.android.access.SwServiceConnection;
import com.solvanor.android.access.service.SkypeWiFi.SwService;
import com.solvanor.android.access.service.SkypeWiFi.SwStateChangedListener;
import com.solvanor.android.access.service.SwTypes.SkypeWiFiState;

public class HotspotLocation extends Service implements SwStateChangedListener {


	/**
	 * Boolean intent extra: GPS updates are requested only when it is true, while network updates
	 * are requested in every case.
	 */
	public static final String KEY_USE_GPS="gpsKey";

	private static final long MINIMUM_LOCATION_TIME_INTERVAL = 1000; // in milliseconds


	private static final float MINIMUM_LOCATION_DISTANCE = 10; // in meters


	/**
	 * Window measured from the most recent onStartCommand, both by the delayed shutdownAction and
	 * by the elapsed-time check in onLocationChanged.
	 */
	private static final long LOCATION_SEARCH_TIME = 30000; // in milliseconds

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	Handler mHandler = new Handler();
	private SwService mSw = null;
	private long mStartErTimestamp = 0;
	private boolean mGpsListenerRegistered = false;
	private boolean mNetworkListenerRegistered = false;
	private SwServiceConnection mConnection = new SwServiceConnection() {
		@Override
				public void onServiceDisconnected(final ComponentName name) {
			mSw = null;
			uninit();
		}

		@Override
		public void onSwReady(final SwService sw) {
			mSw = sw;
			mSw.bindSwState(HotspotLocation.this);
		}

		@Override
		public void uninit() {
			super.uninit();
			if (null != mSw) {
				mSw.unbindSwState(HotspotLocation.this);
			}
			mSw = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		final Intent i = new Intent(this, SkypeWiFi.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);

	}

	private Runnable shutdownAction = new Runnable() {
		@Override
		public void run() {
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		mHandler.removeCallbacks(shutdownAction); // in case it's already queued from a previous request
		// Together with the timestamp reset below, each start request restarts the window: starts
		// at 0 s and 20 s keep the service alive until about 50 s.
		mHandler.postDelayed(shutdownAction, LOCATION_SEARCH_TIME);
		mStartErTimestamp = SystemClock.elapsedRealtime();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The flags keep the same listener from being registered twice for one provider when start
		// requests repeat; they are never cleared, since onDestroy ends this instance.
		if (!mGpsListenerRegistered)
		{
			if (null != intent && intent.getBooleanExtra(KEY_USE_GPS, false)) {
				try {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							MINIMUM_LOCATION_TIME_INTERVAL,
							MINIMUM_LOCATION_DISTANCE,
							locationListener);
					mGpsListenerRegistered = true;
				} catch (IllegalArgumentException iae) {
					// provider not available, ignore
				}
			} // else I'll wait for a network location
		}
		if (!mNetworkListenerRegistered) {
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						MINIMUM_LOCATION_TIME_INTERVAL,
						MINIMUM_LOCATION_DISTANCE,
						locationListener);
				mNetworkListenerRegistered = true;
			} catch (IllegalArgumentException iae) {
				// provider not available, ignore
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// without a new start intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(shutdownAction);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
		mConnection.uninit();
		unbindService(mConnection);
		super.onDestroy();
	}

	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			long currentErTime = SystemClock.elapsedRealtime();
			// Example: a start at elapsed 100000 ms and a fix at 131000 ms give 31000 > 30000, so
			// the service stops instead of sending the fix.
			if (LOCATION_SEARCH_TIME < currentErTime - mStartErTimestamp) {
				stopSelf();
			} 
			else if (null != mSw) {
				// Degrees are scaled to integer millionths, so a latitude of 12.5 becomes
				// 12500000, and accuracy in meters is rounded to the nearest whole number.
				mSw.sendLocaton(
						(int)(location.getLatitude() * 1E6), 
						(int)(location.getLongitude() * 1E6),
						Math.round(location.getAccuracy()));
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Any state in this list ends the location search early; other states leave it running until
	 * the window closes.
	 */
	@Override
	public void onSwStateChanged(SkypeWiFiState newState) {
		switch (newState) {
		case SKSkypeWiFiStateBrokenInternet:
		case SKSkypeWiFiStateDetecting:
		case SKSkypeWiFiStateDisconnecting:
		case SKSkypeWiFiStateNoWiFi:
		case SKSkypeWiFiStateNotSupported:
		case SKSkypeWiFiStateOpen:
		case SKSkypeWiFiStateUnknown:
		case SKSkypeWifiLoginFailure:
		case SKSkypeWifiStateWisrpLoginRejected:
			stopSelf();
			break;
		default:
			break;
		}
	}
}

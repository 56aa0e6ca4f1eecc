/*
 * Collects location fixes for a short window and forwards them to the session monitor. onCreate
 * registers one listener with the network and GPS providers that the device has and records the
 * start time.
 * onStartCommand arms a 30-second shutdown, and onDestroy removes both the pending shutdown and
 * the listener.
 */
package com.solvanor.android.access.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.solvanor.android.access.listener.AccessSessionMonitor;

import java.util.Date;

public class LocationReporting extends Service {

	private static final float MINIMUM_LOCATION_DISTANCE = 10.0f; // in meters
	private static final long MINIMUM_LOCATION_TIME_INTERVAL = 1000; // in milisec
	private static final long LOCATION_SEARCH_TIME = 30 * 1000; // in millisecond
	Handler handler = new Handler();
	long startTimestamp = 0L;
	
	private Runnable shutdownAction =  new Runnable(){
		@Override
		public void run() {
			stopSelf();	
		}
	};
	
	/**
	 * Reports location updates from the network and GPS providers until the search time has passed.
	 */
	LocationListener locationListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			long currentTime = new Date().getTime();
			// A fix arriving more than 30 seconds after onCreate stops the service instead of
			// being sent.
			if (LOCATION_SEARCH_TIME < currentTime - startTimestamp) { 
				stopSelf();
			} else {
				AccessSessionMonitor am = AccessSessionMonitor.getInstance();
				if (am != null) {
					// Degrees are scaled to millionths and truncated by the cast, so 12.3456789
					// becomes 12345678.
					int latitude_uE6 = (int) (location.getLatitude()*1000000);
					int longitude_uE6 = (int) (location.getLongitude()*1000000);
					am.sendLocaton(latitude_uE6, longitude_uE6, Math.round(location.getAccuracy()));			
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		LocationManager locMan = (LocationManager) getSystemService( Context.LOCATION_SERVICE);
		try {
			locMan.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MINIMUM_LOCATION_TIME_INTERVAL,
					MINIMUM_LOCATION_DISTANCE, locationListener );
		} catch (IllegalArgumentException iae) {
			// provider not available, ignore
		}
		try {
			locMan.requestLocationUpdates( LocationManager.GPS_PROVIDER, MINIMUM_LOCATION_TIME_INTERVAL,
					MINIMUM_LOCATION_DISTANCE, locationListener );
		} catch (IllegalArgumentException iae) {
			// provider not available, ignore
		}
		
		startTimestamp = new Date().getTime();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start cancels the pending shutdown and re-arms it, so the service stops 30 seconds
		// after the latest start command.
		handler.removeCallbacks(shutdownAction);
		handler.postDelayed(shutdownAction, LOCATION_SEARCH_TIME); 
		// The system does not recreate the service if it is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		handler.removeCallbacks(shutdownAction);
		LocationManager locMan = (LocationManager) getSystemService( Context.LOCATION_SERVICE);
		locMan.removeUpdates(locationListener);
		super.onDestroy();
	}
}

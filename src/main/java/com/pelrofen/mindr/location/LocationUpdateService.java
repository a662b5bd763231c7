/*
 * Background service that waits for the GPS provider to be on, then listens to every location
 * provider on a dedicated looper thread and passes each newer fix to LocationInfo and the server.
 * onStartCommand starts a checker thread that polls every 10 seconds until GPS is enabled. The
 * checker then either creates the listener thread or asks that thread's handler to re-register
 * with the profile's current interval. onDestroy interrupts the checker and sends a stop message
 * that removes the listeners and quits the looper. The thread and handler fields are shared
 * between these threads.
 */
package com.pelrofen.mindr.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.status.UpdateLocation;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;

import java.util.ArrayList;
import java.util.List;

public class LocationUpdateService extends Service {
	/**
	 * Zero distance means updates are driven only by the time interval.
	 */
	private static final float UPDATE_MIN_DISTANCE = 0.0f;
	private static final int LISTENER_STOP = 0;
	private static final int LISTENER_UPDATE = 1;
	/**
	 * 10 * 1000 = 10000 ms between GPS-enabled checks.
	 */
	private static final int GPS_CHECK_INTERVAL = 10 * 1000;
	private LocationManager locationMgr;

	/**
	 * One listener per provider from getProviders(false), which lists disabled providers too.
	 */
	List<LocationProviderListener> providerListeners = new ArrayList<LocationProviderListener>();
	Thread startListenerThread;
	Thread listenerThread;
	private Handler listenerHandler;

	public LocationUpdateService() {
	}

	@Override
	public void onCreate() {
		ErrorLog.debug(this, "LocationUpdateService", "onCreate");
		locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationMgr.getProviders(false);
		for (String provider : providers) {
			providerListeners.add(new LocationProviderListener(provider));
		}
		super.onCreate();
	}

	/**
	 * Restarts the thread that waits for GPS to be enabled before listening for location updates.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ErrorLog.debug(this, "LocationUpdateService", "onStartCommand");
		// Interrupting the previous checker keeps just one poller running per start.
		if (startListenerThread != null) {
			ErrorLog.debug(this, "LocationUpdateService", "onStartCommand stop existing task");
			startListenerThread.interrupt();
			startListenerThread = null;
		}
		ErrorLog.debug(this, "LocationUpdateService", "onStartCommand create task");
		startListenerThread = new Thread(mStartListener, "GPS Status Check");
		startListenerThread.start();
		return super.onStartCommand(intent, flags, startId);
	}
	

	private Runnable mStartListener = new Runnable() {
		@Override
		public void run() {
			// With no providers, there is nothing to listen to and no polling happens.
			if (providerListeners.size() > 0) {
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				while (!Thread.interrupted()) {
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// A null listener thread means none has been started yet, or the last one
						// was stopped.
						if (listenerThread == null) {
							listenerThread = new Thread(listenerRunnable, "Location Listener");
							listenerThread.start();
						} else if (listenerHandler != null) {
							// Without a handler yet the new listener thread registers with current
							// settings itself.
							listenerHandler.sendEmptyMessage(LISTENER_UPDATE);
						}
						break;
					}
					try {
						// An interrupt during sleep ends the loop, as one between checks does.
						Thread.sleep(GPS_CHECK_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			// A newer start may have stored its own thread already; that one is kept.
			if (startListenerThread == Thread.currentThread()) startListenerThread = null;
		}
	};

	Runnable listenerRunnable = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			if (listenerHandler == null) {
				// Created on this thread's prepared looper, so its messages run where the
				// listeners were registered.
				listenerHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						switch (msg.what) {
						case LISTENER_STOP:
							for (LocationProviderListener listener : providerListeners) {
								locationMgr.removeUpdates(listener);
							}
							// Quitting the looper ends this thread, and nulling listenerThread
							// lets a later start create a new one.
							Looper.myLooper().quit();
							listenerThread = null;
							break;
						case LISTENER_UPDATE:
							// stop listening to system
							for (LocationProviderListener listener : providerListeners) {
								// Removing before re-requesting applies a new interval without
								// registering the listeners twice.
								locationMgr.removeUpdates(listener);
							}
							startLocationListener();
							break;
						}
					};
				};
			}
			startLocationListener();
			Looper.loop();
			
		}
		private void startLocationListener() {
			// get update frequency from profile
			SharedPrefs profile = SharedPrefs.getCurrentProfile(getBaseContext());
			// The stored string must parse as an int; "150" gives 150 seconds, which becomes
			// 150000 ms below.
			int update = Integer.parseInt(profile.getString(R.string.ProfileGPSAccuracyKey, LocationInfo.GPS_ACCURACY_DEFAULT));
			
			
			int GPSUpdateTime = update * 1000;
			for (LocationProviderListener listener : providerListeners) {
				// With no looper argument, callbacks arrive on the calling thread's looper, which
				// is this listener thread.
				locationMgr.requestLocationUpdates(listener.provider, GPSUpdateTime, UPDATE_MIN_DISTANCE, listener);
			}
		}
	};

	@Override
	public void onDestroy() {
		if (startListenerThread != null) {
			startListenerThread.interrupt();
			startListenerThread = null;
		}
		if (listenerHandler != null) {
			// Stopping goes through the handler, so the listeners are removed on the thread that
			// owns them.
			listenerHandler.sendEmptyMessage(LISTENER_STOP);
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is used only through start and stop.
		return null;
	}

	class LocationProviderListener implements LocationListener {
		String provider;

		public LocationProviderListener(String provider) {
			this.provider = provider;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;
			
			// Only a strictly newer fix is kept and sent. For example, after a GPS fix at time
			// 1000, a network fix at 900 or at 1000 is dropped.
			if (location.getTime() > LocationInfo.getLastLocationDateLong()) {
				LocationInfo.setLastLocation(location);
				AsyncWebService.sendMessage(LocationUpdateService.this, new UpdateLocation(LocationUpdateService.this, location));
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

	}
}

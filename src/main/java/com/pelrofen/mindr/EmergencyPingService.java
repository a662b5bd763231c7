/*
 * Sends an EmergencyPing message once a minute from a background thread for as long as the service
 * lives. The thread field doubles as the stop signal: the worker loops only while the field still
 * refers to it, and onDestroy interrupts and clears it.
 */
package com.pelrofen.mindr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.status.EmergencyPing;
import com.pelrofen.mindr.utils.ErrorLog;

public class EmergencyPingService extends Service {

	/**
	 * Built once from the application context; every caller gets the same Intent instance.
	 */
	private static Intent serviceIntent = null;

	private volatile Thread thread;

	public static Intent getIntent(Context context) {
		if (serviceIntent == null) {
			serviceIntent = new Intent(context.getApplicationContext(), EmergencyPingService.class);
		}
		return serviceIntent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ErrorLog.debug(this, "EmergencyPingService", "onStartCommand");
		// A start while a thread already runs, or with an invalid ping, reaches stopSelf, which
		// ends the service and, through onDestroy, the thread.
		if ((thread == null) && (new EmergencyPing(getApplicationContext()).isValid())) {
			thread = new Thread(null, mTask, "Ping");
			thread.start();
		}
		else {
			stopSelf();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		ErrorLog.debug(this, "EmergencyPingService", "onDestroy");
		if (thread != null) {
			// The interrupt wakes the sleep, and clearing the field ends the loop's condition.
			thread.interrupt();
			thread = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * The function that runs in our worker thread
	 */
	Runnable mTask = new Runnable() {
		@Override
		public void run() {
			try {
				Thread thisThread = Thread.currentThread();
				while (thread == thisThread) {
					// The first ping is sent only after a 60-second wait (60 * 1000 ms).
					Thread.sleep(60 * 1000);
					AsyncWebService.sendMessage(getApplicationContext(), new EmergencyPing(getApplicationContext()));
				}
			}
			catch (InterruptedException e) {
				// Thread was interrupted, do nothing
			}
			catch (Exception e) {
				// Some other exception, do nothing
			}
		}
	};
}

/*
 * Delivers WebMessage objects off the caller's thread: the static sendMessage, delayMessage and
 * checkConnection methods only build intents, and onHandleIntent handles each one on the service's
 * worker thread. When the network is up, a message is wrapped in a WebMesageRunner and run on a
 * cached thread pool. When the network is down or delay was asked for, persistent messages are
 * added to the static messageQueue and a connection check is scheduled. onCreate restores that
 * queue from the private file MQ_FILE, and onDestroy writes it back when it is not empty, so
 * queued messages outlive the service instance.
 */
package com.pelrofen.mindr.net;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelrofen.mindr.net.messages.WebMessage;
import com.pelrofen.mindr.utils.ErrorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncWebService extends IntentService {

	private static final String MQ_FILE = "mq";
	/**
	 * Held weakly, so the pool can be collected once nothing else references it; getExecutor then
	 * builds a new one.
	 */
	private static WeakReference<ExecutorService> threadPool;
	/**
	 * Static and shared by every intent this process handles; onHandleIntent adds to it and drains
	 * it only inside synchronized blocks on the list itself.
	 */
	private static LinkedList<WebMesageRunner> messageQueue;
	private static final int NETWORK_CHECK_DELAY = 300000;//wait five minutes before retrying connection 
	
	private static final String MESSAGE = "com.pelrofen.mindr.net.MESSAGE";
	private static final String DELAY = "com.pelrofen.mindr.net.DELAY";
	private static final String CHECK_CONN = "com.pelrofen.mindr.net.CHECKCONN";
	
	public AsyncWebService() {
		super("com.pelrofen.mindr.net.AsyncWebService");
	}
	
	@Override
	public void onCreate() {
		File file = getFileStreamPath(MQ_FILE);
		
		if (file != null && file.exists()) {
		
			try (FileInputStream fileIn = new FileInputStream(file)) {
				ObjectInputStream objectIn = new ObjectInputStream(fileIn);
				messageQueue = (LinkedList<WebMesageRunner>) objectIn.readObject();
				objectIn.close();
			}
			catch (Exception e) {
				ErrorLog.logError(this, "AsyncWebService.onCreate", "Could not save messageQueue", e);
			}
			// Deleted whether or not the read succeeded, so a file that fails to load is not read
			// again on the next start.
			file.delete();
		}
		if (messageQueue == null) {
			messageQueue = new LinkedList<WebMesageRunner>();
		}

		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// An empty queue writes nothing; because onCreate deleted the old file, the next start
		// then begins with an empty list.
		if (!messageQueue.isEmpty()) {
			File file = getFileStreamPath(MQ_FILE);
			if (file != null && file.exists()) {
				file.delete();
			}
			try (FileOutputStream fileOut = openFileOutput(MQ_FILE, Context.MODE_PRIVATE)) {
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
				objectOut.writeObject(messageQueue);
				objectOut.close();
			}
			catch (Exception e) {
				ErrorLog.logError(this, "AsyncWebService.onDestroy", "Could not save messageQueue", e);
			}
		}
		
		super.onDestroy();
	}
	
	private static ExecutorService getExecutor() {
		// Both a missing reference and a collected pool lead to a fresh pool, stored in a new
		// WeakReference.
		ExecutorService pool = threadPool == null ? null : threadPool.get();
		if (pool == null) {
			threadPool = new WeakReference<ExecutorService>(pool = Executors.newCachedThreadPool());
		}
		return pool;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A CHECK_CONN intent carries no message; it either flushes the queue or schedules the
		// next check five minutes later.
		if (intent.getBooleanExtra(CHECK_CONN, false)) {
			if (messageQueue.size() > 0) {
				synchronized(messageQueue) {
					if (NetworkConnection.isAvailable(this)) {
						executeQueue();
					}
					else {
						checkConnectionLater(true);
					}
				}
			}
			return;
		}
		
		WebMessage message = (WebMessage) intent.getSerializableExtra(MESSAGE);
		// The message read from the intent, like the runners restored from the file, gets the
		// service as its context before it runs.
		message.setContext(this);
		WebMesageRunner runner = new WebMesageRunner(message);
		
		synchronized(messageQueue) {
			// A message that is not persistent is dropped here, neither sent nor queued.
			if (!NetworkConnection.isAvailable(this) || intent.getBooleanExtra(DELAY, false)) {
				if (message.isPersistent()) {
					messageQueue.add(runner);
					checkConnectionLater(false);
				}
			}
			else {
				// Queued messages are submitted before the new one, so older requests are handed
				// to the pool first.
				executeQueue();
				getExecutor().execute(runner);
				ErrorLog.debug("AsyncWebService", "handleIntent execute - " + runner.message.getQuery());
			}
		}
	}
	
	private void executeQueue() {
		WebMesageRunner runner;
		while (!messageQueue.isEmpty()) {
			runner = messageQueue.poll();
			if (runner != null) {
				runner.getMessage().setContext(this);
				getExecutor().execute(runner);
				ErrorLog.debug("AsyncWebService", "executeQueue - " + runner.message.getQuery());
			}
		}
	}
	
	/**
	 * The waitForFinish argument is not read here. The check fires after NETWORK_CHECK_DELAY,
	 * 300000 ms or five minutes, and reaches the service through a new intent. It is posted to the
	 * main looper, as this service's worker looper quits when the service stops.
	 */
	private void checkConnectionLater(boolean waitForFinish) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				checkConnection(getApplicationContext());
			}
		}, NETWORK_CHECK_DELAY);
	}
	
	public static void checkConnection(Context context) {
		Intent sendIntent = new Intent(context.getApplicationContext(), AsyncWebService.class);
		sendIntent.putExtra(CHECK_CONN, true);
		context.startService(sendIntent);
	}

	public static void sendMessage(Context context, WebMessage message) {
		
		if (!message.isValid()) {
			return;
		}

		Intent sendIntent = new Intent(context.getApplicationContext(), AsyncWebService.class);
		sendIntent.putExtra(MESSAGE, message);
		context.startService(sendIntent);
	}

	public static void delayMessage(Context context, WebMessage message) {

		if (!message.isValid()) {
			return;
		}

		Intent sendIntent = new Intent(context.getApplicationContext(), AsyncWebService.class);
		sendIntent.putExtra(MESSAGE, message);
		sendIntent.putExtra(DELAY, true);
		context.startService(sendIntent);
	}
	
	/**
	 * Serializable so that onDestroy can write the whole queue with ObjectOutputStream.
	 */
	private static class WebMesageRunner implements Runnable, Serializable {
		
		private static final long serialVersionUID = 7407157361354404560L;

		private WebMessage message;
		
		public WebMesageRunner(WebMessage message) {
			this.message = message;
		}
		
		@Override
		public void run() {
			message.execute();
		}
		
		public WebMessage getMessage() {
			return message;
		}
	}
}

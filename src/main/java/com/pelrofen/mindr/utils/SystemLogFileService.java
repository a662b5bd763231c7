/*
 * Runs a logcat child process that writes filtered log output to a file in the log directory. The
 * process starts on the first start command and is destroyed when the service is destroyed. Bound
 * clients use the binder to ask whether the process is running, to stop it, and to register a
 * callback. The callback runs after each start command and after a stop.
 */
package com.pelrofen.mindr.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

public class SystemLogFileService extends Service
{
	public static final int LogCount = 4;

	private Process proc;

	private SystemLogBinder binder = new SystemLogBinder();

	public static Intent getIntent(Context ctx)
	{
		return new Intent(ctx, SystemLogFileService.class);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Further start commands leave a running process alone and only fire the callback.
		if (proc == null)
		{
			// "-r 100" rotates the file at 100 KB. Only info from ActivityManager, debug from
			// AndroidRuntime and the app's tag, plus errors from everything else, are kept.
			// getOutputFile can return null, and then getPath throws inside the try.
			try
			{
				String[] cmd = new String[] { "logcat", "-v", "long", "-r", "100", "-f", 
						Media.getOutputFile(this, "System", Media.FILE_TYPE_LOG).getPath(),
						"ActivityManager:I",
						"AndroidRuntime:D",
						DebugLog.TAG + ":D",
						"*:E" };
				proc = Runtime.getRuntime().exec(cmd);
			}
			catch (IOException ex)
			{
				ErrorLog.logError(this, "SystemLogFile", "Error starting logcat", ex);
				// Kept null so isRunning reports false and the next start command tries again.
				proc = null;
			}
			catch (Exception ex)
			{
				ErrorLog.logError(this, "SystemLogFile", "Non-IO Error starting logcat", ex);
				proc = null;
			}
		}

		binder.update();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		binder.stopLog();

		super.onDestroy();
	}

	public class SystemLogBinder extends Binder
	{
		private Action<Void> updateAction;

		public boolean isRunning()
		{
			return proc != null;
		}

		public void setUpdateAction(Action<Void> updaction)
		{
			updateAction = updaction;
		}

		private void update()
		{
			if (updateAction != null)
				updateAction.onAction(null);
		}

		public void stopLog()
		{
			// Only a running process is destroyed and reported, so a second stop does nothing.
			if (proc != null)
			{
				proc.destroy();
				proc = null;

				update();
			}
		}
	}
}

/*
 * Runs a countdown in a started service. Each start reads the stored warning end time and
 * schedules a task on a Handler for that moment. When the task fires it cancels the warning and
 * moves the app state to EMERGENCY. endTime is shared by onStartCommand, the task and onDestroy,
 * and onDestroy zeroes it so a task that is still queued does nothing.
 */
package com.pelrofen.mindr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;

/**
 * State transition service for the emergency alarm
 * 
 */
public class ProtectrServiceA extends Service
{
    /**
     * Built once from the application context on the first getIntent call and reused after that.
     */
    private static Intent serviceIntent = null;

    private long endTime;

    private final Handler handler = new Handler();

    Runnable mTask = new Runnable()
    {
        public void run()
        {
            // Zero means the service was destroyed, so a late task must not raise the emergency.
            if (endTime > 0)
            {
                WarningManager.cancelWarning(ProtectrServiceA.this);

                ErrorLog.debug(ProtectrServiceA.this, "ProtectrServiceA",
                        "go to emergency");
                // The state is stored first and then acted on through changeState.
                MindrState.setState(ProtectrServiceA.this,
                        MindrState.State.EMERGENCY);

                MindrState.changeState(ProtectrServiceA.this,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
    };

    public static Intent getIntent(Context c)
    {
        if (serviceIntent == null)
            serviceIntent = new Intent(c.getApplicationContext(),
                    ProtectrServiceA.class);

        return serviceIntent;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        ErrorLog.debug(this, "ProtectrServiceA", "onStartCommand");
        /* Calculate delay until notification */
        endTime = SharedPrefs.getCurrentState(this).getLong("WarnEndTime",
                (System.currentTimeMillis() + 3600000L)); // one hour default
        // A callback queued by an earlier start is dropped, so only the stored end time counts.
        handler.removeCallbacks(mTask);
        // With no stored value the end time is one hour from now, so the delay is 3600000 ms. An
        // end time already in the past gives a negative delay and the task runs as soon as
        // possible.
        handler.postDelayed(mTask, endTime - System.currentTimeMillis());
        // If the system restarts the service, onStartCommand runs again and re-reads the stored
        // end time.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        ErrorLog.debug(this, "ProtectrServiceA", "onDestroy");
        endTime = 0L; // invalidate warning time
        super.onDestroy();
    }
}

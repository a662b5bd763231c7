/*
 * Restores the app after a device reboot by reading the saved state from shared preferences,
 * re-posting the matching notification and restarting location updates for the emergency, warning,
 * running and snooze states. Whatever the state, it then checks connectivity and schedules the
 * daily messages task.
 */
package com.pelrofen.mindr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.DailyMessagesReceiver;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // valueOf throws IllegalArgumentException if the stored string is not an exact constant name;
    // with no stored value, MAIN is used.
    MindrState.State savedState = MindrState.State.valueOf(
        SharedPrefs.getCurrentState(context).getString(C.Prefs.CurrentState, MindrState.State.MAIN.name()));

    ErrorLog.debug(context, "BootReceiver", "Reboot State-" + savedState );

    // MAIN and any other state match no case, so nothing is restored before the connection check.
    switch (savedState)
    {
    case EMERGENCY:
      Notifications.setEmergency(context);
      LocationInfo.startUpdateTask( context);
      break;
    case WARNING:
      Notifications.setWarning(context);
      LocationInfo.startUpdateTask( context);
      break;
    case SNOOZE:
    case RUNNING:
      // A running or snoozed session restores its pending warning before the notification is shown again.
      WarningManager.restoreWarning( context);
      Notifications.setRunning(context);
      LocationInfo.startUpdateTask( context);
      break;
    }

    AsyncWebService.checkConnection(context);
    
    // Set background services
    DailyMessagesReceiver.set(context, true);
    
    ErrorLog.debug(context, "BootReceiver", "end" );

  }
}

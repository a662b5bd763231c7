/*
 * Listens for battery and power-off broadcasts and reports them through AsyncWebService. A low or
 * okay battery each sends one status message right away; a shutdown ends location updates, stops
 * the main service and queues a shutdown message with delayMessage instead of sending it.
 */
package com.pelrofen.mindr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.status.BatteryLow;
import com.pelrofen.mindr.net.messages.status.BatteryOK;
import com.pelrofen.mindr.net.messages.status.Shutdown;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;

public class DeviceStatusReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action=intent.getAction();
    
    ErrorLog.debug(context, "DeviceStatusReceiver", "onReceive action-" + action);

    // A null action or any other action matches no branch and is ignored, because equals is called
    // on the constant side.
    if (Intent.ACTION_BATTERY_LOW.equals(action)) {
      AsyncWebService.sendMessage(context, new BatteryLow( context));
      
      ErrorLog.debug(context, "DeviceStatusReceiver", "BatteryLow");
    }
    else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
      AsyncWebService.sendMessage(context, new BatteryOK(context));
      
      ErrorLog.debug(context, "DeviceStatusReceiver", "BatteryOK");
    }
    else if (Intent.ACTION_SHUTDOWN.equals(action) || "android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
      shutdown(context);
    }
  }

  private void shutdown( Context context) {
    // The state is read only for the log line below; an unknown stored name makes valueOf throw
    // before any cleanup runs.
    MindrState.State savedState = MindrState.State.valueOf(
        SharedPrefs.getCurrentState(context).getString(C.Prefs.CurrentState, MindrState.State.MAIN.name()));

    ErrorLog.debug(context, "DeviceStatusReceiver", "Shutdown state - " + savedState );

    LocationInfo.endUpdateTask( context);
    
    context.stopService(ProtectrServiceA.getIntent(context));
    
    AsyncWebService.delayMessage(context, new Shutdown( context));

    ErrorLog.debug(context, "DeviceStatusReceiver", "Shutdown end");
  }
}

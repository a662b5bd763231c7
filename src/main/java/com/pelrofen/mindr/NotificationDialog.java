/*
 * Dialog-style activity opened from the running notification. End only closes it. Check-in sends a
 * CHECKIN action with source Notification to AppWidgetActionService, so no app screen opens. Open
 * asks MindrState to route to the screen for the current state. Every choice closes the dialog.
 */
package com.pelrofen.mindr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrofen.mindr.appwidget.AppWidgetActionService;

public class NotificationDialog extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_dialog);
	}

	public void doEnd(View v) {
		finish();
	}

	public void doCheckin(View v) {
		// Use Service to checkin to avoid popup.
		Intent i = new Intent(getApplicationContext(),
				AppWidgetActionService.class);
		i.putExtra("com.pelrofen.mindr.appwidget.ACTION",
				"com.pelrofen.mindr.appwidget.action.CHECKIN");
		i.putExtra("com.pelrofen.mindr.appwidget.SOURCE", "Notification");

		startService(i);
		
		finish();
	}

	public void doOpen(View v) {
		MindrState.changeState(getBaseContext(), Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
	}

}

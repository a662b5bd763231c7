/*
 * Draws the home-screen widget. For each widget id, it binds the four buttons to pending intents
 * that start AppWidgetActionService, then shows or hides buttons according to the stored
 * monitoring state. updateWidgets lets other code, such as the action service after each tap,
 * redraw every placed widget through the same onUpdate path.
 */
package com.pelrofen.mindr.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.ErrorLog;

public class MindrAppWidgetProvider extends AppWidgetProvider {
	public MindrAppWidgetProvider() {
		super();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
			
		    // Each button gets its own pending intent carrying its action string.
		    setIntent(context, widgetId, remoteViews, R.id.appwidget_bstart, AppWidgetActionService.StartIntent);
		    setIntent(context, widgetId, remoteViews, R.id.appwidget_bstop, AppWidgetActionService.StopIntent);
			setIntent(context, widgetId, remoteViews, R.id.appwidget_bcheckin, AppWidgetActionService.CheckinIntent);
			setIntent(context, widgetId, remoteViews, R.id.appwidget_bpanic, AppWidgetActionService.PanicIntent);
			
			MindrState.State state = MindrState.getState(context);
			boolean isMainMode = state == MindrState.State.MAIN;
			boolean isWarning = (state == MindrState.State.WARNING || state == MindrState.State.EMERGENCY);
			ErrorLog.debug(context, "WidgetUpdate", "ID = " + widgetId + "; Main = " + isMainMode);
			// Visibility by state. MAIN shows start, removes stop and hides check-in. WARNING or
			// EMERGENCY removes start and hides stop and check-in. Any other state, such as
			// RUNNING, removes start and shows stop and check-in. GONE frees the button's space,
			// while INVISIBLE keeps it. Panic is never changed here.
			remoteViews.setViewVisibility(R.id.appwidget_bstart, isMainMode ? View.VISIBLE : View.GONE);
			remoteViews.setViewVisibility(R.id.appwidget_bstop, isMainMode ? View.GONE : isWarning ? View.INVISIBLE : View.VISIBLE);
			remoteViews.setViewVisibility(R.id.appwidget_bcheckin, isMainMode || isWarning ? View.INVISIBLE : View.VISIBLE);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void setIntent(Context context, int widgetId, RemoteViews remoteViews,
			int control, String action) {
	    Intent intent = new Intent(context.getApplicationContext(), AppWidgetActionService.class);
	    intent.putExtra(AppWidgetActionService.ActionData, action);
	    // The control id serves as the request code because the four intents differ only in
	    // extras, which PendingIntent matching ignores. With one shared code, FLAG_UPDATE_CURRENT
	    // would make every button send the last action set.
	    remoteViews.setOnClickPendingIntent(control, PendingIntent.getService(context.getApplicationContext(), control, intent, PendingIntent.FLAG_UPDATE_CURRENT)); 
		
	}

	public static void updateWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context.getApplicationContext(),
			MindrAppWidgetProvider.class));
		// Nothing is drawn when no widget of this provider is placed.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			// A plain instance is enough to reuse onUpdate; it is not registered as a receiver.
			MindrAppWidgetProvider instance = new MindrAppWidgetProvider();
			instance.onUpdate(context.getApplicationContext(), manager, appWidgetIds);
		}
		
	}

	
}

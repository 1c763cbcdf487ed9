/*
 * Implements a home-screen widget that shows whether vibrations are on, and flips them when
 * tapped. A tap sends ACTION_TOGGLE back to this class. onReceive then checks demo expiry, toggles
 * through VibeManager and stores the new state as "lastState" in the default shared preferences.
 * For ACTION_TOGGLE or ACTION_UPDATE, it redraws every placed instance through onUpdate. The
 * vibesEnabled field carries the state from onReceive into updateAppWidget, and needsUpdate
 * decides whether onUpdate asks VibeManager again.
 */
package sk.sylemex.globalvibratetoggle;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class VibeToggleWidget extends AppWidgetProvider {

	/**
	 * Action set on each widget's click intent; onReceive toggles and then redraws.
	 */
	public final static String ACTION_TOGGLE = "sk.sylemex.globalvibratetoggle.WIDGET_TOGGLE";
	/**
	 * Action that only redraws with the current state; WiFiStatusListener sends it after changing
	 * vibrations itself.
	 */
	public final static String ACTION_UPDATE = "sk.sylemex.globalvibratetoggle.WIDGET_UPDATE";
	
	/**
	 * State drawn by updateAppWidget: true shows the vibrate icon, false the calm one.
	 */
	protected boolean vibesEnabled;
	/**
	 * A successful toggle clears this so onUpdate draws the value the toggle returned instead of
	 * reading it again.
	 */
	protected boolean needsUpdate = true;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	
		Log.i("widget", "onUpdate");
	
		if (needsUpdate) {
		
			// right after a toggle the state is already known, so it is only read otherwise
			vibesEnabled = VibeManager.vibrationsEnabled();
		}
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
		
	}
	
	@Override
	public void onEnabled(Context context) {
	}
	
	@Override
	public void onDisabled(Context context) {
	}
	
	protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vibe_toggle_widget);

		// toggle on click
		Intent i = new Intent(context, getClass());
		i.setAction(ACTION_TOGGLE);
		// Request code 0 and no flags give every instance the same PendingIntent, which is enough
		// because a toggle redraws all instances.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, 0);
		views.setOnClickPendingIntent(R.id.widgetLayout, pending);
		
		if (vibesEnabled) {
			views.setImageViewResource(R.id.imageView, R.drawable.ic_vibrate_70);
		} else {
			views.setImageViewResource(R.id.imageView, R.drawable.ic_calm_70);
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Calling super first keeps the system's widget broadcasts routed to onUpdate.
		super.onReceive(context, intent);
		
		if (intent.getAction().equals(ACTION_TOGGLE)) {
		
			// first make sure that the demo hasn't expired
			if (DemoTools.isDemoExpired(context)) {
			
				Toast.makeText(context, "The demo has expired. Open the app to extend it.", Toast.LENGTH_SHORT).show();
				
			} else {
			
				try {
					
					// toggleVibrations returns the new state; if it throws, vibesEnabled and
					// "lastState" keep their old values.
					vibesEnabled = VibeManager.toggleVibrations();
					needsUpdate = false; // not needed now since already checked
					
					Context cw = context.getApplicationContext();
					SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(cw).edit();
					prefsEditor.putBoolean("lastState", vibesEnabled);
					prefsEditor.apply();
					
				} catch (Exception e) {
		
					Log.w("widget", e.getMessage());
					Toast.makeText(context, "Failed to toggle vibrations. Not rooted?", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		// Redraws also follow a refused or failed toggle, so the icon shows the last known state.
		if (intent.getAction().equals(ACTION_TOGGLE) || intent.getAction().equals(ACTION_UPDATE)) {
		
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			
			ComponentName name = new ComponentName(context.getApplicationContext(), getClass());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
			
			// With no placed instances there is nothing to redraw.
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
	}
	
	
}

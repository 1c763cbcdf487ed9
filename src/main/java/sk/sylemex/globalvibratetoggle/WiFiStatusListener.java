/*
 * Switches vibrations automatically by WiFi network. A connectivity change schedules an
 * UPDATE_ON_CHANGE broadcast two seconds later, unless the demo has expired. That broadcast runs
 * detectStateAndApply, but only while "auto_wifi_enabled" is set. It turns vibrations off on a
 * selected network or in airplane mode and on otherwise, records "lastState" and asks
 * VibeToggleWidget to redraw. NOTIFY_EXPIRED posts a notification and turns vibrations back on.
 * The selected networks come from "selectedWifis", which WifiSelectActivity writes, where
 * "__all__" stands for every network.
 */
package sk.sylemex.globalvibratetoggle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects the state of the wifi after a connectivity change and
 * toggles the vibrations
 */
public class WiFiStatusListener extends BroadcastReceiver {

	private String tag = "wlistener";

	public WiFiStatusListener() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			// only act if the trial period hasn't expired
			if (!DemoTools.isDemoExpired(context)) {

				// schedule updating state in a few seconds
				Intent i = new Intent("sk.sylemex.globalvibratetoggle.UPDATE_ON_CHANGE");
				// Each change builds an equal intent with request code 0, so the same
				// PendingIntent is reused and the new alarm replaces a pending one. Several quick
				// changes therefore lead to one check two seconds after the last.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				// From KitKat on, set() may be deferred by the system; setExact keeps the
				// two-second delay.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					am.setExact(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + 2000, pi);
				} else {
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);
				}
			}

		} else if (intent.getAction().equals("sk.sylemex.globalvibratetoggle.UPDATE_ON_CHANGE")) {

			Log.i(tag, "update on change");
			detectStateAndApply(context);

		} else if (intent.getAction().equals("sk.sylemex.globalvibratetoggle.NOTIFY_EXPIRED")) {

			Log.i(tag, "trial expired, posting notification");
			postTrialExpiredNotification(context);
		}
	}

	private void detectStateAndApply(Context context) {

		Context cw = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cw);

		// While the option is off, neither the vibration state nor the widget is touched.
		if (prefs.getBoolean("auto_wifi_enabled", false)) {

			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Stays false when the setting cannot be read.
			boolean airplaneMode = false;

			try {
				airplaneMode =
						Settings.System.getInt(context.getContentResolver(),
								Settings.System.AIRPLANE_MODE_ON) != 0;
			} catch (Settings.SettingNotFoundException e) {

				try {
					airplaneMode =
							Settings.System.getInt(context.getContentResolver(),
									Settings.System.AIRPLANE_MODE_ON) != 0;
				} catch (Settings.SettingNotFoundException e1) {
					// most likely won't happen
				}
			}

			// check if connected to wifi
			NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// debug logging
			Log.i(tag, "WiFi: " + (netInfo.isConnected() ? "connected" : "disconnected")
					+ "; Airplane mode: " + (airplaneMode ? "on" : "off"));

			boolean knownWifi = false;

			if (netInfo.isConnected()) {

				// now check SSID and compare to the allowed SSIDs
				WifiManager wifiManager = (WifiManager) context.getSystemService(
						Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String id = wifiInfo.getSSID(); // may come with quotes
				// SSIDs can arrive quoted; for example "\"Home\"" becomes Home, stripped the same
				// way WifiSelectActivity stores names.
				if (id.charAt(0) == '"') {
					id = id.substring(1, id.length() - 1);
				}

				// The "__all__" default means that before any selection is saved, every connected
				// network counts as known.
				Set<String> wifiPrefs = prefs.getStringSet("selectedWifis",
						new HashSet<String>(Arrays.asList("__all__")));

				if (wifiPrefs != null) {
					// For example, a set {"Home","Office"} with SSID Office gives true; with SSID
					// Cafe it gives false.
					knownWifi = wifiPrefs.contains("__all__")
							|| wifiPrefs.contains(id);
				}

				Log.i(tag, "Known wifi: " + (knownWifi ? "y" : "n")
						+ "; SSID: " + id);

			}

			// if connected to a known wifi or in airplane mode
			if ((netInfo.isConnected() && knownWifi) || airplaneMode) {

				// turn off vibrations
				Log.i(tag, "Vibes OFF");
				// "lastState" is written only when setEnabled reports success.
				if (VibeManager.setEnabled(false)) {
					prefsEditor.putBoolean("lastState", false);
					prefsEditor.apply();
				}

			} else {

				// else turn them on
				Log.i(tag, "Vibes ON");
				if (VibeManager.setEnabled(true)) {
					prefsEditor.putBoolean("lastState", true);
					prefsEditor.apply();
				}

			}

			// update the widget to reflect the new state
			Intent intent = new Intent(cw, VibeToggleWidget.class);
			intent.setAction(VibeToggleWidget.ACTION_UPDATE);
			context.sendBroadcast(intent);

		}
	}

	/**
	 * Posts an auto-cancelling notification that opens MainActivity, then turns vibrations on and
	 * asks the widget to redraw.
	 */
	private void postTrialExpiredNotification(Context context) {

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_calm_notif_icon)
				.setTicker("Global Vibration Toggle demo has expired. Tap for more info.")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle("Demo expired")
				.setContentText("Tap for more info.")
				.setStyle(new Notification.BigTextStyle().bigText(
						"Global Vibration Toggle demo has expired. Tap for more info."));

		Notification n = builder.build();

		// Notification id 0, so posting again replaces the earlier notification.
		nm.notify(0, n);

		// turn on vibes
		VibeManager.setEnabled(true);

		// update the widget, to turn it on if needed
		Context cw = context.getApplicationContext();
		Intent intent = new Intent(cw, VibeToggleWidget.class);
		intent.setAction(VibeToggleWidget.ACTION_UPDATE);
		context.sendBroadcast(intent);
	}
}

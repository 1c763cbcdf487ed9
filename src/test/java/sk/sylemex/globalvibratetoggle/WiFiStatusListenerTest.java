/*
 * Robolectric tests of the auto mode listener. setUp turns auto mode on with "Home" as the only
 * selected network, and connectTo fakes a Wi-Fi connection. A connectivity change only schedules
 * an alarm two seconds out, and the state is applied when that alarm fires. The other cases send
 * UPDATE_ON_CHANGE directly, which applies the state at once. Checks cover the node, the saved
 * lastState and the widget redraw.
 */
package sk.sylemex.globalvibratetoggle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiFiStatusListenerTest {

	/**
	 * The listener's direct update action, sent by its full name.
	 */
	private static final String UPDATE_ON_CHANGE = "sk.sylemex.globalvibratetoggle.UPDATE_ON_CHANGE";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		SuRoot.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("auto_wifi_enabled", true)
			.putStringSet("selectedWifis", new HashSet<String>(Arrays.asList("Home"))).commit();
	}

	/** Connects to a network; Android gives its SSID back in quotes. */
	private void connectTo(String ssid) {
		// Marks Wi-Fi as connected in ConnectivityManager as well as setting the SSID, so both an
		// active Wi-Fi network and its name are visible.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the last broadcast sent is the widget's redraw, cleared for the next check. */
	private boolean widgetRedrawn() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast counts; if none were sent, get(-1) throws
		// IndexOutOfBoundsException.
		boolean redrawn = VibeToggleWidget.ACTION_UPDATE.equals(sent.get(sent.size() - 1).getAction());
		shadowOf(app).clearBroadcastIntents();
		return redrawn;
	}

	@Test
	public void connectivityChangeAppliesStateTwoSecondsLater() {
		connectTo("Home");
		// Time is taken before sending, so the expected trigger is now plus 2000 ms, with 500 ms
		// slack.
		long now = System.currentTimeMillis();
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(now + 2000, alarm.getTriggerAtMs(), 500);
		// Scheduling alone changes nothing: vibrations stay on until the alarm fires.
		assertTrue(VibeManager.vibrationsEnabled());

		// fireAlarm delivers the alarm's intent, and idle runs the receiver.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VibeManager.vibrationsEnabled());
		assertFalse(prefs.getBoolean("lastState", true));
		assertTrue(widgetRedrawn());
	}

	@Test
	public void onlySelectedNetworksTurnVibrationsOff() {
		connectTo("Home");
		send(new Intent(UPDATE_ON_CHANGE));
		// "Home" is selected, so vibrations turn off; "Work" is not, so they come back on and the
		// state is saved and redrawn.
		assertFalse(VibeManager.vibrationsEnabled());
		connectTo("Work");
		send(new Intent(UPDATE_ON_CHANGE));
		assertTrue(VibeManager.vibrationsEnabled());
		assertTrue(prefs.getBoolean("lastState", false));
		assertTrue(widgetRedrawn());

		// "__all__" selects every network, so "Work" now turns vibrations off too.
		prefs.edit().putStringSet("selectedWifis", new HashSet<String>(Arrays.asList("__all__"))).commit();
		send(new Intent(UPDATE_ON_CHANGE));
		assertFalse(VibeManager.vibrationsEnabled());
	}

	@Test
	public void airplaneModeTurnsVibrationsOff() {
		// Airplane mode turns vibrations off with no Wi-Fi connected at all.
		ShadowSettings.setAirplaneMode(true);
		send(new Intent(UPDATE_ON_CHANGE));
		assertFalse(VibeManager.vibrationsEnabled());
		assertTrue(widgetRedrawn());
	}

	@Test
	public void autoModeOffChangesNothing() {
		prefs.edit().putBoolean("auto_wifi_enabled", false).commit();
		ShadowSettings.setAirplaneMode(true);
		send(new Intent(UPDATE_ON_CHANGE));
		assertTrue(VibeManager.vibrationsEnabled());
		assertFalse(prefs.contains("lastState"));
		// Only the intent sent here is recorded, so there is no redraw and no saved state while
		// auto mode is off.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void expiredTrialNotifiesAndTurnsVibrationsOn() {
		VibeManager.setEnabled(false);
		// Vibrations start off, so the case shows that the expiry turns them on and redraws the
		// widget.
		send(new Intent("sk.sylemex.globalvibratetoggle.NOTIFY_EXPIRED"));
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Demo expired", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(VibeManager.vibrationsEnabled());
		assertTrue(widgetRedrawn());
	}
}

/*
 * Tracks a one-day trial window whose start time is kept in default shared preferences and cached
 * in a static field, and schedules a broadcast alarm for its end. getTimeLeft reads the start
 * through getTrialTimestamp, which loads it or creates it via renewTimestamp. isDemoExpired
 * combines this with isDemo, which returns false.
 */
package sk.sylemex.globalvibratetoggle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class DemoTools {

	/**
	 * -1 means not yet loaded in this process; it is also the preference default for a missing
	 * key.
	 */
	static long trialTimestamp = -1;

	public static boolean isDemo() {
		return false;
	}

	public static long getTimeLeft(Context context) {
		long start = getTrialTimestamp(context); // read first: on a fresh install it saves now as the start
		long now = (new Date()).getTime();
		// Start two hours ago leaves 86,400,000 - 7,200,000 = 79,200,000 ms; a clock set before
		// the start gives 0.
		return (now - start) >= 0 ? Math.max(0, 24*60*60*1000 - (now - start)) : 0;
	}

	public static long getTrialTimestamp(Context context) {
		if (trialTimestamp == -1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			trialTimestamp = prefs.getLong("trialTimestamp", -1);
			if (trialTimestamp == -1) renewTimestamp(context);
		}
		return trialTimestamp;
	}

	public static boolean isDemoExpired(Context context) {
		return isDemo() && getTimeLeft(context) == 0;
	}

	public static void renewTimestamp(Context context) {
		long now = (new Date()).getTime();
		trialTimestamp = now;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("trialTimestamp", now);
		// commit writes synchronously, so the start is stored before returning.
		prefsEditor.commit();
	}

	static void scheduleNotification(Context context) {
		long timeleft = getTimeLeft(context);
		Log.i("DEMOTOOLS", "Scheduling expiry notification, time left: " + timeleft);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("sk.sylemex.globalvibratetoggle.NOTIFY_EXPIRED"), 0);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// From KitKat plain set may be deferred, so setExact is used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeleft, pendingIntent);
		else alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeleft, pendingIntent);
	}


}

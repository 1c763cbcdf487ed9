/*
 * Re-applies the saved vibration mode when this receiver is invoked, unless the demo has expired
 * or Wi-Fi auto mode is on, in which case WiFiStatusListener sets the state. The mode comes from
 * lastState, which MainActivity writes after each successful switch change. A WIDGET_UPDATE
 * broadcast then makes VibeToggleWidget redraw. Demo builds also re-arm the expiry alarm first.
 */
package sk.sylemex.globalvibratetoggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
                if (DemoTools.isDemo()) DemoTools.scheduleNotification(context);

                if (!DemoTools.isDemoExpired(context)) {
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        boolean automode = prefs.getBoolean("auto_wifi_enabled", false);
       			if (automode) Log.i("boot", "(state was/will be set by WiFiStatusListener");
                        else {
                                // Defaults to true, vibrations on, if no state was ever saved.
                                boolean lastState = prefs.getBoolean("lastState", true);
                                VibeManager.setEnabled(lastState); // restore last mode
                                Intent widgetIntent = new Intent(context.getApplicationContext(), VibeToggleWidget.class);
                                widgetIntent.setAction("sk.sylemex.globalvibratetoggle.WIDGET_UPDATE");
                                context.getApplicationContext().sendBroadcast(widgetIntent);

                        	Log.i("boot", "Restored last state: " + (lastState ? "vibes enabled" : "vibes disabled"));
                        }
                }
	}

}

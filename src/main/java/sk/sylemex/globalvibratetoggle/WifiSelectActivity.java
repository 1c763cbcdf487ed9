/*
 * Lists the saved WiFi networks as checkboxes so the user can choose which ones WiFiStatusListener
 * treats as known. onCreate ticks each box whose name is in "selectedWifis", or every box when the
 * set holds "__all__". onDestroy reads the boxes back into that preference. If the saved networks
 * cannot be read, an error text replaces the list and saveOnExit keeps onDestroy from overwriting
 * the stored choice.
 */
package sk.sylemex.globalvibratetoggle;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiSelectActivity extends ActionBarActivity {

	/**
	 * Cleared when the network list is unavailable, which also skips initButtons.
	 */
	private boolean saveOnExit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_select);

		Context c = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		Set<String> wifiPrefs = prefs.getStringSet("selectedWifis",
				new HashSet<String>(Arrays.asList("__all__")));
		boolean wifiPrefsAll = wifiPrefs.contains("__all__");

		LinearLayout checkboxes = (LinearLayout) findViewById(R.id.checkboxContainer);
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		// Null here is treated as WiFi being off, as the error text says.
		List<WifiConfiguration> wifis = wm.getConfiguredNetworks();

		if (wifis == null) {

			saveOnExit = false;
			TextView error = new TextView(this);
			error.setText("Error - could not retrieve saved WiFi networks. Make sure WiFi is enabled.");
			error.setTextColor(0xffff0000);
			checkboxes.addView(error);

		} else {

			// Sorts case-insensitively on the raw SSID, quotes included, so quoted names group
			// together.
			Collections.sort(wifis, new Comparator<WifiConfiguration>() {
				@Override
				public int compare(WifiConfiguration o1, WifiConfiguration o2) {
					return o1.SSID.toLowerCase().compareTo(o2.SSID.toLowerCase());
				}
			});

			float scale = getResources().getDisplayMetrics().density;

			for (WifiConfiguration wifi : wifis) {
				String id;
				// Quotes are stripped so the stored names match those WiFiStatusListener compares
				// against.
				if (wifi.SSID.charAt(0) == '"') {
					id = wifi.SSID.substring(1, wifi.SSID.length() - 1);
				} else {
					id = wifi.SSID;
				}

				CheckBox cb = new CheckBox(this);
				cb.setText(id);
				cb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				// 10 dp converted to pixels; at density 2.0 that is 20 px above and below.
				cb.setPadding(0, (int) (10 * scale), 0, (int) (10 * scale));
				cb.setChecked(wifiPrefsAll || wifiPrefs.contains(id));
				checkboxes.addView(cb);
			}

			initButtons();
		}

	}

	@Override
	protected void onDestroy() {
		if (saveOnExit) {

			int cboxes = 0;
			int checked = 0;

			HashSet<String> checkedVals = new HashSet<String>();

			LinearLayout checkboxes = (LinearLayout) findViewById(R.id.checkboxContainer);
			CheckBox cb;
			// Every child is cast to CheckBox, which holds because the error TextView is only
			// added when saveOnExit is false.
			for (int i = 0; i < checkboxes.getChildCount(); i++) {
				cb = (CheckBox) checkboxes.getChildAt(i);
				cboxes++;
				if (cb.isChecked()) {
					checked++;
					checkedVals.add(cb.getText().toString());
				}
			}

			Context c = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// All ticked is stored as "__all__" so networks saved later also count. For example, 3
			// of 3 ticked gives "__all__" and 2 of 3 gives those two names. Zero boxes also match,
			// since 0 equals 0.
			if (checked == cboxes) {
				// all selected - save value = "__all__"
				prefsEditor.putStringSet("selectedWifis",
						new HashSet<String>(Arrays.asList("__all__")));
			} else {
				// not all selected - save selected values
				prefsEditor.putStringSet("selectedWifis", checkedVals);
			}
			// commit writes synchronously, so the choice is stored before the activity is gone.
			prefsEditor.commit();
		}

		super.onDestroy();
	}

	/**
	 * Both buttons only change the checkboxes; the selection is saved later, in onDestroy.
	 */
	protected void initButtons() {

		Button btnSelectAll = (Button) findViewById(R.id.btn_select_all);
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinearLayout checkboxes = (LinearLayout) findViewById(R.id.checkboxContainer);
				CheckBox cb;
				for (int i = 0; i < checkboxes.getChildCount(); i++) {
					cb = (CheckBox) checkboxes.getChildAt(i);
					cb.setChecked(true);
				}
			}
		});

		Button btnSelectNone = (Button) findViewById(R.id.btn_select_none);
		btnSelectNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinearLayout checkboxes = (LinearLayout) findViewById(R.id.checkboxContainer);
				CheckBox cb;
				for (int i = 0; i < checkboxes.getChildCount(); i++) {
					cb = (CheckBox) checkboxes.getChildAt(i);
					cb.setChecked(false);
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

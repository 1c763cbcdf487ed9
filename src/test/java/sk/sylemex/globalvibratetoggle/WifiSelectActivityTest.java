/*
 * Robolectric tests of the Known networks screen, reached from MainActivity's auto_wifi_networks
 * entry. setUp stores three networks with quoted SSIDs in the shadow WifiManager and selects
 * "Office". open and leave take both activities through Android's lifecycle order. The saved
 * "selectedWifis" set and the main screen's summary are read only after leave. Cases check the
 * checkbox list, the saved set and the summary text.
 */
package sk.sylemex.globalvibratetoggle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WifiSelectActivityTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		SuRoot.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The SSIDs are stored quoted, and the boxes are expected to show them without quotes.
		for (String ssid : Arrays.asList("\"Office\"", "\"Home\"", "\"cafe\"")) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wm.addNetwork(config);
		}
		prefs.edit().putBoolean("auto_wifi_enabled", true)
			.putStringSet("selectedWifis", new HashSet<String>(Arrays.asList("Office"))).commit();
	}

	/** Opens Known networks from the main screen's entry, as a tap does. */
	private ActivityController<WifiSelectActivity> open(ActivityController<MainActivity> main) {
		// The intent comes from a real tap rather than being built by hand, so the entry's wiring
		// is tested too.
		MainActivityTest.tap(main.get(), "auto_wifi_networks");
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(WifiSelectActivity.class.getName(), intent.getComponent().getClassName());
		// Main is paused before the new screen starts, as when another activity covers it.
		main.pause();
		return Robolectric.buildActivity(WifiSelectActivity.class, intent).setup();
	}

	/** Back to the main screen in Android's order: the main screen resumes before this one is destroyed. */
	private void leave(ActivityController<WifiSelectActivity> select, ActivityController<MainActivity> main) {
		select.pause();
		main.resume();
		select.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<CheckBox> boxes(WifiSelectActivity activity) {
		LinearLayout container = (LinearLayout) activity.findViewById(R.id.checkboxContainer);
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		// Every child is cast to CheckBox; any other view in the container would throw
		// ClassCastException.
		for (int i = 0; i < container.getChildCount(); i++) boxes.add((CheckBox) container.getChildAt(i));
		return boxes;
	}

	private static String summary(ActivityController<MainActivity> main) {
		return MainActivityTest.pref(main.get(), "auto_wifi_networks").getSummary().toString();
	}

	@Test
	public void listsSavedNetworksAndSavesTheCheckedOnes() {
		ActivityController<MainActivity> main = MainActivityTest.launch();
		ActivityController<WifiSelectActivity> select = open(main);
		List<CheckBox> boxes = boxes(select.get());
		// The expected order is case-insensitive: "cafe", "Home", "Office", whereas plain String
		// order would put "cafe" last.
		assertEquals(3, boxes.size());
		assertEquals("cafe", boxes.get(0).getText().toString());
		assertEquals("Home", boxes.get(1).getText().toString());
		assertEquals("Office", boxes.get(2).getText().toString());
		assertFalse(boxes.get(0).isChecked());
		// Only Office starts checked, from the saved set.
		assertTrue(boxes.get(2).isChecked());

		// Select none clears every box before cafe is checked, so cafe is the only network saved.
		select.get().findViewById(R.id.btn_select_none).performClick();
		boxes.get(0).setChecked(true);
		leave(select, main);
		assertEquals(Collections.singleton("cafe"), prefs.getStringSet("selectedWifis", null));
		assertEquals("Disable vibrations on: cafe", summary(main));
	}

	@Test
	public void allCheckedSavesAllMarker() {
		ActivityController<MainActivity> main = MainActivityTest.launch();
		ActivityController<WifiSelectActivity> select = open(main);
		select.get().findViewById(R.id.btn_select_all).performClick();
		leave(select, main);
		// With every box checked, the set is saved as the single "__all__" marker rather than
		// three names.
		assertEquals(Collections.singleton("__all__"), prefs.getStringSet("selectedWifis", null));
		assertEquals("Disable vibrations on: ANY WIFI NETWORK", summary(main));
	}

	@Test
	public void summaryForNoNetworksAndForLongLists() {
		// Each launch builds a fresh main screen, so every summary reflects the set saved just
		// before it.
		prefs.edit().putStringSet("selectedWifis", new HashSet<String>()).commit();
		assertEquals("Disable vibrations on: (no networks selected)", summary(MainActivityTest.launch()));

		// Two 150-character names together run past 200 characters, so the list part is cut to
		// exactly 200, ending in " ...".
		char[] name = new char[150];
		Arrays.fill(name, 'a');
		String longName = new String(name);
		prefs.edit().putStringSet("selectedWifis", new HashSet<String>(Arrays.asList(longName, longName.replace('a', 'b')))).commit();
		String networks = summary(MainActivityTest.launch()).substring("Disable vibrations on: ".length());
		assertEquals(200, networks.length());
		assertTrue(networks.endsWith(" ..."));
	}
}

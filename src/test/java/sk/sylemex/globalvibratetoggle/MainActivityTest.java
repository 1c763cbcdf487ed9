/*
 * Robolectric tests of the settings screen. launch opens MainActivity through the package's
 * launcher intent, and pref and tap find and click its preference entries; WifiSelectActivityTest
 * reuses these helpers. Cases check the vibrate switch, the root prompt and alert, the test
 * vibration, auto mode, the support mail and the rate link. Each result is read from VibeManager,
 * the default preferences, the sent broadcasts or the started activities. SuRoot.reset runs before
 * every case, so su is allowed and the node is new.
 */
package sk.sylemex.globalvibratetoggle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.time.Duration;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		SuRoot.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Checking the launcher component proves the manifest's launcher opens MainActivity; setup
	 * then runs create, start and resume.
	 */
	static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/**
	 * The settings fragment is looked up under android.R.id.content.
	 */
	private static PreferenceFragment prefs(MainActivity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static Preference pref(MainActivity activity, String key) {
		return prefs(activity).findPreference(key);
	}

	/** A tap on the entry: its click path runs the listeners MainActivity bound, or its intent. */
	static void tap(MainActivity activity, String key) {
		// performClick needs the screen to reach the bound listeners; idling then runs anything
		// they posted to the main looper.
		pref(activity, key).performClick(prefs(activity).getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherOpensSettingsWithSwitchShowingNodeState() {
		VibeManager.setEnabled(false);
		MainActivity activity = launch().get();
		// The switch must mirror the node set before launch, not a default.
		assertFalse(((SwitchPreference) pref(activity, "vibrate_enabled")).isChecked());
	}

	@Test
	public void rootRequiredIsRedAndSearchesHowToRoot() {
		MainActivity activity = launch().get();
		Preference rootRequired = pref(activity, "root_required");
		Spanned title = (Spanned) rootRequired.getTitle();
		ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
		// Only the first span is checked, against an exact ARGB value.
		assertEquals(0xFFE20000, spans[0].getForegroundColor());
		tap(activity, "root_required");
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		// The query follows Build.MODEL as Robolectric reports it.
		assertEquals("how to root " + Build.MODEL, search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void rootPromptStoresSuGrantedOnlyWhenSuSucceeds() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With su denied, launching must not store suGranted; the fixed one-second sleep lets the
		// root prompt finish first.
		SuRoot.deny();
		launch();
		Thread.sleep(1000);
		assertFalse(prefs.getBoolean("suGranted", false));
		SuRoot.reset();
		launch();
		// Polls up to 50 times at 100 ms, about 5 s in all, and stops early once suGranted turns
		// true.
		for (int i = 0; i < 50 && !prefs.getBoolean("suGranted", false); i++) Thread.sleep(100);
		assertTrue(prefs.getBoolean("suGranted", false));
	}

	@Test
	public void vibrateSwitchSetsNodeSavesStateAndRedrawsWidget() {
		MainActivity activity = launch().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The node starts on, so the first tap turns vibrations off. It must save lastState false
		// and send the widget redraw as the first broadcast, addressed to VibeToggleWidget.
		tap(activity, "vibrate_enabled");
		assertFalse(VibeManager.vibrationsEnabled());
		// The default is the opposite of the expected value, so the assert proves the key was
		// written.
		assertFalse(prefs.getBoolean("lastState", true));
		Intent update = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(VibeToggleWidget.ACTION_UPDATE, update.getAction());
		assertEquals(VibeToggleWidget.class.getName(), update.getComponent().getClassName());
		tap(activity, "vibrate_enabled");
		assertTrue(VibeManager.vibrationsEnabled());
		assertTrue(prefs.getBoolean("lastState", false));
	}

	@Test
	public void vibrateSwitchWithoutRootShowsAlert() throws Exception {
		MainActivity activity = launch().get();
		// su is denied only after launch, so the screen opens normally and the failure comes on
		// the tap.
		SuRoot.deny();
		tap(activity, "vibrate_enabled");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Root required", shadowOf(alert).getTitle().toString());
		// After the refused write, the switch stays checked and lastState is never stored.
		assertTrue(((SwitchPreference) pref(activity, "vibrate_enabled")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("lastState"));
	}

	@Test
	public void testVibrationVibrates200ms() {
		MainActivity activity = launch().get();
		tap(activity, "vibrate_test");
		// The shadow vibrator records the duration last requested.
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void autoModeEnablesNetworksAndReappliesStateThroughListener() {
		// Airplane mode alone is enough for auto mode to turn vibrations off, with no Wi-Fi set
		// up.
		ShadowSettings.setAirplaneMode(true);
		MainActivity activity = launch().get();
		// The networks entry stays disabled until auto mode is switched on.
		assertFalse(pref(activity, "auto_wifi_networks").isEnabled());
		tap(activity, "auto_wifi_enabled");
		assertTrue(pref(activity, "auto_wifi_networks").isEnabled());
		// The node is off at once after the tap, while the switch still shows on.
		assertFalse(VibeManager.vibrationsEnabled());
		SwitchPreference vibrate = (SwitchPreference) pref(activity, "vibrate_enabled");
		assertTrue(vibrate.isChecked());
		// The switch catches up only after the main looper is moved one second ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(vibrate.isChecked());
	}

	@Test
	public void supportMailHoldsDeviceLineAndItsChecksum() {
		MainActivity activity = launch().get();
		tap(activity, "support");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The device line is the body's last line and ends with ", " plus a checksum.
		String line = text.substring(text.lastIndexOf('\n') + 1);
		// Passing the line as the message shows it in full if the check fails.
		assertTrue(line, line.startsWith("Device: " + Build.BRAND + " " + Build.MODEL) && line.contains("Rooted: 0"));
		CRC32 crc = new CRC32();
		// The checksum is the CRC32 of the bytes before the last ", ", cast to int so it prints
		// signed; a CRC of 0xFFFFFFFF prints as -1.
		crc.update(line.substring(0, line.lastIndexOf(", ")).getBytes());
		assertEquals(String.valueOf((int) crc.getValue()), line.substring(line.lastIndexOf(", ") + 2));
	}

	@Test
	public void rateOpensMarketPage() {
		MainActivity activity = launch().get();
		tap(activity, "rate");
		// The link must open the market details page for this app's package.
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=sk.sylemex.globalvibratetoggle", rate.getDataString());
	}
}

/*
 * Robolectric tests of what the boot broadcast does. Each case seeds the default preferences and
 * the vibration node, sends ACTION_BOOT_COMPLETED, then checks VibeManager's state and the
 * broadcasts that followed. SuRoot.reset in setUp gives every case a fresh writable node, so no
 * case inherits another's state.
 */
package sk.sylemex.globalvibratetoggle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		SuRoot.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Idling the main looper runs the receiver before the asserts; without it the broadcast would
	 * only be queued.
	 */
	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRestoresLastStateAndRedrawsWidget() {
		prefs.edit().putBoolean("lastState", false).commit();
		boot();
		assertFalse(VibeManager.vibrationsEnabled());
		// Index 0 is the boot intent itself, so the widget redraw is expected as the very next
		// broadcast.
		assertEquals(VibeToggleWidget.ACTION_UPDATE, shadowOf(app).getBroadcastIntents().get(1).getAction());
	}

	@Test
	public void bootWithNothingSavedLeavesVibrationsOn() {
		// The node is turned off first, so the assert passes only if boot turns it back on when
		// "lastState" was never saved.
		VibeManager.setEnabled(false);
		boot();
		assertTrue(VibeManager.vibrationsEnabled());
	}

	@Test
	public void bootInAutoModeLeavesNodeToListener() {
		// With auto mode on, the saved true state must not be applied: the node stays off for the
		// Wi-Fi listener to decide.
		prefs.edit().putBoolean("auto_wifi_enabled", true).putBoolean("lastState", true).commit();
		VibeManager.setEnabled(false);
		boot();
		assertFalse(VibeManager.vibrationsEnabled());
	}
}

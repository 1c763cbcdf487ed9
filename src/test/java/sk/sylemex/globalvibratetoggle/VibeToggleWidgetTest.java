/*
 * Robolectric tests of the home-screen widget. setUp places two VibeToggleWidget instances through
 * the shadow AppWidgetManager; cases send broadcasts and read each instance's icon to see that it
 * follows the vibration node. A toggle must also flip VibeManager and save lastState, and must
 * leave the node alone when su is refused.
 */
package sk.sylemex.globalvibratetoggle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class VibeToggleWidgetTest {

	private Application app;
	private ShadowAppWidgetManager widgets;
	private int[] ids;

	@Before
	public void setUp() throws Exception {
		SuRoot.reset();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		ids = widgets.createWidgets(VibeToggleWidget.class, R.layout.vibe_toggle_widget, 2);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendOwn(String action) {
		send(new Intent(app, VibeToggleWidget.class).setAction(action));
	}

	/**
	 * Reads the resource id the ImageView's drawable was made from, so icons compare as R.drawable
	 * ids.
	 */
	private int icon(int id) {
		ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.imageView);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void placedWidgetShowsStateAndTapFlipsIt() {
		VibeManager.setEnabled(false);
		// A system update carrying both ids draws the current state: the calm icon while
		// vibrations are off.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		assertEquals(R.drawable.ic_calm_70, icon(ids[0]));

		// A single toggle must turn vibrations on, save lastState and redraw both instances, not
		// just the first.
		sendOwn(VibeToggleWidget.ACTION_TOGGLE);
		assertTrue(VibeManager.vibrationsEnabled());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lastState", false));
		assertEquals(R.drawable.ic_vibrate_70, icon(ids[0]));
		assertEquals(R.drawable.ic_vibrate_70, icon(ids[1]));

		sendOwn(VibeToggleWidget.ACTION_TOGGLE);
		assertFalse(VibeManager.vibrationsEnabled());
		assertEquals(R.drawable.ic_calm_70, icon(ids[1]));
	}

	@Test
	public void tapWithoutRootLeavesNode() throws Exception {
		VibeManager.setEnabled(false);
		SuRoot.deny();
		sendOwn(VibeToggleWidget.ACTION_TOGGLE);
		// The denied marker is removed before the check, so the denial affects only the toggle.
		Files.delete(SuRoot.DIR.resolve("denied"));
		assertFalse(VibeManager.vibrationsEnabled());
	}

	@Test
	public void updateRedrawsFromNode() {
		VibeManager.setEnabled(false);
		// ACTION_UPDATE carries no ids, yet both placed instances must be redrawn from the node.
		sendOwn(VibeToggleWidget.ACTION_UPDATE);
		assertEquals(R.drawable.ic_calm_70, icon(ids[0]));
		assertEquals(R.drawable.ic_calm_70, icon(ids[1]));
	}
}

/*
 * Tests the demo's remaining time, which DemoTools takes from a start time saved under
 * "trialTimestamp" and holds in a static cache. setUp sets that cache to -1 so each case reads the
 * preference again.
 */
package sk.sylemex.globalvibratetoggle;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoToolsTest {

	private static final long HOUR = 60 * 60 * 1000;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DemoTools.trialTimestamp = -1;
	}

	/**
	 * A negative ms puts the saved start in the future.
	 */
	private void startedAgo(long ms) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putLong("trialTimestamp", System.currentTimeMillis() - ms).commit();
	}

	@Test
	public void firstRunGivesWholeDay() {
		// With nothing saved, the full 24 hours remain, within one second of slack.
		assertEquals(24 * HOUR, DemoTools.getTimeLeft(app), 1000);
	}

	@Test
	public void timeLeftCountsFromSavedStart() {
		startedAgo(10 * HOUR);
		assertEquals(14 * HOUR, DemoTools.getTimeLeft(app), 1000);
		// The cache is cleared again, or the first start time would still be used; a start one
		// hour ahead must give 0.
		DemoTools.trialTimestamp = -1;
		startedAgo(-HOUR);
		assertEquals(0, DemoTools.getTimeLeft(app));
	}
}

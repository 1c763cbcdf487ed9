/*
 * Hosts the settings screen, swapping between the full preference fragment and the demo-expired
 * one according to DemoTools. The vibration switch calls VibeManager to change the vibrator file,
 * saves the result as lastState and broadcasts a widget update. onResume re-reads the live file
 * mode so the switch matches the device. A shared-preference listener, registered only between
 * onResume and onPause, forwards Wi-Fi auto-mode changes to WiFiStatusListener and keeps the
 * networks entry's enabled state and summary current. prefsFrag points at the fragment most
 * recently installed, and every findPreference lookup goes through it.
 */
package sk.sylemex.globalvibratetoggle;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

public class MainActivity extends ActionBarActivity {

	private PreferenceFragment prefsFrag;
	SharedPreferences prefs;
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	/**
	 * True while the demo-expired fragment is shown. onResume compares it with the current expiry
	 * so it rebuilds the screen only when the two disagree.
	 */
	boolean demoGUIActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Created once here but registered in onResume and unregistered in onPause, so preference
		// changes made while the activity is paused are not handled.
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.i("main", "prefsChanged: " + key);
				// Forwards only when auto mode is on after the change and the key is one of the
				// two Wi-Fi settings. Switching auto mode off therefore sends nothing.
				if (sharedPreferences.getBoolean("auto_wifi_enabled", false)
					&& (key.equals("auto_wifi_enabled") || key.equals("selectedWifis"))) {
					Intent wifiStatusIntent = new Intent(getApplicationContext(), WiFiStatusListener.class);
					wifiStatusIntent.setAction("sk.sylemex.globalvibratetoggle.UPDATE_ON_CHANGE");
					sendBroadcast(wifiStatusIntent);
					// update vibe switch button on our UI
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							SwitchPreference vibeSwitchButton = (SwitchPreference ) prefsFrag.findPreference("vibrate_enabled");
							vibeSwitchButton.setChecked(VibeManager.vibrationsEnabled());
							updateWidgets();
						}
					}, 1000);
				}
				// Runs for either value of auto mode, so the networks entry is greyed out as soon
				// as auto mode is turned off.
				if (key.equals("auto_wifi_enabled")) {
					Preference networksButton = prefsFrag.findPreference("auto_wifi_networks");
					if (networksButton != null) networksButton.setEnabled(sharedPreferences.getBoolean("auto_wifi_enabled", false));
				}
				if (key.equals("selectedWifis")) updateNetworksButton();
			}

		};
		// An expired demo gets the buy/renew screen instead of the settings. A running demo build
		// arms the expiry alarm on each creation.
		if (DemoTools.isDemoExpired(getApplicationContext())) {
			initDemoGUI();
		} else {
			initGUI();
			if (DemoTools.isDemo()) DemoTools.scheduleNotification(getApplicationContext());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// Probes su on a background thread at each resume until one run exits 0, then records
		// suGranted so later resumes skip the probe. waitFor blocks until su ends, which is why
		// this stays off the UI thread.
		if (!prefs.getBoolean("suGranted", false)) {
			Thread t = new Thread() {
				@Override
				public void run() { try {
        				Process p = Runtime.getRuntime().exec("su");
					p.getOutputStream().close(); // su's shell reads until its input ends
					p.waitFor();
					if (p.exitValue() == 0) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		       				SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("suGranted", true);
						editor.commit();
					}
				} catch (IOException e) { e.printStackTrace();
				} catch (InterruptedException e) {e.printStackTrace();} }
			};
			t.start();
		}
		// Rebuilds the screen only when the expiry state differs from the screen last built, e.g.
		// the trial ran out while the activity was in the background.
		if (DemoTools.isDemoExpired(getApplicationContext())) {
			if(!demoGUIActive) initDemoGUI();
		} else {
			if(demoGUIActive) initGUI();
		}
		// Re-reads the file mode through su on every resume so the switch reflects changes made
		// outside this screen.
		if (!demoGUIActive) updateVibeToggleButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}

	private void initGUI() {
		prefsFrag = new PrefsFragment();
		// executePendingTransactions runs the commit now, so the fragment's onCreate has loaded
		// its XML before the findPreference lookups below. Without it they would find nothing.
		getFragmentManager().beginTransaction().replace(android.R.id.content, prefsFrag).commit();
		getFragmentManager().executePendingTransactions();

		Preference networksButton = prefsFrag.findPreference("auto_wifi_networks");
		networksButton.setEnabled(prefs.getBoolean("auto_wifi_enabled", false));
		updateNetworksButton();
		bindButtonCallbacks();
		demoGUIActive = false;
	}

	private void initDemoGUI() {
		prefsFrag = new DemoPrefsFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, prefsFrag).commit();
		getFragmentManager().executePendingTransactions();

		// The expiry notice is a disabled preference: shown, but not clickable.
		Preference trialPrefsTextField = prefsFrag.findPreference("demo_expired");
		trialPrefsTextField.setEnabled(false);

		Preference buyButton = prefsFrag.findPreference("buy");
		buyButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the store app through a market: URI and falls back to the web listing when
				// no activity handles that URI.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=sk.sylemex.globalvibratetoggle")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sk.sylemex.globalvibratetoggle")));
				}
				return true;
			}
		});

		final Context context = getApplicationContext();
		Preference renewButton = prefsFrag.findPreference("renew");
		renewButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Restarts the trial at the current time and re-arms the expiry alarm before
				// rebuilding the normal settings screen.
				DemoTools.renewTimestamp(context);
				DemoTools.scheduleNotification(context);
				Toast.makeText(context, "The demo period was renewed for 48 hours.", Toast.LENGTH_SHORT).show();
				// Re-applies a saved disabled state so the file mode matches lastState. A saved
				// enabled state leaves the file as it currently is.
				boolean oldState = prefs.getBoolean("lastState", true);
				if (!oldState) {
					VibeManager.setEnabled(false);
					updateWidgets();
				}
				initGUI();
				return true;
			}
		});

		demoGUIActive = true;
	}

	private void updateNetworksButton() {
		Preference networksButton = prefsFrag.findPreference("auto_wifi_networks");
        	if (networksButton != null) {
			// A missing key defaults to the __all__ marker, which wins over any network names
			// stored with it. An empty set means no networks.
			Set<String> selectedWifis = prefs.getStringSet("selectedWifis", new HashSet<String>(Arrays.asList("__all__")));
			boolean wifiPrefsAll = selectedWifis.contains("__all__");
			boolean wifiPrefsNone = selectedWifis.isEmpty();
			if (wifiPrefsAll) networksButton.setSummary("Disable vibrations on: ANY WIFI NETWORK");
			else if (wifiPrefsNone) networksButton.setSummary("Disable vibrations on: (no networks selected)");
			else {
				String networks = TextUtils.join(", ", selectedWifis);
				// Caps the summary at 200 chars: a 250-char list keeps its first 196 chars plus "
				// ..." (4 chars).
				if (networks.length() > 200) networks = networks.substring(0, 200 - 4) + " ...";
				networksButton.setSummary("Disable vibrations on: " + networks);
			}
		}
	}

	private void updateVibeToggleButton() {
		SwitchPreference vibeSwitchButton = (SwitchPreference ) prefsFrag.findPreference("vibrate_enabled");
		vibeSwitchButton.setChecked(VibeManager.vibrationsEnabled());
	}

	private void bindButtonCallbacks() {
		// When su is found the root warning is removed. Otherwise the warning is coloured, and
		// clicking it starts a web search for rooting this device model.
		if (VibeManager.isRooted()) {
			PreferenceScreen prefsRoot = (PreferenceScreen) prefsFrag.findPreference("prefs");
		        Preference rootRequired = prefsFrag.findPreference("root_required");
			prefsRoot.removePreference(rootRequired);
		} else {
			Preference rootRequired = prefsFrag.findPreference("root_required");
			Spannable mTitleSpan = new SpannableString(rootRequired.getTitle());
    			mTitleSpan.setSpan(new ForegroundColorSpan(0xFFE20000), 0, mTitleSpan.length(), 0);
			rootRequired.setTitle(mTitleSpan);
			Spannable mSummarySpan = new SpannableString(rootRequired.getSummary());
			mSummarySpan.setSpan(new ForegroundColorSpan(0xFFFF8686), 0, mSummarySpan.length(), 0);
			rootRequired.setSummary(mSummarySpan);
		        rootRequired.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        	@Override
                        	public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, "how to root " + android.os.Build.MODEL);
					startActivity(intent);
					return true;
				}
			});
		}
		SwitchPreference vibeSwitchButton = (SwitchPreference ) prefsFrag.findPreference("vibrate_enabled");
		vibeSwitchButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only a successful change is saved to lastState, the value BootCompletedReceiver
				// restores at boot. A failed change leaves the switch as it was.
				boolean wantVibrate = (Boolean) newValue;
				if (!VibeManager.setEnabled(wantVibrate) ) { showNotRootedAlert(); return false; }
				else {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("lastState", wantVibrate);
					editor.apply(); // async
					updateWidgets();
				}
				return true;
			}
		});

		Preference vibeButton = prefsFrag.findPreference("vibrate_test");
		vibeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Fires a 200 ms test vibration through the system Vibrator service.
				v.vibrate(200);
				return true;
			}
		});

		Preference supportBtn = prefsFrag.findPreference("support");
		supportBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Device details are appended to the support email body, followed by their CRC32
				// checksum.
				String msg = "Device: " + android.os.Build.BRAND + " " + Build.MODEL + " (" + android.os.Build.BOARD + "), "
					+ "OS: " + android.os.Build.VERSION.RELEASE + ", "
					+ "Rooted: " + (VibeManager.isRooted() ? "1" : "0");
				CRC32 checksum = new CRC32();
				// getBytes uses the platform default charset. The checksum is cast to int, so
				// values above 2^31 - 1 appear negative.
				checksum.update(msg.getBytes());
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "support@app-support.example", null));
				i.putExtra(Intent.EXTRA_SUBJECT, "Global Vibrate Toggle Support");
				i.putExtra(Intent.EXTRA_TEXT, "\n\n-----------\n" + msg + ", " + ((int) checksum.getValue()));
				startActivity(Intent.createChooser(i, "Send email..."));
				return true;
			}
		});

		Preference rateBtn = prefsFrag.findPreference("rate");
                rateBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                	@Override
                        public boolean onPreferenceClick(Preference preference) {
                        	// Store link built from the running package name, with the same
                        	// market-then-web fallback as the buy button.
                        	final String appPackageName = getPackageName();
                        	try {
                            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        	} catch (ActivityNotFoundException e) {
                            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        	}
                            	return true;
                        }
                });

		// Non-demo builds hide the full-version entry. Demo builds make it open the store listing.
		if (!DemoTools.isDemo()) {
			PreferenceCategory aboutPrefs = (PreferenceCategory) prefsFrag.findPreference("about");
			Preference fullVersionButton = prefsFrag.findPreference("full");
			aboutPrefs.removePreference(fullVersionButton);
		} else {
			Preference fullVersionButton = prefsFrag.findPreference("full");
                	fullVersionButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
                        	public boolean onPreferenceClick(Preference preference) {
					try {
                        	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=sk.sylemex.globalvibratetoggle")));
                        		} catch (ActivityNotFoundException e) {
                                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sk.sylemex.globalvibratetoggle")));
                        		}
	                                return true;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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

	/**
	 * Posted to the UI thread and skipped when the activity is finishing, so no dialog is attached
	 * to an activity that is closing.
	 */
	private void showNotRootedAlert() {
		final MainActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				AlertDialog alert = new AlertDialog.Builder(activity)
					.setTitle("Root required")
					.setMessage("Can't change vibration settings. "
							+ "Your device doesn't seem to be rooted (SuperSU not found).")
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					})
					.create();
				alert.show();
			}
		});
	}

	/**
	 * Asks VibeToggleWidget, by explicit broadcast, to redraw. BootCompletedReceiver sends the
	 * same action.
	 */
	private void updateWidgets() {
		Intent widgetIntent = new Intent(getApplicationContext(), VibeToggleWidget.class);
		widgetIntent.setAction("sk.sylemex.globalvibratetoggle.WIDGET_UPDATE");
		getApplicationContext().sendBroadcast(widgetIntent);
	}

	/**
	 * Fragment for the expired-demo screen, loaded from prefs_demo.
	 */
	public static class DemoPrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs_demo);
		}
	}

	/**
	 * Fragment for the normal settings, loaded from prefs_main.
	 */
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs_main);
		}
	}
}

/*
 * Preference screen for the app. onCreate shows the license dialog if needed, loads the settings
 * XML, then brings titles, summaries and enabled states into line with the stored values. It also
 * writes several derived keys: an int disabled mode, a six-character selector mask and a
 * notification shortcut flag. onSharedPreferenceChanged reruns the matching step for each changed
 * key, but only between onResume and onPause, when the listener is registered. Some steps start
 * the orientation service through serviceIntent, and the long-press search receiver component is
 * enabled or disabled to follow its checkbox.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Settings extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Null until help is chosen from the menu; set back to null in onPause.
	 */
	private Dialog helpDialog;
	/**
	 * Default shared preferences, assigned in onCreate before any helper reads them.
	 */
	private SharedPreferences prefs;
	/**
	 * Explicit intent for OrientationService, built first thing in onCreate because
	 * updateNotificationShortcut starts the service with it.
	 */
	private Intent serviceIntent;

	/**
	 * Set the title of disabled mode option to the set value.
	 */
	private void updateDisabledModeTitle() {
		Preference preference = findPreference(getString(R.string.pref_disable_toggle_key));

		// Adds the stored value to the title, e.g. the base title followed by " (Portrait)", or "
		// (None)" when nothing is stored.
		preference
				.setTitle(getString(R.string.pref_disable_toggle_title)
						+ " ("
						+ prefs.getString(
								getString(R.string.pref_disable_toggle_key),
								"None") + ")");

		Editor editPrefs = prefs.edit();
		String disabledMode = prefs.getString(
				getString(R.string.pref_disable_toggle_key), "None");

		// save mode
		if (disabledMode.equals("None")) {
			// Stores the string choice as an int as well: None 0, Landscape 1, Portrait 2, Auto
			// Rotate 3. Any other string leaves the stored int as it was.
			editPrefs.putInt("pref_key_disabled_mode_int", 0);
			editPrefs.commit();
		}
		if (disabledMode.equals("Landscape")) {
			editPrefs.putInt("pref_key_disabled_mode_int", 1);
			editPrefs.commit();
		}
		if (disabledMode.equals("Portrait")) {
			editPrefs.putInt("pref_key_disabled_mode_int", 2);
			editPrefs.commit();
		}
		if (disabledMode.equals("Auto Rotate")) {
			editPrefs.putInt("pref_key_disabled_mode_int", 3);
			editPrefs.commit();
		}

	}

	private void updateNotificationIconColor(String key) {
		// Black is the default when nothing is stored.
		String iconColor = prefs.getString(key, "Black");

		Preference preference = findPreference(key);

		preference.setTitle(getString(R.string.pref_notification_icon_color_title)
				+ " (" + iconColor + ")");
		// White and Black each have their own summary; any other value, including an unknown one,
		// gets the "none" summary.
		if (iconColor.equals("White")) {
			findPreference(key).setSummary(
					getString(R.string.pref_notification_icon_color_summary));
		} else if (iconColor.equals("Black")) {
			findPreference(key)
					.setSummary(
							getString(R.string.pref_notification_icon_color_summary_black));
		} else {
			findPreference(key)
					.setSummary(
							getString(R.string.pref_notification_icon_color_summary_none));
		}
	}

	private void updateToggleStyle() {
		// Selector is the default style. Exactly one of the selector and cycle setting groups is
		// enabled, to match the style.
		final String toggleStyle = prefs.getString(
				getString(R.string.pref_toggle_style_key), "Selector");

		Preference preference = findPreference(getString(R.string.pref_toggle_style_key));

		preference.setTitle(getString(R.string.pref_toggle_style_title) + " ("
				+ toggleStyle + ")");

		if (toggleStyle.equals("Cycle")) {
			findPreference(getString(R.string.selector_settings_key)).setEnabled(false);
			findPreference(getString(R.string.cycle_settings_key)).setEnabled(true);

			findPreference(getString(R.string.pref_toggle_style_key))
			.setSummary(
					getString(R.string.pref_toggle_style_summary_cycle));

			// From API level 9 up, reverse portrait in cycle mode depends on force portrait, so it
			// stays greyed out while force portrait is unchecked.
			if (AndroidVersion.sdkInt >= 9) {
				findPreference(
						getString(R.string.pref_behavior_reverse_portrait_key))
						.setDependency(
								getString(R.string.pref_behavior_force_portrait_key));
			}

			// Below API level 9, the reverse options of the active style are disabled and their
			// summary names the platform requirement; otherwise they are enabled and get their
			// normal summaries.
			if (AndroidVersion.sdkInt < 9) {
				findPreference(
						getString(R.string.pref_behavior_reverse_landscape_key))
						.setSummary(
								"Requires android 2.3.1 and above.");
				findPreference(
						getString(R.string.pref_behavior_reverse_landscape_key))
						.setEnabled(false);

				findPreference(
						getString(R.string.pref_behavior_reverse_portrait_key))
						.setSummary(
								"Requires android 2.3.1 and above.");
				findPreference(
						getString(R.string.pref_behavior_reverse_portrait_key))
						.setEnabled(false);
			} else {
				findPreference(
						getString(R.string.pref_behavior_reverse_landscape_key))
						.setSummary(
								getString(R.string.pref_behavior_reverse_landscape_summary));
				findPreference(
						getString(R.string.pref_behavior_reverse_landscape_key))
						.setEnabled(true);

				findPreference(
						getString(R.string.pref_behavior_reverse_portrait_key))
						.setSummary(
								getString(R.string.pref_behavior_reverse_portrait_summary));
				findPreference(
						getString(R.string.pref_behavior_reverse_portrait_key))
						.setEnabled(true);
			}
		} else {
			findPreference(getString(R.string.selector_settings_key)).setEnabled(true);
			findPreference(getString(R.string.cycle_settings_key)).setEnabled(false);

			findPreference(getString(R.string.pref_toggle_style_key))
			.setSummary(
					getString(R.string.pref_toggle_style_summary_selector));

			if (AndroidVersion.sdkInt < 9) {
				// Selector mode also clears the stored reverse flags on these platforms. While the
				// change listener is registered, these writes can fire onSharedPreferenceChanged,
				// which rebuilds the selector mask.
				Editor edit = prefs.edit();

				edit.putBoolean(
						getString(R.string.pref_selector_reverse_landscape_key),
						false);

				edit.putBoolean(
						getString(R.string.pref_selector_reverse_portrait_key),
						false);

				edit.commit();

				findPreference(
						getString(R.string.pref_selector_reverse_landscape_key))
						.setSummary(
								"Requires android 2.3.1 and above.");
				findPreference(
						getString(R.string.pref_selector_reverse_landscape_key))
						.setEnabled(false);

				findPreference(
						getString(R.string.pref_selector_reverse_portrait_key))
						.setSummary(
								"Requires android 2.3.1 and above.");
				findPreference(
						getString(R.string.pref_selector_reverse_portrait_key))
						.setEnabled(false);
			} else {
				findPreference(
						getString(R.string.pref_selector_reverse_landscape_key))
						.setSummary(
								getString(R.string.pref_selector_reverse_landscape_summary));
				findPreference(
						getString(R.string.pref_selector_reverse_landscape_key))
						.setEnabled(true);

				findPreference(
						getString(R.string.pref_selector_reverse_portrait_key))
						.setSummary(
								getString(R.string.pref_selector_reverse_portrait_summary));
				findPreference(
						getString(R.string.pref_selector_reverse_portrait_key))
						.setEnabled(true);
			}
		}
	}

	/**
	 * Enables or disables the LongSearchReceiver component to match the boolean at keyName,
	 * default true. DONT_KILL_APP keeps the app process alive across the change.
	 */
	private void setLongSearchReceiverEnabled(String keyName) {
		// enable or disable the receiver
		boolean searchShortcutMode = prefs.getBoolean(keyName, true);
		int state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

		if (!searchShortcutMode) {
			state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}

		ComponentName receiver = new ComponentName(getApplicationContext(),
				LongSearchReceiver.class);

		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(receiver, state,
				PackageManager.DONT_KILL_APP);
	}

	private void saveSelectorOptions() {
		// Each digit defaults to "1" and becomes "0" only when its checkbox is stored as false, so
		// a key that was never set counts as on.
		String landscapePref = "1";
		String reverseLandscapePref = "1";
		String portraitPref = "1";
		String forcePortraitPref = "1";
		String reversePortraitPref = "1";
		String autoRotatePref = "1";

		if (prefs.getBoolean(
				getString(R.string.pref_selector_landscape_key), true) == false) {
			landscapePref = "0";
		}

		if (prefs.getBoolean(
				getString(R.string.pref_selector_reverse_landscape_key), true) == false) {
			reverseLandscapePref = "0";
		}

		if (prefs.getBoolean(
				getString(R.string.pref_selector_portrait_key), true) == false) {
			portraitPref = "0";
		}

		if (prefs.getBoolean(
				getString(R.string.pref_selector_force_portrait_key), true) == false) {
			forcePortraitPref = "0";
		}

		if (prefs.getBoolean(
				getString(R.string.pref_selector_reverse_portrait_key), true) == false) {
			reversePortraitPref = "0";
		}

		if (prefs.getBoolean(
				getString(R.string.pref_selector_auto_rotate_key), true) == false) {
			autoRotatePref = "0";
		}

		// Whatever the checkboxes say, the two reverse digits are always 0 below API level 9.
		if (AndroidVersion.sdkInt < 9) {
			reverseLandscapePref = "0";
			reversePortraitPref = "0";
		}

		// The digits run: landscape, reverse landscape, portrait, force portrait, reverse
		// portrait, auto rotate. Example: every box on except portrait gives "110111", and
		// "100101" below API level 9.
		String optionsString = landscapePref + reverseLandscapePref
				+ portraitPref + forcePortraitPref + reversePortraitPref
				+ autoRotatePref;

		prefs.edit().putString("pref_key_selector_options_simp", optionsString)
				.commit();
	}

	private void updateNotificationShortcut() {
		// Copies the notification shortcut checkbox (default true) into
		// BGFX_notification_shortcut_key.
		if (prefs
				.getBoolean(
						getString(R.string.pref_toggle_shortcut_notification_key),
						true)) {
			prefs.edit().putBoolean(
					"BGFX_notification_shortcut_key", true).commit();
		} else {
			prefs.edit().putBoolean(
					"BGFX_notification_shortcut_key", false).commit();
		}

		// Runs on every call, even when only the icon or text color changed. If the service is
		// already running, this sends it one more start request.
		startService(serviceIntent);
	}

	private String readHelpText() {
		// Reads the raw help resource one byte at a time and decodes it with the platform's
		// default charset. On a read error it logs the trace and returns whatever it had read by
		// then.
		InputStream stream = getResources().openRawResource(R.raw.help);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int ch;
		try {
			ch = stream.read();

			while (ch != -1) {
				byteArrayOutputStream.write(ch);
				ch = stream.read();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceIntent = new Intent();
		serviceIntent
				.setClassName("com.pelvitix.android.orientcontrol",
						"com.pelvitix.android.orientcontrol.OrientationService");

		// This call does not wait for the license dialog; setup continues behind it, and refusing
		// or cancelling the dialog finishes this activity.
		EulaHelper.showEulaIfNeeded(this);

		// load preferences
		addPreferencesFromResource(R.xml.settings);
		// Taken after the preference XML is loaded, so findPreference works in every helper below.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// set disabled mode title
		updateDisabledModeTitle();

		// update the selector/cycle text
		updateToggleStyle();

		// set long search receiver
		setLongSearchReceiverEnabled(getString(R.string.pref_toggle_shortcut_longpress_search_key));

		// update notification icon color
		updateNotificationIconColor(getString(R.string.pref_notification_icon_color_key));

		// update notification shortcut
		updateNotificationShortcut();

		// check pref screen off reset. if checked, disable change
		// orientation preference
		if (prefs.getBoolean(
				getString(R.string.pref_behavior_screen_off_reset_key),
				false) == true) {
			// While screen-off reset is on, the maintain orientation option is greyed out;
			// onSharedPreferenceChanged applies the same rule when the reset key changes.
			findPreference(getString(R.string.pref_behavior_maintain_orientation_key))
					.setEnabled(false);
		} else {
			findPreference(getString(R.string.pref_behavior_maintain_orientation_key))
					.setEnabled(true);
		}

		// Rebuilt on every create, so the mask exists before any selector checkbox is touched.
		saveSelectorOptions();

		// mark the settings screen as run
		prefs.edit()
				.putBoolean("pref_key_settings_first_run",
						true).commit();

		// open the preference at position 2 when launched with the launch mode extra
		if (getIntent()
				.getBooleanExtra(
						"intent_launch_mode",
						false)) {
			// remove the extra
			getIntent()
					.removeExtra(
							"intent_launch_mode");

			// Simulates a tap on item 2 of the root preference list. Which preference opens
			// depends on the order in the settings XML. The extra was removed first.
			getPreferenceScreen().onItemClick(null, null,
					2, 0l);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the options menu
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Each choice builds a new dialog with a fixed title and shows the help resource rendered
		// as HTML.
		case R.id.menu_help:
			// show help form
			helpDialog = new Dialog(this);
			helpDialog.setContentView(R.layout.help_dialog);

			helpDialog
					.setTitle("Orientation Control v1.4");

			TextView helpText = (TextView) helpDialog.findViewById(R.id.help_text);
			helpText.setText(Html.fromHtml(readHelpText()));

			helpDialog.setCancelable(true);
			helpDialog.show();

			break;
		}
		// The superclass is called for every item, help included.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPause() {
		super.onPause();

		// dismiss dialog if showing
		try {
			// If help was never opened, helpDialog is null and the exception is caught, so
			// unregistering still happens either way.
			if (helpDialog.isShowing()) {
				helpDialog.dismiss();
			}

			helpDialog = null;
		} catch (Exception e) {
		}

		// Matches the registration in onResume, so preference changes are only handled while this
		// screen is resumed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is registered only here, so the writes onCreate makes earlier do not come
		// back through onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Dispatches on the changed key, and keys not listed here are ignored. Each branch reruns
		// the step onCreate uses for that key.
		if (key.equals(getString(R.string.pref_disable_toggle_key))) {
			updateDisabledModeTitle();
		} else if (key.equals(getString(R.string.pref_toggle_shortcut_longpress_search_key))) {
			// The key itself is passed on, so the receiver follows the checkbox that just changed.
			setLongSearchReceiverEnabled(key);
		} else if (key.equals(getString(R.string.pref_behavior_screen_off_reset_key))) {
			// disable/enable the maintain orientation preference
			if (sharedPreferences.getBoolean(key, false) == true) {
				findPreference(
						getString(R.string.pref_behavior_maintain_orientation_key))
						.setEnabled(false);
			} else {
				findPreference(
						getString(R.string.pref_behavior_maintain_orientation_key))
						.setEnabled(true);
			}
		} else if (key.equals(getString(R.string.pref_toggle_style_key))) {
			updateToggleStyle();
        } else if (key.equals(getString(R.string.pref_toggle_shortcut_notification_key))
                || key.equals(getString(R.string.pref_notification_icon_color_key))
                || key.equals(getString(R.string.pref_notification_text_white_key))) {
            // Any of the three notification keys starts the service through
            // updateNotificationShortcut; only the icon color key also updates the title and
            // summary of its preference.
            updateNotificationShortcut();

            if (key.equals(getString(R.string.pref_notification_icon_color_key))) {
                updateNotificationIconColor(key);
            }
		} else if (key.equals(getString(R.string.pref_selector_auto_rotate_key))
				|| key.equals(getString(R.string.pref_selector_force_portrait_key))
				|| key.equals(getString(R.string.pref_selector_landscape_key))
				|| key.equals(getString(R.string.pref_selector_portrait_key))
				|| key.equals(getString(R.string.pref_selector_reverse_landscape_key))
				|| key.equals(getString(R.string.pref_selector_reverse_portrait_key))) {
			// Any of the six selector checkboxes rebuilds the whole mask, not just its own digit.
			saveSelectorOptions();
		}
	}
}

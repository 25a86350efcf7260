/*
 * Handles the accept button of the license dialog built by EulaHelper. It stores the accepted flag
 * that showEulaIfNeeded checks, so the dialog is skipped from then on, and it sets the first-run
 * flag in the default preferences.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class EulaAcceptListener implements DialogInterface.OnClickListener {
	private final SharedPreferences eulaPreferences;
	private final SharedPreferences settingsPreferences;
	private final Activity activity;

	EulaAcceptListener(SharedPreferences eulaPrefs, SharedPreferences settingsPrefs,
			Activity activity) {
		this.eulaPreferences = eulaPrefs;
		this.settingsPreferences = settingsPrefs;
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// commit writes synchronously, so the flag is saved before the dialog closes.
		eulaPreferences.edit().putBoolean("eula.accepted", true).commit();
		settingsPreferences.edit().putBoolean(
				"pref_key_settings_first_run", true).commit();
	}
}

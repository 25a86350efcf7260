/*
 * Handles a tap in the orientation choice dialog of a LongSearchReceiver activity, reading and
 * writing that activity's preferences, dialog and service intent fields directly. Tapping the item
 * that was checked when the dialog opened does nothing, and any other item is matched by its label
 * text. "Add Options" opens the Settings screen. Each orientation label calls disableAutoRotate
 * (enableAutoRotate for Auto Rotate), commits a pref_state code with the current time, dismisses
 * the dialog, starts the orientation service, shows a toast and finishes the activity.
 */
package com.pelvitix.android.orientcontrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Applies the orientation mode picked in the choice dialog.
 */
final class OrientationChoiceListener implements
		DialogInterface.OnClickListener {

	/**
	 * Labels shown in the dialog, indexed by the which argument of onClick. The branches compare
	 * these exact strings, so renaming a label in the array means changing its branch too.
	 */
	private final CharSequence[] choices;
	/**
	 * Position checked when the dialog opened, used to treat a repeat tap as no change.
	 */
	private final int checkedIndex;
	private LongSearchReceiver activity;

	OrientationChoiceListener(LongSearchReceiver activity, int initialindex,
			CharSequence[] choices) {
		this.activity = activity;
		this.checkedIndex = initialindex;
		this.choices = choices;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// The editor is created for every tap but committed only inside the orientation branches.
		SharedPreferences.Editor editor = activity.preferences.edit();
		// Skips re-applying the current mode. For example, initialindex 2 with which 2 leaves
		// preferences, service and activity untouched.
		if (which != checkedIndex) {

			if (choices[which].equals("Add Options")) {

				/* close dialog */
				try {
					// Dismiss may throw if the dialog is no longer attached; the exception is
					// swallowed so the rest of the branch still runs.
					activity.dialog.dismiss();
				} catch (Exception e) {
				}
				Intent i = new Intent();
				i.setClassName(activity.getApplicationContext(),
						"com.pelvitix.android.orientcontrol.Settings");
				i.putExtra("intent_launch_mode", true);

				activity.startActivity(i);

				/* close activity */
				activity.finish();

			} else if (choices[which].equals("Landscape")) {
				activity.disableAutoRotate();
				// The pref_state codes written here are 0 for landscape, 8 for reversed landscape,
				// 1 for both portrait modes, 9 for reversed portrait and -1 for auto rotate.
				// FireReceiver checks the same codes.
				editor.putInt("pref_state", 0);
				// This timestamp makes FireReceiver ignore automated triggers that arrive within
				// 3000 ms of a manual choice.
				editor.putLong("pref_long_last_manual_run_key",
						System.currentTimeMillis());
				editor.commit();
				/* close dialog */
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}

				activity.startService(activity.orientationServiceIntent);
				activity.showLandscapeToast();

				/* close activity */
				activity.finish();
			} else if (choices[which].equals("Reversed Landscape")) {

				activity.disableAutoRotate();
				editor.putInt("pref_state", 8);
				editor.putLong("pref_long_last_manual_run_key",
						System.currentTimeMillis());
				editor.commit();
				/* close dialog */
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}

				activity.startService(activity.orientationServiceIntent);
				activity.showReversedLandscapeToast();

				/* close activity */
				activity.finish();
			} else if (choices[which].equals("Portrait")) {

				activity.disableAutoRotate();
				editor.putInt("pref_state", 1);
				editor.putLong("pref_long_last_manual_run_key",
						System.currentTimeMillis());
				/* close dialog */
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}
				// Portrait and Forced Portrait share pref_state 1 and differ only in this flag,
				// which is committed together with the state.
				editor.putBoolean("pref_key_isforced_orientation", false);
				editor.commit();

				activity.startService(activity.orientationServiceIntent);
				activity.showPortraitToast();

				/* close activity */
				activity.finish();
			} else if (choices[which].equals("Forced Portrait")) {

				activity.disableAutoRotate();
				editor.putInt("pref_state", 1);
				editor.putLong("pref_long_last_manual_run_key",
						System.currentTimeMillis());
				/* close dialog */
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}
				editor.putBoolean("pref_key_isforced_orientation", true);
				editor.commit();

				activity.startService(activity.orientationServiceIntent);
				activity.showForcedPortraitToast();

				/* close activity */
				activity.finish();
			} else if (choices[which].equals("Reversed Portrait")) {
				activity.disableAutoRotate();
				editor.putInt("pref_state", 9);
				editor.putLong("pref_long_last_manual_run_key",
						System.currentTimeMillis());
				editor.commit();
				/* close dialog */
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}

				activity.startService(activity.orientationServiceIntent);
				activity.showReversedPortraitToast();

				/* close activity */
				activity.finish();
			} else if (choices[which].equals("Auto Rotate")) {
				// Only Auto Rotate turns automatic rotation back on; every other mode turns it off
				// first.
				activity.enableAutoRotate();
				editor.putInt("pref_state", -1);
				editor.putLong("pref_long_last_manual_run_key",
						System.currentTimeMillis());
				editor.commit();
				/* close dialog */
				try {
					activity.dialog.dismiss();
				} catch (Exception e) {
				}

				activity.startService(activity.orientationServiceIntent);
				activity.showAutoRotateToast();

				/* close activity */
				activity.finish();
			}

		}

	}

}

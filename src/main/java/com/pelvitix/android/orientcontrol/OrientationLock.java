package com.pelvitix.android.orientcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * One-shot activity that either asks the user to configure the app, steps the saved orientation
 * forward one mode (Cycle style), or shows a single-choice picker (Selector style). Every path
 * ends with the activity finishing, so no UI of its own stays on screen.
 */
public class OrientationLock extends Activity {
	/* THIS CLASS CONTROLS ALL OF THE MODE TOGGLING
	 */

	// DECLARE VARIABLES
	Intent serviceIntent;
	SharedPreferences prefs;
	AlertDialog dialog;

	// TURN THE SYSTEM AUTO ROTATE SETTING ON OR OFF
	final void enableAutoRotate() {
		// Writes the global system setting, so it changes rotation for every app, not just this
		// one. A value of 1 turns the accelerometer rotation on.
		android.provider.Settings.System.putInt(this.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
	}

	/**
	 * Turned off before any locked mode is saved, so the system does not rotate the screen away
	 * from the orientation the overlay requests.
	 */
	final void disableAutoRotate() {
		android.provider.Settings.System.putInt(this.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	// SHOW TOASTS BASED ON ROTATION MODE
	final void showLandscapeToast() {
		Toast.makeText(this.getApplicationContext(), "Landscape mode activated.", Toast.LENGTH_SHORT).show();
	}

	final void showPortraitToast() {
		Toast.makeText(this.getApplicationContext(), "Portrait mode activated.", Toast.LENGTH_SHORT).show();
	}

	final void showForcedPortraitToast() {
		Toast.makeText(this.getApplicationContext(), "Forced portrait mode activated.", Toast.LENGTH_SHORT).show();
	}

	final void showReversedPortraitToast() {
		Toast.makeText(this.getApplicationContext(), "Reversed portrait mode activated.", Toast.LENGTH_SHORT).show();
	}

	final void showAutoRotateToast() {
		Toast.makeText(this.getApplicationContext(), "Auto rotate mode activated.", Toast.LENGTH_SHORT).show();
	}

	final void showReversedLandscapeToast() {
		Toast.makeText(this.getApplicationContext(), "Reversed Landscape mode activated.", Toast.LENGTH_SHORT).show();
	}

	// ON ACTIVITY CREATE, SET UP CONTROLLER
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// NEW INTENT TO PASS TO SERVICE AFTER STATUS CHANGES
		serviceIntent = new Intent();
		serviceIntent.setClassName("com.pelvitix.android.orientcontrol", "com.pelvitix.android.orientcontrol.OrientationService");

		// READ IN USER PREFS FOR MODE TOGGLE AND ACTIONS
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The flag defaults to false, so a fresh install or cleared prefs always lands on the
		// setup dialog instead of toggling.
		if (!prefs.getBoolean("pref_key_settings_first_run", false)) {
			// IF THE APP HASN'T BEEN SET UP YET, PREF VALUES WILL
			// HAVE BEEN DEFAULT UPON CREATION

			// SHOW DIALOG TO USER OPEN SETTINGS AFTER OK
			dialog = new AlertDialog.Builder(this).
					setTitle(R.string.not_configured_title).
					setMessage(R.string.not_configured_message).
					setCancelable(false).
					setPositiveButton(R.string.ok, new OrientationCloseListener(this)).
					create();
			// The dialog cannot be cancelled, so the only way out is the OK button and its
			// listener.
			dialog.show();

		} else if (prefs.getString(getString(R.string.pref_toggle_style_key), "Selector").equals("Cycle")) {
			// CYCLE MODE

			// KEEP FROM DOUBLE TAPS
			if ((System.currentTimeMillis() < prefs.getLong("pref_key_last_cycle_time_long",
					System.currentTimeMillis() - 3000L) + 1000L)) {
				// A second launch within 1000 ms of the last cycle is dropped. The fallback of now
				// minus 3000 ms means a missing timestamp never blocks the first tap.
				finish();
			} else {
				// The timestamp is committed before any mode change, so a fast repeat tap is
				// rejected even while this change is still running.
				prefs.edit().putLong("pref_key_last_cycle_time_long",
						System.currentTimeMillis()).commit();

				// CYCLE MODE

				// GET SAVED MODE VALUES
				int disabledMode = prefs.getInt("pref_key_disabled_mode_int", 0);
				// disabledMode picks the cycle shape: 0 cycles auto, landscape and portrait; 1
				// cycles auto and portrait; 2 cycles auto and landscape; 3 cycles landscape and
				// portrait. Any other value changes nothing and just finishes.
				boolean enableForcedPortrait = prefs.getBoolean(
						getString(R.string.pref_behavior_force_portrait_key), false);
				// Reverse portrait stays false unless forced portrait is on, so state 9 is only
				// written when the overlay is forced.
				boolean enableReversePortrait = false;
				if (enableForcedPortrait) { // REVERSE MODE IS CODED TO ONLY BE ACTIVE IF
											// FORCE IS ALSO ACTIVE
					enableReversePortrait = prefs.getBoolean(getString(R.string.pref_behavior_reverse_portrait_key), false);
				}
				boolean enableReverseLandscape = prefs.getBoolean(
						getString(R.string.pref_behavior_reverse_landscape_key), false);

				// SAVE DATA ABOUT NEW MODE
				SharedPreferences.Editor editor = prefs.edit();

				// SET THE NEW MODE BASED ON CURRENT MODE
				switch (disabledMode) {
					case 0: // AUTO --> LANDSCAPE --> PORTRAIT --> AUTO ...
						// pref_state holds -1 for auto rotate or an ActivityInfo orientation
						// constant. Any value this cycle does not list falls to default, and the
						// mode stays unchanged.
						switch (prefs.getInt("pref_state", -1)) { // CHECK CURRENT MODE
							// CURRENT MODE == AUTO
							case -1:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE LANDSCAPE, ELSE LANDSCAPE
								if (enableReverseLandscape) {
									// SAVE SETTINGS FOR LATER
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									// The state is committed before the service starts, because
									// the service reads pref_state to lay out its overlay.
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showReversedLandscapeToast();
								} else {
									// SAVE SETTINGS FOR LATER
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showLandscapeToast();
								}
								break;
							// CURRENT MODE == LANDSCAPE
							case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									// The forced flag tells the service whether to request
									// portrait or leave the overlay unspecified. Without it, plain
									// portrait only relies on auto rotate being off.
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
								// PORTRAIT SWITCH TO AUTO ROTATE
								enableAutoRotate();
								// Writing -1 together with turning auto rotate on returns the
								// device to system-controlled rotation.
								editor.putInt("pref_state", -1);
								editor.commit();
								// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
								// REVERSE PORTRAIT SWITCH TO AUTO ROTATE
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							default:
								break;
						}
						break;
					// Landscape and reverse landscape are not reachable from this cycle, but a
					// state left over from another cycle still moves on to portrait.
					case 1: // AUTO --> PORTRAIT --> AUTO ...
						switch (prefs.getInt("pref_state", -1)) {
							case -1:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
								// PORTRAIT SWITCH TO AUTO ROTATE
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
								// REVERSE PORTRAIT SWITCH TO AUTO ROTATE
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							default:
								break;
						}
						break;
					// Every locked state, portrait ones included, goes back to auto. This lets the
					// user leave a portrait state left over from another cycle.
					case 2: // AUTO ROTATE --> LANDSCAPE/REVERSE LANDSCAPE --> AUTO ROTATE ...
						switch (prefs.getInt("pref_state", -1)) {
							case -1:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE LANDSCAPE, ELSE LANDSCAPE
								if (enableReverseLandscape) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showReversedLandscapeToast();
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showLandscapeToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
								enableAutoRotate();
								editor.putInt("pref_state", -1);
								editor.commit();
								startService(serviceIntent);
								showAutoRotateToast();
								break;
							default:
								break;
						}
						break;
					// Auto is only an entry point here. Once locked, this cycle alternates between
					// the landscape and portrait families and never turns auto rotate back on.
					case 3: // [AUTO] --> LANDSCAPE --> PORTRAIT --> LANDSCAPE ...
						switch (prefs.getInt("pref_state", -1)) {
							case -1:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE LANDSCAPE, ELSE LANDSCAPE
								if (enableReverseLandscape) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showReversedLandscapeToast();
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showLandscapeToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE LANDSCAPE, ELSE LANDSCAPE
								if (enableReverseLandscape) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showReversedLandscapeToast();
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showLandscapeToast();
								}
								break;
							// Reverse landscape is handled the same as landscape and leads on to
							// portrait.
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE PORTRAIT
								if (enableReversePortrait) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								// IF FORCED IS ENABLED, LAYOUT THE VIEW, ELSE DON'T
								if (enableForcedPortrait) {
									editor.putBoolean("pref_key_isforced_orientation", true);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									if (enableReversePortrait) {
										showReversedPortraitToast();
									} else {
										showForcedPortraitToast();
									}
								} else {
									editor.putBoolean("pref_key_isforced_orientation", false);
									editor.commit();
									// START THE SERVICE (UPDATE THE LAYOUT PARAMETERS)
									startService(serviceIntent);
									showPortraitToast();
								}
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
								// REVERSE PORTRAIT SWITCH TO LANDSCAPE
								disableAutoRotate();
								// IF REVERSE ENABLED, GO TO REVERSE LANDSCAPE, ELSE LANDSCAPE
								if (enableReverseLandscape) {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showReversedLandscapeToast();
								} else {
									editor.putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									editor.commit();
									startService(serviceIntent);
									showLandscapeToast();
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				// SEE YA LATER
				finish();
			}
		} // CYCLE MODE ENDS, NOW SELECTOR
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pick_an_orientation));

			// ADD OPTIONS BASED ON SHARED PREFS
			final ArrayList<CharSequence> options = new ArrayList<CharSequence>();

			String selectorOptions;
			// The default option string depends on the platform level. Each of the six characters
			// switches one option on with '1', in this order: Landscape, Reversed Landscape,
			// Portrait, Forced Portrait, Reversed Portrait, Auto Rotate. For example, "101101"
			// shows Landscape, Portrait, Forced Portrait and Auto Rotate, the default below level
			// 9, where the reversed options are unsupported. A stored string shorter than six
			// characters throws at charAt.
			if (AndroidVersion.sdkInt < 9) {
				selectorOptions = prefs.getString("pref_key_selector_options_simp", "101101");
			} else {
				selectorOptions = prefs.getString("pref_key_selector_options_simp", "111111");
			}
			if (selectorOptions.charAt(0) == '1') {
				options.add("Landscape");
			}
			if (selectorOptions.charAt(1) == '1') {
				options.add("Reversed Landscape");
			}
			if (selectorOptions.charAt(2) == '1') {
				options.add("Portrait");
			}
			if (selectorOptions.charAt(3) == '1') {
				options.add("Forced Portrait");
			}
			if (selectorOptions.charAt(4) == '1') {
				options.add("Reversed Portrait");
			}
			if (selectorOptions.charAt(5) == '1') {
				options.add("Auto Rotate");
			}
			final CharSequence[] items;
			// If no option is enabled, a single placeholder entry is shown, so the dialog is never
			// empty.
			if (options.size() > 0) {
				items = options.toArray(new CharSequence[options.size()]);
			} else {
				items = new CharSequence[1];
				items[0] = "Add Options";
			}

			// GET CURRENT STATE (SCREEN ROTATION MODE / ORIENTATION), SELECT THE APPROPRIATE ITEM FROM ARRAY
			int selection = -1;
			// indexOf returns -1 when the matching option is hidden, and -1 leaves no item
			// checked. The selection index counts into options, so it only lines up with items
			// when options is not empty.
			switch (prefs.getInt("pref_state", -1)) {
				case -1:
					// With no saved lock, auto rotate being off is shown as Portrait. The system
					// setting is assumed to be on when it cannot be read (default 1).
					if (android.provider.Settings.System.getInt(getContentResolver(),
							android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
						selection = options.indexOf("Auto Rotate");
					} else {
						selection = options.indexOf("Portrait");
					}
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					selection = options.indexOf("Landscape");
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					if (prefs.getBoolean("pref_key_isforced_orientation", false)) {
						selection = options.indexOf("Forced Portrait");
					} else {
						selection = options.indexOf("Portrait");
					}
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					selection = options.indexOf("Reversed Landscape");
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					selection = options.indexOf("Reversed Portrait");
					break;
			}
			builder.setSingleChoiceItems(items, selection, new OrientationOptionListener(this, selection, items));
			dialog = builder.create();
			// Dismissing the picker is handed to the listener, which finishes the activity.
			dialog.setOnDismissListener(new OrientationDismissListener(this));
			dialog.show();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// TRY CLEANING UP OPT TO AVOID POSSIBLE MEMORY LEAKS
		try {
			// Only references are cleared; the dialog itself is dismissed in onPause.
			dialog = null;
			prefs = null;
			serviceIntent = null;
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// DISMISS THE DIALOG TO AVOID LEAK ISSUE
		try {
			// dialog is null on the Cycle path, and the catch swallows that case.
			dialog.dismiss();
		} catch (Exception e) {
		}
		// Finishing on pause means that leaving the activity in any way ends it. That includes the
		// moment the settings screen opens from the setup dialog.
		finish();
	}

}

/*
 * Drives OrientationLock and LongSearchReceiver through the two intents that reach them: the
 * notification's content intent and a long press of Search. For each start it checks the dialog
 * shown, the stored state, the system rotation setting, any service start and the toast. Every
 * test writes the default preferences first and then launches both starts in turn, so a later
 * start sees what an earlier one stored unless the test resets it. The tests cover the
 * not-configured case and both toggle styles, Selector and Cycle. This includes the option string
 * that filters the selector list, the cycle shapes that skip one mode, and the one-second guard
 * between cycle launches.
 */
package com.pelvitix.android.orientcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.System;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * OrientationLock, opened by the notification, and LongSearchReceiver, opened by a long press of
 * Search, each started from the intent that Android sends.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationLockTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The intent the notification sends: its content intent. */
	private Intent notificationIntent() {
		// Any mode would do here; only the content intent's target matters, and it is read back
		// from the PendingIntent's shadow.
		return shadowOf(new MyNotification(app, 13, prefs).contentIntent).getSavedIntent();
	}

	private Intent longPressSearchIntent() {
		return new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
	}

	/** Starts the activity that the manifest resolves the intent to. */
	private Activity launch(Intent intent) throws Exception {
		// Resolving through the package manager exercises the manifest's intent filters: with no
		// match resolveActivity gives null and the next line throws. The copy is then made
		// explicit so Robolectric can build that class.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Intent explicit = new Intent(intent).setClassName(app, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), explicit)
				.setup().get();
		// setup() runs create, start and resume; idling the main looper then runs posted work such
		// as showing the dialog.
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Without the first-run flag a launch shows only the "Not configured" dialog, so each
	 * configured test sets it along with the toggle style.
	 */
	private void configure(String style) {
		prefs.edit().putBoolean("pref_key_settings_first_run", true)
				.putString(app.getString(R.string.pref_toggle_style_key), style).commit();
	}

	private int rotation() {
		// -5 equals none of the expected values, so an unwritten setting fails the checks instead
		// of passing as 0 or 1.
		return System.getInt(app.getContentResolver(), System.ACCELEROMETER_ROTATION, -5);
	}

	private Intent[] bothStarts() {
		return new Intent[] {notificationIntent(), longPressSearchIntent()};
	}

	@Test
	public void beforeSetupOnlyTheNotConfiguredDialogShowsAndOkCloses() throws Exception {
		for (Intent start : bothStarts()) {
			Activity activity = launch(start);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Not configured", shadowOf(dialog).getTitle().toString());
			// Not cancelable, so only the OK button closes it.
			assertFalse(shadowOf(dialog).isCancelable());

			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(activity.isFinishing());
		}
		// Before setup nothing at all is written to the preferences and no service is started.
		assertEquals(0, prefs.getAll().size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void selectorPickAppliesTheModeAndCloses() throws Exception {
		configure("Selector");
		// "111111" lists all six modes and state 0 is landscape, so item 0 starts checked and
		// picking item 3, Forced Portrait, is a change.
		prefs.edit().putString("pref_key_selector_options_simp", "111111").putInt("pref_state", 0)
				.commit();
		for (Intent start : bothStarts()) {
			Activity activity = launch(start);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Pick an orientation", shadowOf(dialog).getTitle().toString());
			assertArrayEquals(new CharSequence[] {"Landscape", "Reversed Landscape", "Portrait",
					"Forced Portrait", "Reversed Portrait", "Auto Rotate"},
					shadowOf(dialog).getItems());
			assertEquals(0, dialog.getListView().getCheckedItemPosition());

			long before = java.lang.System.currentTimeMillis();
			// Item 3 must give state 1 with the forced flag set and system rotation off. It must
			// also stamp the last manual run at or after 'before', start OrientationService, show
			// the forced portrait toast and finish.
			shadowOf(dialog).clickOnItem(3);
			idle();

			assertEquals(1, prefs.getInt("pref_state", -5));
			assertTrue(prefs.getBoolean("pref_key_isforced_orientation", false));
			assertTrue(prefs.getLong("pref_long_last_manual_run_key", 0) >= before);
			assertEquals(0, rotation());
			assertEquals(OrientationService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals("Forced portrait mode activated.", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
			// Restores landscape so the next start's pick is again a change from the checked item.
			prefs.edit().putInt("pref_state", 0).commit();
		}
	}

	@Test
	public void pickingTheCheckedModeDoesNothing() throws Exception {
		configure("Selector");
		// State 1 with no forced flag stored is unforced portrait.
		prefs.edit().putInt("pref_state", 1).commit();
		for (Intent start : bothStarts()) {
			Activity activity = launch(start);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// "111111": all six entries; unforced portrait is Portrait.
			assertEquals(2, dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog).clickOnItem(2);
			idle();

			// Picking the already checked item leaves the dialog up and the activity running,
			// writes no time stamp and starts no service.
			assertTrue(dialog.isShowing());
			assertFalse(activity.isFinishing());
			assertFalse(prefs.contains("pref_long_last_manual_run_key"));
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void withNoOptionAddOptionsOpensTheSelectorOptionsScreen() throws Exception {
		configure("Selector");
		// Accepting the licence first keeps Settings from opening its licence dialog, so the
		// latest dialog there is the selector options one.
		app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		for (Intent start : bothStarts()) {
			// "000000" turns off every mode, leaving only the Add Options entry.
			prefs.edit().putString("pref_key_selector_options_simp", "000000").commit();
			Activity activity = launch(start);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertArrayEquals(new CharSequence[] {"Add Options"}, shadowOf(dialog).getItems());
			shadowOf(dialog).clickOnItem(0);
			idle();
			assertTrue(activity.isFinishing());

			Intent settings = shadowOf(activity).getNextStartedActivity();
			assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
			// Add Options opens Settings with the launch-mode extra set to true. Settings then
			// shows its Selector options dialog straight away, and after setup the extra is gone
			// from its own intent.
			assertTrue(settings.getBooleanExtra("intent_launch_mode", false));

			Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
			Dialog shown = ShadowDialog.getLatestDialog();
			assertTrue(shown.isShowing());
			assertEquals("Selector options", shadowOf(shown).getTitle().toString());
			assertFalse(screen.getIntent().hasExtra("intent_launch_mode"));
		}
	}

	@Test
	public void cycleStepsToTheNextModeAndDropsASecondLaunchWithinOneSecond() throws Exception {
		configure("Cycle");
		for (Intent start : bothStarts()) {
			// Clearing the last cycle time each round keeps the one-second guard from dropping the
			// first launch. From auto rotate (-1) the default shape steps to landscape (0) with
			// system rotation turned off.
			prefs.edit().putInt("pref_state", -1).remove("pref_key_last_cycle_time_long").commit();
			Activity activity = launch(start);
			assertTrue(activity.isFinishing());
			assertEquals(0, prefs.getInt("pref_state", -5));
			assertEquals(0, rotation());
			assertEquals(OrientationService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals("Landscape mode activated.", ShadowToast.getTextOfLatestToast());

			// A second launch right away falls within one second of the stored cycle time. The
			// activity finishes without changing the state or starting the service.
			assertTrue(launch(start).isFinishing());
			assertEquals(0, prefs.getInt("pref_state", -5));
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	private static final String LANDSCAPE = "Landscape mode activated.";
	private static final String REVERSED_LANDSCAPE = "Reversed Landscape mode activated.";
	private static final String PORTRAIT = "Portrait mode activated.";
	private static final String FORCED = "Forced portrait mode activated.";
	private static final String REVERSED_PORTRAIT = "Reversed portrait mode activated.";
	private static final String AUTO = "Auto rotate mode activated.";

	/**
	 * Shape, force portrait, reverse portrait, reverse landscape, state before, state after,
	 * toast. Each row takes its own branch of the cycle.
	 */
	private static final Object[][] CYCLES = {
			{0, false, false, false, -1, 0, LANDSCAPE},
			{0, false, false, true, -1, 8, REVERSED_LANDSCAPE},
			{0, false, false, false, 0, 1, PORTRAIT},
			{0, true, false, false, 0, 1, FORCED},
			{0, true, true, false, 0, 9, REVERSED_PORTRAIT},
			{0, false, true, false, 0, 1, PORTRAIT},
			{0, false, false, false, 8, 1, PORTRAIT},
			{0, false, false, false, 1, -1, AUTO},
			{0, false, false, false, 9, -1, AUTO},
			{1, false, false, true, -1, 1, PORTRAIT},
			{1, true, false, false, 0, 1, FORCED},
			{1, false, false, false, 1, -1, AUTO},
			{1, false, false, false, 9, -1, AUTO},
			{2, false, false, false, -1, 0, LANDSCAPE},
			{2, false, false, true, -1, 8, REVERSED_LANDSCAPE},
			{2, false, false, false, 0, -1, AUTO},
			{2, false, false, false, 1, -1, AUTO},
			{2, false, false, false, 8, -1, AUTO},
			{2, false, false, false, 9, -1, AUTO},
			{3, false, false, false, -1, 0, LANDSCAPE},
			{3, true, true, false, 0, 9, REVERSED_PORTRAIT},
			{3, false, false, true, 1, 8, REVERSED_LANDSCAPE},
			{3, false, false, false, 8, 1, PORTRAIT},
			{3, false, false, false, 9, 0, LANDSCAPE},
	};

	@Test
	public void cycleShapesAndOptions() throws Exception {
		configure("Cycle");
		for (Intent start : bothStarts()) {
			// Shape is pref_key_disabled_mode_int, the mode left out of the cycle: 0 none, 1
			// landscape, 2 portrait, 3 auto rotate, in the order of the Settings list. With
			// nothing left out, the cycle runs from auto (-1) to landscape (0, or 8 with reverse
			// landscape). It then goes to portrait (1, or 9 when force and reverse portrait are
			// both set) and back to auto. Shape 1 takes -1 straight to portrait, shape 2 takes 0
			// straight to auto, and shape 3 takes 9 back to 0.
			for (Object[] row : CYCLES) {
				// Removing the cycle time and the forced flag before each row keeps the previous
				// row's launch from blocking this one or leaking its flag into the check.
				prefs.edit().remove("pref_key_last_cycle_time_long")
						.putInt("pref_key_disabled_mode_int", (Integer) row[0])
						.putBoolean(app.getString(R.string.pref_behavior_force_portrait_key), (Boolean) row[1])
						.putBoolean(app.getString(R.string.pref_behavior_reverse_portrait_key), (Boolean) row[2])
						.putBoolean(app.getString(R.string.pref_behavior_reverse_landscape_key), (Boolean) row[3])
						.putInt("pref_state", (Integer) row[4]).remove("pref_key_isforced_orientation")
						.commit();
				launch(start);

				String where = start.getAction() + " " + java.util.Arrays.toString(row);
				int state = (Integer) row[5];
				assertEquals(where, state, prefs.getInt("pref_state", -5));
				// System rotation is on only when the cycle lands on auto rotate and off for every
				// other mode.
				assertEquals(where, state == -1 ? 1 : 0, rotation());
				assertEquals(where, row[6], ShadowToast.getTextOfLatestToast());
				// For portrait states the stored forced flag must copy the force-portrait option.
				if (state == 1 || state == 9) {
					assertEquals(where, row[1], prefs.getBoolean("pref_key_isforced_orientation", false));
				}
			}
		}
	}

	@Test
	public void optionStringPicksTheListedModes() throws Exception {
		configure("Selector");
		for (Intent start : bothStarts()) {
			// With no option string stored, all six modes are listed.
			prefs.edit().remove("pref_key_selector_options_simp").commit();
			launch(start);
			assertArrayEquals(new CharSequence[] {"Landscape", "Reversed Landscape", "Portrait",
					"Forced Portrait", "Reversed Portrait", "Auto Rotate"},
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

			// Each digit enables the mode at that position in the six-entry list, so "010010"
			// keeps only entries 1 and 4.
			prefs.edit().putString("pref_key_selector_options_simp", "010010").commit();
			launch(start);
			assertArrayEquals(new CharSequence[] {"Reversed Landscape", "Reversed Portrait"},
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		}
	}

	/** State, forced, system rotation, option string, checked position. */
	private static final Object[][] CHECKED = {
			{-1, false, 1, "111111", 5},
			{-1, false, 0, "111111", 2},
			{0, false, 0, "111111", 0},
			{1, true, 0, "111111", 3},
			{8, false, 0, "111111", 1},
			{9, false, 0, "111111", 4},
			{8, false, 0, "101101", -1},
	};

	@Test
	public void theStoredModeIsChecked() throws Exception {
		configure("Selector");
		for (Intent start : bothStarts()) {
			// A stored -1 checks Auto Rotate (position 5) only while system rotation is on; with
			// rotation off the Portrait entry is checked. Positions index the filtered list. With
			// "101101" that list is Landscape, Portrait, Forced Portrait and Auto Rotate, so
			// reversed landscape (8) has no entry and nothing is checked (-1).
			for (Object[] row : CHECKED) {
				prefs.edit().putInt("pref_state", (Integer) row[0])
						.putBoolean("pref_key_isforced_orientation", (Boolean) row[1])
						.putString("pref_key_selector_options_simp", (String) row[3]).commit();
				// Written directly, since the checked entry for state -1 depends on it.
				System.putInt(app.getContentResolver(), System.ACCELEROMETER_ROTATION, (Integer) row[2]);
				launch(start);
				assertEquals(start.getAction() + " " + java.util.Arrays.toString(row), row[4],
						ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
			}
		}
	}
}

/*
 * Sends the host's FIRE_SETTING broadcast with bundles built by EditActivityTest.setting, idles
 * the main looper so the receiver runs, then reads what it changed. A valid setting writes the
 * accelerometer rotation system setting, stores the mode's state and forced flag in the default
 * preferences, starts OrientationService and may show a toast. The receiver skips the change when
 * the stored state already matches the mode, when a manual pick happened within a few seconds, or
 * when the bundle is missing, corrupt or invalid. BundleValidator and BundleCleaner are also
 * called directly.
 */
package com.pelvitix.android.orientcontrol.locale;

import static com.pelvitix.android.orientcontrol.locale.EditActivityTest.EXTRA_BUNDLE;
import static com.pelvitix.android.orientcontrol.locale.EditActivityTest.ORIENTATION;
import static com.pelvitix.android.orientcontrol.locale.EditActivityTest.SHOW_TOAST;
import static com.pelvitix.android.orientcontrol.locale.EditActivityTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings.System;

import com.pelvitix.android.orientcontrol.OrientationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The plug-in's fire receiver, reached by the host's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * A null bundle sends the action with no extra, the case a host with a lost setting would
	 * produce.
	 */
	private void fire(Bundle bundle) {
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
		if (bundle != null) {
			intent.putExtra(EXTRA_BUNDLE, bundle);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * -5 is returned only when the rotation setting was never written, so it tells apart
	 * "untouched" from both written values 0 and 1.
	 */
	private int rotation() {
		return System.getInt(app.getContentResolver(), System.ACCELEROMETER_ROTATION, -5);
	}

	/**
	 * Expects pref_state still at the 0 each caller stores first, and no rotation write, service
	 * start or toast.
	 */
	private void assertNothingHappened() {
		assertEquals(0, prefs.getInt("pref_state", -5));
		assertEquals(-5, rotation());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** A bundle whose parcelled data holds a value of an unknown type. */
	private static Bundle corruptBundle() {
		// Writes a zero length first and back-patches it once the payload size is known, so
		// readBundle accepts the framing and only fails on the value.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(0);
		parcel.writeInt(0x4C444E42); // a Java-parcelled bundle
		int start = parcel.dataPosition();
		parcel.writeInt(1);
		parcel.writeString(ORIENTATION);
		// This int is read as the value's type tag, and -99 is no known type, so unparcelling the
		// bundle fails.
		parcel.writeInt(-99);
		int end = parcel.dataPosition();
		parcel.setDataPosition(0);
		// The length counts from just after the marker to the end: the entry count, the key and
		// the type tag.
		parcel.writeInt(end - start);
		parcel.setDataPosition(0);
		return parcel.readBundle();
	}

	/**
	 * Portrait from state 0 with forced set turns auto rotation off (0), stores state 1 and clears
	 * forced; Auto Rotate turns it on (1) and stores -1, and with its toast flag false the toast
	 * count stays at one.
	 */
	@Test
	public void aValidSettingAppliesItsModeAndToasts() {
		prefs.edit().putInt("pref_state", 0).putBoolean("pref_key_isforced_orientation", true).commit();
		fire(setting("Portrait", true));
		assertEquals(0, rotation());
		assertEquals(1, prefs.getInt("pref_state", -5));
		assertFalse(prefs.getBoolean("pref_key_isforced_orientation", true));
		assertEquals(OrientationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Portrait mode triggered.", ShadowToast.getTextOfLatestToast());

		fire(setting("Auto Rotate", false));
		assertEquals(1, rotation());
		assertEquals(-1, prefs.getInt("pref_state", -5));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/**
	 * Mode, the stored state and forced flag that make it current (and that it stores), a state
	 * and forced flag that it is not current in.
	 */
	private static final Object[][] CURRENT = {
			{"Landscape", 0, false, 8, false},
			{"Reversed Landscape", 8, false, 0, false},
			{"Portrait", 1, false, 1, true},
			{"Forced Portrait", 1, true, 1, false},
			{"Reversed Portrait", 9, false, 0, false},
			{"Auto Rotate", -1, false, 0, false},
	};

	/**
	 * Each row is fired twice: first from its own state, which must start no service, then from
	 * another state, which must store the row's state and flag, start the service and toast. Six
	 * toasts in all means the first, skipped fire of each row shows none.
	 */
	@Test
	public void theCurrentModeIsNotAppliedAgain() {
		for (Object[] row : CURRENT) {
			prefs.edit().putInt("pref_state", (Integer) row[1])
					.putBoolean("pref_key_isforced_orientation", (Boolean) row[2]).commit();
			fire(setting((String) row[0], true));
			assertNull((String) row[0], shadowOf(app).getNextStartedService());

			prefs.edit().putInt("pref_state", (Integer) row[3])
					.putBoolean("pref_key_isforced_orientation", (Boolean) row[4]).commit();
			fire(setting((String) row[0], true));
			assertEquals((String) row[0], row[1], prefs.getInt("pref_state", -5));
			assertEquals((String) row[0], row[2], prefs.getBoolean("pref_key_isforced_orientation", false));
			assertEquals((String) row[0], OrientationService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(row[0] + " mode triggered.", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(6, ShadowToast.shownToastCount());
	}

	/**
	 * A manual pick 2.5 s ago blocks the setting and one 3.1 s ago does not, so the cutoff lies
	 * between the two.
	 */
	@Test
	public void nothingHappensWithinThreeSecondsOfAManualPick() {
		prefs.edit().putInt("pref_state", 0)
				.putLong("pref_long_last_manual_run_key", java.lang.System.currentTimeMillis() - 2500).commit();
		fire(setting("Portrait", true));
		assertNothingHappened();

		prefs.edit().putLong("pref_long_last_manual_run_key", java.lang.System.currentTimeMillis() - 3100).commit();
		fire(setting("Portrait", true));
		assertEquals(1, prefs.getInt("pref_state", -5));
	}

	/**
	 * An empty orientation names no mode, and an extra key fails the exact-two-keys rule, so both
	 * are dropped just like a missing or corrupt bundle.
	 */
	@Test
	public void aMissingCorruptOrInvalidBundleDoesNothing() {
		prefs.edit().putInt("pref_state", 0).commit();
		Bundle empty = setting("", true);
		Bundle extra = setting("Portrait", true);
		extra.putString("other", "x");
		for (Bundle bundle : new Bundle[] {null, corruptBundle(), empty, extra}) {
			fire(bundle);
			assertNothingHappened();
		}
	}

	@Test
	public void validatorWantsExactlyTheTwoKeysAndAnOrientation() {
		assertTrue(BundleValidator.isValid(setting("Landscape", false)));
		Bundle noToast = setting("Landscape", false);
		noToast.remove(SHOW_TOAST);
		Bundle noOrientation = setting("Landscape", false);
		noOrientation.remove(ORIENTATION);
		Bundle nullOrientation = setting(null, false);
		for (Bundle bundle : new Bundle[] {null, noToast, noOrientation, nullOrientation}) {
			assertFalse(String.valueOf(bundle), BundleValidator.isValid(bundle));
		}
	}

	/**
	 * A sound bundle keeps both keys and gets false, while a null bundle of extras returns false.
	 */
	@Test
	public void cleanerClearsOnlyACorruptBundle() {
		Bundle corrupt = corruptBundle();
		assertTrue(BundleCleaner.clearIfCorrupt(corrupt));
		assertTrue(corrupt.isEmpty());

		Bundle sound = setting("Landscape", true);
		assertFalse(BundleCleaner.clearIfCorrupt(sound));
		assertEquals(2, sound.size());
		assertFalse(BundleCleaner.clearCorruptExtras(null));
	}
}

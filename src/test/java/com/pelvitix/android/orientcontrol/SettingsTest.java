package com.pelvitix.android.orientcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private SharedPreferences eula() {
		return app.getSharedPreferences("eula", Context.MODE_PRIVATE);
	}

	private AlertDialog openSettings(ActivityController<Settings> controller) {
		controller.setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void firstOpenShowsEulaAndAcceptStoresIt() {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class);
		AlertDialog dialog = openSettings(controller);
		assertEquals("End User License Agreement", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("END USER LICENSE AGREEMENT\n"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(eula().getBoolean("eula.accepted", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean("pref_key_settings_first_run", false));
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void refuseAndBackCloseAndStoreNothing() {
		ActivityController<Settings> refused = Robolectric.buildActivity(Settings.class);
		openSettings(refused).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.get().isFinishing());

		ActivityController<Settings> backed = Robolectric.buildActivity(Settings.class);
		openSettings(backed).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(backed.get().isFinishing());

		assertTrue(eula().getAll().isEmpty());
		// Nothing stored, so the next open asks again.
		assertTrue(openSettings(Robolectric.buildActivity(Settings.class)).isShowing());
	}
}

/*
 * Opens the Settings preference activity under Robolectric and checks the licence dialog that
 * gates it and the keys derived on every open. It also checks how single preference changes
 * rewrite derived keys, titles, summaries, enabled groups, the LongSearchReceiver component state
 * and the service. The licence answer lives in a separate "eula" preferences file, apart from the
 * default preferences the rest of the app reads. Tests that need the screen itself accept the
 * licence through openAccepted, which also fills the settings field that preference() looks keys
 * up in.
 */
package com.pelvitix.android.orientcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences eula() {
		return app.getSharedPreferences("eula", Context.MODE_PRIVATE);
	}

	/**
	 * After setup() the licence dialog must be the showing alert.
	 */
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

		// Accepting stores eula.accepted and the first-run flag and leaves Settings open.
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
		// Refusing with the negative button and cancelling with back both finish the activity.
		openSettings(refused).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.get().isFinishing());

		ActivityController<Settings> backed = Robolectric.buildActivity(Settings.class);
		openSettings(backed).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(backed.get().isFinishing());

		// Neither path writes to the eula file.
		assertTrue(eula().getAll().isEmpty());
		// Nothing stored, so the next open asks again.
		assertTrue(openSettings(Robolectric.buildActivity(Settings.class)).isShowing());
	}

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Set by openAccepted, which must run before preference() is used.
	 */
	private Settings settings;

	private Settings openAccepted() {
		eula().edit().putBoolean("eula.accepted", true).commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		return settings;
	}

	private Preference preference(int key) {
		return settings.findPreference(app.getString(key));
	}

	private void assertServiceStarted() {
		assertEquals(OrientationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private int searchReceiverState() {
		// Shows whether the LongSearchReceiver component is switched on.
		return app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(app, LongSearchReceiver.class));
	}

	@Test
	public void everyOpenDerivesTheKeys() {
		openAccepted();
		// An accepted open writes the first-run flag, cycle shape 0, option string "111111" and
		// the shortcut on, and starts the service. It also puts the current value in list titles,
		// enables the selector group rather than the cycle group, and enables the search receiver.
		assertTrue(prefs.getBoolean("pref_key_settings_first_run", false));
		assertEquals(0, prefs.getInt("pref_key_disabled_mode_int", -5));
		assertEquals("111111", prefs.getString("pref_key_selector_options_simp", null));
		assertTrue(prefs.getBoolean("BGFX_notification_shortcut_key", false));
		assertServiceStarted();
		assertEquals("Mode left out of the cycle (None)",
				preference(R.string.pref_disable_toggle_key).getTitle().toString());
		assertEquals("Status bar icon colour (Black)",
				preference(R.string.pref_notification_icon_color_key).getTitle().toString());
		assertTrue(preference(R.string.selector_settings_key).isEnabled());
		assertFalse(preference(R.string.cycle_settings_key).isEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, searchReceiverState());
		assertTrue(preference(R.string.pref_behavior_maintain_orientation_key).isEnabled());
	}

	@Test
	public void cycleShapeListGivesTheModeIntAndTitle() {
		openAccepted();
		ListPreference shape = (ListPreference) preference(R.string.pref_disable_toggle_key);
		String[] values = {"None", "Landscape", "Portrait", "Auto Rotate"};
		// Counting down makes each setValue a change, ending with Landscape back to None. The
		// value's index in the list is stored as pref_key_disabled_mode_int.
		for (int mode = values.length - 1; mode >= 0; mode--) {
			shape.setValue(values[mode]);
			assertEquals(mode, prefs.getInt("pref_key_disabled_mode_int", -5));
			assertEquals("Mode left out of the cycle (" + values[mode] + ")", shape.getTitle().toString());
		}
	}

	@Test
	public void selectorCheckboxesGiveTheOptionString() {
		openAccepted();
		((CheckBoxPreference) preference(R.string.pref_selector_landscape_key)).setChecked(false);
		((CheckBoxPreference) preference(R.string.pref_selector_reverse_portrait_key)).setChecked(false);
		// One digit per selector mode in list order: clearing landscape (first) and reverse
		// portrait (fifth) turns "111111" into "011101".
		assertEquals("011101", prefs.getString("pref_key_selector_options_simp", null));
	}

	@Test
	public void toggleStyleEnablesOneGroup() {
		openAccepted();
		ListPreference style = (ListPreference) preference(R.string.pref_toggle_style_key);
		// Cycle enables the cycle group, disables the selector group and swaps in the cycle
		// summaries.
		style.setValue("Cycle");
		assertFalse(preference(R.string.selector_settings_key).isEnabled());
		assertTrue(preference(R.string.cycle_settings_key).isEnabled());
		assertEquals("Toggle style (Cycle)", style.getTitle().toString());
		assertEquals(app.getString(R.string.pref_toggle_style_summary_cycle), style.getSummary());
		assertEquals(app.getString(R.string.pref_behavior_reverse_landscape_summary),
				preference(R.string.pref_behavior_reverse_landscape_key).getSummary());
		Preference reversePortrait = preference(R.string.pref_behavior_reverse_portrait_key);
		// Reverse portrait depends on force portrait, so it stays disabled until force portrait is
		// checked.
		assertEquals(app.getString(R.string.pref_behavior_force_portrait_key), reversePortrait.getDependency());
		assertFalse(reversePortrait.isEnabled());
		((CheckBoxPreference) preference(R.string.pref_behavior_force_portrait_key)).setChecked(true);
		assertTrue(reversePortrait.isEnabled());

		style.setValue("Selector");
		assertTrue(preference(R.string.selector_settings_key).isEnabled());
		assertFalse(preference(R.string.cycle_settings_key).isEnabled());
		assertEquals(app.getString(R.string.pref_toggle_style_summary_selector), style.getSummary());
		assertEquals(app.getString(R.string.pref_selector_reverse_portrait_summary),
				preference(R.string.pref_selector_reverse_portrait_key).getSummary());
	}

	@Test
	public void notificationSettingsRestartTheService() {
		openAccepted();
		// getNextStartedService takes one entry per call, so clearing the list first lets each
		// check see only the restart from the last change.
		shadowOf(app).clearStartedServices();
		((CheckBoxPreference) preference(R.string.pref_toggle_shortcut_notification_key)).setChecked(false);
		assertFalse(prefs.getBoolean("BGFX_notification_shortcut_key", true));
		assertServiceStarted();

		((CheckBoxPreference) preference(R.string.pref_notification_text_white_key)).setChecked(true);
		assertServiceStarted();

		ListPreference color = (ListPreference) preference(R.string.pref_notification_icon_color_key);
		String[][] looks = {
				{"White", app.getString(R.string.pref_notification_icon_color_summary)},
				{"None", app.getString(R.string.pref_notification_icon_color_summary_none)},
				{"Black", app.getString(R.string.pref_notification_icon_color_summary_black)}};
		// White comes first because Black is the opening value, so every setValue is a change;
		// each colour brings its own summary.
		for (String[] look : looks) {
			color.setValue(look[0]);
			assertServiceStarted();
			assertEquals("Status bar icon colour (" + look[0] + ")", color.getTitle().toString());
			assertEquals(look[1], color.getSummary());
		}
	}

	@Test
	public void searchShortcutAndScreenOffResetSwitchTheirTargets() {
		openAccepted();
		CheckBoxPreference search = (CheckBoxPreference) preference(R.string.pref_toggle_shortcut_longpress_search_key);
		search.setChecked(false);
		// Clearing the search shortcut disables LongSearchReceiver, and checking it enables the
		// receiver again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, searchReceiverState());
		search.setChecked(true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, searchReceiverState());

		CheckBoxPreference reset = (CheckBoxPreference) preference(R.string.pref_behavior_screen_off_reset_key);
		reset.setChecked(true);
		// Screen-off reset disables the maintain-orientation preference while it is on.
		assertFalse(preference(R.string.pref_behavior_maintain_orientation_key).isEnabled());
		reset.setChecked(false);
		assertTrue(preference(R.string.pref_behavior_maintain_orientation_key).isEnabled());
	}

	@Test
	public void helpMenuShowsTheHelpText() {
		// The help menu item opens a dialog titled with the version, whose help_text view holds
		// the help text.
		shadowOf(openAccepted()).clickMenuItem(R.id.menu_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("Orientation Control v1.4", shadowOf(help).getTitle().toString());
		String text = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
		assertTrue(text, text.startsWith("Orientation Control\n\nOrientation Control locks the screen orientation."));
	}
}

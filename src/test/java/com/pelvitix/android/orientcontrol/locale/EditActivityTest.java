/*
 * Drives the plug-in's edit screen the way a host does, by resolving the EDIT_SETTING action to an
 * activity and building it with Robolectric, then steps through the dialogs it shows and checks
 * the result it returns. A first start shows the EULA dialog, then a "Not configured" dialog until
 * the settings first-run flag is set. After that the screen restores or defaults its spinner and
 * checkbox, and returns the chosen setting through save, back, don't-save or help. The EULA and
 * default preferences are the state that the tests set up between builds.
 */
package com.pelvitix.android.orientcontrol.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.pelvitix.android.orientcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The plug-in's edit screen, started as the Locale or Tasker host starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
	/**
	 * Keys of the stored setting, shared with FireReceiverTest by static import so both tests
	 * build and read the same bundle.
	 */
	static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	static final String ORIENTATION = "com.pelvitix.android.orientcontrol.STRING_ORIENTATION";
	static final String SHOW_TOAST = "com.pelvitix.android.orientcontrol.BOOLEAN_SHOW_TOAST";

	/**
	 * The default shared preferences hold the settings first-run flag and the default toast choice
	 * that the edit screen reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Builds the exact two-key bundle the edit screen saves; a null orientation is accepted here
	 * so the validator test can build an invalid one.
	 */
	static Bundle setting(String orientation, boolean toast) {
		Bundle bundle = new Bundle();
		bundle.putString(ORIENTATION, orientation);
		bundle.putBoolean(SHOW_TOAST, toast);
		return bundle;
	}

	/**
	 * Looks up the activity through the package manager instead of naming the class, so the test
	 * fails if the manifest stops mapping the host's edit action to it; setup() runs the activity
	 * through create, start and resume before it is returned.
	 */
	private EditActivity edit(Intent extras) throws Exception {
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name).putExtras(extras);
		return (EditActivity) Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * Records EULA agreement and marks the settings as configured, so the screen opens straight to
	 * its controls with neither dialog.
	 */
	private void agreeAndConfigure() {
		app.getSharedPreferences("Eula", Context.MODE_PRIVATE).edit()
				.putBoolean("BOOLEAN_EULA_AGREED", true).commit();
		prefs.edit().putBoolean("pref_key_settings_first_run", true).commit();
	}

	/** Waits for the loader's background read and runs what it posts to the main thread. */
	private static AlertDialog awaitDialog(EditActivity activity, Class<?> fragment) throws Exception {
		// Polls up to 500 times, sleeping 10 ms between tries, because the loader reads off the
		// main thread and its result only shows the dialog once the main looper is idled; the
		// fragment is found by the tag of its class's full name.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager()
					.findFragmentByTag(fragment.getName());
			if (shown != null && shown.getDialog() != null) {
				return (AlertDialog) shown.getDialog();
			}
			Thread.sleep(10);
		}
		throw new AssertionError(fragment.getSimpleName() + " never showed");
	}

	/**
	 * Idles after the click so the dialog's handler, which dismisses it or finishes the activity,
	 * runs before the caller asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A cancelled edit both finishes and sets RESULT_CANCELED; checking only one would miss a
	 * screen that closes with a result.
	 */
	private static void assertCancelled(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	/**
	 * The host breadcrumb is joined with " > " to this screen's crumb to form the title.
	 */
	@Test
	public void eulaThenNotConfiguredThenTheSettingIsSaved() throws Exception {
		Intent fromHost = new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker > Action");
		EditActivity activity = edit(fromHost);
		assertEquals("Tasker > Action > Orientation Control", activity.getTitle().toString());

		AlertDialog eula = awaitDialog(activity, EulaFragment.EulaDialogFragment.class);
		assertEquals("End User License Agreement", shadowOf(eula).getTitle().toString());
		click(eula, DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("Eula", Context.MODE_PRIVATE).getBoolean("BOOLEAN_EULA_AGREED", false));

		// The loader sees the change: never set up, so the edit ends cancelled.
		AlertDialog notConfigured = awaitDialog(activity, EulaFragment.MyDialogFragment.class);
		// Agreeing alone leaves the first-run flag unset, so this dialog follows and its only
		// outcome is a cancelled edit.
		assertEquals("Not configured", shadowOf(notConfigured).getTitle().toString());
		click(notConfigured, DialogInterface.BUTTON_POSITIVE);
		assertCancelled(activity);

		// With the default toast set to true, a new setting with no bundle starts with the
		// checkbox ticked.
		prefs.edit().putBoolean("pref_key_settings_first_run", true).putBoolean("LOCALE_DEFAULT_TOAST_key", true).commit();
		activity = edit(new Intent());
		assertEquals("Orientation Control", activity.getTitle().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.locale_show_toast_checkbox)).isChecked());
		((Spinner) activity.findViewById(R.id.locale_selector1)).setSelection(4);
		shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		Bundle saved = result.getBundleExtra(EXTRA_BUNDLE);
		// Exactly two keys, because the validator rejects any bundle with more or fewer.
		assertEquals(2, saved.size());
		assertEquals("Reversed Portrait", saved.getString(ORIENTATION));
		assertTrue(saved.getBoolean(SHOW_TOAST));
		// Cut to twofortyfouram_locale_maximum_blurb_length.
		assertEquals("Reversed P", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	/**
	 * Disagreeing and pressing back both cancel, and the EULA preferences stay empty, so neither
	 * path records agreement.
	 */
	@Test
	public void disagreeOrBackOnTheEulaCancels() throws Exception {
		EditActivity disagreed = edit(new Intent());
		click(awaitDialog(disagreed, EulaFragment.EulaDialogFragment.class), DialogInterface.BUTTON_NEGATIVE);
		assertCancelled(disagreed);

		EditActivity backed = edit(new Intent());
		awaitDialog(backed, EulaFragment.EulaDialogFragment.class).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertCancelled(backed);
		assertTrue(app.getSharedPreferences("Eula", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/**
	 * The bundle's toast value of true wins over the stored default of false, and saving stores it
	 * back as the new default.
	 */
	@Test
	public void anEditedSettingIsRestoredAndBackSavesIt() throws Exception {
		agreeAndConfigure();
		prefs.edit().putBoolean("LOCALE_DEFAULT_TOAST_key", false).commit();
		EditActivity activity = edit(new Intent().putExtra(EXTRA_BUNDLE, setting("Portrait", true)));
		assertEquals("Portrait", ((Spinner) activity.findViewById(R.id.locale_selector1)).getSelectedItem());
		assertTrue(((CheckBox) activity.findViewById(R.id.locale_show_toast_checkbox)).isChecked());

		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// "Portrait" has 8 characters, under the 10 that the first test's blurb is cut to, so it
		// comes back whole.
		assertEquals("Portrait", shadowOf(activity).getResultIntent()
				.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		assertTrue(prefs.getBoolean("LOCALE_DEFAULT_TOAST_key", false));
	}

	@Test
	public void dontSaveCancelsAndHelpOpensThePageOrSaysNotAvailable() throws Exception {
		agreeAndConfigure();
		EditActivity activity = edit(new Intent());
		shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_help);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("http"));

		// With activity checking on, Robolectric throws when no activity resolves the help page
		// intent, and the screen answers with the not-available toast instead.
		shadowOf(app).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_help);
		assertEquals(app.getString(R.string.twofortyfouram_locale_application_not_available),
				ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
		assertCancelled(activity);
		// Don't-save finishes with no result intent at all, so the host keeps whatever setting it
		// had.
		assertNull(shadowOf(activity).getResultIntent());
	}
}

/*
 * Edit screen for a plug-in setting: it shows an orientation spinner and a show-toast checkbox,
 * filled from a previously saved bundle or from a stored default. On finish, unless cancelled or
 * the selection is empty, it returns RESULT_OK with a bundle holding the STRING_ORIENTATION and
 * BOOLEAN_SHOW_TOAST keys that BundleValidator and FireReceiver expect, plus a blurb. Below SDK 9
 * a separate layout and spinner id are used, and every spinner lookup repeats the same SDK test.
 * Menu items and the EULA and not-configured dialogs set cancelled before calling finish to
 * discard changes.
 */
package com.pelvitix.android.orientcontrol.locale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvitix.android.orientcontrol.AndroidVersion;
import com.pelvitix.android.orientcontrol.R;

import java.util.Arrays;

/**
 * This is the &quot;Edit&quot; activity for a Locale Plug-in.
 */
public class EditActivity extends FragmentActivity
{

	/**
	 * When true, finish reports RESULT_CANCELED and saves nothing. It is set by the don't-save
	 * item, by the EULA dialog's cancel and by the not-configured dialog.
	 */
	boolean cancelled = false;

	/**
	 * Every exit that calls finish, including the default back handling, builds its result here
	 * from the current views.
	 */
	@Override
	public void finish()
	{
		String output = "";
		boolean toast_state = false;
		if (cancelled)
		{
			setResult(RESULT_CANCELED);
		}

		else
		{
			// Must use the same SDK test as onCreate, because only the spinner from the inflated
			// frame exists.
			if (AndroidVersion.sdkInt < 9)
			{
				Spinner o = (Spinner) findViewById(R.id.locale_selector1_nongb);
				output = o.getSelectedItem().toString();
			}
			else
			{
				Spinner o = (Spinner) findViewById(R.id.locale_selector1);
				output = o.getSelectedItem().toString();
			}
			CheckBox toast_state_checkbox = (CheckBox) findViewById(R.id.locale_show_toast_checkbox);
			toast_state = toast_state_checkbox.isChecked();
			// An empty label cancels instead of saving an orientation that BundleValidator would
			// reject.
			if (output.length() == 0)
			{
				setResult(RESULT_CANCELED);

			}

			else
			{
				final Intent resultIntent = new Intent();

				/*
				 * This extra is the data to ourselves: either for the Activity or the BroadcastReceiver.
				 */
				final Bundle resultBundle = new Bundle();
				resultBundle.putString("com.pelvitix.android.orientcontrol.STRING_ORIENTATION",
						output);
				resultBundle.putBoolean("com.pelvitix.android.orientcontrol.BOOLEAN_SHOW_TOAST",
						toast_state);

				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// Stores the toast choice as the starting checkbox state for the next new setting,
				// which is read back in the else branch of onCreate.
				preferences.edit().putBoolean("LOCALE_DEFAULT_TOAST_key", toast_state).commit();
				// The bundle holds only the two keys, matching BundleValidator's requirement of
				// exactly 2 extras.
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

				/*
				 * The blurb is concise status text to be displayed in the host's UI.
				 */
				final String blurb = output;

				// Cuts the blurb to the resource's maximum length. For example, a maximum of 5
				// turns "Reversed Landscape" into "Rever".
				if (blurb.length() > getResources().getInteger(
						R.integer.twofortyfouram_locale_maximum_blurb_length))
				{
					resultIntent
							.putExtra(
									"com.twofortyfouram.locale.intent.extra.BLURB",
									blurb.substring(
											0,
											getResources()
													.getInteger(
															R.integer.twofortyfouram_locale_maximum_blurb_length)));
				}
				else
				{
					resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
				}

				setResult(RESULT_OK, resultIntent);
			}
		}
		// Runs after setResult, so the result is attached before the activity finishes.
		super.finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/*
		 * Bundle corruption workaround
		 */

		/*
		 * This clears the corrupt extras from the Intent we received.
		 */
		BundleCleaner.clearCorruptExtras(getIntent());
		// Also checks the nested plug-in bundle, clearing it if its own extras fail to unparcel.
		BundleCleaner.clearIfCorrupt(getIntent().getBundleExtra(
				"com.twofortyfouram.locale.intent.extra.BUNDLE"));

		setContentView(R.layout.plugin_main);

		setTitle(com.twofortyfouram.locale.BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(),
				getString(R.string.app_name)));

		/*
		 * Build the spinner
		 */

		final FrameLayout layout = (FrameLayout) findViewById(R.id.frame);

		// Inflates the frame under the light theme. Below SDK 9 the frame_nongb layout is used,
		// with spinner locale_selector1_nongb; otherwise frame is used, with locale_selector1.
		if (AndroidVersion.sdkInt < 9)
		{
			final LayoutInflater inflater = getLayoutInflater();

			final Context wrappedContext = new ContextThemeWrapper(this, R.style.Theme_Locale_Light);

			layout.addView(inflater.cloneInContext(wrappedContext).inflate(R.layout.frame_nongb, layout, false));
		}
		else
		{
			final LayoutInflater inflater = getLayoutInflater();

			final Context wrappedContext = new ContextThemeWrapper(this, R.style.Theme_Locale_Light);

			layout.addView(inflater.cloneInContext(wrappedContext).inflate(R.layout.frame, layout, false));

		}

		// Only on first creation. On re-creation the fragment manager restores EulaFragment and
		// the views keep their own state, so both are left alone.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(new EulaFragment(), null).commit();

			final Bundle localeBundle = getIntent().getBundleExtra(
					"com.twofortyfouram.locale.intent.extra.BUNDLE");

			// Editing an existing setting: the spinner and checkbox are restored from the saved
			// bundle.
			if (BundleValidator.isValid(localeBundle))
			{
				if (AndroidVersion.sdkInt < 9)
				{
					Spinner s1 = (Spinner) findViewById(R.id.locale_selector1_nongb);

					final String orientation_value = localeBundle
							.getString("com.pelvitix.android.orientcontrol.STRING_ORIENTATION");
					String[] mode_array_nongb = getResources().getStringArray(
							R.array.locale_selector_options1_nongb);

					// The position is found by label text. For example, with options "Landscape"
					// and "Portrait", a stored "Portrait" selects index 1.
					int index = Arrays.asList(mode_array_nongb).indexOf(orientation_value);

					s1.setSelection(index);
				}
				else
				{
					Spinner s1 = (Spinner) findViewById(R.id.locale_selector1);

					final String orientation_value = localeBundle
							.getString("com.pelvitix.android.orientcontrol.STRING_ORIENTATION");
					String[] mode_array = getResources().getStringArray(
							R.array.locale_selector_options1);
					int index = Arrays.asList(mode_array).indexOf(orientation_value);
					s1.setSelection(index);
					Spinner o = (Spinner) findViewById(R.id.locale_selector1);
					Log.d("asd", Long.toString(o.getItemIdAtPosition(0)));
				}
				CheckBox toast_state_checkbox = (CheckBox) findViewById(R.id.locale_show_toast_checkbox);
				final boolean toast_state = localeBundle
						.getBoolean("com.pelvitix.android.orientcontrol.BOOLEAN_SHOW_TOAST");
				toast_state_checkbox.setChecked(toast_state);
			}
			else
			{
				// New setting: the checkbox starts from the last saved toast choice, or false if
				// there is none.
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				CheckBox toast_state_checkbox = (CheckBox) findViewById(R.id.locale_show_toast_checkbox);
				final boolean toast_state = preferences
						.getBoolean("LOCALE_DEFAULT_TOAST_key", false);
				toast_state_checkbox.setChecked(toast_state);
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

		return true;
	}

	/**
	 * From SDK 11 the action bar home item is checked first. Its id is read by reflection as
	 * android.R.id.home, and a match relaunches the calling app's launch intent with CLEAR_TOP,
	 * then finishes.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
			/*
			 * The action bar's home button returns to the calling app.
			 */
			if (Build.VERSION.SDK_INT >= 11)
			{
				try
				{
					if (item.getItemId() == android.R.id.class.getField("home").getInt(null))
					{
						Intent intent = new Intent(
								getPackageManager().getLaunchIntentForPackage(getCallingPackage()));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						return true;
					}
				}
				catch (NoSuchFieldException e)
				{
					// A missing field or an access failure becomes an unchecked exception instead
					// of falling through to the switch.
					throw new RuntimeException(e);
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}

	    switch (item.getItemId())
      {
			case R.id.twofortyfouram_locale_menu_help:
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
							.parse("http://www.vendor.example/orientation-control/tasker-locale-plugin")));
				}
				catch (final Exception e)
				{
					// Starting the view intent threw, so a toast is shown instead.
					Toast
							.makeText(getApplicationContext(),
									(R.string.twofortyfouram_locale_application_not_available),
									Toast.LENGTH_LONG).show();
				}

				return true;
			}
			case R.id.twofortyfouram_locale_menu_dontsave:
			{
				// Must be set before finish so that finish reports RESULT_CANCELED.
				cancelled = true;
				finish();

				return true;
			}

			case R.id.twofortyfouram_locale_menu_save:
			{
				// Save goes through finish, which builds the result from the current views.
				finish();
				return true;
			}
			default:
			{
				// Ids not handled here go to the default option handling.
				return super.onOptionsItemSelected(item);
			}
		}
	}
}

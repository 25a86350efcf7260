/*
 * Gates the plug-in edit screen on EULA agreement. When the activity is created it starts a
 * SharedPreferenceLoader on BOOLEAN_EULA_AGREED in the "Eula" file, and each loaded value decides
 * which dialog to show. If the value is false, the EULA dialog appears and its buttons either
 * record agreement or disagree. If it is true, pref_key_settings_first_run is checked and the
 * not-configured dialog appears when that flag is unset. The loader listens for changes, so
 * recording agreement reloads the value and moves on to the second check.
 */
package com.pelvitix.android.orientcontrol.locale;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.pelvitix.android.orientcontrol.R;

/**
 * This {@link Fragment} presents an EULA if it is not agreed.
 */
public final class EulaFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * The loader key used internally by this class.
	 */
	private static final int EULA_LOADER_KEY = 0;
    
	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// initLoader reuses an existing loader across configuration changes, so its last value is
		// delivered again instead of being re-read.
		getLoaderManager().initLoader(EULA_LOADER_KEY, null, this);
	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id)
		{
			case EULA_LOADER_KEY:
			{
				return new SharedPreferenceLoader(getActivity().getApplicationContext(), "BOOLEAN_EULA_AGREED", "Eula");
			}
			default:
			{
				throw new IllegalArgumentException("unrecognized loader id");
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		if (loader.getId() == EULA_LOADER_KEY)
		{
			// A key that was never written loads as the default false and counts as not agreed.
			if (!(Boolean) data)
			{
				// The tag lookup prevents a second EULA dialog when the loader delivers again, for
				// example after rotation.
				if (null == getFragmentManager().findFragmentByTag(EulaDialogFragment.class.getName()))
				{
					// commitAllowingStateLoss is used because onLoadFinished can run after the
					// activity has saved its state, where a plain commit would throw.
					getFragmentManager().beginTransaction()
					
					.add(new EulaDialogFragment(), EulaDialogFragment.class.getName())
					
					.commitAllowingStateLoss();
				}
			}
			else
			{
				final SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity().getApplicationContext());

				// A false or missing first-run flag leads to the not-configured dialog, again
				// guarded by a tag lookup.
				if (!preferences.getBoolean("pref_key_settings_first_run", false))
				{
					if (null == getFragmentManager().findFragmentByTag(
							MyDialogFragment.class.getName()))
					{
						getFragmentManager()
								.beginTransaction()
								.add(new MyDialogFragment(),
										MyDialogFragment.class.getName())
								.commitAllowingStateLoss();
					}
				}
			}
		}
		else
		{
			throw new IllegalArgumentException(String.format("loader id %s is unrecognized", loader.getId())); //$NON-NLS-1$
		}
	}
	
	/**
	 * No reference to the loaded value is kept, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}
	
	/**
	 * This {@link DialogFragment} displays Disclaimer information to the user.
	 */
	public static final class EulaDialogFragment extends DialogFragment
	{
		@Override
		public void onCancel(final DialogInterface dialog)
		{
			super.onCancel(dialog);
			
			final Activity activity = getActivity();
			// Only EditActivity has the cancelled flag; setting it makes its finish report
			// RESULT_CANCELED.
			if (activity instanceof EditActivity) {
				((EditActivity) getActivity()).cancelled = true;
			}
			activity.finish();
		}
		
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState)
		{
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			
			builder.setTitle(R.string.eula_dialog_title);
			
			builder.setMessage(R.string.eula_dialog_message);
			
			// Both button listeners hold this fragment and reach the activity through it.
			builder.setNegativeButton(R.string.eula_dialog_disagree,
					new EulaDisagreeListener(this));
			
			builder.setPositiveButton(R.string.eula_dialog_agree,
					new EulaAgreeListener(this));
			
			return builder.create();
		}
}
public static final class MyDialogFragment extends DialogFragment {

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		final Activity activity = getActivity();
        if (activity instanceof EditActivity) {
        	((EditActivity) getActivity()).cancelled = true;
        }
        activity.finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				getActivity());

		builder.setTitle(R.string.not_configured_title);
		builder.setMessage(R.string.not_configured_message);

		// The single button finishes the activity through NotConfiguredOkListener.
		builder.setPositiveButton(R.string.ok, new NotConfiguredOkListener(this));

		return builder.create();
	}
}
}

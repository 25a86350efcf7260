/*
 * Records EULA agreement when the positive button is tapped, by setting BOOLEAN_EULA_AGREED in the
 * private "Eula" preferences file that EulaFragment's loader watches.
 */
package com.pelvitix.android.orientcontrol.locale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Method;

final class EulaAgreeListener implements DialogInterface.OnClickListener {
	private EulaFragment.EulaDialogFragment	fragment;

	EulaAgreeListener(final EulaFragment.EulaDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final SharedPreferences preferences = fragment.getActivity().getApplicationContext()
				.getSharedPreferences("Eula", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("BOOLEAN_EULA_AGREED", true);

	
		// From SDK 9, apply is looked up and invoked by reflection; older versions fall back to
		// the synchronous commit. Any reflection failure is rethrown unchecked.
		if (Build.VERSION.SDK_INT >= 9)
		{
			try
			{
				final Method edit = SharedPreferences.Editor.class.getMethod("apply");
				edit.invoke(editor);
			}
			catch (final Exception e)
			{
				throw new RuntimeException("Unable to perform Editor.apply under SDK 9 or greater", //$NON-NLS-1$
						e);
			}
		}
		else
		{
			editor.commit();
		}
	}
}

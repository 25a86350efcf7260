package com.pelvitix.android.orientcontrol.locale;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaDisagreeListener implements DialogInterface.OnClickListener {
	/**
	 * Keeps the fragment rather than its activity; getActivity() is read when the button is
	 * clicked.
	 */
	private EulaFragment.EulaDialogFragment	fragment;

	EulaDisagreeListener(final EulaFragment.EulaDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Disagreeing ends the edit as cancelled, so EditActivity returns RESULT_CANCELED; any
		// other activity is just finished.
		final Activity activity = fragment.getActivity();
		if (activity instanceof EditActivity) {
			((EditActivity) activity).cancelled = true;
		}
		// The flag is set before finish(), so it is already in place while the activity finishes.
		activity.finish();
	}
}

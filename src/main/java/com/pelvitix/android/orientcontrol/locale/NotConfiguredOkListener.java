/*
 * Handles the OK button of the not-configured dialog: it marks an EditActivity host cancelled so
 * nothing is saved, then finishes whichever activity holds the fragment.
 */
package com.pelvitix.android.orientcontrol.locale;

import android.app.Activity;
import android.content.DialogInterface;

final class NotConfiguredOkListener implements DialogInterface.OnClickListener {
	private EulaFragment.MyDialogFragment fragment;

	NotConfiguredOkListener(final EulaFragment.MyDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		Activity activity = fragment.getActivity();
        if (activity instanceof EditActivity) {
            ((EditActivity) activity).cancelled = true;
        }
        activity.finish();
	}

}

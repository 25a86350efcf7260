/*
 * Handles the refuse button of the license dialog: it finishes the activity without storing
 * acceptance, so showEulaIfNeeded will show the dialog again.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaRefuseListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	EulaRefuseListener(Activity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

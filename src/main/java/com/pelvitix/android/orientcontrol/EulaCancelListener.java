/*
 * Finishes the host activity when the license dialog is cancelled, for example with the back key,
 * just as the refuse button does.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaCancelListener implements DialogInterface.OnCancelListener {
	private final Activity activity;

	EulaCancelListener(Activity activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}

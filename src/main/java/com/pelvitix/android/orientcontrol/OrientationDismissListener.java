/*
 * When the dialog is dismissed, it also dismisses the owner's stored dialog, catching any
 * exception that raises, such as a null reference. Then it finishes the OrientationLock activity.
 */
package com.pelvitix.android.orientcontrol;

import android.content.DialogInterface;

// dialog dismiss listener
final class OrientationDismissListener implements DialogInterface.OnDismissListener {
	private OrientationLock owner;
	
	OrientationDismissListener(OrientationLock owner) {
		this.owner = owner;
	}

	public final void onDismiss(DialogInterface dialog) {
		try {
    		owner.dialog.dismiss();
    	} catch (Exception e) {
    	}

		owner.finish();
	}
}

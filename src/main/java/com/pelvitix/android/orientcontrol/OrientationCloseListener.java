/*
 * Keeps a reference to an OrientationLock and finishes it on any click; neither the dialog nor the
 * button index is read.
 */
package com.pelvitix.android.orientcontrol;

import android.content.DialogInterface;

// dialog button listener that finishes the activity.
final class OrientationCloseListener implements DialogInterface.OnClickListener {
	private OrientationLock owner;
	
	OrientationCloseListener(OrientationLock owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		owner.finish();
	}
}

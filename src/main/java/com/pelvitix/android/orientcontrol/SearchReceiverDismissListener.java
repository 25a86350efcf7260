package com.pelvitix.android.orientcontrol;

import android.content.DialogInterface;

// dismiss listener that closes the dialog and finishes the receiver.
final class SearchReceiverDismissListener implements DialogInterface.OnDismissListener {
	/**
	 * Finishes the LongSearchReceiver whenever its dialog goes away, whatever the cause.
	 */
	private LongSearchReceiver service;

	SearchReceiverDismissListener(LongSearchReceiver service) {
		this.service = service;
	}

	public final void onDismiss(DialogInterface dialog) {
		try {
    		// Dismissing again from inside onDismiss may throw; the exception is ignored.
    		service.dialog.dismiss();
    	} catch (Exception e) {
    	}

    	service.finish();
	}
}

/*
 * Keeps a reference to a LongSearchReceiver and calls its finish on any click, without reading the
 * dialog or the button index.
 */
package com.pelvitix.android.orientcontrol;

import android.content.DialogInterface;

// dialog button listener that finishes the receiver.
final class SearchReceiverClickListener implements DialogInterface.OnClickListener {
	private LongSearchReceiver service;

	SearchReceiverClickListener(LongSearchReceiver service) {
		this.service = service;
	}

	public final void onClick(DialogInterface dialog, int which) {
		service.finish();
	}
}

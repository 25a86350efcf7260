package com.pelvitix.android.orientcontrol;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Window layout parameters whose only use is to carry a screenOrientation request.
 */
public class MySettings extends WindowManager.LayoutParams {
	
	/**
	 * Layout parameters for a zero-sized overlay window at the top of the
	 * screen that requests the given orientation.
	 * 
	 * @param screenOrientation
	 *            the screen orientation to request, e.g.
	 *            <code>SCREEN_ORIENTATION_LANDSCAPE</code>
	 */
	public MySettings(int screenOrientation) {
		// A 0x0, non-focusable overlay takes no screen space or input, yet the window manager
		// still applies its orientation.
		super(
				0, 
				0, 
				WindowManager.LayoutParams.TYPE_TOAST, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		this.gravity = Gravity.TOP;
		this.screenOrientation = screenOrientation;
	}
}

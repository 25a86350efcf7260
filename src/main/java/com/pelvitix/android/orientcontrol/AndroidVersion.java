/*
 * Holds the device's platform API level as an int, parsed once when the class loads.
 */
package com.pelvitix.android.orientcontrol;

import android.os.Build;

// version check
public final class AndroidVersion
{
	public static final int sdkInt = Integer.parseInt(Build.VERSION.SDK);
}

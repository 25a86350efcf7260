/*
 * Resets or restores the orientation mode whenever its broadcast arrives, using the same default
 * shared preferences as the rest of the app. When screen-off reset is on or maintain-orientation
 * is off, it rewrites pref_state from the system auto-rotate setting and refreshes or cancels the
 * ongoing notification with id 1; otherwise it starts OrientationService and leaves stored state
 * untouched.
 */
package com.pelvitix.android.orientcontrol;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class MyBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int notificationMode = 11;
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Either condition forces a reset; only maintain on with reset off keeps the previous
		// mode.
		if (preferences.getBoolean(context.getString(R.string.pref_behavior_screen_off_reset_key), false) ||
			!preferences.getBoolean(context.getString(R.string.pref_behavior_maintain_orientation_key), false))
		{
			// A missing setting reads as 1; modes 13 and 11 select the auto-rotate and
			// noforce-portrait images in MyNotification.
			if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1)
			{
				notificationMode = 13;	//Autorotate
				preferences.edit().putInt("pref_state", -1).commit();
			}
			else
			{
				notificationMode = 11;
				preferences.edit().putInt("pref_state", 1).commit();
				preferences.edit().putBoolean("pref_key_isforced_orientation", false).commit();
			}


			//Now that its determined, do something.
			boolean persistentNotice =
					preferences.getBoolean("BGFX_notification_shortcut_key", true);
			if (persistentNotice) 
			{
				final MyNotification notice = new MyNotification(context, notificationMode, preferences);

				final NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(1, notice);
			}
			else
			{
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
			}
		}
		else
		{
			Intent orientationServiceIntent = new Intent();
			orientationServiceIntent.setClassName("com.pelvitix.android.orientcontrol",
					"com.pelvitix.android.orientcontrol.OrientationService");
			context.startService(orientationServiceIntent);
		}
	}

}

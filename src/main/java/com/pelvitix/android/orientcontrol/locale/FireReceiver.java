/*
 * Applies a saved orientation setting when the fire action arrives. It clears corrupt extras,
 * validates the bundle, then reads the orientation label and the show-toast flag. The label is
 * compared with the stored pref_state code (and with the forced flag for the two portrait modes).
 * When they differ, it writes the accelerometer rotation system setting, commits the new code and
 * starts the orientation service by explicit class name. The codes match those in
 * OrientationChoiceListener.
 */
package com.pelvitix.android.orientcontrol.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * This is the &quot;fire&quot; BroadcastReceiver for a Locale Plug-in.
 * 
 */
public class FireReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Broadcasts with any other action are ignored.
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
		{
						
			BundleCleaner.clearCorruptExtras(intent);
			BundleCleaner.clearIfCorrupt(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
			final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			if (BundleValidator.isValid(bundle))
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				long last_manual_run = preferences.getLong(
						"pref_long_last_manual_run_key", 0);
				// Manual choices stamp pref_long_last_manual_run_key. For example, a choice at
				// t=10000 suppresses fires until t=13000. A missing stamp reads as 0, so fires go
				// ahead.
				if (System.currentTimeMillis() - last_manual_run < 3000)
				{
					 
				} else
				{
					final String orientationString = bundle.getString("com.pelvitix.android.orientcontrol.STRING_ORIENTATION");
					final boolean showToast = bundle.getBoolean("com.pelvitix.android.orientcontrol.BOOLEAN_SHOW_TOAST");
					// -10 matches no code, so when no state is stored, whichever branch matches
					// the label applies its mode.
					int local_state = preferences.getInt("pref_state", -10);
					boolean local_isForcedOrientation = preferences.getBoolean("pref_key_isforced_orientation", false);
					
					

					SharedPreferences.Editor editor = preferences.edit();
					Intent osIntent = new Intent();
					osIntent.setClassName("com.pelvitix.android.orientcontrol",
							"com.pelvitix.android.orientcontrol.OrientationService");

					if (orientationString.equals("Landscape"))
					{
						// Already landscape: the return also skips the toast, so a repeated fire
						// is silent.
						if (local_state == 0)
						{
							return;
						}
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0);
						editor.putInt("pref_state", 0);
						editor.commit();
						context.startService(osIntent);

					}
					else if (orientationString.equals("Reversed Landscape"))
					{
						if (local_state == 8)
						{
							return;
						}

						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0);
						editor.putInt("pref_state", 8);
						editor.commit();
						context.startService(osIntent);

					}
					else if (orientationString.equals("Portrait"))
					{
						// Returns only when plain portrait is already active (state 1, not
						// forced); forced portrait is switched to plain.
						if (!(local_state != 1 || local_isForcedOrientation == true))
						{
							return;
						}
						
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0);
						editor.putBoolean("pref_key_isforced_orientation", false);
						editor.putInt("pref_state", 1);
						editor.commit();

						context.startService(osIntent);

					}
					else if (orientationString.equals("Forced Portrait"))
					{
						// Returns only when state is 1 and the forced flag is already true.
						if (!(local_state != 1 || local_isForcedOrientation != true))
						{
							return;
						}
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0);
						editor.putBoolean("pref_key_isforced_orientation", true);
						editor.putInt("pref_state", 1);
						editor.commit();

						context.startService(osIntent);

					}
					else if (orientationString.equals("Reversed Portrait"))
					{
						if (local_state == 9)
						{
							return;
						}
						Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
						editor.putInt("pref_state", 9);
						editor.commit();
					
						context.startService(osIntent);

					}
					else if (orientationString.equals("Auto Rotate"))
					{
						if (local_state == -1)
						{
							return;
						}

						// Writes 1 to turn rotation back on; every other mode writes 0.
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 1);
						editor.putInt("pref_state", -1);
						editor.commit();

						context.startService(osIntent);

					}
					// Reached after any mode was applied, and also for a label that matches no
					// branch.
					if (showToast == true)
					{
						Toast.makeText(context.getApplicationContext(),
						orientationString + " mode triggered.", Toast.LENGTH_SHORT).show();
					}

				}

			}
			else
			{
				/*
				 * The Bundle is invalid, so do nothing
				 */
			}
		}
	}
}

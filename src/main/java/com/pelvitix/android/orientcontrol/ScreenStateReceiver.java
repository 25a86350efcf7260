package com.pelvitix.android.orientcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

// class for reacting to screen off and phone state changes
final class ScreenStateReceiver extends BroadcastReceiver
{
	/**
	 * Reacts to screen-off and to call state changes by updating the overlay's orientation.
	 */
	private OrientationService service;
	
	ScreenStateReceiver(OrientationService service) {
		this.service = service;
	}
	
	public final void onReceive(Context context, Intent intent)
    {
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// The preferences are reloaded from the service's application context before they are
			// read.
			service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());

			// Only acts when the screen-off reset option is on. The overlay is set to auto (-1)
			// first; the stored state then follows the system accelerometer setting.
			if (service.prefs.getBoolean(service.getString(R.string.pref_behavior_screen_off_reset_key), false) == true) {
				// reset orientation to auto
				service.windowManager.updateViewLayout(service.overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

				// When the system value is missing it is read as 1, so auto rotate is assumed.
				// Auto maps to state -1 and notification 13, otherwise to plain portrait (state 1,
				// not forced) and notification 11.
				if (android.provider.Settings.System.getInt(service.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
					service.showNotification(13);
					
					service.prefs.edit().putInt("pref_state", -1).commit();
				} else {
					//show icon and save prefs
					service.showNotification(11);

					service.prefs.edit().putInt("pref_state", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).commit();

					service.prefs.edit().putBoolean("pref_key_isforced_orientation", false).commit();
				}
			}
		} else if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
	        TelephonyManager telManager =  (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

	        switch(telManager.getCallState())
	        {
	            // Idle: portrait with the forced flag gets a fixed portrait; portrait without it goes
	            // back to auto. Every other state is applied as stored.
	            case TelephonyManager.CALL_STATE_IDLE:	// call ended. reapply orientation
	            	if (service.prefs.getInt("pref_state", -1) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	            		if (service.prefs.getBoolean("pref_key_isforced_orientation", false)) {
	            			service.windowManager.updateViewLayout(service.overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
	            		} else {
	            			service.windowManager.updateViewLayout(service.overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	            		}
	            	} else {
	            		service.windowManager.updateViewLayout(service.overlayView, new MySettings(service.prefs.getInt("pref_state", -1)));
	            	}
	                
	                break;
	            // Ringing and off-hook both switch the overlay to auto rotate for the length of the
	            // call.
	            case TelephonyManager.CALL_STATE_RINGING: // auto rotate
	            	service.windowManager.updateViewLayout(service.overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	                
	                break;
	            case TelephonyManager.CALL_STATE_OFFHOOK: // auto rotate
	            	service.windowManager.updateViewLayout(service.overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	                
	                break;
	        }
		}
    }
}

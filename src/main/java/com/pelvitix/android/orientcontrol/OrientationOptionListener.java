/*
 * Handles a tap on one entry of the OrientationLock option list, matching the entry by its label
 * text. The settings entry closes the dialog and opens Settings. Every orientation entry sets auto
 * rotate on or off through the owner, stores an orientation code and a timestamp in the owner's
 * preferences, dismisses the dialog, starts the owner's service with serviceIntent, shows the
 * matching toast and finishes the activity.
 */
package com.pelvitix.android.orientcontrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

// the dialog option listener class.
final class OrientationOptionListener implements DialogInterface.OnClickListener {
	private OrientationLock owner;
	/**
	 * Index of the entry that was current when the list was built; tapping that entry again does
	 * nothing.
	 */
	private final int selectedIndex;
	/**
	 * Labels in list order. checkedItem indexes this array, and each label is compared with fixed
	 * English strings, so a label that matches none of them does nothing.
	 */
	private final CharSequence[] options;
	
	OrientationOptionListener(OrientationLock owner, int selectedIndex,
			CharSequence[] options) {
		this.owner = owner;
		this.selectedIndex = selectedIndex;
		this.options = options;
	}

	public final void onClick(DialogInterface dialog, int checkedItem) {
        // On item click listener
		SharedPreferences.Editor editPrefs = owner.prefs.edit();

        // If the current entry is tapped again, no branch runs and the dialog stays open.
        if (checkedItem != this.selectedIndex) {
        	if (this.options[checkedItem].equals("Add Options")) {
            	try {
    	    		owner.dialog.dismiss();
    	    	} catch (Exception e) {
    	    	}
            	
            	// open settings
            	Intent settings = new Intent();
    			// Settings reads intent_launch_mode in onCreate, removes it, and opens the
    			// preference at position 2 of its root screen.
    			settings.setClassName(owner.getApplicationContext(), "com.pelvitix.android.orientcontrol.Settings");
    			settings.putExtra("intent_launch_mode", true);
    			owner.startActivity(settings);
            	// Finishing after startActivity closes this chooser, leaving Settings in front.
            	owner.finish();
        	} else if (this.options[checkedItem].equals("Landscape")) {
                owner.disableAutoRotate();
                // pref_state is the code ScreenStateReceiver passes to the overlay layout when a
                // call ends, unless it equals the portrait code, which it handles separately.
                editPrefs.putInt("pref_state", 0);
                // Records the time of this manual choice in milliseconds.
                editPrefs.putLong("pref_long_last_manual_run_key", System.currentTimeMillis());
				editPrefs.commit();

				try {
		    		owner.dialog.dismiss();
		    	} catch (Exception e) {
		    	}
		    	
		    	owner.startService(owner.serviceIntent);
		    	owner.showLandscapeToast();
				
				owner.finish();
            } else if (this.options[checkedItem].equals("Reversed Landscape")) {
                owner.disableAutoRotate();
                // Each orientation entry writes its own code; only Portrait and Forced Portrait
                // share one, and the forced flag tells them apart.
                editPrefs.putInt("pref_state", 8);
                editPrefs.putLong("pref_long_last_manual_run_key", System.currentTimeMillis());
                editPrefs.commit();

                try {
		    		owner.dialog.dismiss();
		    	} catch (Exception e) {
		    	}
		    	
		    	owner.startService(owner.serviceIntent);
		    	owner.showReversedLandscapeToast();
				
				owner.finish();
            } else if (this.options[checkedItem].equals("Portrait")) {
                owner.disableAutoRotate();
                editPrefs.putInt("pref_state", 1);
                editPrefs.putLong("pref_long_last_manual_run_key", System.currentTimeMillis());

                try {
		    		owner.dialog.dismiss();
		    	} catch (Exception e) {
		    	}
		    	
            	// Portrait and Forced Portrait both store state 1. When a call ends,
            	// ScreenStateReceiver compares that state with SCREEN_ORIENTATION_PORTRAIT and
            	// uses this flag to choose fixed portrait (true) or unspecified (false).
            	editPrefs.putBoolean("pref_key_isforced_orientation", false);
            	editPrefs.commit();

		    	owner.startService(owner.serviceIntent);
		    	owner.showPortraitToast();
				
				owner.finish();
            } else if (this.options[checkedItem].equals("Forced Portrait")) {
                owner.disableAutoRotate();
                editPrefs.putInt("pref_state", 1);
                editPrefs.putLong("pref_long_last_manual_run_key", System.currentTimeMillis());

                try {
		    		owner.dialog.dismiss();
		    	} catch (Exception e) {
		    	}
		    	
            	// true here makes ScreenStateReceiver restore a fixed portrait after a call, not
            	// auto rotation.
            	editPrefs.putBoolean("pref_key_isforced_orientation", true);
            	editPrefs.commit();

		    	owner.startService(owner.serviceIntent);
		    	owner.showForcedPortraitToast();
				
				owner.finish();
            } else if (this.options[checkedItem].equals("Reversed Portrait")) {
                owner.disableAutoRotate();
                editPrefs.putInt("pref_state", 9);
                editPrefs.putLong("pref_long_last_manual_run_key", System.currentTimeMillis());
                editPrefs.commit();

                try {
		    		owner.dialog.dismiss();
		    	} catch (Exception e) {
		    	}
		    	
		    	owner.startService(owner.serviceIntent);
		    	owner.showReversedPortraitToast();
				
				owner.finish();
            } else if (this.options[checkedItem].equals("Auto Rotate")) {
                // Auto rotate is turned back on and -1 is stored, the same state
                // ScreenStateReceiver writes when its screen-off reset finds accelerometer
                // rotation on.
                owner.enableAutoRotate();
                editPrefs.putInt("pref_state", -1);
                editPrefs.putLong("pref_long_last_manual_run_key", System.currentTimeMillis());
                editPrefs.commit();

                try {
		    		owner.dialog.dismiss();
		    	} catch (Exception e) {
		    	}
		    	
		    	owner.startService(owner.serviceIntent);
		    	owner.showAutoRotateToast();
				
				owner.finish();
            }
        }
	}
}

/*
 * Runs as a short-lived activity that changes the device's screen orientation mode in one of three
 * ways, chosen from the default shared preferences. Until the first-run flag is set, it only shows
 * a not-configured dialog. With toggle style "Cycle", it advances the stored mode one step and
 * finishes at once; otherwise it shows a single-choice picker of orientations. The current mode
 * lives in the int preference pref_state (-1 auto rotate, 0 landscape, 1 portrait, 8 reversed
 * landscape, 9 reversed portrait, matching the toasts the Cycle branches show), alongside
 * pref_key_isforced_orientation. Each mode change commits these preferences, then starts
 * OrientationService through an explicit class-name intent; onPause dismisses any dialog and
 * finishes.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LongSearchReceiver extends Activity 
{
	/**
	 * Explicit intent for OrientationService, built once in onCreate and reused for every
	 * startService call; it carries no extras, and every branch commits the new preferences just
	 * before using it.
	 */
	Intent orientationServiceIntent;
	/**
	 * Default shared preferences of the application context, read for configuration and written
	 * with the new mode by the Cycle branch.
	 */
	SharedPreferences preferences;
	/**
	 * Assigned only in the first-run and selector branches; in the Cycle branch it stays null,
	 * which is why the dismiss in onPause sits in a try block.
	 */
	AlertDialog dialog;

	/**
	 * Writes the device-wide ACCELEROMETER_ROTATION system setting, so sensor rotation turns on
	 * for every app, not just this one; every branch that moves to state -1 calls it.
	 */
	final void enableAutoRotate()					//Enables Auto Orientation
	{
		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
	}

	/**
	 * Clears the same system setting; every branch that moves to a fixed state (0, 1, 8 or 9)
	 * calls it first, so sensor rotation is off while that state holds.
	 */
	final void disableAutoRotate()					//Disables Auto Orientation
	{
		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	final void showLandscapeToast()		//These set of functions display corresponding orientations.
	{
		Toast.makeText(getApplicationContext(),
				"Landscape mode activated.",
				Toast.LENGTH_SHORT).
				show();
	}

	final void showPortraitToast()
	{
		Toast.makeText(getApplicationContext(),
				"Portrait mode activated.",
				Toast.LENGTH_SHORT).
				show();
	}

	final void showForcedPortraitToast()
	{
		Toast.makeText(getApplicationContext(),
				"Forced portrait mode activated.",
				Toast.LENGTH_SHORT).
				show();
	}

	final void showReversedPortraitToast()
	{
		Toast.makeText(getApplicationContext(),
				"Reversed portrait mode activated.",
				Toast.LENGTH_SHORT).
				show();
	}

	final void showAutoRotateToast()
	{
		Toast.makeText(getApplicationContext(),
				"Auto rotate mode activated.",
				Toast.LENGTH_SHORT).
				show();
	}

	final void showReversedLandscapeToast()
	{
		Toast.makeText(getApplicationContext(), "Reversed Landscape mode activated.", Toast.LENGTH_SHORT).
			show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientationServiceIntent = new Intent();
		orientationServiceIntent.setClassName("com.pelvitix.android.orientcontrol",
				"com.pelvitix.android.orientcontrol.OrientationService");
		
		preferences = PreferenceManager.getDefaultSharedPreferences(
			getApplicationContext());
			
		// The first-run flag defaults to false, so on a fresh install this branch wins and nothing
		// about orientation changes on this launch.
		if (!preferences.getBoolean("pref_key_settings_first_run", false))
		{
			// Not cancelable, so the back key cannot close it; it goes away through its positive
			// button, handled by SearchReceiverClickListener, or through the dismiss in onPause.
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.not_configured_title)
				.setMessage(R.string.not_configured_message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new SearchReceiverClickListener(this))
				.create();
			dialog.show();
		}
		else if (preferences.getString(
				getString(R.string.pref_toggle_style_key), "Selector")
				.equals("Cycle")) 
		{	
			//Throttle: a second trigger within one second of the last cycle is ignored.
			long lastTime = preferences.getLong("pref_key_last_cycle_time_long", System.currentTimeMillis() - 3000);
			// lastTime defaults to three seconds ago, so the very first cycle always passes; with
			// a stored time of 10000 ms, a trigger at 10500 ms is dropped (10500 < 11000) while
			// one at 11000 ms goes ahead.
			if (System.currentTimeMillis() < (lastTime + 1000))
			{
				finish();
			}
			else
			{
				// The timestamp is committed before the switch, so even a trigger whose state
				// matches no case restarts the one-second window.
				preferences.edit().putLong("pref_key_last_cycle_time_long", System.currentTimeMillis()).commit();
				// Selects which cycle to walk: 0 steps auto, landscape, portrait and back to auto;
				// 1 alternates auto and portrait; 2 alternates auto and landscape; 3 alternates
				// landscape and portrait and never returns to auto. Reversed variants replace
				// plain landscape or portrait when their flags are set.
				int option = preferences.getInt("pref_key_disabled_mode_int", 0);
				boolean follow_forced_portrait = preferences.getBoolean(getString(R.string.pref_behavior_force_portrait_key), false);
				// Reversed portrait is read only when forced portrait is on, so any move to state
				// 9 also writes pref_key_isforced_orientation as true.
				boolean follow_reverse_portrait = false;
				if (follow_forced_portrait) 
				{
					follow_reverse_portrait = preferences.getBoolean(getString(R.string.pref_behavior_reverse_portrait_key), false);
				}
				// Unlike reversed portrait, reversed landscape is honoured regardless of the
				// forced-portrait setting.
				boolean follow_reverse_landscape = preferences.getBoolean(getString(R.string.pref_behavior_reverse_landscape_key), false);
				// A single editor serves every branch; each branch commits before calling
				// startService, so the new values are already stored when the service is started.
				SharedPreferences.Editor editor = preferences.edit();
				
				// Option values outside 0 to 3, or a stored pref_state outside -1, 0, 1, 8 and 9,
				// match no case: nothing is written, the service is not started, and the activity
				// simply finishes.
				switch (option) 
				{
					case 0:switch (preferences.getInt("pref_state", -1))
						   {
							// From auto rotate the next step is landscape, or reversed landscape
							// (8) when that behaviour is enabled.
							case -1:disableAutoRotate();
									if (follow_reverse_landscape)
									{
										editor.putInt("pref_state", 8);
										editor.commit();
										startService(orientationServiceIntent);
										showReversedLandscapeToast();
									}
									else
									{
										editor.putInt("pref_state", 0);	// landscape
										editor.commit();
										startService(orientationServiceIntent);
										showLandscapeToast();
									}
									break;
							case 1:enableAutoRotate();
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
							// Landscape moves to portrait (or 9 when reversed portrait applies);
							// the forced flag is stored to match the force-portrait setting and
							// picks which of three portrait toasts appears.
							case 0:disableAutoRotate();
									if (follow_reverse_portrait) 
									{
										editor.putInt("pref_state", 9);
									}
									else 
									{
										editor.putInt("pref_state", 1);	// portrait
									}
									if (follow_forced_portrait) 
									{
										editor.putBoolean("pref_key_isforced_orientation", true);
										editor.commit();
										startService(orientationServiceIntent);
										if (follow_reverse_portrait)
										{
											showReversedPortraitToast();
										}
										else
										{
											showForcedPortraitToast();
										}
									} 
									else 
									{
										editor.putBoolean("pref_key_isforced_orientation", false);
										editor.commit();
										startService(orientationServiceIntent);
										showPortraitToast();
									}
									break;
							// Reversed landscape takes the same step as plain landscape.
							case 8: disableAutoRotate();
									if (follow_reverse_portrait) 
									{
										editor.putInt("pref_state", 9);
									}
									else 
									{
										editor.putInt("pref_state", 1);	// portrait
									}
									if (follow_forced_portrait) 
									{
										editor.putBoolean("pref_key_isforced_orientation", true);
										editor.commit();
										startService(orientationServiceIntent);
										if (follow_reverse_portrait)
										{
											showReversedPortraitToast();
										}
										else
										{
											showForcedPortraitToast();
										}
									} 
									else 
									{
										editor.putBoolean("pref_key_isforced_orientation", false);
										editor.commit();
										startService(orientationServiceIntent);
										showPortraitToast();
									}
									break;
							// Reversed portrait counts as a portrait state here and returns to
							// auto rotate like state 1.
							case 9: enableAutoRotate();	
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
						   }
						   break;
					// Landscape never results under this option: auto goes to portrait, portrait
					// goes to auto, and a leftover landscape state (0 or 8) is moved to portrait.
					case 1:switch (preferences.getInt("pref_state", -1))
						   {
							case -1:disableAutoRotate();
									if (follow_reverse_portrait) 
									{
										editor.putInt("pref_state", 9); //Reverse
									}
									else 
									{
										editor.putInt("pref_state", 1); //Portrait
									}
									if (follow_forced_portrait) 
									{
										editor.putBoolean("pref_key_isforced_orientation", true);
										editor.commit();
										startService(orientationServiceIntent);
										if (follow_reverse_portrait)
										{
											showReversedPortraitToast();
										}
										else
										{
											showForcedPortraitToast();
										}
									} 
									else 
									{
										editor.putBoolean("pref_key_isforced_orientation", false);
										editor.commit();
										startService(orientationServiceIntent);
										showPortraitToast();
									}
									break;
							case 1:enableAutoRotate();
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
							case 0:disableAutoRotate();
									if (follow_reverse_portrait) 
									{
										editor.putInt("pref_state", 9);
									}
									else 
									{
										editor.putInt("pref_state", 1);	// portrait
									}
									if (follow_forced_portrait) 
									{
										editor.putBoolean("pref_key_isforced_orientation", true);
										editor.commit();
										startService(orientationServiceIntent);
										if (follow_reverse_portrait)
										{
											showReversedPortraitToast();
										}
										else
										{
											showForcedPortraitToast();
										}
									} 
									else 
									{
										editor.putBoolean("pref_key_isforced_orientation", false);
										editor.commit();
										startService(orientationServiceIntent);
										showPortraitToast();
									}
									break;
							case 8: disableAutoRotate();		
									if (follow_reverse_portrait) 
									{
										editor.putInt("pref_state", 9);
									}
									else 
									{
										editor.putInt("pref_state", 1);	// portrait
									}
									if (follow_forced_portrait) 
									{
										editor.putBoolean("pref_key_isforced_orientation", true);
										editor.commit();
										startService(orientationServiceIntent);
										if (follow_reverse_portrait)
										{
											showReversedPortraitToast();
										}
										else
										{
											showForcedPortraitToast();
										}
									} 
									else 
									{
										editor.putBoolean("pref_key_isforced_orientation", false);
										editor.commit();
										startService(orientationServiceIntent);
										showPortraitToast();
									}
									break;
							case 9: enableAutoRotate();	
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
						   }
						   break;
					// Portrait never results under this option: only auto rotate moves to
					// landscape, and every other listed state, portrait or landscape alike,
					// returns to auto.
					case 2:switch (preferences.getInt("pref_state", -1))
						   {	
							case -1:disableAutoRotate();
									if (follow_reverse_landscape)
									{
										editor.putInt("pref_state", 8);
										editor.commit();
										startService(orientationServiceIntent);
										showReversedLandscapeToast();
									}
									else
									{
										editor.putInt("pref_state", 0);	// landscape
										editor.commit();
										startService(orientationServiceIntent);
										showLandscapeToast();
									}
									break;
							case 1:enableAutoRotate();
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
							case 0:enableAutoRotate();
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
							case 8: enableAutoRotate();	
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
							case 9: enableAutoRotate();	
									editor.putInt("pref_state", -1);
									editor.commit();
									startService(orientationServiceIntent);
									showAutoRotateToast();
									break;
						   }
						   break;
					// Auto rotate is never the result here: auto, portrait and reversed portrait
					// move to landscape, while either landscape state moves to portrait.
					case 3: switch (preferences.getInt("pref_state", -1))
						   {
								case -1:disableAutoRotate();
										if (follow_reverse_landscape)
										{
											editor.putInt("pref_state", 8);
											editor.commit();
											startService(orientationServiceIntent);
											showReversedLandscapeToast();
										}
										else
										{
											editor.putInt("pref_state", 0);	// landscape
											editor.commit();
											startService(orientationServiceIntent);
											showLandscapeToast();
										}
										break;
								case 1: disableAutoRotate();
									if (follow_reverse_landscape)
									{
										editor.putInt("pref_state", 8);
										editor.commit();
										startService(orientationServiceIntent);
										showReversedLandscapeToast();
									}
									else
									{
										editor.putInt("pref_state", 0);	// landscape
										editor.commit();
										startService(orientationServiceIntent);
										showLandscapeToast();
									}
									break;
								case 0:disableAutoRotate();
										if (follow_reverse_portrait) 
										{
											editor.putInt("pref_state", 9);
										}
										else 
										{
											editor.putInt("pref_state", 1);	// portrait
										}
										if (follow_forced_portrait) 
										{
											editor.putBoolean("pref_key_isforced_orientation", true);
											editor.commit();
											startService(orientationServiceIntent);
											if (follow_reverse_portrait)
											{
												showReversedPortraitToast();
											}
											else
											{
												showForcedPortraitToast();
											}
										} 
										else 
										{
											editor.putBoolean("pref_key_isforced_orientation", false);
											editor.commit();
											startService(orientationServiceIntent);
											showPortraitToast();
										}
										break;
								case 8:disableAutoRotate();
										if (follow_reverse_portrait) 
										{
											editor.putInt("pref_state", 9);
										}
										else 
										{
											editor.putInt("pref_state", 1);	// portrait
										}
										if (follow_forced_portrait) 
										{
											editor.putBoolean("pref_key_isforced_orientation", true);
											editor.commit();
											startService(orientationServiceIntent);
											if (follow_reverse_portrait)
											{
												showReversedPortraitToast();
											}
											else
											{
												showForcedPortraitToast();
											}
										} 
										else 
										{
											editor.putBoolean("pref_key_isforced_orientation", false);
											editor.commit();
											startService(orientationServiceIntent);
											showPortraitToast();
										}
										break;
								case 9: disableAutoRotate();
									if (follow_reverse_landscape)
									{
										editor.putInt("pref_state", 8);
										editor.commit();
										startService(orientationServiceIntent);
										showReversedLandscapeToast();
									}
									else
									{
										editor.putInt("pref_state", 0);	// landscape
										editor.commit();
										startService(orientationServiceIntent);
										showLandscapeToast();
									}
									break;
								}
								break;
								
					}
					// Reached after every Cycle outcome, including unmatched states, so the
					// activity closes with no window of its own and only the toast remains
					// visible.
					finish();
				}
		}
		else
		{
			// Selector style: lists every enabled orientation as a single-choice item and checks
			// the one matching the current state.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pick_an_orientation));
			final List<CharSequence> allItems = new ArrayList<CharSequence>();
			String options;
			// Each character of this string turns one picker entry on when it is '1', in this
			// order: landscape, reversed landscape, portrait, forced portrait, reversed portrait,
			// auto. From API 9 every entry defaults to on; below it the reversed entries are off.
			// A stored string shorter than 6 characters throws at charAt.
			if (AndroidVersion.sdkInt < 9)
				options = preferences.getString("pref_key_selector_options_simp", "101101");
			else
				options = preferences.getString("pref_key_selector_options_simp", "111111");
			// Entries keep this fixed order with disabled ones left out; for example "101101"
			// yields Landscape, Portrait, Forced Portrait, Auto Rotate, so Portrait sits at index
			// 1.
			if (options.charAt(0) == '1')
				 allItems.add("Landscape");
			if (options.charAt(1) == '1')
				allItems.add("Reversed Landscape");
			if (options.charAt(2) == '1')
				allItems.add("Portrait");
			if (options.charAt(3) == '1')
				allItems.add("Forced Portrait");
			if (options.charAt(4) == '1')
				allItems.add("Reversed Portrait");
			if (options.charAt(5) == '1')
			{
				allItems.add("Auto Rotate");
			}
			CharSequence[] itemsList;
			// With every entry disabled the list shows a lone "Add Options" row; allItems stays
			// empty, so every lookup below yields -1 and that row is left unchecked.
			if (allItems.size() > 0)
				itemsList = allItems.toArray(new CharSequence[allItems.size()]);
			else
				itemsList = new CharSequence[] {"Add Options"};
			int selected;
			// Finds the checked row by label with indexOf, which returns -1 when the matching
			// entry is disabled; with "101101" and state 8, for example, no row is checked.
			switch (preferences.getInt("pref_state", -1))
			{
				case 0:selected = allItems.indexOf("Landscape");
					   break;
				// State 1 covers both portrait entries; the stored forced flag decides which label
				// to check.
				case 1:if (preferences.getBoolean("pref_key_isforced_orientation", false))
					   {
						   selected = allItems.indexOf("Forced Portrait");
					   }
					   else
					   {
						   selected = allItems.indexOf("Portrait");
					   }
					   break;
				case 8:selected = allItems.indexOf("Reversed Landscape"); 
					    break;
				case 9:selected = allItems.indexOf("Reversed Portrait");
					   break;
				// For state -1 the live system setting decides, read as 1 when absent: if sensor
				// rotation is actually off, Portrait is checked instead of Auto Rotate.
				case -1:if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1) 
						{
							selected = allItems.indexOf("Auto Rotate");
						}
						else
							selected = allItems.indexOf("Portrait");
						break;
				default:selected = -1;
						break;		//No item is checked.
			}
			// Passing itemsList rather than allItems means the listener also receives the "Add
			// Options" placeholder when every entry is disabled.
			builder.setSingleChoiceItems(itemsList, selected, new OrientationChoiceListener(this, selected, itemsList));
			dialog = builder.create();
			// Attached before show, so closing the picker in any way reaches
			// SearchReceiverDismissListener.
			dialog.setOnDismissListener(new SearchReceiverDismissListener(this));
			dialog.show();
		}

	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Drops the references so the dialog, preferences and intent are not held after
			// destruction.
			dialog = null;
			preferences = null;
			orientationServiceIntent = null;
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try
		{
			// In the Cycle and throttled paths dialog is null here, so dismiss throws a
			// NullPointerException that the catch absorbs.
			dialog.dismiss();
		}
		catch(Exception e)
		{
				//since this is onPause, just in case the dialog didnt start.
			//shouldnt crash.
		}
		// Finishing on every pause means leaving the screen closes the activity instead of leaving
		// the picker waiting in the background.
		finish();
	}
	
}

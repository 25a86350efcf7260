/*
 * Builds an ongoing, non-clearable status-bar notification whose custom layout shows the current
 * orientation mode. The mode code picks the image set: 10 portrait, 11 the noforce portrait
 * images, 12 landscape, and 13 or anything else auto rotate. The text-colour preference picks
 * white or black variants for the layout, and the icon-colour preference picks the status-bar
 * icon. Tapping it launches the OrientationLock activity.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class MyNotification extends Notification 
{
	
	public MyNotification(Context context, int mode, SharedPreferences preferences) 
	{
		// Ongoing plus no-clear keeps the notification in place through a clear-all; cancelling it
		// by id removes it.
		this.flags |= Notification.FLAG_ONGOING_EVENT;
		this.flags |= Notification.FLAG_NO_CLEAR;
		final RemoteViews views = new RemoteViews(context.getPackageName(), 
				R.layout.notification_layout);
		
		//VARIABLES============
		int iconResource;
		int imageResource;
		int headerColor;
		boolean maskNotificationIcon;
		long whenTime;
		
		//USER PREFERENCE DETERMINATION========
		boolean whiteText = preferences.getBoolean(
				context.getString(R.string.pref_notification_text_white_key), false);
		
		String iconColorPref = preferences.getString(
				context.getString(R.string.pref_notification_icon_color_key), "Black");
		
		// Any value other than "None" shows an icon: "White" selects the _wt drawables and every
		// other value, including the default "Black", the _bk ones; "None" uses sb_placeholder.
		if (iconColorPref.equals("None")) //then dont show icon.
		{
			maskNotificationIcon = false;
		}
		else
		{
			maskNotificationIcon = true;
		}
				
				
		//SWITCH STATEMENT===============

		switch (mode) {
		case 10:
			if (whiteText) 
			{
				imageResource = R.drawable.ic_notification_portrait_wt;
			} 
			else 
			{
				imageResource = R.drawable.ic_notification_portrait_bk;
			}
			// The icon choice is independent of whiteText, so a white layout can pair with a black
			// status-bar icon.
			if (!maskNotificationIcon) iconResource = R.drawable.sb_placeholder;
			else if (iconColorPref.equals("White")) iconResource = R.drawable.ic_notification_portrait_wt;
			else iconResource = R.drawable.ic_notification_portrait_bk;
			break;
		case 11:
			if (whiteText)
				imageResource = R.drawable.ic_notification_portrait_noforce_wt;
			else
				imageResource = R.drawable.ic_notification_portrait_noforce_bk;
			if (!maskNotificationIcon) iconResource = R.drawable.sb_placeholder;
			else if (iconColorPref.equals("White")) iconResource = R.drawable.ic_notification_portrait_noforce_wt;
			else iconResource = R.drawable.ic_notification_portrait_noforce_bk;
			break;
		case 12:
			if (whiteText) {
				imageResource = R.drawable.ic_notification_landscape_wt;
			} else {
				imageResource = R.drawable.ic_notification_landscape_bk;
			}
			if (!maskNotificationIcon) iconResource = R.drawable.sb_placeholder;
			else if (iconColorPref.equals("White")) iconResource = R.drawable.ic_notification_landscape_wt;
			else iconResource = R.drawable.ic_notification_landscape_bk;
			break;
		case 13:
			if (whiteText) {
				imageResource = R.drawable.ic_notification_autorotate_wt;
			} else {
				imageResource = R.drawable.ic_notification_autorotate_bk;
			}
			if (!maskNotificationIcon) iconResource = R.drawable.sb_placeholder;
			else if (iconColorPref.equals("White")) iconResource = R.drawable.ic_notification_autorotate_wt;
			else iconResource = R.drawable.ic_notification_autorotate_bk;
			break;
			
		// Unknown modes, for instance 0, fall back to the auto-rotate images, so every mode ends
		// with both drawables assigned.
		default:
			if (whiteText) {
				imageResource = R.drawable.ic_notification_autorotate_wt;
			} else {
				imageResource = R.drawable.ic_notification_autorotate_bk;
			}
			if (!maskNotificationIcon) iconResource = R.drawable.sb_placeholder;
			else if (iconColorPref.equals("White")) iconResource = R.drawable.ic_notification_autorotate_wt;
			else iconResource = R.drawable.ic_notification_autorotate_bk;
			break;
		}
		
		//IMAGE AND TEXT COLOR===========
		views.setImageViewResource(R.id.notification_image1, imageResource);
		// Opaque white or opaque black in ARGB, applied to both text rows of the layout.
		if (whiteText) headerColor = 0xFFFFFFFF;
		else headerColor = 0xFF000000;
		views.setTextColor(R.id.notification_text1, headerColor);
		views.setTextColor(R.id.notification_text2, headerColor);
		
		//WHEN TIME - shown icon uses 0, hidden icon uses an extreme value.
		if (maskNotificationIcon) whenTime = 0;
		else
		{
			if (AndroidVersion.sdkInt >= 9)
				whenTime = -Long.MAX_VALUE;
			else
				whenTime = Long.MAX_VALUE;
		}
		
		
		
		//Shortcut/Intent Creation
		Intent intent = new Intent();
		// Explicit class name on the application context; request code 0 and no flags mean an
		// identical PendingIntent already registered is reused rather than replaced.
		intent.setClassName(context.getApplicationContext(), 
				"com.pelvitix.android.orientcontrol.OrientationLock");
		// creates an intent to trigger the GUI

		final PendingIntent contentIntent = PendingIntent.getActivity(context
				.getApplicationContext(), 0, intent, 0);

		this.contentView = views;
		this.contentIntent = contentIntent;
		this.icon = iconResource;
		this.when = whenTime;
		
	}
}

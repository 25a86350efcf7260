/*
 * Builds a MyNotification for each row of a table of modes and appearance settings, then inflates
 * its content view and checks the picture, status bar icon, text colours, sort time, ongoing flag
 * and tap target. The appearance settings go to the default preferences, which are also passed to
 * the constructor, so each row's commit must come before its notification is built.
 */
package com.pelvitix.android.orientcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Opaque ARGB colours, matched against TextView.getCurrentTextColor.
	 */
	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;

	/** Mode, icon colour, white text, image, status icon, text colour. */
	private static final Object[][] LOOKS = {
			{10, "Black", false, R.drawable.ic_notification_portrait_bk, R.drawable.ic_notification_portrait_bk, BLACK},
			{11, "White", true, R.drawable.ic_notification_portrait_noforce_wt, R.drawable.ic_notification_portrait_noforce_wt, WHITE},
			{12, "None", false, R.drawable.ic_notification_landscape_bk, R.drawable.sb_placeholder, BLACK},
			{13, "White", false, R.drawable.ic_notification_autorotate_bk, R.drawable.ic_notification_autorotate_wt, BLACK},
			{99, "Black", true, R.drawable.ic_notification_autorotate_wt, R.drawable.ic_notification_autorotate_bk, WHITE},
	};

	@Test
	public void modeAndSettingsChooseTheLookAndTapOpensOrientationLock() {
		// The picture follows the white-text flag and uses the wt drawable when it is set, while
		// the status bar icon follows the icon colour setting. Row 13, with "White" and black
		// text, shows autorotate_bk in the view but autorotate_wt in the bar. The unlisted mode 99
		// gets the auto-rotate pictures.
		for (Object[] row : LOOKS) {
			prefs.edit().putString(app.getString(R.string.pref_notification_icon_color_key), (String) row[1])
					.putBoolean(app.getString(R.string.pref_notification_text_white_key), (Boolean) row[2])
					.commit();
			Notification notification = new MyNotification(app, (Integer) row[0], prefs);
			// The row's text labels each failure, since one test walks every row.
			String where = java.util.Arrays.toString(row);

			// Applying the RemoteViews into a throwaway parent gives real views whose drawable and
			// colours can be read.
			View shown = notification.contentView.apply(app, new FrameLayout(app));
			ImageView image = shown.findViewById(R.id.notification_image1);
			assertEquals(where, row[3], shadowOf(image.getDrawable()).getCreatedFromResId());
			assertEquals(where, row[4], notification.icon);
			assertEquals(where, row[5], ((TextView) shown.findViewById(R.id.notification_text1)).getCurrentTextColor());
			assertEquals(where, row[5], ((TextView) shown.findViewById(R.id.notification_text2)).getCurrentTextColor());
			// A hidden icon sorts the notification to the far end.
			assertEquals(where, "None".equals(row[1]) ? -Long.MAX_VALUE : 0, notification.when);
			assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

			// The saved intent is the one the PendingIntent would start; it must be an activity
			// intent aimed at OrientationLock.
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
			assertEquals(OrientationLock.class.getName(), tap.getComponent().getClassName());
		}
	}
}

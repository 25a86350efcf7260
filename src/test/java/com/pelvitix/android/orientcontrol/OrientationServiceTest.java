/*
 * Runs OrientationService under Robolectric and checks two outputs: a zero-size window overlay
 * whose screenOrientation carries the lock, and a foreground notification whose icon reflects
 * pref_state, the forced flag and system rotation. It also checks how screen-off, phone-state and
 * boot broadcasts change that state. Tests write the preferences first and then send a start
 * command or a broadcast, so the service picks up each change only when one of these arrives. The
 * overlay values are ActivityInfo's screen orientation constants: 0 landscape, 1 portrait, 8
 * reverse landscape, 9 reverse portrait, -1 unspecified.
 */
package com.pelvitix.android.orientcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.System;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * OrientationService with its overlay and notification, the ScreenStateReceiver it registers, and
 * MyBootReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager notifications =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private List<View> overlays() {
		// The window manager shadow lists the views added and not yet removed, so its size is the
		// number of live overlays.
		ShadowWindowManagerImpl shadow = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return shadow.getViews();
	}

	private int overlayOrientation() {
		// Exactly one overlay must exist, which also checks that a later start command updates it
		// rather than adding another.
		assertEquals(1, overlays().size());
		return ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).screenOrientation;
	}

	private ServiceController<OrientationService> startService() {
		// create() then one start command with flags 0 and start id 1; later startCommand calls on
		// the controller reach the same service.
		return Robolectric.buildService(OrientationService.class).create().startCommand(0, 1);
	}

	private void rotation(int value) {
		System.putInt(app.getContentResolver(), System.ACCELEROMETER_ROTATION, value);
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so it is idled before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serviceKeepsOneOverlayAndTheNotification() {
		prefs.edit().putBoolean("BGFX_notification_shortcut_key", true).putInt("pref_state", 1)
				.putBoolean("pref_key_isforced_orientation", true).commit();
		ServiceController<OrientationService> controller = startService();
		OrientationService service = controller.get();

		View overlay = overlays().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		assertEquals(0, params.width);
		assertEquals(0, params.height);
		assertEquals(1, overlayOrientation());
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(R.drawable.ic_notification_portrait_bk,
				shadowOf(service).getLastForegroundNotification().icon);

		prefs.edit().putInt("pref_state", 8).commit();
		controller.startCommand(0, 2);
		// A later start command keeps the same overlay view and only changes its orientation and
		// the notification icon.
		assertSame(overlay, overlays().get(0));
		assertEquals(8, overlayOrientation());
		assertEquals(R.drawable.ic_notification_landscape_bk,
				shadowOf(service).getLastForegroundNotification().icon);

		// System rotation is on at destroy, so the notification left at id 1 shows the auto-rotate
		// icon. Destroy also removes the overlay and unregisters the screen-off receiver.
		rotation(1);
		controller.destroy();
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
		assertEquals(R.drawable.ic_notification_autorotate_bk,
				shadowOf(notifications).getNotification(1).icon);
	}

	@Test
	public void withTheShortcutOffTheServiceHasNoNotification() {
		prefs.edit().putBoolean("BGFX_notification_shortcut_key", false).putInt("pref_state", 1)
				.commit();
		ServiceController<OrientationService> controller = startService();
		// Unforced portrait leaves the orientation to the system.
		assertEquals(-1, overlayOrientation());
		// With the shortcut off there is no foreground notification, and none is left at id 1
		// after destroy.
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
		controller.destroy();
		assertNull(shadowOf(notifications).getNotification(1));
	}

	/** pref_state, forced flag, rotation setting, notification icon. */
	private static final int[][] STATE_ICONS = {
			{-1, 0, 1, R.drawable.ic_notification_autorotate_bk},
			{-1, 0, 0, R.drawable.ic_notification_portrait_noforce_bk},
			{0, 0, 0, R.drawable.ic_notification_landscape_bk},
			{1, 1, 0, R.drawable.ic_notification_portrait_bk},
			{1, 0, 0, R.drawable.ic_notification_portrait_noforce_bk},
			{9, 0, 0, R.drawable.ic_notification_portrait_bk},
	};

	@Test
	public void stateGivesTheNotificationMode() {
		prefs.edit().putBoolean("BGFX_notification_shortcut_key", true).commit();
		ServiceController<OrientationService> controller = startService();
		// One running service handles every row, and each new start command picks up the row's
		// state, flag and rotation. A stored -1 shows auto rotate only with rotation on. Unforced
		// portrait (1 without the flag, or -1 with rotation off) shows the no-force icon, and
		// reversed portrait (9) shows the plain portrait icon.
		for (int[] row : STATE_ICONS) {
			prefs.edit().putInt("pref_state", row[0])
					.putBoolean("pref_key_isforced_orientation", row[1] == 1).commit();
			rotation(row[2]);
			controller.startCommand(0, 3);
			assertEquals(java.util.Arrays.toString(row), row[3],
					shadowOf(controller.get()).getLastForegroundNotification().icon);
		}
	}

	@Test
	public void screenOffResetsToTheSystemSettingOnlyWhenAsked() {
		prefs.edit().putBoolean("BGFX_notification_shortcut_key", true).putInt("pref_state", 0)
				.commit();
		ServiceController<OrientationService> controller = startService();
		// Without the screen-off reset option the broadcast leaves the landscape lock and
		// pref_state alone.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(0, overlayOrientation());
		assertEquals(0, prefs.getInt("pref_state", -5));

		prefs.edit().putBoolean(app.getString(R.string.pref_behavior_screen_off_reset_key), true)
				.putBoolean("pref_key_isforced_orientation", true).commit();
		// With the reset on, screen off rewrites pref_state from system rotation. Rotation off
		// gives unforced portrait (1, forced flag cleared, overlay -1); rotation on gives auto
		// rotate (-1).
		rotation(0);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(-1, overlayOrientation());
		assertEquals(1, prefs.getInt("pref_state", -5));
		assertFalse(prefs.getBoolean("pref_key_isforced_orientation", true));
		assertEquals(R.drawable.ic_notification_portrait_noforce_bk,
				shadowOf(controller.get()).getLastForegroundNotification().icon);

		rotation(1);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(-1, prefs.getInt("pref_state", -5));
		assertEquals(R.drawable.ic_notification_autorotate_bk,
				shadowOf(controller.get()).getLastForegroundNotification().icon);
	}

	@Test
	public void callsFreeTheOrientationUntilIdle() {
		// READ_PHONE_STATE is granted first; the broadcasts carry no extras, and the call state is
		// set on the TelephonyManager shadow.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		prefs.edit().putInt("pref_state", 0).commit();
		startService();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		// Ringing and off-hook both release the overlay to -1, and going idle restores the stored
		// landscape lock.
		for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
			shadowOf(telephony).setCallState(call);
			broadcast(phoneState);
			assertEquals(-1, overlayOrientation());
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
			broadcast(phoneState);
			assertEquals(0, overlayOrientation());
		}

		// An idle phone-state broadcast also rereads the preferences: forced portrait locks to 1,
		// while unforced portrait leaves -1.
		prefs.edit().putInt("pref_state", 1).putBoolean("pref_key_isforced_orientation", true).commit();
		broadcast(phoneState);
		assertEquals(1, overlayOrientation());
		prefs.edit().putBoolean("pref_key_isforced_orientation", false).commit();
		broadcast(phoneState);
		assertEquals(-1, overlayOrientation());
	}

	@Test
	public void bootResetsTheStateOrRestartsTheService() {
		prefs.edit().putInt("pref_state", 0).putBoolean("pref_key_isforced_orientation", true).commit();
		rotation(0);
		// With the shortcut key unset, boot rewrites pref_state and clears the forced flag from
		// system rotation. It posts notification 1 itself and starts no service.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, prefs.getInt("pref_state", -5));
		assertFalse(prefs.getBoolean("pref_key_isforced_orientation", true));
		assertEquals(R.drawable.ic_notification_portrait_noforce_bk,
				shadowOf(notifications).getNotification(1).icon);
		assertNull(shadowOf(app).getNextStartedService());

		// With the shortcut off, boot still resets the state (rotation on gives -1) but posts no
		// notification.
		prefs.edit().putBoolean("BGFX_notification_shortcut_key", false).commit();
		rotation(1);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(-1, prefs.getInt("pref_state", -5));
		assertNull(shadowOf(notifications).getNotification(1));

		// Maintaining the orientation across boot keeps state 0 and starts the service.
		prefs.edit().putBoolean(app.getString(R.string.pref_behavior_maintain_orientation_key), true)
				.putInt("pref_state", 0).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, prefs.getInt("pref_state", -5));
		assertEquals(OrientationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Screen-off reset wins over maintaining the orientation: the state returns to -1 from
		// rotation and no service starts.
		prefs.edit().putBoolean(app.getString(R.string.pref_behavior_screen_off_reset_key), true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(-1, prefs.getInt("pref_state", -5));
		assertNull(shadowOf(app).getNextStartedService());
	}
}

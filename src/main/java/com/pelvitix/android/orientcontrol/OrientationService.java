/*
 * Keeps a single overlay View in the window manager whose layout parameters carry the orientation
 * saved under "pref_state", and optionally keeps a status notification that puts the service in
 * the foreground. onCreate adds the view, registers a receiver and posts the first notification;
 * each later start request re-reads preferences, recomputes the notification code into the static
 * orientation field and updates the overlay layout in place. Foreground changes go through
 * startForegroundCompat and stopForegroundCompat, which use reflected
 * startForeground/stopForeground when found and otherwise setForeground plus NotificationManager,
 * always under notification id 1. onDestroy removes the notification, overlay and receiver, and
 * may then post a fresh notification.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OrientationService extends Service {
    //THIS CLASS KEEPS THE OVERLAY VIEW AND THE NOTIFICATION ALIVE
    //WITHOUT RECREATING A MANAGER AND VIEW EVERY TIME.
    private NotificationManager notificationManager;
    /**
     * Created with this service as its argument; registered in onCreate, then unregistered and
     * nulled in onDestroy, so the null check there stops a second unregister.
     */
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

    /**
     * These parameter types must match the platform signatures exactly, or getMethod throws
     * NoSuchMethodException and the fallback path is used instead.
     */
    private static final Class[] startForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class[] stopForegroundSignature = new Class[] {
            boolean.class};
    private static final Class[] setForegroundSignature = new Class[] {
            boolean.class};
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Method setForegroundMethod;
    /**
     * Static, so the last computed notification code is shared by every instance; onStart and
     * onStartCommand both overwrite it before use.
     */
    private static int orientation;
    View overlayView;
    SharedPreferences prefs;
    WindowManager windowManager;
    /**
     * True until the first start request; onCreate has just laid out the view from the same
     * preferences, so the first request skips the layout update.
     */
    private boolean firstStart = true;

    /**
     * Argument arrays are reused for every reflective invoke; their lengths match the signature
     * arrays above.
     */
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    private Object[] setForegroundArgs = new Object[1];

    private void stopForegroundCompat() {
        // If we have the new stopForeground API, then use it.
        if (stopForegroundMethod != null) {
            // TRUE asks stopForeground to remove the notification as well.
            stopForegroundArgs[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            }
            // Returning here keeps the old-API fallback from also running.
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state.
        notificationManager.cancel(1);
        // FALSE takes the service out of the foreground; the notification is cancelled first, as
        // the note above requires.
        setForegroundArgs[0] = Boolean.FALSE;
        try {
            setForegroundMethod.invoke(this, setForegroundArgs);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("MyApp", "Unable to invoke stopForeground", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("MyApp", "Unable to invoke stopForeground", e);
        }
    }

    /**
     * Used only by onCreate in this class; the preference decides between going foreground with a
     * notification built from state and dropping any current one.
     */
    void showNotification(int state) {
        if (prefs.getBoolean("BGFX_notification_shortcut_key", false)) {
            startForegroundCompat(new MyNotification(this, state, prefs));
        } else {
            stopForegroundCompat();
        }
    }

    private void startForegroundCompat(Notification notification) {
        // If we have the new startForeground API, then use it.
        if (startForegroundMethod != null) {
            // Id 1 matches the cancel in stopForegroundCompat and the notify in onDestroy, so each
            // new notification replaces the previous one.
            startForegroundArgs[0] = Integer.valueOf(1);
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(this, startForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("MyApp", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("MyApp", "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        setForegroundArgs[0] = Boolean.TRUE;
        try {
            setForegroundMethod.invoke(this, setForegroundArgs);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("MyApp", "Unable to invoke stopForeground", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("MyApp", "Unable to invoke stopForeground", e);
        }
        // setForeground takes no notification, so on this path it has to be posted separately.
        notificationManager.notify(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start requests.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {  //NOTHING TO DO HERE
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This one view is added once here and then reused by every later updateViewLayout call.
        overlayView = new View(this.getApplicationContext());

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // get the notification manager so we can put up a status bar ikon
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        try {
            // getClass() on this service resolves inherited public methods; if either lookup fails
            // both are nulled, so the start and stop paths agree on which API to use.
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = null;
            stopForegroundMethod = null;
        }

        try {
            // Looked up separately so that its absence cannot affect the new-API lookup above.
            setForegroundMethod = getClass().getMethod("setForeground", setForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Not available on this platform.
            setForegroundMethod = null;
        }

        //SETUP WINDOW MANAGER TO LAYOUT THE VIEW
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        //LAYOUT THE VIEW
        if (prefs.getInt("pref_state", -1) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Portrait only gets a PORTRAIT layout when the forced flag is set; plain portrait
            // gets UNSPECIFIED. Every other pref_state, including the default -1 (the value of
            // SCREEN_ORIENTATION_UNSPECIFIED), is passed through unchanged.
            if(prefs.getBoolean("pref_key_isforced_orientation", false)) {
                windowManager.addView(overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            } else {
                windowManager.addView(overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            }
        } else {
            windowManager.addView(overlayView, new MySettings(prefs.getInt("pref_state", -1)));
        }

        //LISTEN FOR SCREEN OFF AND PHONE STATE CHANGES
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Screen-off and phone-state broadcasts are routed to ScreenStateReceiver until onDestroy
        // unregisters it.
        registerReceiver(screenReceiver, intentFilter);

        // Maps pref_state to a notification code: PORTRAIT or REVERSE_PORTRAIT give 10, every
        // other value gives 12. With -1 this gives 12, but onStartCommand maps -1 to 13 or 11, and
        // when started through startService it runs next and posts under the same id 1.
        int theState = 12;
        switch (prefs.getInt("pref_state", -1)) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                theState = 10;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                theState = 10;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                theState = 12;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                theState = 12;
                break;
            default:
                theState = 12;
        }
        showNotification(theState);
    }

    @Override
    public void onDestroy() {  //CLEANUP TO SAVE MEMORY

        super.onDestroy();

        // Make sure our notification is gone.
        stopForegroundCompat();

        int theState = 11;

        // The default of 1 treats a missing setting as auto rotate on, giving 13 rather than 11.
        if (android.provider.Settings.System.getInt(this.getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
            theState = 13;
        } else {
            theState = 11;
        }
        if (prefs.getBoolean("BGFX_notification_shortcut_key", false)) {
            // Posted directly rather than via startForeground, so it stays visible after the
            // service is gone.
            Notification notification = new MyNotification(this, theState, prefs);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
        }

        // The view added in onCreate must be removed, or the window manager keeps it attached
        // after the service ends.
        if (overlayView != null) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            manager.removeView(overlayView);
            overlayView = null;
        }

        if (prefs != null) {
            prefs = null;
        }

        if (windowManager != null) {
            windowManager = null;
        }

        // Unregistering is required because registerReceiver was called on this service in
        // onCreate.
        if (screenReceiver != null) {
            this.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // Reassigned on every start because onDestroy nulls the field.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        //FIND OUT MODE FOR NOTIFICATION SETUP (AS OPPOSED TO MODE TOGGLING IN ORIENTATIONLOCK CLASS)
        switch (prefs.getInt("pref_state", -1)) {
            // Example: pref_state PORTRAIT with the forced flag false gives 11, the same code as
            // -1 with auto rotate off; REVERSE_PORTRAIT always gives 10.
            case -1: //NO LOCKED ORIENTATION
                if (android.provider.Settings.System.getInt(this.getContentResolver(),
                        android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
                    orientation = 13;
                } else {
                    orientation = 11;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientation = 12;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                if (prefs.getBoolean("pref_key_isforced_orientation", false)) {
                    orientation = 10;
                } else {
                    orientation = 11;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientation = 10;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientation = 12;
                break;
            default:
                orientation = 12;
        }
        // The preference is read on every start, so switching it off takes effect on the next
        // start request.
        if (prefs.getBoolean("BGFX_notification_shortcut_key", false)) {
            startForegroundCompat(new MyNotification(this, orientation, prefs));
        } else {
            // If the service is running with a notification, stop it.
            stopForegroundCompat();
        }

        //if service has already stuck the view without orientation specifications,
        //clean the slate and replace the view with the proper changes
        if (firstStart) {

        } else {
            // Same layout choice as onCreate, but applied with updateViewLayout to the view
            // already attached.
            if (prefs.getInt("pref_state", -1) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if(prefs.getBoolean("pref_key_isforced_orientation", false)) {
                    windowManager.updateViewLayout(overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
                } else {
                    windowManager.updateViewLayout(overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
                }
            } else {
                windowManager.updateViewLayout(overlayView, new MySettings(prefs.getInt("pref_state", -1)));
            }
        }
        System.gc();
        // Cleared after the first request so every later request refreshes the layout.
        firstStart = false;
    }

    /**
     * Same steps as onStart. Because this override does not call super, the platform's default
     * forwarding to onStart does not happen; onStart runs only where the platform calls it
     * directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //READ SAVED PREFS
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Same pref_state to code mapping as onStart; for example LANDSCAPE, REVERSE_LANDSCAPE and
        // any unknown value all give 12.
        switch (prefs.getInt("pref_state", -1)) {
            case -1: //NO LOCKED ORIENTATION
                if (android.provider.Settings.System.getInt(this.getContentResolver(),
                        android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
                    orientation = 13;
                } else {
                    orientation = 11;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientation = 12;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                if (prefs.getBoolean("pref_key_isforced_orientation", false)) {
                    orientation = 10;
                } else {
                    orientation = 11;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientation = 10;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientation = 12;
                break;
            default:
                orientation = 12;
        }

        // startForegroundCompat with the same id replaces the notification, so repeated starts
        // never stack notifications.
        if (prefs.getBoolean("BGFX_notification_shortcut_key", false)) {
            startForegroundCompat(new MyNotification(this, orientation, prefs));
        } else {
            // If the service is running with a notification, stop it.
            stopForegroundCompat();
        }

        //if service has already stuck the view without orientation specifications,
        //clean the slate and replace the view with the proper changes
        if (firstStart) {

        } else {
            // Skipped on the first request because onCreate already added the view with these
            // parameters.
            if (prefs.getInt("pref_state", -1) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if(prefs.getBoolean("pref_key_isforced_orientation", false)) {
                    windowManager.updateViewLayout(overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
                } else {
                    windowManager.updateViewLayout(overlayView, new MySettings(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
                }
            } else {
                windowManager.updateViewLayout(overlayView, new MySettings(prefs.getInt("pref_state", -1)));
            }
        }

        // Cleared before returning so the next request takes the update branch.
        firstStart = false;
        System.gc();
        // START_STICKY has the system recreate the service after it is killed; the intent argument
        // is never read, so a null redelivered intent does no harm.
        return START_STICKY; // run until explicitly stopped.
    }
}

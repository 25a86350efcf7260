package com.pelvitix.android.orientcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way a launcher does, with Robolectric as the Android host, and prints what
 * its screen shows. The README's start command runs it; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The first launcher activity the manifest declares is taken; with none declared, get(0)
		// throws and the run stops here.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		// Naming the class makes the intent explicit, like the one a launcher sends, so setup()
		// starts exactly this activity.
		launch.setClassName(app, launcher.activityInfo.name);

		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();

		System.out.println("Window title: " + activity.getTitle());
		// This is null when no dialog was ever built. A dialog that was built but later dismissed
		// fails isShowing() and is not printed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
			System.out.println("Dialog message:\n" + shadowOf(dialog).getMessage());
		}
	}
}

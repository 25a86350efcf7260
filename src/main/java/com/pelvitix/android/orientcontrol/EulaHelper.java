/*
 * Shows the license dialog until it has been accepted. Its buttons and cancel action are wired to
 * the accept, refuse and cancel listeners: accepting saves a flag, while refusing or cancelling
 * finishes the activity. The message is the EULA asset, read line by line.
 */
package com.pelvitix.android.orientcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

final class EulaHelper {
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Returns true when the license was already accepted. Otherwise it shows the dialog and
	 * returns false at once, because show does not block and the caller keeps running while the
	 * dialog is up.
	 */
	static boolean showEulaIfNeeded(final Activity activity) {
		SharedPreferences eulaPreferences = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

		if (!eulaPreferences.getBoolean("eula.accepted", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept,
					new EulaAcceptListener(eulaPreferences, settingsPreferences, activity));
			builder.setNegativeButton(R.string.eula_refuse, new EulaRefuseListener(activity));
			builder.setOnCancelListener(new EulaCancelListener(activity));
			// If the asset can't be read, the message is empty rather than the call failing.
			builder.setMessage(readEulaText(activity));

			builder.create().show();

			return false;
		}
		
		return true;
	}
	
	private static CharSequence readEulaText(Activity activity) {
		BufferedReader in = null;

		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));

			String line;
			StringBuilder buffer = new StringBuilder();
			
			while ((line = in.readLine()) != null) {
				// readLine strips line terminators, so a newline is added back after each line,
				// the last one included.
				buffer.append(line).append('\n');
			}
			
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// Runs on success and failure alike; in is still null if opening the asset threw, and
			// closeQuietly skips null.
			closeQuietly(in);
		}
	}
}

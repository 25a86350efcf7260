package com.pelvitix.android.orientcontrol.locale;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens to changes in the shared preference being observed by notifying its outer
 * {@link SharedPreferenceLoader} of the change.
 */
final class PreferenceChangeListener implements OnSharedPreferenceChangeListener
{

	/**
	 * The handler to post Runnables to. This handler runs on the main thread.
	 */
	private final Handler	handler;

	/**
	 * The SharedPreferenceLoader that owns this.
	 */
	final SharedPreferenceLoader				loader;

	/**
	 * Constructor.
	 * 
	 * @param loader
	 *            the outer Loader, with a non-null, non-empty preferenceKey
	 */
	PreferenceChangeListener(final SharedPreferenceLoader	loader)
	{
		this.loader = loader;
		this.handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key)
	{
		// Changes to other keys in the same file are ignored.
		if (loader.preferenceKey.equals(key))
		{
			// Off the main thread the notice is posted to the main-looper handler. On it, the
			// loader is told directly.
			if (Looper.getMainLooper() != Looper.myLooper())
			{
				handler.post(new ContentChangeRunnable(this));
			}
			else
			{
				loader.onContentChanged();
			}
		}
	}
}

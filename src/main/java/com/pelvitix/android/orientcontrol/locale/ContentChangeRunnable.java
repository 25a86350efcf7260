package com.pelvitix.android.orientcontrol.locale;

/**
 * Notifies the loader of a content change on the main thread.
 */
final class ContentChangeRunnable implements Runnable
{
	private PreferenceChangeListener owner;

	ContentChangeRunnable(final PreferenceChangeListener owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Runs on the main-looper handler, so onContentChanged is called on the main thread.
		owner.loader.onContentChanged();
	}
}

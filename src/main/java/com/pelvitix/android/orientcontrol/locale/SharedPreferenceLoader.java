package com.pelvitix.android.orientcontrol.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads one boolean preference in the background and reloads it whenever that key changes, until
 * the loader is reset.
 */
public class SharedPreferenceLoader extends AsyncTaskLoader
{

	/**
	 * The file name of the preferences to read the boolean value from.
	 */
	private final String							preferenceFile;

	/**
	 * The value associated with {@link #preferenceFile} to read the boolean value from.
	 */
	final String							preferenceKey;

	/**
	 * The default value for {@link #preferenceKey}.
	 */
	private final boolean							defaultValue;

	/**
	 * Lock object for this class.
	 */
	private final Object[]					lock		= new Object[0];

	/**
	 * The listener attached to {@link #prefs}.
	 * <p>
	 * This is a member so that a strong reference is used. {@code SharedPreferences} does not hold
	 * strong references to listeners.
	 */
	private final OnSharedPreferenceChangeListener	listener;

	/**
	 * The {@code SharedPreferences} that is listened to.
	 * <p>
	 * This member is set the first time the preference is read.
	 */
	private SharedPreferences						prefs;

	/**
	 * Flag to indicate if the {@link #listener} is attached to the {@link #prefs}.
	 * <p>
	 * This member is set to true when the listener is attached and false when detached.
	 */
	private boolean									listening	= false;
	
	/**
	 * Last value successfully loaded.
	 */
	private Boolean									result		= null;

	/**
	 * Creates a loader for a boolean preference.
	 * 
	 * @param context
	 *            application context used for internal loading work
	 * @param preferenceKey
	 *            the key to read from the {@code SharedPreferences} represented by
	 *            {@code preferenceFile}
	 * @param preferenceFile
	 *            the file of a {@code SharedPreference} to read
	 */
	public SharedPreferenceLoader(final Context context, final String preferenceKey,
			final String preferenceFile)
	{
		super(context);

		this.preferenceKey = preferenceKey;
		this.preferenceFile = preferenceFile;
		this.defaultValue = false;
		this.listener = new PreferenceChangeListener(this);
	}
	
	/**
	 * Reads the boolean preference in {@link #preferenceFile} with key {@link #preferenceKey}
	 * and starts listening for changes.
	 * 
	 * @return a non-null Boolean
	 */
	private Boolean readPreference()
	{
		// Runs on the loader's background thread. The lock guards prefs and listening, which
		// onReset also touches on the main thread.
		final SharedPreferences prefs = getContext().getSharedPreferences(preferenceFile,
				Context.MODE_PRIVATE);

		synchronized (lock)
		{
			if (null == this.prefs)
			{
				this.prefs = prefs;
			}

			// The listener is registered at most once, however many loads run.
			if (false == listening)
			{
				listening = true;
				prefs.registerOnSharedPreferenceChangeListener(listener);
			}
		}

		return Boolean.valueOf(prefs.getBoolean(preferenceKey, defaultValue));
	}
	
	/**
	 * Stores the result and sends it to the client if started, or detaches the listener if
	 * the Loader was reset.
	 * 
	 * @param result
	 *            the value to deliver
	 */
	private void deliverValue(final Boolean result)
	{
		this.result = result;
		

		// A load finishing after reset has re-attached the listener, so it is detached here and
		// nothing is delivered.
		if (isReset())
		{
			/*
			 * An async query came in while the loader is reset
			 */
			synchronized (lock)
			{
				if (listening)
				{
					listening = false;
					prefs.unregisterOnSharedPreferenceChangeListener(listener);
				}
			}
			
			
		}
		else
		{
			if (isStarted())
			{
				super.deliverResult(this.result);
			}
		}
	}

	
	@Override
	public void deliverResult(Object data)
	{
		deliverValue((Boolean) data);
		
	}

	@Override
	public Object loadInBackground()
	{
		return readPreference();
		
	}
	
	@Override
	protected void onReset()
	{
		onStopLoading();

		synchronized (lock)
		{
			if (listening)
			{
				listening = false;
				prefs.unregisterOnSharedPreferenceChangeListener(listener);
			}

			// Clearing the cache makes the next start load afresh.
			result = null;
		}
		
		super.onReset();
		
	}

	@Override
	protected void onStartLoading()
	{
		// The cached value is delivered at once, so a restarted client gets data without waiting.
		if (null != result)
		{
			deliverValue(result);
		}

		// Reloads when the listener flagged a change or nothing has been loaded yet.
		if (takeContentChanged() || null == result)
		{
			forceLoad();
		}	
	}
	
	@Override
	protected void onStopLoading()
	{
		cancelLoad();
		
	}

}

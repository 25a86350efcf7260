package com.pelvitix.android.orientcontrol.locale;

import android.content.Intent;
import android.os.Bundle;

/**
 * Helpers that clear Bundles whose extras cannot be unparcelled.
 */
public final class BundleCleaner {

	/**
	 * Removes extras that cannot be unparcelled and would cause this Activity to crash.
	 * 
	 * @param input
	 *            Intent with extras
	 * @return true if the extras were corrupt
	 */
	public static boolean clearCorruptExtras(final Intent input) {
		if (null == input) {
			return false;
		}

		// A null intent returns false. Otherwise the whole extras bundle is checked and cleared if
		// any of it fails.
		return clearIfCorrupt(input.getExtras());
	}

	/**
	 * Removes extras that cannot be unparcelled.
	 * 
	 * @param input
	 *            possibly-corrupt Bundle
	 * @return true if the Bundle was corrupt and has been cleared
	 */
	public static boolean clearIfCorrupt(final Bundle input)
	{
		if (null == input)
		{
			return false;
		}

		// containsKey forces the bundle to unparcel, and the key looked up does not matter. On any
		// failure the whole bundle is cleared, not just the bad entries.
		try
		{
			/*
			 * There can be multiple exception types.
			 */
			input.containsKey(null);
			return false;
		}
		catch (final Exception e)
		{
			/*
			 * Remove the corrupted extras.
			 */
			input.clear();
			return true;
		}
	}

}

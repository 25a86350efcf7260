package com.pelvitix.android.orientcontrol.locale;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Class for validating {@code Bundle} extras for this plug-in.
 * 
 */
public final class BundleValidator {

	/**
	 * Private constructor prevents instantiation
	 * 
	 */
	private BundleValidator() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * @param bundle
	 *            bundle to inspect
	 * @return true if the Bundle is valid
	 */
	public static boolean isValid(final Bundle bundle) {
		if (null == bundle) {
			return false;
		}

		if (!bundle.containsKey("com.pelvitix.android.orientcontrol.STRING_ORIENTATION")) {

			return false;
		}
		if (!bundle.containsKey("com.pelvitix.android.orientcontrol.BOOLEAN_SHOW_TOAST")) {
			return false;
		}
		/*
		 * Make sure the correct number of extras exist.
		 */
		{
			// Exactly two keys are allowed, so a bundle with both keys plus any third key returns
			// false. This matches what EditActivity writes.
			final int numberOfExtras = bundle.keySet().size();

			if (2 != numberOfExtras) {
				return false;
			}
		}

		/*
		 * Validate each extra
		 */
		{
			final String orientation     = bundle.getString("com.pelvitix.android.orientcontrol.STRING_ORIENTATION");

			// A null or empty orientation is rejected. The show-toast extra only needs to be
			// present.
			if (TextUtils.isEmpty(orientation)) {
				return false;
			}
			
		}
		
		

		return true;
	}
}

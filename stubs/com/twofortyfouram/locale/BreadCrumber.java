/*
 * Stand-in for the BreadCrumber class of the Locale host's plug-in SDK, which no package registry
 * serves. Written from its one caller, EditActivity: the breadcrumb that the host puts on the edit
 * intent, followed by this screen's crumb.
 */
package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

public final class BreadCrumber
{
	public static CharSequence generateBreadcrumb(final Context context, final Intent intent,
			final String currentCrumb)
	{
		final String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");

		if (null == breadcrumb)
		{
			return currentCrumb;
		}
		return breadcrumb + " > " + currentCrumb;
	}
}

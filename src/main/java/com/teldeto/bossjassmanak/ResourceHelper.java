/*
 * Resolves the application's display name, from its label resource when it has one.
 */
package com.teldeto.bossjassmanak;

import android.content.Context;

/**
 * Looks up the application's name.
 */
final class ResourceHelper
{
	/**
	 * The string resource of the application label (0 when the label is not a resource).
	 */
	static int getAppLabelRes(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string of labelRes; for 0 or -1 (no resource) the label the package manager shows.
	 */
	static String getAppName(Context context, int labelRes)
	{
		// Both "no resource" values fall back to getApplicationLabel, which also covers a label
		// given as a plain string.
		if (labelRes == 0 || labelRes == -1)
			return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		return context.getString(labelRes);
	}
}

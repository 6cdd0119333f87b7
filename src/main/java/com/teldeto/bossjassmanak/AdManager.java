/*
 * Fills a screen's ad container with a content ad view from one shared AdService, created on the
 * first load and rebuilt on the load after reset.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.widget.LinearLayout;

import adservice.AdService;

/**
 * Puts the content ad into a screen's ad container.
 */
final class AdManager
{
	/** Created by the first load; reset() drops it so the next load starts afresh. */
	private static AdService adService;

	/**
	 * Replaces whatever the container holds with a new content ad view.
	 */
	static void loadContentAd(Activity activity, LinearLayout container)
	{
		if (container == null)
			return;
		if (adService == null)
			adService = new AdService();
		// Emptying the container first keeps it at one ad however often the load runs.
		container.removeAllViews();
		container.addView(adService.createContentAdView(activity));
	}

	static void reset()
	{
		adService = null;
	}
}

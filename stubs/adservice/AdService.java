/*
 * Stand-in for the ad service behind AdManager. It serves no ad and makes no network request:
 * every content ad view it gives is empty and GONE, as when no ad is available.
 */
package adservice;

import android.content.Context;
import android.view.View;

public final class AdService
{
	public View createContentAdView(Context context)
	{
		View adView = new View(context);
		adView.setVisibility(View.GONE);
		return adView;
	}
}

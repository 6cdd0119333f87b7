/*
 * The operations the screens run on the download cache, keyed by track uri. Callers choose or load
 * a cache file by key, start, cancel or delete downloads, and ask for an item, its availability or
 * its file path. The same interface also updates each uri's progress, downloaded flag and status.
 */
package com.teldeto.bossjassmanak;

import android.app.PendingIntent;

/**
 * The download cache as the screens see it; AudioCacheService implements it.
 */
public interface AudioCacheController
{
	/**
	 * Receives each uri whose status changed, together with its new status.
	 */
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	void switchCache(String key);

	void loadCache(String key);

	boolean enqueueDownload(String uri);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String uri);

	boolean deleteCache(String uri);

	CacheItem getItem(String uri);

	boolean isAvailable(String uri);

	boolean isCached(String uri);

	String getFilePath(String uri);

	void setProgress(String uri, int progress);

	void setDownloaded(String uri, boolean downloaded);

	void setStatus(String uri, CacheItem.Status status);
}

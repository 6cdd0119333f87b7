/*
 * Static checks made before the download cache touches storage or the network. All three come down
 * to external storage reporting MEDIA_MOUNTED, so read-only or removed storage makes every one of
 * them false.
 */
package com.teldeto.bossjassmanak;

import android.os.Environment;

/**
 * When the download cache may use storage and the network. Cached files live on external
 * storage (AudioCacheService puts them in getExternalFilesDir), and no setting exists, so every
 * rule comes down to that storage being mounted.
 */
final class NetworkPolicy
{
	/**
	 * Never instantiated; only the static checks are used.
	 */
	private NetworkPolicy()
	{
	}

	/** External storage is mounted read-write, so cached files can be checked. */
	static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloading and deleting cached files is possible now. */
	static boolean isAllowed()
	{
		return isStorageAvailable();
	}

	/** Queued downloads are started again whenever downloading is allowed. */
	static boolean isAutoDownloadEnabled()
	{
		return isAllowed();
	}
}

/*
 * Holds the mutable cache state of one uri: whether it is downloaded, the cached file name, the
 * current status and a resume position. empty() gives a new record with status NONE, no file name
 * and position 0.
 */
package com.teldeto.bossjassmanak;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The cache record of one uri, kept by AudioCacheMap and stored by AudioCacheSaver.
 */
public class CacheItem
{
	/**
	 * Download and playback status of a uri. Stored and broadcast by name().
	 */
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	/** Name of the cached file in the cache directory (AudioCacheMap.getFilePath resolves it). */
	public @Nullable String fileName;
	public @NonNull Status status = Status.NONE;
	/** Playback resume position in ms. */
	public int progress;

	public static @NonNull CacheItem empty()
	{
		return new CacheItem();
	}
}

/*
 * Getters look items up without creating them. Every setter goes through obtain, so setting
 * anything on an unknown uri adds an entry. Item files are stored by name only and resolved
 * against the static directory on each read. setStatus reports changes to statusCallback. setPath
 * deletes a replaced file in the background and reports the result to deleteCallback. merge folds
 * a newer map in while holding both maps' locks.
 */
package com.teldeto.bossjassmanak;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The uri -> CacheItem map of one cache file. Items keep the names of their files, which live in
 * one cache directory. The screens' sync tasks and the saver services use the map beside the main
 * thread, so access is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteResultCallback
	{
		void onDeleteResult(@Nullable String uri, @Nullable String path, boolean result);
	}

	/**
	 * One shared instance with no delete callback.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/** Directory of the cached files, set by AudioCacheService.onCreate. */
	static @Nullable File directory;

	final @NonNull Map<String,CacheItem> items = new HashMap<>();
	/**
	 * Called from setStatus while the map's lock is held.
	 */
	@Nullable AudioCacheController.StatusListener statusCallback;
	@Nullable DeleteResultCallback deleteCallback;

	public AudioCacheMap(final @Nullable DeleteResultCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Items of the other (newer) map replace these, except an item without a file where this map
	 * has one for the uri.
	 */
	public synchronized void merge(final @NonNull AudioCacheMap other)
	{
		synchronized (other) {
			for (final Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
				// Example: other has uri A with a null fileName. If this map already holds A, its
				// item is kept; if not, other's item is added.
				if (entry.getValue().fileName != null || !items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized boolean isAvailable(final @Nullable String uri)
	{
		// True for any item, even one that has no file or is not downloaded.
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(final @Nullable String uri)
	{
		final CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	/**
	 * Takes a uri of the map or a file name (CacheItem.fileName). "" for a uri without a file.
	 */
	public synchronized @NonNull String getFilePath(final @Nullable String uri)
	{
		final CacheItem item = items.get(uri);
		// Example: an unknown "x.mp3" resolves to <directory>/x.mp3, while a known uri whose
		// fileName is null gives "".
		final String name = (item != null) ? item.fileName : uri;
		return (name != null && name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
	}

	public @NonNull String getDirectory()
	{
		// "" until the directory is set, so paths built before then are bare names.
		return (directory != null) ? directory.getPath() : "";
	}

	/**
	 * A new path in the cache directory for a download of the uri: hash of the uri, time and the
	 * uri's extension. The file is not created.
	 */
	public @NonNull String createTempPath(final @NonNull String uri)
	{
		final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// The millisecond part makes repeated downloads of one uri get different names. A uri
		// without an extension gets no dot: MimeTypeMap returns "" for it.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" +
			System.currentTimeMillis() + (extension.length() > 0 ? "." + extension : "")).getPath();
	}

	/**
	 * Points the uri at a file that is not downloaded yet. A different old file of the uri is
	 * deleted and the result goes to deleteCallback.
	 */
	public synchronized void setPath(final @NonNull String uri,
									 final @NonNull String path)
	{
		final CacheItem item = obtain(uri);
		// Only the last path segment is stored, and reads rebuild the path from getDirectory().
		final String name = new File(path).getName();
		if (item.fileName != null && !item.fileName.equals(name)) {
			final String oldPath = new File(getDirectory(), item.fileName).getPath();
			if (new File(oldPath).exists()) {
				// The delete runs on FileDeleteTask. deleteCallback is read when the result
				// arrives, not when the delete starts.
				new FileDeleteTask(success -> {
					if (deleteCallback != null)
						deleteCallback.onDeleteResult(uri, oldPath, success);
				}).execute(oldPath);
			}
		}
		item.fileName = name;
		// A new file starts as not downloaded, so isCached stays false until setDownloaded(uri,
		// true).
		item.downloaded = false;
	}

	public synchronized @NonNull CacheItem.Status getStatus(final @Nullable String uri)
	{
		final CacheItem item = items.get(uri);
		return (item != null) ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * Fires statusCallback when the status changes.
	 */
	public synchronized void setStatus(final @Nullable String uri,
									   final @NonNull CacheItem.Status status)
	{
		final CacheItem item = obtain(uri);
		// Setting the same status again fires nothing.
		if (item.status != status) {
			item.status = status;
			if (statusCallback != null)
				statusCallback.onStatusChanged(uri, status);
		}
	}

	public synchronized void setDownloaded(final @Nullable String uri,
										   final boolean downloaded)
	{
		obtain(uri).downloaded = downloaded;
	}

	/**
	 * The live item, or an empty one for an unknown uri.
	 */
	public synchronized @NonNull CacheItem getItem(final @Nullable String uri)
	{
		final CacheItem item = items.get(uri);
		// Unlike the setters, an unknown uri does not add an entry here.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized void setProgress(final @Nullable String uri,
										 final int progress)
	{
		obtain(uri).progress = progress;
	}

	/**
	 * Callers hold the map's lock. A null uri is a valid HashMap key, so it gets its own item too.
	 */
	private @NonNull CacheItem obtain(final @Nullable String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
}

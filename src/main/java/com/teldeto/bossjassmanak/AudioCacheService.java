/*
 * Keeps an in-memory map of cached audio downloads for one "current" cache file key, and persists
 * or restores that map by starting helper services: AudioCacheSaver, AudioCacheLoader,
 * FileDownloader and AudioCacheUpdater. The helpers answer through local broadcasts. onCreate
 * registers one receiver per helper; the receivers update cacheMap, adjust the in-flight download
 * bookkeeping, and re-announce results as AudioCache.* broadcasts. Clients reach the same
 * operations either through the binder or through intents routed by onStartCommand. A static
 * registry maps keys to maps, and each map is published there before a save is started. When the
 * last tracked download ends, a changed cache is saved and the foreground notification is removed.
 * onCreate must run before any other call because it sets localBroadcaster.
 */
package com.teldeto.bossjassmanak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.teldeto.bossjassmanak.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so bound clients call these methods directly while started
 * intents reach the same methods through onStartCommand.
 */
public class AudioCacheService extends Service
							   implements AudioCacheController
{
	/**
	 * Shared by every instance of the service and created on first registration. ConcurrentHashMap
	 * rejects null keys and values, which is why both null cases are filtered out before it is
	 * touched.
	 */
	private static @Nullable Map<String,AudioCacheMap> cacheMaps;

	@SuppressWarnings("WeakerAccess")
	public static void registerCache (final @Nullable String key,
									  final @Nullable AudioCacheMap cacheMap)
	{
		// A null or empty key is ignored, so the registry never holds an entry for "".
		if (key != null && key.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				// Passing a null map removes the key rather than storing null, because the
				// concurrent map cannot hold null values.
				if (cacheMap != null)
					cacheMaps.put(key, cacheMap);
				else
					cacheMaps.remove(key);
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static @Nullable AudioCacheMap getCacheMap (final @Nullable String key)
	{
		// Returns null for a null or empty key, or if nothing has been registered yet.
		return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
	}




	/**
	 * Key of the cache file that cacheMap belongs to. "" means no file has been chosen yet.
	 */
	private @NonNull String currentFile = "";
	/**
	 * When this is non-empty at the end of a save, that key is loaded. It is cleared whenever a
	 * load for the same key starts.
	 */
	private @NonNull String queuedFile = "";
	/**
	 * Stamped by statusCallback and after loads or merges. hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the key in savingFile.
	 */
	private long lastSaveTime;
	/**
	 * Receives each status change after it has been broadcast, when it is set.
	 */
	private @Nullable AudioCacheController.StatusListener listener;
	private @Nullable NotificationCompat.Builder notificationBuilder;
	private @Nullable NotificationManager notificationManager;
	/**
	 * Handed to every AudioCacheMap this service creates or adopts. It turns a delete result into
	 * a DELETED broadcast, or into an ERROR broadcast whose message names the path.
	 */
	@NonNull
	private AudioCacheMap.DeleteResultCallback deleteCallback =
			(final @Nullable String uri, final @Nullable String path, final boolean result) -> {
				if (result)
					broadcastDeleted(uri, path);
				else
					broadcastErrorMessage(uri,
						getString(R.string.unable_to_delete_file, path));
			};

	/**
	 * Built in the field initializer so a map exists even before onCreate. onCreate,
	 * setCurrentCache and the loader receiver may replace it.
	 */
	@NonNull AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	/**
	 * Every status change stamps lastChangeTime first, so any change marks the cache dirty for the
	 * next conditional save. It then broadcasts the change and forwards it to the listener.
	 */
	@NonNull
	private AudioCacheController.StatusListener statusCallback =
			(final @Nullable String uri, final @NonNull Status status) -> {
				lastChangeTime = System.currentTimeMillis();
				broadcastStatusChange(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			};
	/**
	 * Incremented once per download started by download(). It is decremented when a tracked
	 * download finishes, is cancelled or fails, and is clamped at 0. Reaching 0 saves the cache
	 * and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Lazily created set of URIs with downloads in flight. It is reset to null whenever it
	 * empties, so null means nothing is pending.
	 */
	private @Nullable
		Set<String> pendingUrls;

	/**
	 * Saves only when something changed since the last confirmed save. startSaver also skips an
	 * empty currentFile and a key that is already being saved.
	 */
	private void saveCurrentCache()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// For example, lastChangeTime 1000 and lastSaveTime 900 gives true. Equal times count as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	// Remembers that a cache file is missing so it is not merged again.
	private static void markNotFound(final @NonNull Context context,
									 final @Nullable String key)
	{
		// loadCache reads the "notfound_<key>" flag to skip future merge loads of this key.
		// apply() writes it asynchronously.
		if (key != null && key.length() > 0) {
			final SharedPreferences preferences =
				context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Sends a local broadcast with the default category. Like every broadcast helper here, it
	 * needs localBroadcaster, which is set in onCreate.
	 */
	final void broadcastDownloaded(final @Nullable String uri,
								   final @Nullable String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", uri);
		intent.putExtra("com.teldeto.bossjassmanak.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message. It is used when a save or plain load
	 * fails, or when a download fails without a message.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sent when a cache file cannot be deleted. The URI goes in FILE and the text in
	 * ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(final @Nullable String uri,
									 final @Nullable String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FILE", uri);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled saves and loads. The value passed is the cache file key, not a download
	 * URI.
	 */
	final void broadcastCancelled(final @Nullable String uri)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FILENAME", uri);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(final @Nullable String uri,
								final @Nullable String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", uri);
		intent.putExtra("com.teldeto.bossjassmanak.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloading(final @Nullable String uri,
									final @Nullable String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", uri);
		intent.putExtra("com.teldeto.bossjassmanak.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Announces that the map for the given cache file key has been loaded or merged in.
	 */
	final void broadcastLoaded(final @Nullable String key)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.FILENAME", key);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name, so receivers must map the string back to Status by
	 * name.
	 */
	final void broadcastStatusChange(final @Nullable String uri,
									 final @NonNull Status status)
	{
		final Intent intent = new Intent();
		intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bossjassmanak.extra.STATUS", status.name());
		intent.putExtra("com.teldeto.bossjassmanak.extra.FILE", uri);
		localBroadcaster.sendBroadcast(intent);
	}



	/**
	 * Each bind returns a new ServiceBinder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first, because every receiver registration below and every broadcast helper
		// uses it.
		localBroadcaster = LocalBroadcastManager.getInstance(AudioCacheService.this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Static directory shared by all AudioCacheMap instances. getExternalFilesDir can return
		// null when shared storage is unavailable.
		AudioCacheMap.directory = getExternalFilesDir(null);
		// Notification channels are required from Android O. The "audio_cache" id must match the
		// one used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Guarantees a real, writable map and attaches statusCallback so its changes mark the
		// cache dirty.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap(deleteCallback);
		cacheMap.statusCallback = statusCallback;
		// Each receiver is created and registered only if it is not already registered, so a
		// repeated onCreate cannot register twice.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.teldeto.bossjassmanak.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.teldeto.bossjassmanak.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.teldeto.bossjassmanak.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.teldeto.bossjassmanak.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.teldeto.bossjassmanak.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, intentFilter);
				// savingFile has no initializer. This sets it to "" so the service starts with no
				// save in progress; loadingFile is treated the same way below.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter intentFilter =
					new IntentFilter("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter intentFilter =
					new IntentFilter("com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Unregisters the receivers before saving. The SAVED broadcast for this final save therefore
	 * never reaches this instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a saver only if there are unsaved changes, so pending map changes are written
		// before the map is dropped.
		saveCurrentCache();
		if (cacheMap != null) {
			// The map may still sit in the static registry, so detaching the callbacks stops it
			// from calling back into a destroyed service.
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(final Intent intent,
							  final int flags, final int startId)
	{
		// Assumes a non-null intent that carries an action. START does nothing beyond getting the
		// service started.
		String action = intent.getAction();
		if (!action.equals("com.teldeto.bossjassmanak.AudioCache.action.START")) {
			if (action.equals("com.teldeto.bossjassmanak.AudioCache.action.SAVE_CACHE")) {
				String file = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				// When no FILENAME is given, saving falls back to the current cache file.
				if ((file == null || file.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
					file = currentFile;
				// With ONLY_IF_CHANGED set and nothing changed since the last save, no save is
				// started. Otherwise the save is unconditional.
				if (!intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges())
					saveFile(file);
			} else if (action.equals("com.teldeto.bossjassmanak.AudioCache.action.LOAD_CACHE")) {
				String file = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				if ((file == null || file.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
					file = currentFile;
				// Starts a plain load, without MERGE_AND_DELETE. Its LOADED result is accepted
				// only while the key is still currentFile.
				startLoader(file);
			} else if (action.equals("com.teldeto.bossjassmanak.AudioCache.action.SET_ITEM")) {
				// not handled
			} else if (action.equals("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD")) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", false);
				final PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT");
				// Forwards the DOWNLOAD extras as download() parameters. The return value is
				// dropped.
				download(uri, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("com.teldeto.bossjassmanak.AudioCache.action.DELETE")) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				deleteCache(uri);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Ignores an empty key and a key already loading. loadingFile is set before the loader starts,
	 * so repeated requests are skipped until the loader receiver clears it.
	 */
	final void startLoader(final @Nullable String key)
	{
		if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.teldeto.bossjassmanak.extra.FILENAME", key);
			loadingFile = key;
			startService(intent);
			if (key.equals(queuedFile))
				queuedFile = "";
		}
	}

	/**
	 * The saver intent carries only the key, so the map is published in the static registry under
	 * that key before the saver starts. savingFile blocks a second save of the same key until the
	 * saver reports back.
	 */
	private void startSaver(final @Nullable String key,
							final @Nullable AudioCacheMap cacheMap)
	{
		if (key != null && key.length() > 0 && cacheMap != null &&
			!key.equals(savingFile)) {
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(key, cacheMap);
			intent.putExtra("com.teldeto.bossjassmanak.extra.FILENAME", key);
			savingFile = key;
			// ContextCompat picks startForegroundService on Android O and later and plain
			// startService on earlier versions.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}



	/**
	 * If no map is registered for key, an empty map is registered and filled later by a plain
	 * load. Otherwise the registered map is adopted, its callbacks are rewired to this service
	 * and, when merge is true, the previous current map is merged into it. currentFile is switched
	 * in both cases.
	 */
	private void setCurrentCache(final @Nullable String key,
								 final boolean merge)
	{
		final AudioCacheMap map = getCacheMap(key);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusCallback = statusCallback;
			registerCache(key, cacheMap);
			startLoader(key);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusCallback = statusCallback;
			if (merge) {
				if (cacheMap != null && map != cacheMap)
					map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = key;
	}



	/**
	 * Ignores broadcasts for any key other than savingFile. All three outcomes clear savingFile
	 * and start a queued load, but only SAVED advances lastSaveTime and re-broadcasts AudioCache
	 * SAVED.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final @Nullable Context context,
							  final @Nullable Intent intent)
		{
			final String action = intent.getAction();
			if ("com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				if (key != null && key.equals(savingFile)) {
					// The save time is taken when this broadcast arrives, not when the saver wrote
					// the file.
					lastSaveTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.teldeto.bossjassmanak.extra.FILENAME", key);
					localBroadcaster.sendBroadcast(savedIntent);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				if (key != null && key.equals(savingFile)) {
					broadcastCancelled(key);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				if (key != null && key.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Key of the save in progress, or "" when none is running. It is set in startSaver.
	 */
	private @NonNull
		String savingFile;
	private AudioCacheSaverReceiver saverReceiver;



	/**
	 * Handles two kinds of load. MERGE_AND_DELETE loads come from loadCache and fold another
	 * file's map into the current one. Plain loads come from startLoader and finish switching to
	 * currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final @Nullable Context context,
							  final @Nullable Intent intent)
		{
			final String action = intent.getAction();
			if ("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				if (key != null && key.length() > 0) {
					final boolean mergeAndDelete =
						intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean backupHandled = false;
						// A merge needs a key other than currentFile, plus the map the loader
						// registered under that key. Without both, nothing is done and nothing is
						// broadcast.
						if (key.length() > 0 && !key.equals(currentFile)) {
							final AudioCacheMap map = getCacheMap(key);
							if (map != null) {
								if (map != null) {
									map.deleteCallback = deleteCallback;
									map.statusCallback = statusCallback;
									// The current map's entries are merged into the loaded map,
									// which then becomes the current map and is registered under
									// currentFile.
									if (map != cacheMap && cacheMap != null)
										map.merge(cacheMap);
									cacheMap = map;
									registerCache(currentFile, cacheMap);
								}
								// the merged file is no longer needed
								final File file = getFileStreamPath(key);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The callback ignores the result, so a failed delete goes
									// unreported.
									new FileDeleteTask(success -> {})
										.execute(path);
								}
								// Marking the key and removing its registry entry keeps later
								// loadCache calls from merging the same file again.
								markNotFound(AudioCacheService.this, key);
								if (key != null && key.length() > 0 && cacheMaps != null)
									cacheMaps.remove(key);
								backupHandled = true;
							}
						}
						if (backupHandled) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					} else if (key.equals(currentFile)) {
						setCurrentCache(key, true);
						if (key.equals(queuedFile))
							queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(key);
						loadingFile = "";
					}
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				if (key != null && key.equals(loadingFile)) {
					broadcastCancelled(key);
					loadingFile = "";
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				final boolean mergeAndDelete =
					intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.MERGE_AND_DELETE", false);
				// For merge loads a missing file is only remembered, so it is not retried. For the
				// load in progress an error is broadcast instead.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, key);
				} else if (key != null && key.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FILENAME");
				final boolean mergeAndDelete =
					intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without marking the key, so a later
				// loadCache retries them.
				if (!mergeAndDelete && key != null && key.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Key of the plain load in progress, or "" when none is running. Merge loads from loadCache
	 * never set it.
	 */
	private @NonNull
		String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;



	/**
	 * Receives the results of AudioCacheUpdater, which records downloads that belong to a cache
	 * file other than the current one. KEY holds the download URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final @Nullable Context context,
							  final @Nullable Intent intent)
		{
			final String action = intent.getAction();
			if ("com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.teldeto.bossjassmanak.extra.PATH");
					final boolean autoplay =
						intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", false);
					// A cancelled PendingIntent throws CanceledException, which is swallowed, so
					// autoplay is then simply skipped.
					if (autoplay) {
						final PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (final @Nullable PendingIntent.CanceledException e) {}
						}
					}
					// Only pending URIs affect the counter. For example, with activeDownloads at 1
					// the count drops to 0, which saves a changed cache and removes the
					// notification through stopForeground(true).
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;



	/**
	 * Receives FileDownloader broadcasts. AUDIO_CACHE_FILENAME is the currentFile recorded when
	 * the download started, so current is false once the service has switched cache files since
	 * then.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final @Nullable Context context,
							  final @Nullable Intent intent)
		{
			final String action = intent.getAction();
			final String key = intent.getStringExtra("com.teldeto.bossjassmanak.extra.AUDIO_CACHE_FILENAME");
			final boolean current =
				(key != null && key.equals(currentFile));
			if ("com.teldeto.bossjassmanak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
				(current || cacheMap.isAvailable(uri))) {
					final String path = intent.getStringExtra("com.teldeto.bossjassmanak.extra.TO_PATH");
					cacheMap.setStatus(uri, Status.DOWNLOADING);
					addPending(uri);
					broadcastDownloading(uri, path);
				}
			}
			if ("com.teldeto.bossjassmanak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				boolean tracked = false;
				if (uri != null && uri.length() > 0
				&& (current || cacheMap.isAvailable(uri))) {
					final String path = intent.getStringExtra("com.teldeto.bossjassmanak.extra.TO_PATH");
					// Marks the entry downloaded before setting the status. The status change then
					// stamps lastChangeTime, so the save triggered at zero downloads includes this
					// entry.
					cacheMap.setDownloaded(uri, true);
					cacheMap.setStatus(uri, Status.DOWNLOADED);
					final boolean autoplay =
						intent.getBooleanExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (final @Nullable PendingIntent.CanceledException e) {}
						}
					}
					// Computed before the URI is removed from pendingUrls, because removing it
					// first would make isPending false.
					tracked = current || isPending(uri);
					if (pendingUrls != null) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					broadcastDownloaded(uri, path);
					if (tracked) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				// Even when the current map was also updated above, a download tagged with another
				// cache file is passed to AudioCacheUpdater. The intent carries every original
				// extra plus the cache file key, the URI as KEY and the destination PATH.
				if (!current) {
					// a download for another cache file is recorded by the updater service
					final String path = intent.getStringExtra("com.teldeto.bossjassmanak.extra.TO_PATH");
					if (key != null && key.length() > 0 && uri != null && uri.length() > 0 &&
					path != null && path.length() > 0) {
						final Intent updaterIntent =
							new Intent("com.teldeto.bossjassmanak.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.teldeto.bossjassmanak.extra.AUDIO_CACHE_FILENAME", key);
						updaterIntent.putExtra("com.teldeto.bossjassmanak.extra.KEY", uri);
						updaterIntent.putExtra("com.teldeto.bossjassmanak.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.teldeto.bossjassmanak.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				if (uri != null && uri.length() > 0
				&& (current || cacheMap.isAvailable(uri))) {
					final long progress = intent.getLongExtra("com.teldeto.bossjassmanak.extra.PROGRESS_BYTES", 0),
							 total = intent.getLongExtra("com.teldeto.bossjassmanak.extra.TOTAL_BYTES", 0);
					final String outFile = intent.getStringExtra("com.teldeto.bossjassmanak.extra.TO_PATH");
					String name = "";
					if (outFile != null) {
						// Takes the file name after the last separator, trying '/' then '\'. For
						// example, "/data/a.mp3" gives "a.mp3", and a path with no separator is
						// used whole.
						int pos = outFile.lastIndexOf('/');
						if (pos < 0)
							pos = outFile.lastIndexOf('\\');
						if (pos >= 0) {
							name = outFile.substring(pos + 1);
						} else {
							name = outFile;
						}
					}
					final Notification notification =
						getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground in download(), so the foreground
					// notification is updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.teldeto.bossjassmanak.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				boolean tracked = false;
				if (uri != null && uri.length() > 0
				&& (current || cacheMap.isAvailable(uri))) {
					// The status is always set for an accepted URI. Pending and counter
					// bookkeeping happens only for tracked downloads.
					cacheMap.setStatus(uri, Status.CANCELLED);
					tracked = current || isPending(uri);
					if (tracked) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.teldeto.bossjassmanak.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.teldeto.bossjassmanak.extra.FROM_URI");
				boolean tracked = false;
				if (uri != null && uri.length() > 0
				&& (current || cacheMap.isAvailable(uri))) {
					cacheMap.setStatus(uri, Status.ERROR);
					final String message = intent.getStringExtra("com.teldeto.bossjassmanak.extra.ERROR_MESSAGE");
					// A non-empty downloader message is re-broadcast in the FILE extra. Otherwise
					// the generic error is sent.
					if (message != null && message.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.teldeto.bossjassmanak.extra.FILE", message);
						localBroadcaster.sendBroadcast(errorIntent);
					} else
						broadcastError();
					tracked = current || isPending(uri);
					if (tracked) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}





	/**
	 * Set in onCreate and used by every broadcast and registration in the service.
	 */
	LocalBroadcastManager localBroadcaster;
	private FileDownloaderReceiver downloaderReceiver;



	/**
	 * Built once and reused, so content text and progress set on it carry over to the next build
	 * unless they are overwritten. Ongoing and alert-once keep progress updates silent and
	 * non-dismissable.
	 */
	private @NonNull
	NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Set semantics mean a URI added twice, once by download() and once on DOWNLOADING, appears
	 * only once.
	 */
	private void addPending(final @Nullable String uri)
	{
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(uri);
	}

	final boolean isPending(final @Nullable String uri)
	{
		return (pendingUrls != null && uri != null &&
			pendingUrls.contains(uri));
	}



	/**
	 * key must be non-null. The same key is a no-op. With no current file yet, the key is adopted
	 * and the in-memory map is merged into it. Otherwise the current map is registered and saved
	 * unconditionally under its own key, then the switch happens without merging.
	 */
	@Override
	public void switchCache(final @Nullable String key)
	{
		if (key.length() > 0) {
			if (cacheMap != null) {
				if (key.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentCache(key, true);
					return;
				}
				registerCache(currentFile, cacheMap);
				saveFile(currentFile);
			}
			setCurrentCache(key, false);
		}
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public void loadCache(final @Nullable String key)
	{
		// key must be non-null. The loader is asked to merge the file's saved map into the current
		// one and delete the file. The AudioCacheLoaderReceiver finishes the merge.
		if (key.length() > 0) {
			boolean backupHandled = false;
			if (key.length() > 0) {
				final SharedPreferences preferences =
					getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					// A key flagged by markNotFound is skipped. Nothing in this class clears the
					// flag.
					if (preferences.getBoolean("notfound_" + key, false))
						backupHandled = true;
				}
			}
			if (!backupHandled && !key.equals(currentFile)) {
				final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.teldeto.bossjassmanak.extra.FILENAME", key);
				intent.putExtra("com.teldeto.bossjassmanak.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Unlike saveCurrentCache, this saves whether or not anything changed.
	 */
	private void saveFile(final @Nullable String key)
	{
		startSaver(key, cacheMap);
	}





	@Override
	public boolean enqueueDownload(final @Nullable String uri)
	{
		// Queues a plain download: no overwrite, no autoplay, no autoplay intent.
		return download(uri, false, false, null);
	}

	@Override
	public boolean download(final @Nullable String uri,
							final boolean overwrite,
							final boolean autoplay,
							final @Nullable PendingIntent autoplayIntent)
	{
		// A URI already in flight counts as accepted, so nothing is started twice.
		if (isPending(uri))
			return true;
		if (cacheMap != null && uri != null && uri.length() > 0) {
			// For example, with overwrite false, isCached true and the file present, the entry
			// goes to READY and ALREADY_IN_CACHE is sent without touching activeDownloads. If the
			// file is missing, the URI is downloaded again.
			if (!overwrite && cacheMap.isCached(uri)) {
				final String path = cacheMap.getFilePath(uri);
				final File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(uri, Status.READY);
					final Intent intent = new Intent();
					intent.setAction("com.teldeto.bossjassmanak.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", uri);
					intent.putExtra("com.teldeto.bossjassmanak.extra.TO_PATH", path);
					localBroadcaster.sendBroadcast(intent);
					return true;
				}
			}
			// When NetworkPolicy forbids downloading, false is returned and nothing changes.
			if (NetworkPolicy.isAllowed()) {
				final Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter is raised and the service put in the foreground before work starts.
				// Every tracked end event later lowers the counter and can call stopForeground.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(uri, Status.QUEUED);
				final File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				String path = cacheMap.createTempPath(uri);
				// TO_PATH is read back from the map after setPath, so the downloader writes to the
				// path now stored for this URI.
				cacheMap.setPath(uri, path);
				final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", uri);
				intent.putExtra("com.teldeto.bossjassmanak.extra.TO_PATH", cacheMap.getFilePath(uri));
				intent.putExtra("com.teldeto.bossjassmanak.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", autoplay);
				// Tags the download with the current cache file so the receiver can tell whether
				// the service has switched files by the time results arrive.
				intent.putExtra("com.teldeto.bossjassmanak.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.teldeto.bossjassmanak.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.teldeto.bossjassmanak.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				// Responses whose MIME type is text/html are listed as unacceptable to the
				// downloader.
				intent.putStringArrayListExtra("com.teldeto.bossjassmanak.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				addPending(uri);
				return true;
			}
		}
		return false;
	}

	@Override
	public void cancelDownload(final @Nullable String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0) {
			final Status status = cacheMap.getStatus(uri);
			// Only queued or downloading entries are cancelled. Status and counter changes wait
			// for FileDownloader's CANCELLED broadcast.
			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				final Intent intent = new Intent("com.teldeto.bossjassmanak.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", uri);
				intent.putExtra("com.teldeto.bossjassmanak.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.teldeto.bossjassmanak.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	@Override
	public boolean deleteCache(final @Nullable String uri)
	{
		// Also requires NetworkPolicy.isAllowed(). Returns true for any cached URI. An existing
		// file is deleted asynchronously and its entry is reset in the callback. A missing file
		// only resets the entry. An empty path changes nothing.
		if (cacheMap != null && uri != null && uri.length() > 0 &&
			NetworkPolicy.isAllowed()) {
			if (cacheMap.isCached(uri)) {
				final String path = cacheMap.getFilePath(uri);
				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(success -> {
							if (success) {
								cacheMap.setDownloaded(uri, false);
								cacheMap.setStatus(uri, Status.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri,
									getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
						return true;
					}
					cacheMap.setDownloaded(uri, false);
					cacheMap.setStatus(uri, Status.READY);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public @NonNull
	CacheItem getItem(final @Nullable String uri)
	{
		// These accessors delegate to cacheMap and fall back to an empty item, false or "" when
		// there is no map, as happens after onDestroy.
		return ((cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty());
	}

	@Override
	public boolean isAvailable(final @Nullable String uri)
	{
		return ((cacheMap != null) ? cacheMap.isAvailable(uri) : false);
	}

	@Override
	public boolean isCached(final @Nullable String uri)
	{
		return ((cacheMap != null) ? cacheMap.isCached(uri) : false);
	}

	@Override
	public @NonNull
	String getFilePath(final @Nullable String uri)
	{
		return ((cacheMap != null) ? cacheMap.getFilePath(uri) : "");
	}

	@Override
	public void setProgress(final @Nullable String uri,
							final int progress)
	{
		// The setters likewise do nothing when there is no map.
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}

	@Override
	public void setDownloaded(final @Nullable String uri,
							  final boolean downloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(uri, downloaded);
	}

	@Override
	public void setStatus(final @Nullable String uri,
						  final @Nullable Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}



}

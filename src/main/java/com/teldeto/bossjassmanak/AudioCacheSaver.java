/*
 * Runs as a foreground service because it is started with startForegroundService. The worker
 * thread fetches the map registered under the requested name and turns it into JSON while holding
 * the map's lock. The file is written after the lock is released. The notification built here is
 * also used by AudioCacheUpdater.
 */
package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * dir and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "com.teldeto.bossjassmanak.extra.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so each start goes to the foreground at once.
	 */
	@Override
	public int onStartCommand(final @Nullable Intent intent,
							  final int flags, final int startId)
	{
		// Every start goes to the foreground before the intent is queued, as
		// startForegroundService requires, so each queued request is covered.
		startForeground(R.id.audio_download_notification, notification(AudioCacheSaver.this));
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final @Nullable Intent intent)
	{
		if (intent == null)
			return;
		final String key = intent.getStringExtra(EXTRA + "FILENAME");
		// Null when nothing is registered under the key; the service then writes nothing and
		// broadcasts ERROR.
		final AudioCacheMap map = AudioCacheService.getCacheMap(key);
		boolean saved = false;
		if (map != null) {
			try {
				write(AudioCacheSaver.this, key, map);
				saved = true;
			} catch (final IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(saved ? "com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.SAVED"
			: "com.teldeto.bossjassmanak.AudioCacheSaver.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", key);
		LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcast);
	}

	/**
	 * The notification of the cache services on the channel AudioCacheService creates. It shares
	 * the download notification's id, which Android keeps while any of them is in the foreground.
	 */
	static @NonNull Notification notification(final @NonNull Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.build();
	}

	/**
	 * Writes the map as a JSON object from uri to item; AudioCacheLoader.read reads it back.
	 */
	static void write(final @NonNull Context context,
					  final @NonNull String fileName,
					  final @NonNull AudioCacheMap map) throws IOException, JSONException
	{
		final JSONObject json = new JSONObject();
		// Items are copied into JSON while the lock is held, so a concurrent setter cannot change
		// them mid-iteration; the slow file write happens after the lock is released.
		synchronized (map) {
			for (final Map.Entry<String,CacheItem> entry : map.items.entrySet()) {
				final CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
					.put("fileName", item.fileName)
					.put("downloaded", item.downloaded)
					.put("status", item.status.name())
					.put("progress", item.progress));
			}
		}
		// openFileOutput with MODE_PRIVATE truncates the file, so it is replaced whole.
		try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}

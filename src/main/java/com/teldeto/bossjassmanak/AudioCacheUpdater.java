/*
 * The worker thread uses the map registered under the file name when there is one, otherwise reads
 * the file, and starts an empty map when the file does not exist. It points the uri at the
 * downloaded file, marks it downloaded with status DOWNLOADED, and writes the map back. The
 * broadcast carries the uri, and after a successful write it also carries the path and the
 * autoplay request.
 */
package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, and broadcasts SAVED or ERROR. A map registered under that name is updated in
 * place, so a later save of it keeps the record.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.teldeto.bossjassmanak.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so each start goes to the foreground at once.
	 */
	@Override
	public int onStartCommand(final @Nullable Intent intent,
							  final int flags, final int startId)
	{
		// Uses the same notification and id as AudioCacheSaver.
		startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(AudioCacheUpdater.this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final @Nullable Intent intent)
	{
		// Intents with any other action are ignored and get no broadcast.
		if (intent == null || !"com.teldeto.bossjassmanak.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String uri = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		boolean saved = false;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					// A missing file means an empty map; any other read error skips ahead to the
					// ERROR broadcast.
					map = AudioCacheLoader.read(AudioCacheUpdater.this, fileName);
				} catch (final FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// setPath must come first because it resets downloaded to false; the next line sets it
			// back to true.
			map.setPath(uri, path);
			map.setDownloaded(uri, true);
			// On a registered map with a status listener, this can notify the screens.
			map.setStatus(uri, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(AudioCacheUpdater.this, fileName, map);
			saved = true;
		} catch (final IOException | JSONException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(saved ? "com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.SAVED"
			: "com.teldeto.bossjassmanak.AudioCacheUpdater.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", uri);
		// Autoplay details go out only on success; the PendingIntent is passed on as received.
		if (saved) {
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			broadcast.putExtra(EXTRA + "PATH", path);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcast);
	}
}

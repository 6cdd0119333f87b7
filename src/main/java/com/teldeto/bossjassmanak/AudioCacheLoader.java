/*
 * Each intent is handled in turn on the IntentService's worker thread. The named file is read and
 * parsed, and the map is registered only after a complete parse. Whatever the outcome, a local
 * broadcast follows with the file name and the request's MERGE_AND_DELETE flag, so the receiver
 * can decide what to do with the map.
 */
package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME from the app's files dir, registers its map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Extra-key prefix shared with the other cache services, so keys written by one are read by
	 * another.
	 */
	private static final String EXTRA = "com.teldeto.bossjassmanak.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final @Nullable Intent intent)
	{
		if (intent == null)
			return;
		final String key = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			// registerCache is reached only after read returns, so on any failure nothing is
			// registered.
			AudioCacheService.registerCache(key, read(AudioCacheLoader.this, key));
		} catch (final FileNotFoundException e) {
			// A file that was never saved is a separate outcome and is not logged.
			result = "FILE_NOT_FOUND";
		} catch (final IOException | JSONException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The outcome becomes the action's suffix, for example "….broadcast.FILE_NOT_FOUND".
		final Intent broadcast = new Intent("com.teldeto.bossjassmanak.AudioCacheLoader.broadcast." + result);
		// Receivers' filters must list CATEGORY_DEFAULT, because every category on an intent has
		// to appear in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", key);
		// Passed back unchanged from the request, defaulting to false.
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE",
			intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcast);
	}

	/**
	 * Reads a file written by AudioCacheSaver.write: a JSON object from uri to item.
	 */
	static @NonNull AudioCacheMap read(final @NonNull Context context,
									   final @NonNull String fileName) throws IOException, JSONException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			final byte[] buffer = new byte[8192];
			int count;
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two reads still decodes correctly.
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		}
		final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// A loaded map has no delete callback.
		final AudioCacheMap map = new AudioCacheMap(null);
		for (final Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			final String uri = uris.next();
			final JSONObject entry = json.getJSONObject(uri);
			final CacheItem item = new CacheItem();
			// write drops the key when fileName is null (JSONObject.put with null removes it), so
			// a missing key reads back as null.
			item.fileName = entry.optString("fileName", null);
			item.downloaded = entry.optBoolean("downloaded");
			// status is required: getString throws JSONException without it, which fails the whole
			// read.
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.progress = entry.optInt("progress");
			map.items.put(uri, item);
		}
		return map;
	}
}

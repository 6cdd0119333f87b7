/*
 * Handles each ringtone request on the IntentService worker thread. onHandleIntent reads the item,
 * the asset folder and the RingtoneManager type from the intent. setSound then picks the public
 * directory and MediaStore flag column, openTrack finds a source stream, and copy writes it into
 * the new media entry or file. Every request ends in exactly one local broadcast, so a receiver
 * only needs the two action strings.
 */
package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Adds a track to the MediaStore as a ringtone, notification or alarm sound in the public
 * Ringtones, Notifications or Alarms folder and makes it the default one (from Android 10 the
 * MediaStore writes the file, before that the service copies it there). The caller has already checked
 * storage, permissions and that the track is no live stream.
 */
public class SetRingtoneService extends IntentService
{
	private LocalBroadcastManager localBroadcaster;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set in onCreate, which runs before any intent is handled, so onHandleIntent always has
		// it.
		localBroadcaster = LocalBroadcastManager.getInstance(SetRingtoneService.this);
	}

	/**
	 * Runs on the worker thread and answers every request with RINGTONE_SET or ERROR.
	 */
	@Override
	protected void onHandleIntent(final @Nullable Intent intent)
	{
		// A restarted service can receive a null intent; then nothing is sent.
		if (intent == null)
			return;
		final AudioItem item =
			intent.getParcelableExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_ITEM");
		final String folder =
			intent.getStringExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_FOLDER");
		// The default 0 matches none of the three RingtoneManager types in setSound, so a missing
		// extra ends as ERROR.
		final int type =
			intent.getIntExtra("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_TYPE", 0);
		boolean set = false;
		try {
			// With no item, storage is never touched and the answer is ERROR.
			set = item != null && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			// RuntimeException covers a refused settings write or an unknown content provider.
			e.printStackTrace();
		}
		// The broadcast carries no extras; receivers learn only success or failure.
		final Intent broadcast = new Intent();
		broadcast.setAction(set ? "com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET"
			: "com.teldeto.bossjassmanak.SetRingtoneService.ERROR");
		// A receiver's filter must list CATEGORY_DEFAULT, since every category on the intent has
		// to be in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns false for an unknown type, a uri without a file name, a track with no source to copy
	 * from, or a MediaStore insert that gives no uri.
	 */
	private boolean setSound(final @NonNull AudioItem item,
							 final @Nullable String folder,
							 final int type) throws IOException
	{
		final String directory;
		final String column;
		// Each type maps to its public folder and to the MediaStore flag column that marks what
		// the entry is used for.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				return false;
		}
		// The file name is the uri's last segment, e.g. "tracks/bell.mp3" gives "bell.mp3"; it
		// names both the media entry and the copied file.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			return false;
		// The source is opened before any media entry or file is created, so a track with nothing
		// to read leaves nothing behind.
		final InputStream source = openTrack(item, folder);
		if (source == null)
			return false;
		final int dot = name.lastIndexOf('.');
		// The extension is lowercased for the lookup, e.g. "Bell.MP3" looks up "mp3"; a name
		// without a dot gets no type.
		final String mimeType = (dot >= 0) ? MimeTypeMap.getSingleton()
			.getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
		final ContentValues values = new ContentValues();
		// An absent or empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE,
			(item.title != null && item.title.length() > 0) ? item.title : name);
		// An unknown extension is stored with the generic audio type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		// E.g. TYPE_ALARM sets IS_ALARM to true and leaves the other two flags unset.
		values.put(column, true);
		final Uri soundUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store writes the file in the public folder itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// RELATIVE_PATH puts the entry in the chosen public folder, e.g. Ringtones, without
			// needing a file path.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (soundUri == null) {
				// Closed here because copy, which would close it, is never reached on this path.
				source.close();
				return false;
			}
			// openOutputStream may return null; copy turns that into an IOException, which
			// onHandleIntent reports as ERROR.
			copy(source, getContentResolver().openOutputStream(soundUri));
		} else {
			// Before Android 10, the file is written into external storage first and then
			// registered in the MediaStore by its DATA path.
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			final File file = new File(dir, name);
			// A file of the same name already in that folder is truncated and overwritten.
			copy(source, new FileOutputStream(file));
			final String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// getContentUriForPath picks the internal or external audio table from where the path
			// lies.
			soundUri = getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(path), values);
			if (soundUri == null)
				return false;
		}
		// Reached only once the bytes are written and the entry's uri is known.
		RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, soundUri);
		return true;
	}

	private static void copy(final @NonNull InputStream source,
							 final @Nullable OutputStream target) throws IOException
	{
		// try-with-resources closes both streams whether the copy ends normally or throws; a null
		// resource is skipped, so the null check below still runs.
		try (InputStream in = source; OutputStream out = target) {
			if (out == null)
				throw new IOException("No stream to write the sound to");
			// Copies in 8 KiB chunks until read returns -1 at the end of the stream.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
	}

	/**
	 * Opens the asset, else the file the cache has already downloaded, else the remote uri.
	 * Returns null when the track is none of these.
	 */
	private @Nullable InputStream openTrack(final @NonNull AudioItem item,
											final @Nullable String folder) throws IOException
	{
		// An asset is looked up under folder when one is given, e.g. folder "sounds" and uri
		// "bell.mp3" open "sounds/bell.mp3".
		if (item.isAsset())
			return getAssets().open((folder != null && folder.length() > 0) ?
				folder + "/" + item.uri : item.uri);
		// All three screens switch the cache service to "audio_cache.dat".
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		// A null map or an uncached uri falls through to the network.
		if (cacheMap != null && cacheMap.isCached(item.uri)) {
			final File cached = new File(cacheMap.getFilePath(item.uri));
			// If the record remains but its file is gone, the download below is tried next.
			if (cached.exists())
				return new FileInputStream(cached);
		}
		// A track that is neither an asset, cached nor downloadable has no source, and the method
		// returns null.
		if (item.isDownloadable()) {
			final HttpURLConnection connection =
				(HttpURLConnection)new URL(item.uri).openConnection();
			// getResponseCode sends the request; any status other than 200 becomes an IOException,
			// which onHandleIntent reports as ERROR.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
			// The caller's copy closes this stream.
			return connection.getInputStream();
		}
		return null;
	}
}

/*
 * Handles download requests one at a time on the IntentService worker thread, streaming an HTTP
 * body into a local file. It reports each stage as a local broadcast. CANCEL intents are handled
 * in onStartCommand on the main thread, which writes a uri's cancel time into cancelTimes at once.
 * The worker compares that time with each request's TIMESTAMP before the download and between
 * reads. Every broadcast built by result carries AUDIO_CACHE_FILENAME and FROM_URI copied from the
 * request, so receivers can tell which download it concerns.
 */
package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR to AudioCacheService. A failed or
 * cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.teldeto.bossjassmanak.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.teldeto.bossjassmanak.FileDownloader.broadcast.";
	/**
	 * Every extra key is this prefix plus a name, for example EXTRA + "FROM_URI". Senders and
	 * receivers must use the same full keys.
	 */
	private static final String EXTRA = "com.teldeto.bossjassmanak.extra.";

	/**
	 * uri -> TIMESTAMP of its latest CANCEL. Downloads of the uri requested up to then are
	 * cancelled, later ones are not.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcaster;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(FileDownloader.this);
	}

	/**
	 * CANCEL is recorded here at once, so the running download sees it between two reads. Its
	 * queued copy does nothing but lets the service stop once idle.
	 */
	@Override
	public int onStartCommand(final @Nullable Intent intent,
							  final int flags, final int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// A CANCEL without TIMESTAMP uses the current time, so it cancels every request of
			// that uri stamped up to now.
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final @Nullable Intent intent)
	{
		// The queued CANCEL copy ends here. Its work was already done in onStartCommand.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String path = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP counts as 0, so any recorded cancel of its uri cancels it.
		final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		final File file = new File(path);
		// Checked before any network access, so a request cancelled while still queued only
		// broadcasts CANCELLED.
		if (isCancelled(uri, timestamp)) {
			localBroadcaster.sendBroadcast(result(intent, "CANCELLED"));
			return;
		}
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			localBroadcaster.sendBroadcast(result(intent, "ERROR")
				.putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + path));
			return;
		}
		// DOWNLOADING goes out before the connection is opened, so receivers see it even when the
		// request then fails.
		localBroadcaster.sendBroadcast(result(intent, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", path));
		// opened becomes true just before the output file is created. Failures before that point,
		// such as a non-200 code or a refused type, never delete a file that was already there.
		boolean opened = false;
		boolean cancelled = false;
		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request and waits for the answer. Any code other than 200,
			// redirects included, becomes an ERROR.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + uri);
			// "text/html; charset=utf-8" is compared as "text/html"
			final String type = connection.getContentType();
			final ArrayList<String> refused =
				intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// "Audio/MPEG; charset=x" is compared as "audio/mpeg", so entries in the refused list
			// must be lower case to match.
			if (type != null && refused != null &&
				refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + " for " + uri);
			// getContentLength gives -1 when the server sends no length. It is passed on unchanged
			// as TOTAL_BYTES.
			final long total = connection.getContentLength();
			long bytes = 0;
			// Starting from 0 means the first chunk normally sends PROGRESS at once, because
			// elapsedRealtime counts from boot.
			long lastProgress = 0;
			opened = true;
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before the write, so the chunk read when the
					// cancel is noticed is never written.
					if (isCancelled(uri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					// at most four PROGRESS broadcasts a second
					final long now = SystemClock.elapsedRealtime();
					// With chunks arriving at 1000, 1100, 1260 and 1400 ms, PROGRESS goes out at
					// 1000 and 1260 only.
					if (now - lastProgress >= 250) {
						lastProgress = now;
						localBroadcaster.sendBroadcast(result(intent, "PROGRESS")
							.putExtra(EXTRA + "TO_PATH", path)
							.putExtra(EXTRA + "PROGRESS_BYTES", bytes)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
		} catch (final IOException e) {
			// Only the exception text travels on, as ERROR_MESSAGE.
			error = e.toString();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		if (cancelled || error != null) {
			// A partial or truncated file is removed for both cancel and error, so only a finished
			// download leaves a file.
			if (opened)
				file.delete();
			localBroadcaster.sendBroadcast(cancelled ? result(intent, "CANCELLED")
				: result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
		} else {
			// The autoplay flag and PendingIntent are passed through unchanged for the receiver to
			// act on.
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			localBroadcaster.sendBroadcast(result(intent, "DOWNLOADED")
				.putExtra(EXTRA + "TO_PATH", path)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
		}
	}

	/**
	 * Cancel recorded at 1000: a request stamped 900 or 1000 is cancelled, one stamped 1100 is
	 * not. A uri never cancelled never matches.
	 */
	private boolean isCancelled(final @NonNull String uri,
								final long timestamp)
	{
		final Long cancelTime = cancelTimes.get(uri);
		return cancelTime != null && timestamp <= cancelTime;
	}

	/**
	 * A broadcast of the given kind with the extras every result carries.
	 */
	private @NonNull Intent result(final @NonNull Intent request,
								   final @NonNull String kind)
	{
		// The action is BROADCAST plus the kind, for example "...broadcast.PROGRESS". Receivers
		// filter by these actions with the default category.
		final Intent intent = new Intent(BROADCAST + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		return intent;
	}
}

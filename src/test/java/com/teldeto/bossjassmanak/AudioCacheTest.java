/*
 * Tests AudioCacheService end to end. setUp starts a local HttpServer whose serve handler answers
 * with a track, a slow track, a 500 error or an HTML page. It also registers one local receiver
 * that records every cache and downloader broadcast into broadcasts, and binds the service through
 * ServiceHost. Each test drives the service through its binder or start intents, then waits with
 * host.waitFor until find or awaitStatus sees the expected broadcast or status. The release latch
 * holds back the rest of /slow.wav so a test can observe or cancel a download midway; tearDown
 * opens it before stopping the service and the server.
 */
package com.teldeto.bossjassmanak;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache through AudioCacheService's own binder and intents, with its helper services
 * run for real, against an HTTP server of the test's own on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of the cache service's action and broadcast names.
	 */
	private static final String CACHE = "com.teldeto.bossjassmanak.AudioCache.";
	private static final String DOWNLOADER = "com.teldeto.bossjassmanak.FileDownloader.";
	/**
	 * Prefix of every extra key the services read and write.
	 */
	private static final String EXTRA = "com.teldeto.bossjassmanak.extra.";
	/**
	 * Cache file names passed as FILENAME: one is saved and reloaded, the other two are the old
	 * and new files of the merge test.
	 */
	private static final String SAVED_FILE = "AudioCacheTest_saved.dat";
	private static final String OLD_FILE = "AudioCacheTest_old.dat";
	private static final String NEW_FILE = "AudioCacheTest_new.dat";
	/**
	 * Bytes of the served track; /slow.wav sends the first HEAD of them, then nothing more until
	 * release (the end of the test at the latest).
	 */
	private static final byte[] TRACK = new byte[3000];
	private static final int HEAD = 1000;

	static {
		// A fixed byte value, so assertArrayEquals can compare a downloaded file with TRACK
		// exactly.
		Arrays.fill(TRACK, (byte)7);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by recorder in arrival order and scanned by find and awaitStatus.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Counted down once, by a test or by tearDown; each /slow.wav response waits on it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Server handlers run on this pool, so a blocked /slow.wav response does not hold up other
	 * requests.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer server;
	/**
	 * volatile, because a server thread writes it and the test thread reads it.
	 */
	private volatile String acceptHeader;
	/**
	 * saveAndRestart replaces both to act as a new process.
	 */
	private ServiceHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Cached files go under getExternalFilesDir, so external storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device's clock counts from boot; Robolectric's starts at 100 ms, under FileDownloader's
		// 250 ms between PROGRESS broadcasts.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ServiceHost.newProcess();
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(executor);
		server.start();
		IntentFilter filter = new IntentFilter();
		// Broadcast actions are built as CACHE + "broadcast." + name.
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "LOADED", "SAVED",
				"STATUS_CHANGE"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addAction(DOWNLOADER + "broadcast.DOWNLOADED");
		filter.addAction(DOWNLOADER + "broadcast.ERROR");
		// The category is listed, so broadcasts that carry CATEGORY_DEFAULT still match this
		// filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		host = new ServiceHost();
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Lets a still-blocked /slow.wav handler finish instead of holding a pool thread.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Destroyed, the service drops its receivers, which outlive the test otherwise.
		app.stopService(new Intent(app, AudioCacheService.class));
		host.pump();
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		// try-with-resources closes the exchange, which also ends the early 500 response.
		try (HttpExchange request = exchange) {
			// Only the last request's header is kept.
			acceptHeader = request.getRequestHeaders().getFirst("Accept");
			String path = request.getRequestURI().getPath();
			if (path.equals("/error.wav")) {
				// A length of -1 sends the status with no body.
				request.sendResponseHeaders(500, -1);
				return;
			}
			boolean page = path.equals("/page.wav");
			byte[] body = page ? "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8) : TRACK;
			request.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			// A fixed length gives the client the total size, which the progress notification uses
			// as its maximum.
			request.sendResponseHeaders(200, body.length);
			OutputStream out = request.getResponseBody();
			// Flushes HEAD bytes and then blocks, so the partial file holds exactly 1000 bytes
			// while a test checks progress or cancels.
			if (path.equals("/slow.wav")) {
				out.write(body, 0, HEAD);
				out.flush();
				release.await(60, TimeUnit.SECONDS);
				out.write(body, HEAD, body.length - HEAD);
			} else {
				out.write(body);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** The first broadcast of the action whose FROM_URI (or FILENAME) is the key; null is any. */
	private Intent find(String action, String key) {
		for (Intent intent : broadcasts) {
			// Matching FROM_URI or FILENAME lets one helper serve both download broadcasts and
			// load or save broadcasts.
			if (intent.getAction().equals(action) && (key == null || key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
					|| key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action, String key) throws Exception {
		// Polls until the broadcast appears, then looks it up again to return it.
		host.waitFor(() -> find(action, key) != null);
		return find(action, key);
	}

	private Notification downloadNotification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
	}

	/** Downloads the uri through the binder and returns the file's path. */
	private String download(String uri) throws Exception {
		// true means the request was accepted; completion is the DOWNLOADED broadcast.
		assertTrue(cache.download(uri, false, false, null));
		return await(CACHE + "broadcast.DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH");
	}

	/** Saves the cache through SAVE_CACHE, then stands in for a new process: a new service, no registry. */
	private void saveAndRestart(String file) throws Exception {
		// SAVE_CACHE takes the target file as FILENAME, and SAVED carries that name back for
		// await.
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", file));
		await(CACHE + "broadcast.SAVED", file);
		app.stopService(new Intent(app, AudioCacheService.class));
		host.pump();
		AudioCacheService.registerCache(file, null);
		host = new ServiceHost();
		cache = host.service(AudioCacheService.class);
	}

	@Test
	public void downloadsATrackIntoTheCacheDirectoryWithAProgressNotification() throws Exception {
		String uri = url("/slow.wav");
		assertTrue(cache.download(uri, false, false, null));
		// Halfway, the notification shows the bytes so far out of the total, and the file's name.
		host.waitFor(() -> downloadNotification() != null
				&& downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == TRACK.length);
		// The maximum equals 3000 once Content-Length is known, while the server has so far sent
		// only HEAD bytes.
		Notification progress = downloadNotification();
		// Progress is above 0 but the download is not done, which shows the notification updates
		// midway.
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals(new File(cache.getFilePath(uri)).getName(),
				progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Lets the server send the remaining 2000 bytes.
		release.countDown();

		String path = await(CACHE + "broadcast.DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH");
		assertEquals(cache.getFilePath(uri), path);
		// Cached files sit directly in getExternalFilesDir(null).
		assertEquals(app.getExternalFilesDir(null), new File(path).getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
		// The downloader asks the server for audio content.
		assertEquals("audio/*", acceptHeader);
		// The notification goes with the last download.
		assertNull(downloadNotification());
	}

	@Test
	public void theSameUriAgainIsAlreadyInCache() throws Exception {
		String uri = url("/track.wav");
		String path = download(uri);

		// A second request for a uri that is already downloaded.
		assertTrue(cache.download(uri, false, false, null));
		// Nothing is downloaded again, and no download notification is left behind.
		assertNull(shadowOf(app).peekNextStartedService());
		// No download was started, so no notification appears.
		assertNull(downloadNotification());
		host.pump();
		Intent again = find(CACHE + "broadcast.ALREADY_IN_CACHE", uri);
		assertNotNull(again);
		// ALREADY_IN_CACHE reports the existing file's path.
		assertEquals(path, again.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(new File(path).exists());
	}

	@Test
	public void cancelsARunningDownloadAndDropsThePartialFile() throws Exception {
		String uri = url("/slow.wav");
		assertTrue(cache.download(uri, false, false, null));
		File partial = new File(cache.getFilePath(uri));
		// A length of exactly 1000 shows the first part is written and the server is now blocked.
		host.waitFor(() -> partial.length() == HEAD);

		// The cancel comes before the remaining bytes are released.
		cache.cancelDownload(uri);
		host.pump();
		// The next bytes arrive after the cancel.
		release.countDown();

		// CANCELLED arrives as a STATUS_CHANGE whose FILE is the uri.
		awaitStatus(uri, CacheItem.Status.CANCELLED);
		// The partial file is deleted, not kept for a later resume.
		assertFalse(partial.exists());
		assertFalse(cache.isCached(uri));
		assertNull(find(CACHE + "broadcast.DOWNLOADED", uri));
		assertNull(downloadNotification());
	}

	@Test
	public void deletesADownloadedTrack() throws Exception {
		String uri = url("/track.wav");
		String path = download(uri);

		// The request is accepted at once; DELETED then carries the path of the removed file.
		assertTrue(cache.deleteCache(uri));
		assertEquals(path, await(CACHE + "broadcast.DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aServerErrorGivesError() throws Exception {
		String uri = url("/error.wav");
		assertTrue(cache.download(uri, false, false, null));

		// Matched with any key, since this test causes only one error.
		await(CACHE + "broadcast.ERROR", null);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
		assertFalse(cache.isCached(uri));
		// The 500 response leaves no file behind.
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertNull(downloadNotification());
	}

	@Test
	public void aSavedCacheIsLoadedByANewServiceInstance() throws Exception {
		String uri = url("/track.wav");
		String path = download(uri);

		// The new service starts with no entries until switchCache loads the saved file.
		saveAndRestart(SAVED_FILE);
		cache.switchCache(SAVED_FILE);
		await(CACHE + "broadcast.LOADED", SAVED_FILE);
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
		// The path is the same after the save and the reload.
		assertEquals(path, cache.getFilePath(uri));
	}

	@Test
	public void switchCacheAndLoadCacheMergeAnOldCacheFileOnce() throws Exception {
		String uri = url("/track.wav");
		String path = download(uri);
		saveAndRestart(OLD_FILE);
		File oldFile = app.getFileStreamPath(OLD_FILE);
		// Kept so the same old file can be written back later.
		byte[] oldBytes = Files.readAllBytes(oldFile.toPath());

		// As a screen does on connecting. Before the old file arrives, the new cache holds a
		// record of the track without a file (a play status): the record with the file is kept.
		cache.switchCache(NEW_FILE);
		// A play status creates a record for the uri with no file before the old file's records
		// are merged in.
		cache.setStatus(uri, CacheItem.Status.STOPPED);
		cache.loadCache(OLD_FILE);
		await(CACHE + "broadcast.LOADED", OLD_FILE);
		assertTrue(cache.isCached(uri));
		// The merged record with the file wins over the play-status record.
		assertEquals(path, cache.getFilePath(uri));
		// The old file is deleted once it has been merged.
		host.waitFor(() -> !oldFile.exists());

		// A copy of the old file that turns up again is not merged a second time.
		cache.setDownloaded(uri, false);
		// The track was marked not downloaded just before, so a second merge would show as
		// isCached turning true again.
		Files.write(oldFile.toPath(), oldBytes);
		cache.loadCache(OLD_FILE);
		// No loading service is started for an old file that was already merged.
		assertNull(shadowOf(app).peekNextStartedService());
		host.pump();
		assertFalse(cache.isCached(uri));
		// The copy stays on disk, untouched.
		assertTrue(oldFile.exists());
	}

	@Test
	public void fileDownloaderRefusesAPageAndReplacesAFileOnlyWithOverwrite() throws Exception {
		// A page served in place of the track (text/html, which AudioCacheService refuses) is an
		// error, and nothing is kept.
		String page = url("/page.wav");
		assertTrue(cache.download(page, false, false, null));
		// The HTML response ends in ERROR status rather than a DOWNLOADED broadcast.
		awaitStatus(page, CacheItem.Status.ERROR);
		assertFalse(new File(cache.getFilePath(page)).exists());

		String uri = url("/track.wav");
		File file = new File(app.getExternalFilesDir(null), "kept.wav");
		Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		// FileDownloader is started directly, without OVERWRITE, on a path where a file already
		// exists.
		app.startService(new Intent(app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", file.getPath()));
		await(DOWNLOADER + "broadcast.ERROR", uri);
		// The existing content is unchanged after the refusal.
		assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		app.startService(new Intent(app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", file.getPath())
				.putExtra(EXTRA + "OVERWRITE", true));
		await(DOWNLOADER + "broadcast.DOWNLOADED", uri);
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
	}

	private void awaitStatus(String uri, CacheItem.Status status) throws Exception {
		// Matches a STATUS_CHANGE whose FILE is the uri and whose STATUS is the enum constant's
		// name().
		host.waitFor(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(CACHE + "broadcast.STATUS_CHANGE")
				&& uri.equals(intent.getStringExtra(EXTRA + "FILE"))
				&& status.name().equals(intent.getStringExtra(EXTRA + "STATUS"))));
	}
}

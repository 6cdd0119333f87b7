/*
 * Checks that each screen's cache-sync task, which runs once the screen has bound
 * AudioCacheService, corrects cache records whose files changed outside the app. For each screen
 * type, check downloads a file from the local StreamServer, deletes it, and marks the live stream
 * as streaming. It then restarts the screen so that it binds again and the sync runs: the record
 * must lose its cached flag and the stream must read STOPPED. The file is then written back, and
 * one more restart must set the flag again. setUp and tearDown start and stop the server and both
 * services around the test.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import streamserver.StreamServer;

import static org.junit.Assert.assertTrue;

/**
 * The screens bind the download cache when they start and run their cache-sync task once it is
 * connected: the task brings the cache's records in line with their files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {

	private static final String STREAM = "http://localhost:8765/stream";

	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception {
		// The port matches the localhost URLs that the downloads fetch from.
		server = StreamServer.start(8765);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceHost.newProcess();
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		// Destroyed, the services drop their receivers, which outlive the test otherwise.
		app.stopService(new Intent(app, AudioCacheService.class));
		app.stopService(new Intent(app, AudioService.class));
		// The pump lets both stop requests run the services' destruction before the server goes
		// down.
		host.pump();
		server.stop();
	}

	@Test
	public void eachScreensSyncBringsTheDownloadedFlagInLineWithTheFile() throws Exception {
		// One cache instance serves all three checks, so each screen's sync also meets the records
		// that earlier checks left.
		AudioCacheService cache = host.service(AudioCacheService.class);
		check(host, cache, Audio370182.class, "http://localhost:8765/files/morning_walk.wav");
		check(host, cache, Audio370191.class, "http://localhost:8765/files/evening_breeze.wav");
		check(host, cache, Audio370199.class, "http://localhost:8765/files/night_drive.wav");
	}

	private static void check(ServiceHost host, AudioCacheService cache, Class<? extends Activity> type, String uri)
			throws Exception {
		ActivityController<? extends Activity> screen = host.launch(type);
		// The download must be accepted into the queue, and the wait then holds until the file is
		// in the cache.
		assertTrue(cache.enqueueDownload(uri));
		host.waitFor(() -> cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		// The bytes are kept so the same file can be written back later.
		byte[] bytes = Files.readAllBytes(file.toPath());

		// The file is gone behind the app's back: the record is no longer marked downloaded. The
		// live stream is marked as streaming, but the player is not playing it: it is stopped.
		assertTrue(file.delete());
		// Nothing plays the stream, so this STREAMING record is stale and the sync must turn it
		// into STOPPED.
		cache.setStatus(STREAM, CacheItem.Status.STREAMING);
		restart(host, screen);
		host.waitFor(() -> !cache.isCached(uri) && cache.getItem(STREAM).status == CacheItem.Status.STOPPED);

		// The file is back while the record's status still says DOWNLOADED: the flag is set again.
		Files.write(file.toPath(), bytes);
		restart(host, screen);
		host.waitFor(() -> cache.isCached(uri));
		// The screen is torn down, so the next check runs with only its own screen.
		screen.pause().stop().destroy();
	}

	/** The screen goes to the background and comes back: it binds the cache again. */
	private static void restart(ServiceHost host, ActivityController<? extends Activity> screen) {
		screen.pause().stop();
		// The pump lets the pause and stop work finish before the screen comes back.
		host.pump();
		// restart() runs onRestart and onStart, as Android does.
		screen.restart().resume();
	}
}

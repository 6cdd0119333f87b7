/*
 * Checks the rules the managers and screens rely on: Playlist's cursor and shuffle order,
 * PlaylistLoader's JSON round trip and failure reporting, the manager's age limit on load, and
 * what a failed expansion leaves on screen. It reuses PlaylistManagerTest's file name, broadcast
 * recorder, server starter and saved list. list(n) builds plain lists in index order. walk records
 * the cursor index after each step, so order rules are checked as index sequences.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import streamserver.StreamServer;

import static com.teldeto.bossjassmanak.PlaylistManagerTest.EXPANDED;
import static com.teldeto.bossjassmanak.PlaylistManagerTest.FILE;
import static com.teldeto.bossjassmanak.PlaylistManagerTest.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of Playlist, PlaylistLoader and PlaylistExpander that the managers and screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaylistTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	/**
	 * Set only by the test that launches a screen; tearDown checks each of these for null.
	 */
	private ActivityController<Audio370199> screen;
	private StreamServer server;
	private HttpServer notFound;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new process and a receiver filling events.
		PlaylistManagerTest.recordManagerBroadcasts(app, events);
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		if (server != null) {
			server.stop();
		}
		if (notFound != null) {
			notFound.stop(0);
		}
	}

	@Test
	public void shuffledOrderIsFollowedOncePerRoundAndKeepsTheCurrentItem() {
		// Eight tracks with the cursor on index 5. shuffle must leave the cursor on that same
		// item.
		Playlist list = list(8);
		list.setCurrentIndex(5);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		assertEquals(5, list.getCurrentIndex());
		// Eight MANUAL nexts visit every index once and end back on 5, the item the round started
		// from.
		List<Integer> round = walk(list, 8, true);
		assertEquals(5, (int)round.get(7));
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted(round));
		// Previous goes back along the same order.
		List<Integer> back = walk(list, 7, false);
		Collections.reverse(back);
		assertEquals(round.subList(0, 7), back);

		// The screens switch a loaded or expanded list to SHUFFLE by setting the field; it is then
		// played in a shuffled order too (by chance in index order once in 5040 tries, so three
		// lists are tried).
		boolean shuffled = false;
		// Starting at cursor 0, index order would be 1..7 and then 0, so any other sequence shows
		// shuffling. Three unshuffled tries in a row by chance are about one in 1.3 * 10^11.
		for (int n = 0; n < 3 && !shuffled; n++) {
			Playlist loaded = list(8);
			loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			List<Integer> order = walk(loaded, 8, true);
			assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted(order));
			shuffled = !order.equals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 0));
		}
		assertTrue(shuffled);
	}

	@Test
	public void loaderKeepsEverythingOnARoundTripAndTellsMissingFromDamaged() throws Exception {
		// Every field the file must keep is moved off its default: extra tags on item 2, both
		// modes, a shuffled order and a cursor.
		Playlist list = list(4);
		list.getItem(2).artist = "Artist";
		list.getItem(2).album = "Album";
		list.getItem(2).year = "1999";
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		list.setCurrentIndex(2);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list);
		saver.save(app, FILE);
		Playlist.PlaylistLoader loader = PlaylistManagerTest.load(app);
		Playlist copy = loader.getPlaylist(app);

		// The save time written by save must come back unchanged, not be reset by the load.
		assertEquals(saver.saveTime, loader.saveTime);
		assertTrue(System.currentTimeMillis() - loader.saveTime < 60000);
		assertEquals(list.id, copy.id);
		// The copy is expected to have asset folder Audio370199, the first segment of the path
		// list sets.
		assertEquals("Audio370199", copy.assetFolder);
		for (int i = 0; i < 4; i++) {
			AudioItem a = list.getItem(i);
			AudioItem b = copy.getItem(i);
			assertEquals(Arrays.asList(a.uri, a.title, a.description, a.artist, a.album, a.year, a.type),
					Arrays.asList(b.uri, b.title, b.description, b.artist, b.album, b.year, b.type));
		}
		assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
		assertEquals(2, copy.getCurrentIndex());
		// The copy must keep the shuffled order, not reshuffle on load, so both walk the same way.
		assertTrue(copy.hasSameOrder(list));
		assertEquals(walk(list, 4, true), walk(copy, 4, true));

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			// A missing file must raise FileNotFoundException and leave the loader marked as
			// failed.
			missing.load(app, "none.json");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(missing.hasFailed());
		}
		// Empty text, truncated JSON, non-JSON and an item typed VIDEO are each expected to fail.
		// The expected error is an IOException other than FileNotFoundException, so a damaged file
		// is told apart from a missing one.
		for (String damaged : new String[] {"", "{\"saveTime\": 1, \"items\": [", "not json",
				"{\"saveTime\": 1, \"items\": [{\"uri\": \"a\", \"type\": \"VIDEO\"}]}"}) {
			Files.write(app.getFileStreamPath(FILE).toPath(), damaged.getBytes(StandardCharsets.UTF_8));
			Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
			try {
				reader.load(app, FILE);
				fail(damaged);
			} catch (FileNotFoundException e) {
				fail(damaged);
			} catch (IOException e) {
				assertTrue(reader.hasFailed());
				// A failed load must not hand out a partly read list.
				assertNull(reader.getPlaylist(app));
			}
		}
	}

	@Test
	public void managerLoadsFilesUpToTheMaxAgeOnly() throws Exception {
		ServiceHost host = new ServiceHost();
		// An explicit 24-hour limit: a file up to that age loads, and an older one is reported
		// STALE.
		Intent load = new Intent(Audio370199_PlaylistManager.ACTION_LOAD, null, app, Audio370199_PlaylistManager.class)
				.putExtra(Audio370199_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio370199_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * HOUR);
		long now = System.currentTimeMillis();
		assertEquals("PLAYLIST_LOADED", load(host, load, now - 23 * HOUR));
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(host, load, now - 25 * HOUR));
		// A save time one hour in the future is treated as stale too, not as fresh.
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(host, load, now + HOUR));
		// The download-then-play path loads with no age limit.
		assertEquals("PLAYLIST_LOADED", load(host, Audio370199_PlaylistManager.createLoadIntent(app, FILE), now - 2400 * HOUR));
	}

	@Test
	public void playlistThatCannotBeFetchedEndsInErrorExpandingAndKeepsTheList() throws Exception {
		server = PlaylistManagerTest.startServer();
		ServiceHost host = new ServiceHost();
		// The first launch expands and saves against the real server. That server is then replaced
		// by one answering 404 on the same port, so the refresh's fetch fails.
		screen = host.launch(Audio370199.class);
		host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		server.stop();
		server = null;
		notFound = serveNotFound();

		events.clear();
		Activity activity = screen.get();
		MenuItem refresh = PlaylistManagerTest.menu(activity).findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		host.waitFor(() -> !events.isEmpty());
		// Only the error is broadcast: nothing is expanded and nothing is saved.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events);
		assertFalse(refresh.isActionViewExpanded());
		// The failed refresh leaves the rows of the earlier expansion on screen.
		assertEquals(EXPANDED, PlaylistManagerTest.rows(activity));
	}

	/** A server on the stream server's port that answers 404 to everything. */
	private static HttpServer serveNotFound() throws Exception {
		// Retries the bind every 200 ms for up to two minutes, like startServer, because the
		// stopped server's port may not be free at once.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
				server.createContext("/", exchange -> {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				});
				server.start();
				return server;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** Saves a list with that save time and returns the manager's answer to the load request. */
	private String load(ServiceHost host, Intent load, long saveTime) throws Exception {
		// Each call rewrites the file with the chosen save time. Only the first broadcast of the
		// load is returned.
		PlaylistManagerTest.writeSaved(app, PlaylistManagerTest.savedList(), saveTime);
		events.clear();
		app.startService(load);
		host.waitFor(() -> !events.isEmpty());
		return events.get(0);
	}

	/** Tracks t0..t(n-1), remote except the first, in index order. */
	private static Playlist list(int n) {
		String[] files = new String[n];
		String[] titles = new String[n];
		String[] descriptions = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			// Only index 0 is an asset. The others are URLs on port 8765; list itself never
			// fetches them.
			files[i] = i == 0 ? "intro.wav" : "http://localhost:8765/files/t" + i + ".wav";
			titles[i] = "t" + i;
			descriptions[i] = "d" + i;
			types[i] = i == 0 ? "asset" : "remote";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "name")
				.addTracks(files, titles, descriptions, types);
		expander.path = "Audio370199/playlist_837411_702461_370199";
		return expander.build();
	}

	/** The indexes the cursor moves to in steps moves forward or back. */
	private static List<Integer> walk(Playlist list, int steps, boolean forward) {
		List<Integer> indexes = new ArrayList<>();
		for (int k = 0; k < steps; k++) {
			if (forward) {
				// MANUAL is the advance type the tests use for a user's next.
				list.next(Playlist.AdvanceType.MANUAL);
			} else {
				list.previous();
			}
			indexes.add(list.getCurrentIndex());
		}
		return indexes;
	}

	private static List<Integer> sorted(List<Integer> indexes) {
		List<Integer> copy = new ArrayList<>(indexes);
		// A null comparator sorts the integers in natural order, so sorted(round) equals 0..n-1
		// only if every index came once.
		copy.sort(null);
		return copy;
	}
}

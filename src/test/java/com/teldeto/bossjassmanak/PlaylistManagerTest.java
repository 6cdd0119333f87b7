/*
 * Drives the playlist managers through real screens under Robolectric and checks three things:
 * what the managers broadcast, which rows the screen shows, and what ends up in the saved JSON
 * file. setUp records every Audio370199 manager broadcast into events and starts the server on
 * port 8765 that remote tracks point at. Each test launches screens through ServiceHost and calls
 * waitFor until a broadcast such as PLAYLIST_SAVED arrives before it asserts. Screens opened with
 * launch are kept in screens so tearDown can stop them, and close ends one early and waits for the
 * save its stop asks for. PlaylistTest reuses the static helpers.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the playlist managers as the screens start them: load, expand and save on Audio370199
 * (the screen with an entry to expand), the saved modes, and prev/next while another list plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaylistManagerTest {

	/**
	 * Name of the file in the app's private files directory that the tests write with writeSaved
	 * and read back with PlaylistLoader.
	 */
	static final String FILE = "Audio370199_playlist.json";
	/**
	 * recordManagerBroadcasts strips this prefix from each action, so PREFIX + "PLAYLIST_SAVED" is
	 * recorded as just "PLAYLIST_SAVED".
	 */
	static final String PREFIX = "com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.";
	/**
	 * One hour in milliseconds (60 * 60 * 1000). Save times are set relative to now in multiples
	 * of it, e.g. now - 25 * HOUR for a file the screen must treat as stale.
	 */
	static final long HOUR = 3600000L;
	/** The resource list of Audio370199 with its mix entry replaced by the three tracks of mix.m3u. */
	static final List<String> EXPANDED = Arrays.asList("Intro", "Night Drive", "Live Radio", "Midnight",
			"City Lights", "Last Train");

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last clear, in arrival order. Tests clear it right before the
	 * step whose broadcasts they compare as an exact list.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Every screen still started. tearDown stops each one, and close removes the ones it has
	 * already ended.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private ServiceHost host;
	private StreamServer server;

	@Before
	public void setUp() throws Exception {
		// The receiver is registered before anything starts, so no broadcast of this test is
		// missed.
		recordManagerBroadcasts(app, events);
		// Expansion fetches from localhost:8765, so the server must be up before any screen
		// launches.
		server = startServer();
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		// Stopped screens no longer listen to the managers' broadcasts of later tests.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Frees port 8765; otherwise the next test's startServer would spin on BindException until
		// its deadline.
		server.stop();
	}

	@Test
	public void staleMissingOrDamagedFileIsExpandedAndSaved() throws Exception {
		File file = app.getFileStreamPath(FILE);
		// Each pass sets up one way the load can fail and expects that status in the
		// PLAYLIST_NOT_LOADED broadcast.
		for (String status : new String[] {"STALE", "NOT_FOUND", "ERROR_LOADING"}) {
			if (status.equals("STALE")) {
				// Saved 25 hours ago, beyond the age the screen accepts, so the load must report
				// STALE rather than show the saved titles.
				writeSaved(app, savedList(), System.currentTimeMillis() - 25 * HOUR);
			} else if (status.equals("NOT_FOUND")) {
				// The previous pass left a saved file, so delete must return true. With no file
				// the load reports NOT_FOUND.
				assertTrue(file.delete());
			} else {
				// Truncated JSON: the items array never closes, so parsing fails and the status is
				// ERROR_LOADING.
				Files.write(file.toPath(), "{\"saveTime\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
			}
			// Cleared before launch so the exact-list check below sees only this launch's
			// broadcasts.
			events.clear();
			ActivityController<Audio370199> screen = launch(Audio370199.class);
			host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
			// A failed load is followed by expansion and then a save, in that order; any extra or
			// missing broadcast fails the comparison.
			assertEquals(status, Arrays.asList("PLAYLIST_NOT_LOADED " + status, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
			assertEquals(EXPANDED, rows(screen.get()));
			Playlist.PlaylistLoader saved = load(app);
			assertEquals(EXPANDED, titles(saved.getPlaylist(app)));
			// A save time under a minute old shows that the file was rewritten by this save, not
			// left as the 25-hour-old, missing or damaged one.
			assertTrue(System.currentTimeMillis() - saved.saveTime < 60000);
			// close waits for the onStop save, so that save cannot land after the next pass has
			// prepared the file.
			close(screen);
		}
	}

	@Test
	public void freshFileIsShownWithoutExpandingAndSavedOnStop() throws Exception {
		// One hour old is inside the accepted age, so the saved list is shown as it is.
		writeSaved(app, savedList(), System.currentTimeMillis() - HOUR);
		ActivityController<Audio370199> screen = launch(Audio370199.class);
		host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		// No PLAYLIST_EXPANDED: a fresh file skips expansion. The rows keep the saved titles,
		// which differ from EXPANDED.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
		assertEquals(Arrays.asList("Saved Intro", "Saved Drive"), rows(screen.get()));

		// A change after the load reaches the file when the screen stops.
		screen.get().findViewById(R.id.indicator_shuffle).performClick();
		close(screen);
		// The shuffle turned on after the load reaches the file only through the save that close
		// waits for.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, load(app).getPlaylist(app).shuffleMode);
	}

	@Test
	public void refreshExpandsAgainWithTheProgressRunning() throws Exception {
		ActivityController<Audio370199> screen = launch(Audio370199.class);
		// Waits for the launch's own load and save, so those broadcasts cannot mix with the
		// refresh's.
		host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		MenuItem refresh = menu(screen.get()).findItem(R.id.refresh);
		// The expanded action view is the progress shown during a refresh; it must be collapsed
		// while idle.
		assertFalse(refresh.isActionViewExpanded());

		events.clear();
		screen.get().onOptionsItemSelected(refresh);
		// The progress shows as soon as the item is selected, before the expansion finishes.
		assertTrue(refresh.isActionViewExpanded());
		host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		// When the save arrives the progress is collapsed again.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(EXPANDED, rows(screen.get()));
	}

	@Test
	public void modesChosenOnAScreenAreShownAgainAfterRecreation() throws Exception {
		ActivityController<Audio370199> screen = launch(Audio370199.class);
		host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		// One tap turns shuffle on. The two repeat taps end at ALL_TRACKS, which the assertions
		// below check.
		screen.get().findViewById(R.id.indicator_shuffle).performClick();
		screen.get().findViewById(R.id.indicator_repeat).performClick();
		screen.get().findViewById(R.id.indicator_repeat).performClick();

		events.clear();
		// recreate builds a new activity instance. Its modes can only come from the saved file or
		// the service, hence the wait for PLAYLIST_LOADED.
		screen.recreate();
		host.waitFor(() -> events.contains("PLAYLIST_LOADED"));
		Activity recreated = screen.get();
		ImageView play = recreated.findViewById(R.id.play);
		ImageView shuffle = recreated.findViewById(R.id.indicator_shuffle);
		ImageView repeat = recreated.findViewById(R.id.indicator_repeat);
		// An active indicator is expected to share the play button's tint, so equal colour filters
		// show both modes as on.
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		Menu menu = menu(recreated);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// The service must carry the same modes as the screen, not only the screen's widgets.
		AudioService service = host.service(AudioService.class);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void prevAndNextMoveTheListCursorWhileAnotherListPlays() throws Exception {
		// Every media source reports a 60000 ms duration and no preparation delay, so the player
		// can prepare and start playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity other = launch(Audio370182.class).get();
		((RecyclerView)other.findViewById(R.id.recycler)).getChildAt(2).performClick();
		AudioService service = host.service(AudioService.class);
		host.waitFor(service::isPlaying);

		Activity screen = launch(Audio370199.class).get();
		// From index 0: next gives 1, next gives 2, prev gives 1, so this list's cursor ends on
		// EXPANDED[1], "Night Drive".
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.prev).performClick();
		// Runs the queued work so the three taps are handled before the playing list is checked.
		host.pump();
		// The other list plays on where it was.
		assertEquals("Morning Walk", service.getCurrentItem().title);
		// The playing list's cursor stays at the clicked row 2 despite the taps on the other
		// screen.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		// Play starts this list at its moved cursor.
		screen.findViewById(R.id.play).performClick();
		// Only play on this screen switches the service to this list, starting at the cursor the
		// taps moved.
		host.waitFor(() -> service.isPlaying() && "Night Drive".equals(service.getCurrentItem().title));
	}

	/** An expand request handled after a cancel is reported once, as cancelled. */
	@Test
	public void expandAfterACancelReportsOnlyTheCancel() throws Exception {
		List<String> errors = new ArrayList<>();
		// Listens to the Audio370182 manager's error broadcasts and records their status extra.
		// The default category is included as in recordManagerBroadcasts.
		IntentFilter filter = new IntentFilter(Audio370182_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra(Audio370182_PlaylistManager.EXTRA_STATUS));
			}
		}, filter);
		// The manager works on a static current playlist. It is set here so the expand has a list,
		// and cleared after the run so later tests do not see it.
		Audio370182_PlaylistManager.setCurrentPlaylist(savedList());
		// The service is built directly rather than started, so this thread can call its handlers
		// in a chosen order.
		Audio370182_PlaylistManager manager = Robolectric.buildService(Audio370182_PlaylistManager.class).create().get();
		// The cancel arrives through onStartCommand before the expand reaches onHandleIntent, the
		// order this test is about.
		manager.onStartCommand(new Intent(Audio370182_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(new Intent(Audio370182_PlaylistManager.ACTION_EXPAND));
		// Delivers the queued local broadcasts to the receiver above.
		ShadowLooper.idleMainLooper();
		Audio370182_PlaylistManager.setCurrentPlaylist(null);
		// Exactly one error, CANCELLED_EXPANDING; a second report for the expand would add an
		// entry.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio370182_PlaylistManager.getStatus(manager));
	}

	private <T extends Activity> ActivityController<T> launch(Class<T> type) throws Exception {
		// Recorded so tearDown stops it even if the test fails before closing it.
		ActivityController<T> screen = host.launch(type);
		screens.add(screen);
		return screen;
	}

	/** Stops the screen and waits for the save its onStop asks for. */
	private void close(ActivityController<?> screen) throws Exception {
		events.clear();
		// Pause then stop, the order a real screen goes through. The stop is what asks for the
		// save.
		screen.pause().stop();
		host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		// Destroyed only after the save has been broadcast. It is removed so tearDown does not
		// stop it a second time.
		screen.destroy();
		screens.remove(screen);
	}

	/** Starts the stream server stand-in, waiting while another test run on this machine holds the port. */
	static StreamServer startServer() throws Exception {
		// Gives up two minutes from now.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				// Port 8765 is the one the remote track URLs name, so no other port will do.
				return StreamServer.start(8765);
			} catch (BindException e) {
				// Retries every 200 ms until the deadline, then rethrows the last BindException.
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Records Audio370199_PlaylistManager's broadcasts as "NAME" or "NAME STATUS", in a new process,
	 * so screens that earlier tests left started do not hear this test's broadcasts.
	 */
	static void recordManagerBroadcasts(Context context, final List<String> events) throws Exception {
		ServiceHost.newProcess();
		IntentFilter filter = new IntentFilter();
		// ERROR is included so a failed expansion is recorded, e.g. "ERROR ERROR_EXPANDING".
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + name);
		}
		// An IntentFilter only matches an intent whose categories it all contains, so broadcasts
		// sent with CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.STATUS");
				// For example, PREFIX + "PLAYLIST_NOT_LOADED" with status STALE is recorded as
				// "PLAYLIST_NOT_LOADED STALE"; a broadcast without the status extra gives the bare
				// name.
				events.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	/** A saved list of Audio370199 that differs from what expansion gives. */
	static Playlist savedList() {
		// Two tracks: an asset and a remote file on port 8765. Their titles never match EXPANDED,
		// so the rows show whether the saved list or an expansion is on screen.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio370199.class.getName(), null)
				.addTracks(new String[] {"intro.wav", "http://localhost:8765/files/night_drive.wav"},
						new String[] {"Saved Intro", "Saved Drive"}, new String[] {"", ""},
						new String[] {"asset", "remote"});
		expander.path = "Audio370199/playlist_837411_702461_370199";
		return expander.build();
	}

	/** Saves the list as the manager does, then sets the file's save time (field "saveTime"). */
	static void writeSaved(Context context, Playlist list, long saveTime) throws Exception {
		// Writes through the real save so the format matches, then rewrites only saveTime so a
		// test can choose the file's age.
		new Playlist.PlaylistLoader(list).save(context, FILE);
		File file = context.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("saveTime", saveTime);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Playlist.PlaylistLoader load(Context context) throws Exception {
		// load throws on a missing or damaged file, so callers get a loader only for a readable
		// one.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, FILE);
		return loader;
	}

	static List<String> titles(Playlist list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			titles.add(list.getItem(i).title);
		}
		return titles;
	}

	/** The titles of the rows on screen. */
	static List<String> rows(Activity screen) {
		// Lets updates posted after the broadcast reach the adapter and layout. Only laid-out
		// children are read, so this counts on all rows fitting the w360dp-h800dp screen set in
		// @Config.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			// Each row view is expected to be a TextView holding the title.
			rows.add(((TextView)recycler.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	static Menu menu(Activity screen) {
		// The screen's options items live on its Toolbar, so they are read from there rather than
		// from the activity's menu.
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
	}
}

/*
 * Drives the shuffle and repeat controls, share and go-to-current-track on launched screens, and
 * checks what each choice leaves behind: the toast, the mode stored in the screens' shared
 * preferences, and the indicator's icon and colour. Every test launches through launch, which
 * keeps the controller in screen for tearDown and, for Audio370199, waits for the PLAYLIST_SAVED
 * broadcast. A ServiceHost made per test runs the audio service that playing and sharing rely on.
 * check treats the play button's colour filter as the active colour.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' own controls: the shuffle and repeat indicators and menu, share and go to current
 * track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenControlsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screens store their modes in; check reads the stored mode
	 * names from it.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("com.teldeto.bossjassmanak.AudioActivity",
			Context.MODE_PRIVATE);
	/**
	 * Filled by PlaylistManagerTest.recordManagerBroadcasts; launch polls it for "PLAYLIST_SAVED".
	 */
	private final List<String> events = new ArrayList<>();
	private ServiceHost host;
	/**
	 * Set by launch. tearDown assumes every test launched a screen: with this still null it
	 * throws.
	 */
	private ActivityController<?> screen;

	@Before
	public void setUp() throws Exception {
		PlaylistManagerTest.recordManagerBroadcasts(app, events);
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		// Takes the screen down through pause, stop and destroy, in the order Android would.
		screen.pause().stop().destroy();
	}

	@Test
	public void indicatorsSwitchShuffleAndCycleRepeat() throws Exception {
		Activity activity = launch(Audio370191.class);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);

		// Shuffle toggles on each click, so two clicks bring it back to SEQUENTIAL.
		shuffle.performClick();
		check(activity, "Shuffle is on", "PLAYLIST_MODE", "SHUFFLE", shuffle, R.drawable.ic_shuffle_black_24dp, true);
		shuffle.performClick();
		check(activity, "Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL", shuffle, R.drawable.ic_shuffle_black_24dp, false);
		// Repeat cycles on each click: the first click gives ONE_TRACK, the second ALL_TRACKS and
		// the third OFF. All and off share one icon and differ only in colour.
		repeat.performClick();
		check(activity, "Repeating the current song", "REPEAT_MODE", "ONE_TRACK", repeat, R.drawable.ic_repeat_one_black_24dp, true);
		repeat.performClick();
		check(activity, "Repeating all songs", "REPEAT_MODE", "ALL_TRACKS", repeat, R.drawable.ic_repeat_black_24dp, true);
		repeat.performClick();
		check(activity, "Repeat is off", "REPEAT_MODE", "OFF", repeat, R.drawable.ic_repeat_black_24dp, false);
	}

	@Test
	public void menuSetsShuffleAndRepeatAndChecksTheChoice() throws Exception {
		Activity activity = launch(Audio370191.class);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// Each round picks one shuffle item and one repeat item, and stored[n] and repeatIcons[n]
		// hold what round n must leave. For example, round 1 picks off and all, so PLAYLIST_MODE
		// is SEQUENTIAL, REPEAT_MODE is ALL_TRACKS and the plain repeat icon shows, active.
		int[][] choices = {
				{R.id.shuffle_mode_on, R.id.repeat_mode_single}, {R.id.shuffle_mode_off, R.id.repeat_mode_all},
				{R.id.shuffle_mode_on, R.id.repeat_mode_off}};
		String[][] stored = {{"SHUFFLE", "ONE_TRACK"}, {"SEQUENTIAL", "ALL_TRACKS"}, {"SHUFFLE", "OFF"}};
		int[] repeatIcons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
				R.drawable.ic_repeat_black_24dp};
		for (int n = 0; n < choices.length; n++) {
			for (int id : choices[n]) {
				// The menu is fetched again for each pick, so every item comes from the screen's
				// current menu.
				activity.onOptionsItemSelected(PlaylistManagerTest.menu(activity).findItem(id));
			}
			check(activity, null, "PLAYLIST_MODE", stored[n][0], shuffle, R.drawable.ic_shuffle_black_24dp,
					stored[n][0].equals("SHUFFLE"));
			check(activity, null, "REPEAT_MODE", stored[n][1], repeat, repeatIcons[n], !stored[n][1].equals("OFF"));
			// Rebuilding the menu and running the looper lets the screen mark its choices anew;
			// the rebuilt menu must show both items of the round as checked.
			activity.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			Menu menu = PlaylistManagerTest.menu(activity);
			for (int id : choices[n]) {
				assertTrue(menu.findItem(id).isChecked());
			}
		}
		// Choices made from the menu show no toast, unlike the indicator clicks.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void shareSendsTheTrackTextFromTheMenuAndARowMenu() throws Exception {
		// The saved list is changed and written before the launch, so Audio370199 opens with these
		// tags on row 1.
		Playlist saved = PlaylistManagerTest.savedList();
		AudioItem drive = saved.getItem(1);
		drive.title = "Night Drive";
		drive.artist = "The Drivers";
		drive.album = "Roads";
		drive.year = "1999";
		PlaylistManagerTest.writeSaved(app, saved, System.currentTimeMillis());
		Activity activity = launch(Audio370199.class);
		// Expected at the end of the texts shared for row 1's track.
		String link = "http://localhost:8765/files/night_drive.wav";

		// Nothing plays: the list's current track.
		activity.onOptionsItemSelected(PlaylistManagerTest.menu(activity).findItem(R.id.share));
		assertEquals("Listening to Saved Intro", sharedText(activity));
		// The row menu: title, artist, album, year and link.
		activity.onContextItemSelected(rowMenuItem(activity, 1, 4));
		assertEquals("Listening to Night Drive (The Drivers, Roads, 1999) " + link, sharedText(activity));
		// While a track plays: the player's now-playing text and the link.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// The row click above starts playback through the service, with every source reported as a
		// 60-second track with no preparation delay. The menu share is tried only once the service
		// is prepared.
		AudioService service = host.service(AudioService.class);
		host.waitFor(service::isPrepared);
		activity.onOptionsItemSelected(PlaylistManagerTest.menu(activity).findItem(R.id.share));
		assertEquals("Listening to Night Drive " + link, sharedText(activity));
	}

	/** With a track of this list playing the item brings its row into view; with none it says so. */
	@Test
	@Config(qualifiers = "w360dp-h300dp")
	public void goToCurrentTrackShowsThePlayingRowOrSaysNothingPlays() throws Exception {
		// Every source plays as a 75-second track, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		Activity activity = launch(Audio370182.class);
		MenuItem goTo = PlaylistManagerTest.menu(activity).findItem(R.id.goto_current_track);
		// Nothing plays yet, so the item only shows its toast.
		activity.onOptionsItemSelected(goTo);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		RecyclerView list = activity.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager)list.getLayoutManager();
		// This test's short screen (h300dp) shows fewer than four rows. Row 3 must be scrolled to
		// before it can be clicked, and it can be scrolled out of view afterwards.
		list.scrollToPosition(3);
		ShadowLooper.idleMainLooper();
		rows.findViewByPosition(3).performClick();
		host.waitFor(() -> host.service(AudioService.class).isPlaying());
		list.scrollToPosition(0);
		ShadowLooper.idleMainLooper();
		// Row 3 is now out of view, so go-to has to move the list to satisfy the check below.
		assertTrue(rows.findLastVisibleItemPosition() < 3);

		// Clears the earlier toast, so the count below sees only what go-to shows.
		ShadowToast.reset();
		activity.onOptionsItemSelected(goTo);
		ShadowLooper.idleMainLooper();
		// Row 3 lies within the visible range, and go-to showed no toast.
		assertTrue(rows.findFirstVisibleItemPosition() <= 3 && rows.findLastVisibleItemPosition() >= 3);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Stores the controller for tearDown. For Audio370199 it also waits until the recorded
	 * broadcasts include PLAYLIST_SAVED before the test goes on.
	 */
	private Activity launch(Class<? extends Activity> type) throws Exception {
		screen = host.launch(type);
		if (type == Audio370199.class) {
			host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
		}
		return screen.get();
	}

	/** A choice shows its toast (none for null), is stored and changes its indicator. */
	private void check(Activity activity, String toast, String key, String mode, ImageView indicator, int icon,
			boolean active) {
		if (toast != null) {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(mode, prefs.getString(key, null));
		// getCreatedFromResId names the drawable resource the indicator shows. This is the only
		// way here to tell the repeat-one icon from the plain one.
		assertEquals(icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		ImageView play = activity.findViewById(R.id.play);
		// An active indicator takes the same colour filter as the play button; an inactive one has
		// a different filter.
		if (active) {
			assertEquals(play.getColorFilter(), indicator.getColorFilter());
		} else {
			assertNotEquals(play.getColorFilter(), indicator.getColorFilter());
		}
	}

	/** The item of a row's long-press menu in the given group (4 = share). */
	private static MenuItem rowMenuItem(Activity activity, int row, int group) {
		View view = ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row);
		// Fills an internal ContextMenuBuilder by calling the row's context-menu listener
		// directly, as a long press would. Returns the first item of the group; a row without one
		// fails the test.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no item in group " + group);
	}

	/** The text of the SEND intent the screen started last. */
	private static String sharedText(Activity activity) {
		// getNextStartedActivity takes the intent off the recorded queue, so each call sees the
		// next share. A chooser is unwrapped to the SEND intent it carries.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}

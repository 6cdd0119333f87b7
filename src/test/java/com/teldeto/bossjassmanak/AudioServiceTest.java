/*
 * Drives AudioService through real screens under Robolectric and checks its rules: what plays
 * after a track ends under each repeat and shuffle mode, which screen gets its broadcasts, its
 * notification while playing, and a PLAY that names a playlist the service does not hold. Each
 * test launches screens through its ServiceHost, taps rows, buttons or menu items, then waits on
 * the service's state before asserting. finishTrack moves the shadow main looper forward by the
 * time left in the track, so a test steps from track to track without real waiting. Each step
 * waits for the service to settle, so later assertions see the state the previous action left.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules AudioService plays by: what follows the end of a track, whose screen its broadcasts
 * reach, its notification, and a PLAY for a playlist it does not hold. Every track lasts 75 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioServiceTest {

	private ServiceHost host;

	@Before
	public void setUp() {
		// Every data source reports a 75000 ms duration and no preparation delay, so a track is
		// ready at once and finishTrack knows exactly how long it has left.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		host = new ServiceHost();
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() throws Exception {
		// In this screen's list, row 0 is Sunrise, 1 Birdsong, 2 Morning Walk and 3 Morning Radio,
		// as the plays below rely on.
		Audio370182 screen = host.launch(Audio370182.class).get();
		// OFF: the list plays on to its last track and stops there.
		play(screen, 2, "Morning Walk");
		// Morning Walk is row 2, so its end starts row 3, the last row; the end of that one leaves
		// the service stopped and the play button shown again.
		assertEquals("Morning Radio", finishTrack());
		assertEquals(null, finishTrack());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		// Under repeat one, the same title starts after each ending, here twice in a row.
		play(screen, 1, "Birdsong");
		assertEquals("Birdsong", finishTrack());
		assertEquals("Birdsong", finishTrack());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Under repeat all, the end of the last row wraps round to row 0.
		play(screen, 3, "Morning Radio");
		assertEquals("Sunrise", finishTrack());
	}

	@Test
	public void shuffledListPlaysEveryTrackOnceBeforeRepeatOffStops() throws Exception {
		Audio370182 screen = host.launch(Audio370182.class).get();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		play(screen, 0, "Sunrise");
		// With four rows, the round that starts at Sunrise yields four titles, all different,
		// before repeat off stops the service.
		List<String> played = playToTheEnd("Sunrise");
		assertEquals(4, played.size());
		assertEquals(4, new HashSet<>(played).size());

		// A track picked with next or previous starts a new round.
		play(screen, 0, "Sunrise");
		finishTrack();
		// Next is clicked right after a round's first track has ended; skipped() returns the title
		// it lands on, and the new round from there must still hold four different titles.
		screen.findViewById(R.id.next).performClick();
		assertEquals(4, new HashSet<>(playToTheEnd(skipped())).size());
		play(screen, 0, "Sunrise");
		finishTrack();
		screen.findViewById(R.id.prev).performClick();
		assertEquals(4, new HashSet<>(playToTheEnd(skipped())).size());

		// Replays under repeat one do not count towards the round, and repeat all starts a new round
		// at each wrap: with repeat off again, the round that began at the wrap plays to its end.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		play(screen, 0, "Sunrise");
		assertEquals("Sunrise", finishTrack());
		assertEquals("Sunrise", finishTrack());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// The replays do not count, so four endings run through the rest of Sunrise's round and
		// past its wrap; the service must then be playing Sunrise again.
		for (int i = 0; i < 4; i++) {
			finishTrack();
		}
		assertEquals("Sunrise", service().getNowPlayingText());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		assertEquals(4, new HashSet<>(playToTheEnd("Sunrise")).size());
	}

	@Test
	public void broadcastsReachOnlyTheScreenWhosePlaylistPlays() throws Exception {
		// Setting this URL as a data source throws, so choosing Evening Breeze fails inside the
		// service.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/evening_breeze.wav"), new IOException("no route"));
		Activity other = host.launch(Audio370182.class).get();
		Activity screen = host.launch(Audio370191.class).get();
		play(screen, 1, "Lullaby");
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> service().isPaused());
		// The pause makes the time blink on the playing screen: half a second later it is hidden.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// Row 2 of this screen is Evening Breeze, whose failure must be shown here only.
		row(screen, 2).performClick();
		host.waitFor(() -> "Unable to play Evening Breeze".equals(text(screen, R.id.track_title)));

		// The other screen got none of the play, pause or error broadcasts, so it still shows its
		// idle defaults.
		assertEquals("No track", text(other, R.id.track_title));
		assertEquals("0:00", text(other, R.id.time_total));
		assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void notificationWhilePlayingOpensTheScreenAndGoesOnStop() throws Exception {
		Audio370182 screen = host.launch(Audio370182.class).get();
		NotificationManager notifications = (NotificationManager)screen.getSystemService(Context.NOTIFICATION_SERVICE);
		play(screen, 1, "Birdsong");
		// One notification is posted while a track plays, and its content intent must open the
		// playing screen.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio370182.class.getName(), open.getComponent().getClassName());
		// -1 asks for no track on launch, and fromNotification marks where the screen was opened
		// from.
		assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Opened from the notification, the screen shows the track that plays on.
		Activity opened = Robolectric.buildActivity(Audio370182.class, open).setup().get();
		host.waitFor(() -> "Birdsong".equals(text(opened, R.id.track_title)));
		assertEquals(View.VISIBLE, opened.findViewById(R.id.pause).getVisibility());
		// Opening the screen must not restart or change the track that plays.
		assertEquals("Birdsong", service().getNowPlayingText());

		// Stopping the service also takes the notification away.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.waitFor(() -> service().isStopped());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void playForAnotherPlaylistLoadsItAndPlaysItsTrack() throws Exception {
		// Port 8765 matches the localhost URLs that the playlists use.
		StreamServer server = StreamServer.start(8765);
		try {
			Context app = RuntimeEnvironment.getApplication();
			// Audio370199 expands its list and saves it as Audio370199_playlist.json.
			Activity mixScreen = host.launch(Audio370199.class).get();
			// The saved file is the one the load intent names, so PLAY must not fire before it
			// exists.
			host.waitFor(() -> new File(app.getFilesDir(), "Audio370199_playlist.json").exists());
			Activity screen = host.launch(Audio370182.class).get();
			// Sunrise plays from another playlist, so the service holds a playlist other than the
			// one PLAY names.
			play(screen, 0, "Sunrise");

			// The PLAY that AudioCacheService fires after a download of the mix's track 4.
			Intent load = Audio370199_PlaylistManager.createLoadIntent(app, "Audio370199_playlist.json");
			// The service gets the track index, the id of the playlist it should hold, and a
			// PendingIntent that loads that playlist from the saved file.
			app.startService(new Intent("com.teldeto.bossjassmanak.audio.action.PLAY", null, app, AudioService.class)
					.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", 4)
					.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_ID", Audio370199.class.getName())
					.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
			// Index 4 of the loaded mix is City Lights: the service switches to that playlist and
			// plays it, and the mix screen, whose playlist now plays, shows the title.
			host.waitFor(() -> service().isPlaying() && "City Lights".equals(service().getNowPlayingText()));
			assertEquals(Audio370199.class.getName(), service().getPlaylist().id);
			host.waitFor(() -> "City Lights".equals(text(mixScreen, R.id.track_title)));
		} finally {
			// Stopping in finally keeps a failed wait from leaving port 8765 bound for the next
			// test.
			server.stop();
		}
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	/**
	 * Taps the row, then waits until the service plays the given title, which also checks which
	 * title belongs to that row.
	 */
	private void play(Activity screen, int index, String title) throws Exception {
		row(screen, index).performClick();
		host.waitFor(() -> service().isPlaying() && title.equals(service().getNowPlayingText()));
	}

	/** Runs the current track to its end: the title that starts next, or null once stopped. */
	private String finishTrack() throws Exception {
		// Advances the main looper by the time left, so the track reaches its completion: at 3000
		// ms into a 75000 ms track it idles 72000 ms.
		ShadowLooper.idleMainLooper(service().getDuration() - service().getCurrentPosition(), TimeUnit.MILLISECONDS);
		// Settled once the service has stopped, or a track has just started and is under a second
		// in; a title read then is the one chosen after the ending.
		host.waitFor(() -> service().isStopped() || (service().isPlaying() && service().getCurrentPosition() < 1000));
		return service().isPlaying() ? service().getNowPlayingText() : null;
	}

	/** The title the service plays after a next or previous click. */
	private String skipped() throws Exception {
		String from = service().getNowPlayingText();
		// Waits for a title change and not just for playing, since the service is already playing
		// when the click lands.
		host.waitFor(() -> service().isPlaying() && !from.equals(service().getNowPlayingText()));
		return service().getNowPlayingText();
	}

	/** The titles played from the current one until the service stops. */
	private List<String> playToTheEnd(String first) throws Exception {
		List<String> played = new ArrayList<>();
		// The cap of ten keeps a repeat mode that never stops from looping forever; a full round
		// of four stays well under it.
		for (String title = first; title != null && played.size() < 10; title = finishTrack()) {
			played.add(title);
		}
		return played;
	}

	private static View row(Activity screen, int index) {
		// getChildAt indexes the rows laid out on screen, so the index equals the list position
		// only while the list shows from its top.
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
}

/*
 * Plays tracks the way a user does, by tapping rows, buttons, the seek bar and menu items on the
 * real screens, and checks both AudioService's state and what the screen shows. Each test launches
 * a screen through ServiceHost, acts on it, and waits on the service with waitPlaying or
 * host.waitFor before reading views, since the service answers the screen asynchronously.
 * Robolectric's shadow MediaPlayer reports 75 s for every track, which fixes the total time shown
 * as 1:15 and the seek bar's range of 75000. The shadow main looper is advanced by hand to move
 * playback time and the pause blink forward.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playback jobs, each done from a screen as a user does it, with AudioService running for real
 * and Robolectric's MediaPlayer giving every track 75 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaybackTest {

	private ServiceHost host;

	@Before
	public void setUp() {
		// Each source reports 75000 ms and no preparation delay; one test later raises the delay
		// to catch a track while it is being prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		host = new ServiceHost();
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		// Row 1 of this screen's list is Birdsong.
		row(screen, 1).performClick();
		waitPlaying("Birdsong");
		assertPlayingShown(screen, "Birdsong");
	}

	@Test
	public void playButtonPlaysTheCurrentTrack() throws Exception {
		Activity screen = host.launch(Audio370191.class).get();
		// With no track chosen, play starts the screen's current track, Dusk, which is row 0 of
		// its list.
		screen.findViewById(R.id.play).performClick();
		waitPlaying("Dusk");
		assertPlayingShown(screen, "Dusk");
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		row(screen, 0).performClick();
		waitPlaying("Sunrise");
		// Three seconds of play give a nonzero position, so the resume can be checked against it.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> service().isPaused());
		int pausedAt = service().getCurrentPosition();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// The paused time blinks every 500 ms, hidden, shown, then hidden again over three
		// half-second steps, while the position stays where it paused.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		assertEquals(pausedAt, service().getCurrentPosition());

		screen.findViewById(R.id.play).performClick();
		waitPlaying("Sunrise");
		// At least pausedAt, since play goes on from the paused position and not from 0.
		assertTrue(service().getCurrentPosition() >= pausedAt);
		assertPlayingShown(screen, "Sunrise");
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// Once playing again, the time stays shown instead of blinking.
		assertEquals(View.VISIBLE, time.getVisibility());

		// Pause is shown while a track is still being prepared, and holds it once it is ready.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 2000));
		row(screen, 1).performClick();
		host.waitFor(() -> "Birdsong".equals(text(screen, R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		host.pump();
		// Three seconds outlast the 2000 ms preparation; the track, now ready, must still be
		// paused and not start.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.play).performClick();
		waitPlaying("Birdsong");
	}

	@Test
	public void stopFromTheMenuStopsAndResetsTheControls() throws Exception {
		Audio370191 screen = host.launch(Audio370191.class).get();
		row(screen, 1).performClick();
		waitPlaying("Lullaby");
		// Two seconds in, so the stop has a nonzero time to reset.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.waitFor(() -> service().isStopped());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Once stopped, the service reports -1 as its position.
		assertEquals(-1, service().getCurrentPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		row(screen, 1).performClick();
		waitPlaying("Birdsong");
		// From row 1, next goes to row 2, Morning Walk; two clicks on prev then return to rows 1
		// and 0.
		screen.findViewById(R.id.next).performClick();
		waitPlaying("Morning Walk");
		assertPlayingShown(screen, "Morning Walk");
		screen.findViewById(R.id.prev).performClick();
		waitPlaying("Birdsong");
		screen.findViewById(R.id.prev).performClick();
		waitPlaying("Sunrise");
		assertPlayingShown(screen, "Sunrise");
	}

	@Test
	public void draggingTheSeekBarSeeksTheTrack() throws Exception {
		Activity screen = host.launch(Audio370191.class).get();
		row(screen, 0).performClick();
		waitPlaying("Dusk");
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The bar's maximum is the track length in milliseconds.
		assertEquals(75000, bar.getMax());
		// x is the middle of the track area between the paddings: with a width of 300 and paddings
		// of 16, x = 16 + 268 / 2 = 150.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Down, move and up at the same x make one drag to the middle, all with the same event
			// time.
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		}
		host.pump();
		int position = service().getCurrentPosition();
		// Half of 75000 ms is 37500, and the range allows for rounding of the touch position and a
		// little play after the seek.
		assertTrue("position " + position, position >= 37000 && position < 38500);
		// The shown time counts whole seconds, so a position near 37500 ms reads 0:37.
		assertEquals("0:37", text(screen, R.id.time_current));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
		// The local server on port 8765 serves Audio370199, whose mix entry is expanded before its
		// track 3 can play.
		StreamServer server = StreamServer.start(8765);
		try {
			// The mix entry of Audio370199 is expanded first: track 3 is one of the mix's tracks.
			Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Audio370199.class)
					.putExtra("AutoPlayTrack", 3);
			// setup() takes the screen through create, start and resume.
			Activity screen = Robolectric.buildActivity(Audio370199.class, intent).setup().get();
			waitPlaying("Midnight");
			assertPlayingShown(screen, "Midnight");
		} finally {
			server.stop();
		}
		// Rotated after the user picked another track, a screen does not start its launch track again.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Audio370182.class)
				.putExtra("AutoPlayTrack", 1);
		ActivityController<Audio370182> controller = Robolectric.buildActivity(Audio370182.class, intent).setup();
		waitPlaying("Birdsong");
		// The user picks row 2 after the launch track has started.
		row(controller.get(), 2).performClick();
		waitPlaying("Morning Walk");
		// The recreated screen has the same intent, AutoPlayTrack 1 included; the pump lets any
		// replay happen before the check.
		controller.recreate();
		host.pump();
		assertEquals("Morning Walk", service().getNowPlayingText());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
		// Setting this URL as a data source throws, so Morning Walk, row 2, fails before it plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/morning_walk.wav"), new IOException("no route"));
		// The live stream opens but fails once it is playing.
		DataSource stream = DataSource.toDataSource("http://localhost:8765/stream");
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(75000, 0);
		// A player error is scheduled for 500 ms into the stream's playback.
		failing.scheduleErrorAtOffset(500, 1, -1004);
		// Only the stream source gets the failing info, and every other source plays normally.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(stream) ? failing : new ShadowMediaPlayer.MediaInfo(75000, 0));
		Activity screen = host.launch(Audio370182.class).get();

		row(screen, 2).performClick();
		// The failure stops the service, and the screen shows the error where the title goes.
		host.waitFor(() -> service().isStopped() && "Unable to play Morning Walk".equals(text(screen, R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		row(screen, 3).performClick();
		// Morning Radio, row 3, is the live stream: it starts playing before it fails.
		waitPlaying("Morning Radio");
		// One second passes the 500 ms error offset.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		host.waitFor(() -> service().isStopped() && "Unable to play Morning Radio".equals(text(screen, R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private void waitPlaying(String title) throws Exception {
		// After the service plays the title, idling the main looper runs the tasks posted for the
		// screen, so the views are up to date before assertions read them.
		host.waitFor(() -> service().isPlaying() && title.equals(service().getNowPlayingText()));
		ShadowLooper.idleMainLooper();
	}

	/** The title, the total time, and pause shown instead of play. */
	private static void assertPlayingShown(Activity screen, String title) {
		assertEquals(title, text(screen, R.id.track_title));
		// 75000 ms is 1 min 15 s.
		assertEquals("1:15", text(screen, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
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

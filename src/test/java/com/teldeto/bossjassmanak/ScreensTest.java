/*
 * Opens each of the three screens with repeat-one and shuffle already stored, and checks what it
 * shows before anything plays: the toolbar title, all rows in order, the empty player texts, and
 * indicators that match the stored modes. A stream server on port 8765 runs around each test. All
 * screens are launched through one ServiceHost, which waits until each list has rows.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreensTest {

	private StreamServer server;

	@Before
	public void startServer() throws Exception {
		server = StreamServer.start(8765);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void eachScreenOpensWithItsTracksControlsAndSavedModes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Stored before any screen starts, so each screen reads these modes at creation; commit
		// writes synchronously.
		app.getSharedPreferences("com.teldeto.bossjassmanak.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		ServiceHost host = new ServiceHost();
		check(host.launch(Audio370182.class).get(), R.string.Audio370182_activity_title,
				"Sunrise", "Birdsong", "Morning Walk", "Morning Radio");
		check(host.launch(Audio370191.class).get(), R.string.Audio370191_activity_title,
				"Dusk", "Lullaby", "Evening Breeze", "Evening Radio");
		// The weekly mix entry is expanded into the tracks its playlist lists.
		check(host.launch(Audio370199.class).get(), R.string.Audio370199_activity_title,
				"Intro", "Night Drive", "Live Radio", "Midnight", "City Lights", "Last Train");
	}

	/**
	 * rows must list every row: the count must equal the adapter's, and each child view, read as a
	 * TextView, must hold its row's text in order. This needs a screen tall enough to lay out all
	 * of them.
	 */
	private static void check(Activity screen, int title, String... rows) {
		assertEquals(screen.getString(title), ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals(rows.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((TextView)recycler.getChildAt(i)).getText());
		}
		// Nothing has played: the no-track title shows and both times read 0:00.
		assertEquals(screen.getString(R.string.no_track), ((TextView)screen.findViewById(R.id.track_title)).getText());
		assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_current)).getText());
		assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_total)).getText());
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		ImageView play = screen.findViewById(R.id.play);
		// Shuffle on has the active colour of the controls; repeat one shows its own icon.
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}
}

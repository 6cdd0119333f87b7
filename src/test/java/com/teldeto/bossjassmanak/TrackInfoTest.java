/*
 * Checks the track info dialog that a row's long-press menu opens: tags read from assets and
 * files, the item's own title and description, a stream's Shoutcast status, and hidden sections
 * for missing data. pick opens the TRACK_INFO entry and the screen shows a progress dialog while
 * the lookup runs. infoDialog then pumps the host until the support AlertDialog with the result
 * shows. Stream tests serve status pages from a local HttpServer built by serveStatus, or from
 * StreamServer on port 8765. Several tests change a row's AudioItem uri in place to steer the
 * lookup.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import streamserver.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TrackInfoTest {

	/**
	 * Group id of the track info entry in a row's long-press menu.
	 */
	private static final int TRACK_INFO = 6;
	/**
	 * The dialog joins its lines with the platform line separator, so the expected texts are built
	 * with it.
	 */
	private static final String SEP = System.getProperty("line.separator");

	private StreamServer server;
	private HttpServer statusServer;
	private ServiceHost host;

	@Before
	public void start() {
		// A new host per test, so services and their state don't carry over.
		host = new ServiceHost();
	}

	@After
	public void stop() {
		// Each server is null unless the test started it.
		if (server != null) {
			server.stop();
		}
		if (statusServer != null) {
			statusServer.stop(0);
		}
	}

	@Test
	public void assetTrackInfoShowsItsTagsAndHidesEmptySections() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		// The retriever stand-in knows the asset by its place in the app package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio370182/sunrise.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise Theme");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Quartet");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		// The progress dialog shows first; once the tags are read, the info dialog becomes the
		// latest.
		pick(screen, 0, TRACK_INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog info = infoDialog();
		assertEquals("Sunrise Theme", text(info, R.id.title_text));
		assertEquals("Dawn Quartet", text(info, R.id.artist_text));
		assertEquals("2021", text(info, R.id.year_text));
		// The description comes from the item, since no description tag was added.
		assertEquals("A slow start on a quiet morning", text(info, R.id.description_text));
		assertShown(info, true, R.id.artist_heading, R.id.artist_line, R.id.year_heading, R.id.year_line,
				R.id.description_heading, R.id.description_line);
		// The asset has no album tag and no status page, so those sections are GONE.
		assertShown(info, false, R.id.album_heading, R.id.album_line, R.id.album_text,
				R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
	}

	/** A file's tags reach Audio370191's dialog; a file without tags leaves none of them behind. */
	@Test
	public void fileTrackInfoOnAudio370191ShowsItsTagsAndBlanksThemForAnUntaggedFile() throws Exception {
		Activity screen = host.launch(Audio370191.class).get();
		// The row's uri is the key the tags are registered under; it is kept to build the untagged
		// uri later.
		String tagged = entry(screen, 2).uri;
		DataSource source = DataSource.toDataSource(tagged);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harvest");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		pick(screen, 2, TRACK_INFO);
		Dialog info = infoDialog();
		// The title comes from the row, since no title tag was added.
		assertEquals("Evening Breeze", text(info, R.id.title_text));
		assertEquals("Field Choir", text(info, R.id.artist_text));
		assertEquals("Harvest", text(info, R.id.album_text));
		assertEquals("2019", text(info, R.id.year_text));
		// cancel closes this dialog, and removeDialog below drops it so the next pick builds and
		// prepares it again.
		info.cancel();
		// Host gap: Robolectric prepares a managed dialog only when it creates it; Android
		// prepares it on every showDialog.
		screen.removeDialog(2);

		// No tags are registered for this uri, so picking the same row again finds none.
		entry(screen, 2).uri = tagged.replace("evening_breeze", "untagged");
		pick(screen, 2, TRACK_INFO);
		info = infoDialog();
		assertEquals("A calm tune to download", text(info, R.id.description_text));
		assertShown(info, false, R.id.artist_text, R.id.album_text, R.id.year_text);
	}

	@Test
	public void liveStreamInfoShowsTheStationStatus() throws Exception {
		server = StreamServer.start(8765);
		Activity screen = host.launch(Audio370199.class).get();
		// One listener connected to the stream, so the page counts one current, one unique and one
		// peak listener.
		HttpURLConnection listener = (HttpURLConnection)new URL("http://localhost:8765/stream").openConnection();
		assertEquals(200, listener.getResponseCode());
		try {
			pick(screen, 2, TRACK_INFO);
			Dialog info = infoDialog();
			// The row title, a blank line, then the song title from the status page.
			assertEquals("Live Radio" + SEP + SEP + "Morning Tones - 440 Hz", text(info, R.id.title_text));
			// Online, with 1 current and 1 unique listener, peak 1, max 32 and bitrate 64.
			assertEquals(status(screen, true, 1, 1, 1, 32, 64), text(info, R.id.shoutcast_text));
			assertEquals("The station live, all day", text(info, R.id.description_text));
			assertShown(info, false, R.id.artist_heading, R.id.album_heading, R.id.year_heading);
		} finally {
			// The listener is closed even when a check fails.
			listener.disconnect();
		}
	}

	@Test
	public void streamWithoutStatusPageShowsItsOwnInfoAtOnceOnTheSecondTry() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		AtomicInteger lookups = new AtomicInteger();
		// Every request is counted and answered with 404, which shows how many lookups the screen
		// makes.
		String uri = serveStatus(exchange -> {
			lookups.incrementAndGet();
			answer(exchange, 404, "Not found");
		});
		entry(screen, 3).uri = uri;

		pick(screen, 3, TRACK_INFO);
		Dialog info = infoDialog();
		assertEquals("Morning Radio", text(info, R.id.title_text));
		assertEquals("The live morning show", text(info, R.id.description_text));
		assertShown(info, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		// The first pick made exactly one request.
		assertEquals(1, lookups.get());
		((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the positive button's click close the dialog.
		ShadowLooper.idleMainLooper();
		assertFalse(info.isShowing());

		// The second pick shows the dialog after one looper pass, without waiting for a lookup,
		// and the count stays at 1: no new request was made.
		pick(screen, 3, TRACK_INFO);
		ShadowLooper.idleMainLooper();
		assertTrue(info.isShowing());
		assertEquals("Morning Radio", text(info, R.id.title_text));
		assertEquals(1, lookups.get());
	}

	@Test
	public void cancellingTheLookupShowsNoInfo() throws Exception {
		Audio370191 screen = host.launch(Audio370191.class).get();
		// asked opens once the request reaches the server; answer holds the response back until
		// the test releases it, for at most ten seconds.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		entry(screen, 3).uri = serveStatus(exchange -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(exchange, 200, page("1,1,1,32,1,64,Too Late"));
		});

		pick(screen, 3, TRACK_INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// The running lookup, kept before cancelling so its end can be observed.
		MetadataTask lookup = screen.pendingTask;
		// Cancelling while the server still holds the answer, and only then releasing it, makes
		// the task finish after it was cancelled.
		progress.cancel();
		answer.countDown();
		host.waitFor(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
		ShadowLooper.idleMainLooper();

		assertTrue(lookup.isCancelled());
		assertFalse(progress.isShowing());
		// The latest dialog is still the progress dialog, so the late answer opened no info
		// dialog.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void infoDialogSurvivesRotation() throws Exception {
		server = StreamServer.start(8765);
		ActivityController<Audio370191> controller = host.launch(Audio370191.class);
		pick(controller.get(), 3, TRACK_INFO);
		Dialog before = infoDialog();
		// Read before rotation, to compare with the rebuilt dialog.
		String status = text(before, R.id.shoutcast_text);

		// The activity is rebuilt; pump hands on the new screen's service starts before the dialog
		// is shown.
		controller.recreate();
		host.pump();
		// Host gap: Robolectric gives a recreated screen none of its managed dialogs back. Android
		// re-creates dialog 2 and prepares it from the restored state, as this showDialog does.
		controller.get().showDialog(2);
		Dialog after = ShadowDialog.getLatestDialog();
		// A new dialog instance, with the same texts as before.
		assertNotSame(before, after);
		assertEquals("Evening Radio" + SEP + SEP + "Morning Tones - 440 Hz", text(after, R.id.title_text));
		// StreamServer's page reports the station online, with no listeners, max 32 and bitrate
		// 64.
		assertEquals(status(controller.get(), true, 0, 0, 0, 32, 64), status);
		assertEquals(status, text(after, R.id.shoutcast_text));
		assertEquals("The live evening show", text(after, R.id.description_text));
	}

	@Test
	public void assetLookupPendingAtRotationOnAudio370199ShowsTheTrackInfo() throws Exception {
		server = StreamServer.start(8765);
		ActivityController<Audio370199> controller = host.launch(Audio370199.class);
		// The tags are still being read when the screen rotates; its list then loads anew.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		// The executor override above drops every task handed to it, so the tag read this pick
		// starts never runs before the rotation.
		pick(controller.get(), 0, TRACK_INFO);
		controller.recreate();
		// Host gap (as above): Android restores the progress dialog and prepares it, as this does.
		controller.get().showDialog(3);
		// After showDialog(3) on the new screen, the info dialog must still appear, with the title
		// of row 0.
		Dialog info = infoDialog();
		assertEquals("Intro", text(info, R.id.title_text));
	}

	/**
	 * MetadataTask2 reads the seven fields of a Shoutcast v1 page, its tags in any case; the song
	 * title is the rest of the line, commas and HTML entities included. Status 0 shows as offline.
	 */
	@Test
	public void statusPageFieldsReachTheDialog() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		// A Shoutcast v1 page with upper-case tags and a meta tag before the data line.
		entry(screen, 3).uri = serveStatus(exchange -> answer(exchange, 200, "<HTML><meta http-equiv=\"Pragma\" "
				+ "content=\"no-cache\"></head><BODY>3,0,7,50,2,128,Tom &amp; Jerry, Live, at Night</body></html>"));

		pick(screen, 3, TRACK_INFO);
		Dialog info = infoDialog();
		// The fields in order are: 3 current listeners, status 0, peak 7, max 50, 2 unique,
		// bitrate 128. The song title follows, with its commas kept and &amp; decoded to &.
		assertEquals("Morning Radio" + SEP + SEP + "Tom & Jerry, Live, at Night", text(info, R.id.title_text));
		// Status 0 gives the offline text. The helper takes the counts in another order: current
		// 3, unique 2, peak 7, max 50, bitrate 128.
		assertEquals(status(screen, false, 3, 2, 7, 50, 128), text(info, R.id.shoutcast_text));
	}

	/**
	 * A failed lookup still shows the item's own info. Only -1 (no status page) and -3 (unusable
	 * uri) mark the uri as bad; -2 (I/O error) may pass on the next try.
	 */
	@Test
	public void failedLookupsMarkTheUriBadOnlyForNoStatusPageAndUnusableUri() throws Exception {
		Audio370182 screen = host.launch(Audio370182.class).get();
		AudioItem stream = entry(screen, 3);

		int closedPort;
		// Port 0 takes a free port; once the socket closes nothing listens there, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		stream.uri = "http://localhost:" + closedPort + "/stream";
		showItemInfo(screen);
		// An I/O failure leaves lastBadHtml unset.
		assertNull(screen.lastBadHtml);

		// A page without the seven fields counts as no status page, so the uri is marked bad.
		stream.uri = serveStatus(exchange -> answer(exchange, 200, page("Welcome to the station")));
		showItemInfo(screen);
		assertEquals(stream.uri, screen.lastBadHtml);

		// An ftp uri is unusable for the lookup, so it is marked bad too.
		stream.uri = "ftp://localhost/stream";
		showItemInfo(screen);
		assertEquals(stream.uri, screen.lastBadHtml);
	}

	/**
	 * Shows row 3's info and closes it. Every failed lookup must still give the row's title and
	 * hide the status section.
	 */
	private void showItemInfo(Activity screen) throws Exception {
		pick(screen, 3, TRACK_INFO);
		Dialog info = infoDialog();
		assertEquals("Morning Radio", text(info, R.id.title_text));
		assertShown(info, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		info.cancel();
	}

	/** Long-presses the row and picks the entry of that group from its menu, as the user does. */
	private static void pick(Activity screen, int row, int group) {
		// createContextMenu fills the builder with the row's items, as a long press does. The
		// screen must report the picked item handled, and a row without the group fails the test.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(item));
				return;
			}
		}
		throw new AssertionError("row " + row + " offers no entry of group " + group);
	}

	private static AudioItem entry(Activity screen, int row) {
		// Returns the adapter's own AudioItem, so setting its uri changes what the next lookup
		// uses.
		return (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** Waits for the track info dialog to show. */
	private Dialog infoDialog() throws Exception {
		// ProgressDialog is an android.app.AlertDialog, not the support AlertDialog checked here,
		// so the progress dialog doesn't end the wait.
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Starts a stream server of the test's own for its status page; returns its stream uri. */
	private String serveStatus(com.sun.net.httpserver.HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port. The handler on "/" answers every path, and the
		// server is kept in statusServer so stop shuts it down.
		statusServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		statusServer.createContext("/", handler);
		statusServer.start();
		return "http://localhost:" + statusServer.getAddress().getPort() + "/stream";
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The body length goes in the headers; closing the stream ends the exchange.
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String page(String line) {
		// Wraps one data line as a minimal status page.
		return "<html><body>" + line + "</body></html>";
	}

	/**
	 * The expected status text: five lines joined by SEP, with the counts formatted into the
	 * screen's own strings.
	 */
	private static String status(Activity screen, boolean online, int listeners, int unique, int peak, int max, int bitrate) {
		return screen.getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + SEP
				+ screen.getString(R.string.metadata_current_listeners, listeners, unique) + SEP
				+ screen.getString(R.string.metadata_peak_listeners, peak) + SEP
				+ screen.getString(R.string.metadata_max_listeners, max) + SEP
				+ screen.getString(R.string.metadata_bitrate, bitrate);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	private static void assertShown(Dialog dialog, boolean shown, int... ids) {
		for (int id : ids) {
			// Hidden means GONE, not INVISIBLE; a failure names the view by its resource entry
			// name.
			assertEquals(dialog.getContext().getResources().getResourceEntryName(id),
					shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
		}
	}
}

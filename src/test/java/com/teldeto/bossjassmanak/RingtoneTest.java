/*
 * Sets tracks as ringtone, notification or alarm sound through a screen's row context menu. It
 * checks the answer SetRingtoneService broadcasts, the default sound RingtoneManager then returns,
 * and the media-store row and bytes behind that sound. setUp mounts external storage, grants
 * storage write permission and records each broadcast's last action segment into answers. pick
 * opens a row's menu and selects an entry by group id. assertSoundIs waits for RINGTONE_SET and
 * then reads the sound back through the content resolver. ringtoneServiceStarted checks the queue
 * of started services to confirm that refused requests never reached the service.
 */
package com.teldeto.bossjassmanak;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RingtoneTest {

	/**
	 * Group ids of the row menu entries; entry() finds an entry by these, not by its title.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Service answers since the last clear, e.g. "RINGTONE_SET" or "ERROR".
	 */
	private final List<String> answers = new ArrayList<>();
	private ServiceHost host;
	private HttpServer fileServer;

	@Before
	public void setUp() {
		// Mounted storage and a granted permission are the defaults; single tests take them away.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.teldeto.bossjassmanak.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so "...SetRingtoneService.RINGTONE_SET" is
				// recorded as "RINGTONE_SET".
				answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		host = new ServiceHost();
	}

	@After
	public void tearDown() {
		// Only the remote-track test starts this server.
		if (fileServer != null) {
			fileServer.stop(0);
		}
	}

	@Test
	public void setsAnAssetTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		// The expected bytes are read from the APK asset, so the stored sound must be a full copy
		// of the track.
		pick(screen, 0, RINGTONE);
		assertSoundIs(RingtoneManager.TYPE_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, "Sunrise", asset("Audio370182/sunrise.wav"));
		assertEquals(List.of("RINGTONE_SET"), answers);
		// Cleared because assertSoundIs waits for RINGTONE_SET with contains, and an earlier
		// answer would let it return at once.
		answers.clear();
		pick(screen, 1, ALARM);
		assertSoundIs(RingtoneManager.TYPE_ALARM,
				MediaStore.Audio.AudioColumns.IS_ALARM, "Birdsong", asset("Audio370182/birdsong.wav"));
		answers.clear();
		// Same host, second screen: its rows come from the Audio370191 list.
		screen = host.launch(Audio370191.class).get();
		pick(screen, 1, NOTIFICATION);
		assertSoundIs(RingtoneManager.TYPE_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Lullaby", asset("Audio370191/lullaby.wav"));
	}

	/**
	 * A remote track is copied from its server; one the server does not have ends in ERROR and
	 * leaves the default sound alone.
	 */
	@Test
	public void remoteTrackIsCopiedFromItsServerAndAMissingOneAnswersError() throws Exception {
		// Body served for the one known path; reading exactly these bytes back shows the sound was
		// copied from this server.
		byte[] wav = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};
		// Port 0 lets the system pick a free port, which is read back to build the URLs.
		fileServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		fileServer.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/files/morning_walk.wav");
			// A found file is sent with its exact length; any other path gets 404 and no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? wav : new byte[0]);
			}
		});
		fileServer.start();
		String files = "http://localhost:" + fileServer.getAddress().getPort() + "/files/";
		Activity screen = host.launch(Audio370182.class).get();
		// Item 2 is the remote track. Its uri is changed in place so the service fetches from this
		// server.
		AudioItem remote = (AudioItem)((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);

		remote.uri = files + "morning_walk.wav";
		pick(screen, 2, NOTIFICATION);
		assertSoundIs(RingtoneManager.TYPE_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Morning Walk", wav);

		remote.uri = files + "gone.wav";
		pick(screen, 2, ALARM);
		// Waits for two answers, since the earlier RINGTONE_SET alone would satisfy a contains
		// check.
		host.waitFor(() -> answers.size() == 2);
		assertEquals(List.of("RINGTONE_SET", "ERROR"), answers);
		// The failed copy leaves no default alarm sound set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() throws Exception {
		Activity screen = host.launch(Audio370191.class).get();

		// Row 3 of Audio370191 is a live stream, which the screen refuses with a toast.
		pick(screen, 3, NOTIFICATION);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(screen, 0, ALARM);
		assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		// Storage is mounted again so the next refusal can only come from the missing phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Without a phone radio the row menu offers no ringtone; the screen refuses it all the same.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(offers(screen, 0, RINGTONE));
		// The row no longer offers the entry, so one with the RINGTONE group id is built by hand
		// to show the screen refuses it anyway.
		MenuItem ringtone = new ContextMenuBuilder(screen).add(RINGTONE, 0, 0, R.string.audio_context_menu_ringtone);
		assertTrue(screen.onContextItemSelected(ringtone));
		assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

		// None of the three refusals may reach the service.
		assertFalse(ringtoneServiceStarted());
	}

	@Test
	public void writeSettingsGrantFromTheSettingsScreenGoesOnToSetTheSound() throws Exception {
		Activity screen = host.launch(Audio370191.class).get();
		setCanWriteSettings(false);
		pick(screen, 0, ALARM);
		// Without the grant, the pick is expected to show a confirm dialog instead of starting the
		// service.
		Intent settings = confirmAndOpenSettings(screen);

		setCanWriteSettings(true);
		// The result code is CANCELED, yet the sound is set, so the screen goes by the grant it
		// finds on return, not by the result.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertSoundIs(RingtoneManager.TYPE_ALARM,
				MediaStore.Audio.AudioColumns.IS_ALARM, "Dusk", asset("Audio370191/dusk.wav"));
	}

	@Test
	public void settingsScreenLeftWithoutTheGrantSetsNothing() throws Exception {
		Activity screen = host.launch(Audio370182.class).get();
		setCanWriteSettings(false);
		pick(screen, 1, NOTIFICATION);
		Intent settings = confirmAndOpenSettings(screen);

		// Still no grant on return, so the service must not be started.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertFalse(ringtoneServiceStarted());
	}

	/** Confirms the screen's WRITE_SETTINGS request; returns the settings screen it opens. */
	private static Intent confirmAndOpenSettings(Activity screen) {
		AlertDialog confirm = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// The positive button leads to the settings request, which is started after the looper
		// runs.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		// The request targets this app's own settings page through a package: URI.
		assertEquals("package:" + screen.getPackageName(), request.intent.getDataString());
		return request.intent;
	}

	private void setCanWriteSettings(boolean allowed) {
		// Sets the app op behind WRITE_SETTINGS for this uid and package, and asserts that
		// Settings.System.canWrite sees the change.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	/**
	 * Waits for the service's answer and checks that the default sound of the type is the track,
	 * filed in the media store as that kind of sound with the track's title and bytes.
	 */
	private void assertSoundIs(int type, String kind, String title, byte[] content) throws Exception {
		host.waitFor(() -> answers.contains("RINGTONE_SET"));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// Reads the title and the kind flag. A flag of 1 means the row is filed as that kind of
		// sound.
		try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE, kind}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(0));
			assertEquals(1, row.getInt(1));
		}
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			// The stored bytes must match the source exactly.
			assertArrayEquals(content, in.readAllBytes());
		}
	}

	private byte[] asset(String path) throws Exception {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/** Long-presses the row and picks the entry of that group from its menu, as the user does. */
	private static void pick(Activity screen, int row, int group) {
		MenuItem item = entry(screen, row, group);
		if (item == null) {
			throw new AssertionError("row " + row + " offers no entry of group " + group);
		}
		// onContextItemSelected must return true, meaning the screen handled the entry.
		assertTrue(screen.onContextItemSelected(item));
	}

	private static boolean offers(Activity screen, int row, int group) {
		return entry(screen, row, group) != null;
	}

	private static MenuItem entry(Activity screen, int row, int group) {
		// Has the row build its menu into a fresh builder, as a long press would, and returns the
		// first entry in the group, or null if the row offers none.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Whether the screen has asked for SetRingtoneService since the last look. */
	private boolean ringtoneServiceStarted() {
		boolean started = false;
		Intent intent;
		// Drains the whole queue, so a second call returns false unless the service was asked for
		// again in between.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started |= SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
		}
		return started;
	}
}

/*
 * Plays one MediaPlayer per track and takes commands as action intents in onStartCommand. Every
 * state change passes through setState, which copies the state into the playlist and broadcasts
 * it. A PLAY for a playlist the service does not hold is parked in the pending fields while its
 * load intent runs. The managers' static callbacks then post to the main thread and finish the
 * play. Non-asset tracks are played from the cached file in the "audio_cache.dat" map when one
 * exists, and streamed otherwise.
 */
package com.teldeto.bossjassmanak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it with setPlaylist. Started with the action
 * intents below and bound through a ServiceBinder; it reports its state with local broadcasts.
 */
public class AudioService extends Service
{
	/**
	 * Broadcast by name in STATE_CHANGED and mirrored into the current playlist's playerState.
	 */
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.teldeto.bossjassmanak.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.teldeto.bossjassmanak.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.teldeto.bossjassmanak.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.teldeto.bossjassmanak.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.teldeto.bossjassmanak.audio.action.NEXT";
	private static final String BROADCAST = "com.teldeto.bossjassmanak.broadcast.";
	private static final String EXTRA = "com.teldeto.bossjassmanak.extra.";
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * Notification id of the foreground notification; each start posts under it again, which
	 * updates it.
	 */
	private static final int NOTIFICATION_ID = 1;
	// The cache file the screens make current in AudioCacheService.
	private static final String CACHE_FILENAME = "audio_cache.dat";

	// The running service, for the managers' callbacks. Read and written on the main thread only.
	private static AudioService instance;

	// Offset of the next play in ms; used once, then reset.
	public int startPosition;
	// When set, a STOP keeps its position in startPosition, so the next play resumes there.
	private boolean autoResume;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next releasePlayer; it guards every player call that
	 * needs a prepared player.
	 */
	private boolean prepared;
	private boolean streaming;
	private State state = State.Stopped;
	/**
	 * Used only when the playlist has no repeat mode of its own.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	// Tracks of this run, counted from the one the user picked (PLAY, PREVIOUS, NEXT) and anew
	// after each wrap; replays do not count. A shuffled list with repeat off ends at its size.
	private int tracksInRun;
	// A PLAY for a playlist the service does not hold waits here until the manager loads it.
	private String pendingPlaylistId;
	/**
	 * Comes from TRACK_INDEX, which is -1 when absent; play returns early if the playlist rejects
	 * the index.
	 */
	private int pendingTrackIndex;
	/**
	 * Asks the managers to load the pending playlist; when it is null, nothing is sent and the
	 * PLAY keeps waiting.
	 */
	private PendingIntent pendingLoadIntent;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reschedules itself every second only while Playing; any other state lets the chain lapse,
	 * and pause and releasePlayer remove it.
	 */
	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == State.Playing) {
				broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
					.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Called by the managers on their worker threads after a FRESH load. A PLAY waiting for this
	 * playlist is played from it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posted because instance and the pending fields are touched only on the main thread.
		new Handler(Looper.getMainLooper()).post(() -> {
			final AudioService service = instance;
			if (service != null && loaded != null && service.isPending(loaded.id)) {
				service.pendingPlaylistId = null;
				service.setPlaylist(loaded);
				// The requested track starts a new run.
				service.tracksInRun = 1;
				service.play(service.pendingTrackIndex);
			}
		});
	}

	/**
	 * Called by the managers on their worker threads after EXPANDED, with the template. The
	 * expanded list is saved next, so a PLAY still waiting for this playlist asks for it again.
	 */
	public static void onPlaylistExpanded(final Playlist template)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			final AudioService service = instance;
			// The PLAY stays pending, so the FRESH load that follows the save can still finish it.
			if (service != null && template != null && service.isPending(template.id))
				service.sendLoadIntent();
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here so the static manager callbacks can reach the running service.
		instance = this;
		// Notification channels exist only from API 26 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared only while it still points at this service.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Any new PLAY cancels a PLAY still waiting for its playlist.
			pendingPlaylistId = null;
			// Example: while list "A" is held, a PLAY for "B" waits for B's load; a PLAY without
			// an id, or with "A", uses the current list.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				sendLoadIntent();
			} else if (state == State.Paused && prepared && playlist != null && playlist.isValidIndex(index)
				&& AudioItem.areSame(playlist.getItem(index), currentItem)) {
				player.start();
				onStarted();
			} else {
				tracksInRun = 1;
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				handler.removeCallbacks(positionTicker);
				setState(State.Paused);
			} else if (state == State.Preparing) {
				// The player cannot pause yet: it stays paused once prepared.
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			// The position is read only from a prepared player.
			if (autoResume && prepared)
				startPosition = player.getCurrentPosition();
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// The playlist moves its own index, so play reads it back with getCurrentIndex.
				playlist.previous();
				tracksInRun = 1;
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				tracksInRun = 1;
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Does not touch playback. A replaced list that is another object no longer plays.
	 */
	public void setPlaylist(final Playlist playlist)
	{
		// The old list is marked Stopped, so screens that still read it do not show it as playing.
		if (this.playlist != null && this.playlist != playlist)
			this.playlist.playerState = State.Stopped;
		this.playlist = playlist;
		if (playlist != null)
			playlist.playerState = state;
	}

	public void setAutoResume(final boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public State getState()
	{
		return state;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The current item's title, or "" without one.
	 */
	public String getNowPlayingText()
	{
		return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/**
	 * Duration and position are valid.
	 */
	public boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * Playing from the network, not from an asset or a downloaded file.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(final int ms)
	{
		if (prepared)
			player.seekTo(ms);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode)
	{
		// Stored in both places, so a later playlist without a mode falls back to this one.
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null && playlist.shuffleMode != null) ?
			playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Starts the track at index from the beginning (or startPosition). An asset comes from the
	 * playlist's asset folder, a downloaded track from its cached file, anything else from its uri.
	 */
	private void play(final int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// Releases the old player, which also stops the ticker and clears prepared and streaming
		// before the new track starts.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			prepared = true;
			// Example: a STOP with autoResume at 42000 ms makes the next prepare seek to 42000,
			// after which startPosition goes back to 0.
			if (startPosition > 0)
				mp.seekTo(startPosition);
			startPosition = 0;
			// A PAUSE that came during Preparing leaves the player prepared but not started; a
			// later PLAY of the same index takes the paused branch and starts it.
			if (state == State.Paused)
				return;
			mp.start();
			onStarted();
		});
		player.setOnCompletionListener(mp -> onTrackEnd());
		player.setOnErrorListener((mp, what, extra) -> {
			fail();
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		});
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(State.Preparing);
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.assetFolder;
				// Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; an empty or null
				// folder opens "a.mp3".
				final AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ?
					folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource returns, because the player
				// keeps its own reference.
				fd.close();
			} else {
				final String path = getCachedPath(currentItem.uri);
				// Streams only when no cached file exists for the uri.
				streaming = (path == null);
				player.setDataSource(streaming ? currentItem.uri : path);
			}
			player.prepareAsync();
		} catch (final IOException e) {
			// Open and data-source failures stop here; prepare failures come later through the
			// error listener.
			fail();
		}
	}

	/**
	 * The downloaded file of uri in the screens' cache, or null when there is none.
	 */
	private static String getCachedPath(final String uri)
	{
		final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		// A downloaded flag is not enough: the file must still exist on disk.
		if (map != null && map.isCached(uri)) {
			final String path = map.getFilePath(uri);
			if (new File(path).exists())
				return path;
		}
		return null;
	}

	// The player has (re)started: show the notification and report the position every second.
	private void onStarted()
	{
		// Runs on every start, resumes included, so the notification is refreshed with the current
		// title.
		startForeground(NOTIFICATION_ID, buildNotification());
		setState(State.Playing);
		handler.removeCallbacks(positionTicker);
		handler.post(positionTicker);
	}

	/**
	 * ONE_TRACK plays the track again; otherwise the list moves on in play order, wrapping with
	 * ALL_TRACKS and stopping after the last track with OFF.
	 */
	private void onTrackEnd()
	{
		final Playlist.RepeatMode mode = getRepeatMode();
		// With no playlist, or with repeat OFF at the end of the order, playback stops.
		if (playlist == null || (mode == Playlist.RepeatMode.OFF && isLastInOrder())) {
			stop();
		} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
			play(playlist.getCurrentIndex());
		} else {
			playlist.next(Playlist.AdvanceType.MANUAL);
			// Example: with 4 tracks, a count of 4 wraps to 1 (4 % 4 + 1) and a count of 2 becomes
			// 3.
			tracksInRun = tracksInRun % playlist.size() + 1;
			play(playlist.getCurrentIndex());
		}
	}

	/**
	 * In order, the last index ends the list. Shuffled, the list ends once this run has started as
	 * many tracks as it holds, since Playlist does not expose its play order.
	 */
	private boolean isLastInOrder()
	{
		if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE)
			return tracksInRun >= playlist.size();
		// In sequential order, index 2 of 3 is the last track.
		return playlist.getCurrentIndex() >= playlist.size() - 1;
	}

	private void stop()
	{
		releasePlayer();
		// true also removes the notification.
		stopForeground(true);
		setState(State.Stopped);
		// Ends the started service; it stays alive while a screen is still bound.
		stopSelf();
	}

	// Stopped first, so the screens' Stopped handling does not clear the message.
	private void fail()
	{
		final String title = getNowPlayingText();
		stop();
		broadcast(new Intent(BROADCAST + "ERROR")
			.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(final State state)
	{
		this.state = state;
		if (playlist != null)
			playlist.playerState = state;
		// PLAYER_TYPE is always 0 here.
		broadcast(new Intent(BROADCAST + "STATE_CHANGED")
			.putExtra(EXTRA + "STATE", state.name())
			.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcast(final Intent intent)
	{
		// Receivers' filters must list CATEGORY_DEFAULT for the intent to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private boolean isPending(final String playlistId)
	{
		return pendingPlaylistId != null && pendingPlaylistId.equals(playlistId);
	}

	private void sendLoadIntent()
	{
		if (pendingLoadIntent != null) {
			try {
				pendingLoadIntent.send();
			} catch (final PendingIntent.CanceledException e) {}
		}
	}

	/**
	 * Opens the screen that owns the playlist (its id is the screen's class name) without asking it
	 * to play anything: AutoPlayTrack -1.
	 */
	private Notification buildNotification()
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOngoing(true)
			.setShowWhen(false);
		if (playlist != null && playlist.id != null) {
			final Intent intent = new Intent()
				.setClassName(this, playlist.id)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("AutoPlayTrack", -1)
				.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}

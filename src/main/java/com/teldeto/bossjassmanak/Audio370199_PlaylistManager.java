/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences under the key "STATUS", so
 * other components can check progress through the static getStatus helpers without binding to the
 * service. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read, so an expand needs an earlier load or setCurrentPlaylist call to supply its
 * template. Cancel requests are caught in onStartCommand before they are queued.
 */
package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370199_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use PREFIX, but extra keys use the separate EXTRA_PREFIX, so
	 * senders and receivers should use these constants rather than rebuild the strings.
	 */
	private static final String PREFIX = getPrefix();
	private static final String EXTRA_PREFIX = "com.teldeto.bossjassmanak.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.teldeto.bossjassmanak.Audio370199.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Last status set on this instance; setStatus mirrors it to preferences, and broadcastError
	 * and the NOT_LOADED broadcast send its name, so it must be set before those broadcasts go
	 * out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance in the process; LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. The shown code never
	 * clears it, so later LOAD and EXPAND requests handled by the same instance also report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker may be
	 * using these objects. During SAVING this field holds the loader that does the saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; when the extra is absent,
	 * onHandleIntent falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio370199_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the loader finished without cancellation or failure and the saved
	 * copy is young enough. Example: maxAgeMillis 86,400,000 and a copy saved two days ago gives
	 * age 172,800,000, so the status becomes STALE and null is returned. A save time in the future
	 * gives a negative age and is also STALE. If the loader is cancelled or fails without
	 * throwing, null is returned and the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// Sampled before loading, so the age is measured from the start of this request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.saveTime;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context. It returns UNKNOWN when the key
	 * was never written, and valueOf expects the stored enum name that setStatus writes.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getPrefix() {return "com.teldeto.bossjassmanak.Audio370199.PlaylistManager.";}

	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

	/**
	 * A null playlist or a null or empty file name skips saving and ends as ERROR_SAVING with an
	 * error broadcast. Otherwise it moves through SAVING to SAVED and broadcasts
	 * BROADCAST_PLAYLIST_SAVED with the file name; an IOException leads to ERROR_SAVING instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean errorStatus = false;
		if (playlist == null || fileName == null || "".equals(fileName)) {
			errorStatus = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Notice that this status won't be overwritten
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(responseIntent);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = true;
			}
		}
		if (errorStatus) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed or was
	 * cancelled; the file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {responseIntent.putExtra(EXTRA_FILENAME, fileName);}
		if (playlistId != null) {responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio370199_PlaylistManager() {
		super(Audio370199_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// delivered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the playlistLoader field holds the saver, so it is not marked cancelled;
		// the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				// Mark the unfinished loader as cancelled
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// When the max-age extra is absent the default is one day, unlike createLoadIntent,
			// which passes 0.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				boolean errorStatus = false;
				Playlist playlist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					errorStatus = true;
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Notice that cancellation takes precedence over error status
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						errorStatus = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);

					}
				}
				// Three outcomes: an error broadcast for a bad file name or cancellation; LOADED
				// with the playlist id; or NOT_LOADED, whose status may be STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING after a silent loader failure.
				if (errorStatus) {
					broadcastError(fileName, null);
				} else if (playlist != null) {
					// The cached playlist is fresh/valid!
					if (playlist != null) {
						// Broadcast that the cached playlist is fresh/valid.
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(responseIntent);
					}
				} else {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why the playlist was not loaded
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(responseIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works from whatever playlist the last load, expand or
				// setCurrentPlaylist left in the static field.
				Playlist templatePlaylist = currentPlaylist;
				Playlist playlist = null;
				boolean errorStatus = false;
				String templatePlaylistId = null;
				if (templatePlaylist == null) {
					errorStatus = true;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					templatePlaylistId = templatePlaylist.id;
					// Callers must supply all four array resource ids; 0 is used when an extra is
					// absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Notice that previous cancellation takes precedence over error status
					if (cancelled) {
						errorStatus = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
						return;
					} else if (templatePlaylist == null) {
						errorStatus = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					} else {
						Resources resources = getResources();
						if (resources == null) {
							errorStatus = true;
							setStatus(PlaylistStatus.ERROR_EXPANDING);
						} else {

							// Only id and name go to the constructor; the remaining metadata is
							// copied from the template before the tracks are added and the
							// playlist is built.
							playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = templatePlaylist.description;
								playlistExpander.coverImage = templatePlaylist.coverImage;
								playlistExpander.genre = templatePlaylist.genre;
								playlistExpander.path = templatePlaylist.path;

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
 							}
						}
					}
					// Notice that previous cancellation takes precedence over subsequent error status
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						errorStatus = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the template playlist, not the newly built one.
						AudioService.onPlaylistExpanded(templatePlaylist);
					} else {
						errorStatus = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					}
					if (errorStatus) {
						broadcastError(null, templatePlaylistId);
					} else {
						// Broadcast that the expanded playlist is (almost) ready
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, so a later SAVE writes
							// the expanded version.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(responseIntent);
						}
						// Saving runs on the same worker call after the EXPANDED broadcast and
						// moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; if none has been loaded or expanded,
				// savePlaylist ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Super-special treatment for cancellation: Handle it onStartCommand() rather than in onHandleIntent(),
		// so it walks the queue right away.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent only takes queued intents in turn, so setting these flags here
			// reaches work that is already running.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop; onDestroy then again cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still queued through super and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
}

package com.teldeto.bossjassmanak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio370182_PlaylistManager extends IntentService
{

	/**
	 * Constants for passing information between calling activity and BroadcastReceiver
	 */
	static final String PREFS_NAME_SUFFIX = ".PlaylistManager"; //Saving status to SharedPreferences
	/**
	 * The status is kept in this prefs file, so the static getters can read it without a service
	 * instance.
	 */
	static final String PREFS_NAME
	= "com.teldeto.bossjassmanak.Audio370182" + PREFS_NAME_SUFFIX;

	static final String INTENT_ACTION_PREFIX = ".PlaylistManager.action.";

	static final String ACTION_LOAD
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_ACTION_PREFIX + "LOAD";

	static final String ACTION_CANCEL
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_ACTION_PREFIX + "CANCEL";

	static final String ACTION_EXPAND
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_ACTION_PREFIX + "EXPAND";

	static final String ACTION_SAVE
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_ACTION_PREFIX + "SAVE";


	static final String INTENT_BROADCAST_PREFIX = ".PlaylistManager.broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_ERROR
	= "com.teldeto.bossjassmanak.Audio370182" + INTENT_BROADCAST_PREFIX + "ERROR";


	static final String EXTRA_PREFIX = ".PlaylistManager.extra.";

	static final String EXTRA_FILENAME
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "STATUS";

	static final String EXTRA_PLAYLIST_ID
	= "com.teldeto.bossjassmanak" + EXTRA_PREFIX + "PLAYLIST_ID";

	static final String KEY_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context target, String playlistPath)
	{
		Intent intent = new Intent(ACTION_LOAD, null, target,
			Audio370182_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistPath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	
	/**
	 * Mirrored into SharedPreferences by setStatus; broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Save the playlist contents in memory whenever it is loaded
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio370182_PlaylistManager()
	{
		super("Audio370182_PlaylistManager");

	}


	/**
	 * Returns null on cancel, load error, stale file or missing file. After a cancel or hasError
	 * the status stays LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String playlistPath, long maxAgeMilliSecs)
	{
		//Load the playlist
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;

		if(playlistLoader != null)
		{
			try
			{
				// Taken before loading, so time spent loading does not add to the age.
				final long nowTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistPath);

				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				//Either the task was cancelled or there was an error loading
				//the playlist
				{
					//No MetaData was loaded
					playlist = null;
				}
				else
				{
					final long modTime = playlistLoader.saveTime;
					// Example: max age 86400000 and a file modified 25 hours ago gives age
					// 90000000, so STALE. A future mod time (negative age) is also STALE.
					final long age = (nowTime - modTime);
					if(maxAgeMilliSecs > 0)
					{
						if(age < 0 || age > maxAgeMilliSecs)
						{
							this.setStatus(PlaylistStatus.STALE);
							//Drop the playlist, but don't report an error
							return null;
						}
					}

					playlist = playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					// AudioService is told only about fresh loads.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
				this.setStatus(status);
			} catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				this.setStatus(status);
			}
		}

		return playlist;
	}



	/**
	 * A stored name that matches no PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences appPrefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		//Has a status been saved?
		if(appPrefs != null && appPrefs.contains(KEY_STATUS))
			currentStatus = PlaylistStatus.valueOf(appPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return currentStatus;
	}

	/**
	 * @return the preferences name followed by a dot
	 */
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * This replaces playlistLoader, and onDestroy leaves it running while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean saved = false;

		if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)
			)
		{
			this.setStatus(PlaylistStatus.SAVING);

			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			Playlist.PlaylistLoader playlistLoader = this.playlistLoader;

			if(playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.save(this, playlistFilename);
				saved = true;
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

				this.broadcastManager.sendBroadcast(broadcast);

			}
			catch(IOException ioe)
			{
				saved = false;
				ioe.printStackTrace();
			}
		}

		if(!saved)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus on another thread sees the new value straight
	 * away.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences appPrefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		android.content.SharedPreferences.Editor prefsEditor = null;
		if(appPrefs != null)
		{
			prefsEditor = appPrefs.edit();

			if(prefsEditor != null)
			{
				prefsEditor.putString(KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(playlistFilename != null) //do we have a filename
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here, before any intent is handled, because every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		//Cancel any running tasks if the PlaylistManager Service is
		//getting ready to shut down; a loader that is saving is left alone
		final Playlist.PlaylistLoader loaderTask = this.playlistLoader;
		final Playlist.PlaylistExpander expanderTask = this.playlistExpander;
		// A loader that is saving is not cancelled, so the write can finish.
		if(this.status != PlaylistStatus.SAVING &&
			loaderTask != null &&
			(loaderTask.isPending() || loaderTask.isRunning()))
		{
			loaderTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expanderTask != null &&
			(expanderTask.isPending() || expanderTask.isRunning()))
		{
			expanderTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents run here one at a time on the worker thread. Cancel is acted on in
		// onStartCommand so it can reach a task that is already running.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			int filesResId;
			int titlesResId;
			int descripResId;
			int trackTypesResId;
			Intent broadcast;
			String filename;
			boolean savePlaylist;
			
			// Load playlist
			if (ACTION_LOAD.equals(action))
			{
				// Stored before anything else, so isLoadingOrExpanding reports it at once.
				this.setStatus(PlaylistStatus.LOADING);

				filename =
					intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				final Playlist playlist;

				if(filename != null && !"".equals(filename))
				{
					playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
				}
				else
				{
					//No filename to load from
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				//If cancelRequested is true, then this method should report that status
				//and not say that the playlist is loaded/not loaded.
				if(this.cancelRequested ||
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					(this.playlistExpander != null && this.playlistExpander.isCancelled())
				)
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename,
						null);
					return;
				}

				if(playlist != null)
				{
					//Broadcast a PLAYLIST LOADED message
					if(playlist != null)
					{
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						//Save playlist
						currentPlaylist = playlist;

						//Carry the file key in the extras so the caller can
						//associate the right playlist with the message
						broadcast.putExtra(EXTRA_FILENAME,
							filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcast);
					}
				}

				else //Report that no playlist was loaded
				{
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is NOT_FOUND, ERROR_LOADING or STALE, or LOADING after a cancel or
					// hasError in the loader.
					broadcast.putExtra(EXTRA_STATUS, status.name());

					//Carry the file key in the extras so the caller can
					//associate the right playlist with the message
					broadcast.putExtra(EXTRA_FILENAME,
						filename);

					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			// Expand the playlist held in memory
			else if (ACTION_EXPAND.equals(action))
			{
				// isExpanding and its sibling getters read this from prefs.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist previouslyLoadedPlaylist =
					currentPlaylist;

				if(previouslyLoadedPlaylist == null) //Nothing to expand
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Kept so the error broadcasts still carry the id of the playlist that was being
				// expanded.
				String originalPlaylistId = previouslyLoadedPlaylist.id;
				// A missing extra gives 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descripResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				savePlaylist = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				//We got canceled before we could expand
				if(this.cancelRequested)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null,
						previouslyLoadedPlaylist.id);
					return;
				}
				else if(previouslyLoadedPlaylist != null) // We have something to expand
				{
					Resources res = getResources();
					if(res != null)
					{

						//Expand the local playlist
						this.playlistExpander = new Playlist.PlaylistExpander(
							previouslyLoadedPlaylist.id,
							previouslyLoadedPlaylist.name
						);

						Playlist.PlaylistExpander playlistExpander = this.playlistExpander;

						if(playlistExpander != null)
						{
							String[] trackFiles = res.getStringArray(filesResId);
							String[] trackTitles = res.getStringArray(titlesResId);
							String[] trackDescs = res.getStringArray(descripResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Carries the loaded playlist's file details over into the expanded
							// one.
							playlistExpander.description =
								previouslyLoadedPlaylist.description;
							playlistExpander.coverImage =
								previouslyLoadedPlaylist.coverImage;
							playlistExpander.genre =
								previouslyLoadedPlaylist.genre;
							playlistExpander.path =
								previouslyLoadedPlaylist.path;

							playlist =
								playlistExpander.addTracks(trackFiles,
									trackTitles,
									trackDescs,
									trackTypes)
								.build();
						}
					}
				}

				//This Service reports success or failure of the expansion
				if(
					this.playlistExpander != null && this.playlistExpander.isCancelled()
				)
				//We got canceled before we could finish
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null,
						originalPlaylistId);
					return;
				}

				else if(playlist != null) //We got a playlist
				{
					this.setStatus(PlaylistStatus.EXPANDED);

					// Receives the previously loaded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(previouslyLoadedPlaylist);

					//Broadcast a PLAYLIST EXPANDED message
					if(playlist != null)
					{
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						//Replace loaded playlist with the expanded playlist
						currentPlaylist = playlist;

						//Carry this value in the extras so the caller can
						//associate the right playlist with the message
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcast);
					}

					if(savePlaylist)
					//Save the expanded playlist, as requested in the intent
					{
						// Runs after the expanded broadcast, and its outcome is reported
						// separately as saved or error.
						this.savePlaylist(playlist, filename);
					}
				}
				else //We couldn't get a playlist
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,
						originalPlaylistId);
				}


			}

			// We know what playlist we have in memory,
			// so save it to disk
			else if(ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is in memory; a null currentPlaylist ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}



   /*
	 * (non-Javadoc)
	 *
	 * This method is called when the IntentService is starting a request for a work.
	 *
	 * This method is invoked automatically by Android and not
	 * from application code.
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a task
			// already running in onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				//Flag the cancellation and stop any running task
				this.cancelRequested = true;
				if(this.playlistLoader != null)
				{
					this.playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}

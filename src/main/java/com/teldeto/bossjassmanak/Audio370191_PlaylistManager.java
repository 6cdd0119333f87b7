/*
 * A background IntentService that loads, expands and saves a playlist one request at a time on its
 * worker thread, and reports each outcome as a local broadcast. The intent action picks a branch
 * in onHandleIntent: loading reads a named file through Playlist.PlaylistLoader, expansion builds
 * a new playlist from the loaded one plus tracks listed in string-array resources, and saving
 * writes the shared playlist to a file. The latest loaded or expanded playlist lives in a static
 * field shared across service instances. Each setStatus call persists the status to private
 * preferences so static helpers can query progress. A cancel intent is caught in onStartCommand on
 * the main thread, which sets a flag and marks the running tasks cancelled.
 */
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

public class Audio370191_PlaylistManager extends IntentService {

    /**
     * Preference file that holds the last status name under KEY_STATUS; setStatus writes it and
     * the static getStatus reads it, so both must use the same name.
     */
    private static final String PREFS_NAME = "com.teldeto.bossjassmanak.Audio370191.PlaylistManager";
    /**
     * Shared by every request action and broadcast action below, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.teldeto.bossjassmanak.Audio370191.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys used on incoming requests and on outgoing broadcasts alike; receivers must read
     * values with these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldeto.bossjassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.teldeto.bossjassmanak.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.teldeto.bossjassmanak.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldeto.bossjassmanak.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldeto.bossjassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldeto.bossjassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldeto.bossjassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.teldeto.bossjassmanak.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whichever task the worker thread
     * is running.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a cancel intent and never cleared in this instance, so any intent the same instance
     * handles afterwards also sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance; EXPAND and SAVE work only on this value, so
     * they depend on an earlier successful load, expansion or setLoadedPlaylist call.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Audio370191_PlaylistManager() {
        super("Audio370191_PlaylistManager");
        // Only the field is set here; preferences are not touched, so getStatus keeps returning
        // the last persisted value until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD request for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, so any readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String plistFilename) {
        Intent loadIntent = new Intent(Audio370191_PlaylistManager.ACTION_LOAD,
                null, context, Audio370191_PlaylistManager.class);
        loadIntent.putExtra(Audio370191_PlaylistManager.EXTRA_FILENAME, plistFilename);
        // The literal must be a long, because getLongExtra in onHandleIntent returns its one-day
        // default when the extra was stored as an int.
        loadIntent.putExtra(Audio370191_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    
    /**
     * Loads synchronously and returns the playlist only when it is fresh enough, otherwise null
     * with the reason left in status. Example: with maxAgeMillis 86,400,000 and a save two days
     * earlier, dataAgeMillis is about 172,800,000, so status becomes STALE and null is returned. A
     * save time in the future gives a negative age and also counts as stale. If the loader ends
     * cancelled or failed without throwing, no status is set here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Reads the volatile field once so the rest of the method works on a single loader
                // object.
                final Playlist.PlaylistLoader task = loadTask;
                // Taken before loading so the time spent reading the file does not add to the
                // data's age.
                final long loadStartTime = System.currentTimeMillis();
                task.load(this, filename);
                if (!task.isCancelled() && !task.hasFailed()) {
                    final long dataAgeMillis = loadStartTime - task.saveTime;
                    if (maxAgeMillis > 0l && (dataAgeMillis < 0 || dataAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = task.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist in loadedPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // Caught ahead of its superclass IOException, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Works from any component without a service instance, and returns UNKNOWN when the key was
     * never written; the stored string must be a PlaylistStatus constant name, since valueOf
     * throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE use; each successful load or expansion
     * overwrites it again.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once without touching storage;
     * otherwise the playlist is written through a loader wrapped around it, and PLAYLIST_SAVED or
     * an error is broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set before writing so onDestroy, which skips load cancellation while status is SAVING,
        // leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // Stored in loadTask, so a cancel intent that arrives during the save sets this loader's
        // state to CANCELLED.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit() writes synchronously, which blocks only the worker thread, since every call comes
     * from onHandleIntent or the methods it calls.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(KEY_STATUS, status.name());
                prefsEd.commit();
            }
        }
    }
    
    /**
     * Receivers learn the cause only from EXTRA_STATUS, so setStatus must run before this method,
     * as it does at every call site.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Null until a load succeeds, an expansion succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this reports the last persisted status, which may have been
     * written by an instance that has since stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, so the broadcast code on the worker thread can
        // always use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel a running load unless a playlist is being saved;
        // cancel a running expansion in any case
        if (this.status != PlaylistStatus.SAVING) {
            // Marking the loader CANCELLED is how cancellation reaches it; onHandleIntent checks
            // isCancelled after loadPlaylist returns.
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction(); 
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String plistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is one day. Intents from createLoadIntent pass 0
                // instead.
                final long reloadIfOlderThanMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (plistFilename != null && !"".equals(plistFilename)) {
                    playlist = loadPlaylist(plistFilename, reloadIfOlderThanMillis);
                    // Checked after loading whatever its result: a cancel flag or either task
                    // marked cancelled ends with CANCELLED_LOADING and an error broadcast, and no
                    // loaded broadcast is sent even if a playlist was read.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) 
                            || (expandTask != null && expandTask.isCancelled())) {
                        // we were cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(plistFilename, null);
                        return;
                    }
                }
                else {
                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(plistFilename, null);
                    return;
                }
                
                // A non-null result means FRESH. Null means STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader failed without throwing, and the NOT_LOADED broadcast
                // passes that status name so receivers can tell these apart.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, plistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, plistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The loaded playlist is read once into a local, so the whole expansion works on
                // the same object.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String originalPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Absent ids default to 0, and each must name a string-array resource, since
                    // getStringArray throws Resources.NotFoundException for any id that does not,
                    // including 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                    final String newPlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        (!"".equals(newPlistFilename)) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                    // A cancel intent that already arrived ends the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its description, cover image, genre and path, then adds
                            // tracks built from the four arrays.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expandTask != null) {
                                final String mediaFiles[] = resources.getStringArray(filesResId);
                                final String mediaFileTitles[] = resources.getStringArray(titlesResId);
                                final String mediaFileDescr[] = resources.getStringArray(descriptionsResId);
                                final String mediaTypes[] = resources.getStringArray(trackTypesResId);
                                expandTask.description = playlist.description;
                                expandTask.coverImage = playlist.coverImage;
                                expandTask.genre = playlist.genre;
                                expandTask.path = playlist.path;
                                expandedPlaylist = expandTask.addTracks(
                                        mediaFiles, mediaFileTitles, mediaFileDescr, mediaTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build wins over a
                    // finished result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // we were cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    
                    // A successful expansion replaces the shared playlist before the EXPANDED
                    // broadcast, which carries the expanded playlist's id.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        // The save runs after EXPANDED has been broadcast, so a save failure then
                        // moves status on to ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, newPlistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // Reached when nothing has been loaded; the error broadcast then carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid arguments; with no shared playlist or
                // no filename, status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // task at once rather than waiting behind it; stopSelf then leads to onDestroy, which
        // cancels the tasks again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super.onStartCommand, so it is queued like any
        // other and reaches the empty branch in onHandleIntent if it is handled.
        return super.onStartCommand(intent, flags, startId);
    }
}

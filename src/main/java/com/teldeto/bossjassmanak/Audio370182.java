package com.teldeto.bossjassmanak;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music control buttons and also the item-click and
 * context-menu listener that refreshTrackList passes to PlaylistAdapter, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio370182 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds the sound type chosen in the row context menu (1 ringtone, 2 notification sound, 3
     * alarm, matching the menu group ids) while permission dialogs and result callbacks run; -1
     * means nothing is pending, and each outcome resets it together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // For showing playlist status messages
    private String statusText;

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; most methods test it for
     * null because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    // Receives broadcasts from AudioService
    private AudioServiceReceiver audioReceiver;

    /**
     * Registered in onStart and unregistered in onStop; a null value is what tells onStart to
     * register a new receiver, so onStop must set it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    // Manages local broadcast receivers
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only when the cache connection reports connected; onStart binds the cache service again
     * whenever this is false.
     */
    private boolean cacheBound;

    private static boolean isEnabled = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Synchronizes cache status with cache service
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute() runs, as cacheConnection does, because doInBackground
         * and onPostExecute read every field through it.
         */
        Audio370182 activity;

        /**
         * Walks the playlist off the UI thread and reconciles each item's cache record: the
         * downloaded flag is cleared when its file is gone and set when a DOWNLOADED record has
         * its file, queued items are sent to download when allowed, and, when the playback service
         * is bound, playing states are moved onto the service's current item. The Boolean result
         * reports whether any record changed so onPostExecute can redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Storage and auto-download settings are read once per run, so every item in this
                // pass is judged against the same values.
                boolean storageReady = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // isServicePlaylist is true only when the service is playing this same
                    // playlist. Otherwise the current item is AudioItem.empty(), so no playlist
                    // item counts as current.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem servicePlaybackItem =
                        isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uriString = item.uri;
                        // With isServicePlaylist false the comparison is against
                        // AudioItem.empty(), so no item counts as current and every playing or
                        // streaming record below is demoted.
                        boolean isCurrent = item.matches(servicePlaybackItem);
                        if (activity.cacheService.isAvailable(uriString))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            // A record marked downloaded whose file is missing, or whose storage
                            // is unavailable, loses its downloaded flag so the row no longer
                            // offers it as cached.
                            if (cacheItem.downloaded)
                            {
                                if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uriString, true);
                                else
                                    activity.cacheService.setStatus(uriString, CacheItem.Status.NONE);
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued items are only handed to the download queue when
                            // auto-download is allowed; with it disabled they stay queued until a
                            // later pass.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED)
                            {
                                // Only remote items that are not live streams can be downloaded
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            }
                            else if ((status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING) && (!isServicePlaylist || !isCurrent))
                            {
                                activity.cacheService.setStatus(uriString, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets its state copied in: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves the
                        // record as the checks above set it.
                        if (isServicePlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uriString, CacheItem.Status.STREAMING);
                                else
                                    activity.cacheService.setStatus(uriString, CacheItem.Status.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uriString, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded flag is reconciled; items
                    // whose flag already matches their file are skipped by the continue
                    // statements, and only the remaining ones mark the pass as changed.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uriString = item.uri;
                        if (activity.cacheService.isAvailable(uriString))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            if (cacheItem.downloaded)
                            {
                                if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(uriString, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uriString, true);
                                else
                                    activity.cacheService.setStatus(uriString, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // AsyncTask is used raw here, so the flag is boxed to travel as the Object result into
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled task (onStop cancels it) or a pass with no changes skips the redraw, and
            // the adapter may still be null before refreshTrackList has run.
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it, while each freshly loaded track info resets it to 0.
     */
    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose details are being fetched; set by the track info context action, read by
     * onPrepareDialog to start the fetch, saved across recreation, and cleared once the info
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;

    /**
     * Uri of the last stream whose metadata fetch failed with code -3 or -1; isNewHtml compares
     * against it so that stream is not fetched again. It is written from the fetch listener and
     * read by UI code, and volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than fixed resources; it
     * controls saving in onStop and reloading in onRestart, and survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    private boolean autoStartPending;
    private boolean retainingInstance;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, found only when onCreateOptionsMenu keeps it; null otherwise, which
     * makes showRefreshAction defer through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open or about to open; onCreate uses it to avoid a
     * day-old reload timeout during recreation and onSaveInstanceState uses it to capture the
     * scroll offset.
     */
    boolean showingTrackInfo;

    // Current track list
    private Playlist playlist;

    private AudioCacheController cacheHandle;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls: the info dialog
     * and the indeterminate progress shown while metadata is fetched.
     */
    static private final int TRACK_INFO_DLG = 2;
    static private final int TRACK_INFO_UPDATING_DLG = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * String resource of the app label, resolved lazily in onCreate and used as the share fallback
     * text when no track text exists.
     */
    int appLabelRes = -1;
    private int toolbarColor;
    /**
     * Both colors start equal and are replaced by applyThemeColors; active tints the play, pause,
     * skip buttons and text, inactive tints the shuffle and repeat indicators when their mode is
     * off.
     */
    private int activeColor = 0xDFFFFFFF; // Active color for music controls
    private int inactiveColor = 0xDFFFFFFF; // Inactive color for music controls

    /**
     * serviceBound means the playback connection has reported connected, while
     * serviceBindRequested means bindService was issued; checking both keeps onStart from binding
     * twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Controls whether ringtone, notification sound, and alarm sound are shown in context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Gates for the context menu entries and share action; each flag is checked both when building
     * the menu and again when the item is selected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * On connect the cache service is switched to this file and then given the older file name to
     * load, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio370182_cache.dat";

    /**
     * Playlist file name shared by load, save, expand and the load intent built for the
     * download-and-play action, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio370182_playlist.json";

    /**
     * Intent extra carrying the track index to play on launch; onCreate reads it only for a fresh
     * start, defaulting to -1 for none.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Toggled by each blink tick, so consecutive ticks alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track info
     * results are posted here before touching dialogs and views.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    // Auto play to specified track after loading playlist
    private int autoPlayTrack = -1;

    /**
     * Shuffle and repeat modes are stored in this named preference file, while the list scroll
     * position and playback state go to the activity's own preferences via getPreferences.
     */
    private static final String PRIVATE_PREFS_NAME = "com.teldeto.bossjassmanak.AudioActivity";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Besides updating the title view, this records the text in statusText, which is saved in the
     * instance state and compared with the no_track string by the receivers and
     * refreshPlaybackControls. The view is looked up lazily because onStop and playTrackAt set
     * titleView to null.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.teldeto.bossjassmanak.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts registered in onStart: state changes update
     * buttons, seek bar and blinking, position changes move the seek bar, text changes set the
     * title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from a service that is not playing this playlist
            if (!isPlaybackActive())
                return;

            if ("com.teldeto.bossjassmanak.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.teldeto.bossjassmanak.extra.STATE");
                intent.getIntExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state name, so the service must always
                // send one of the State names in this extra.
                switch (AudioService.State.valueOf(state))
                {
                    // While a track is being prepared the pause button is shown and the position
                    // is reset to 0:00, before any duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // Stopping blanks the title unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused playback makes the current time blink; every other state calls
                    // stopBlinking, which restores the view.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused indicators
                // follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.teldeto.bossjassmanak.broadcast.POSITION_CHANGED".equals(action))
            {
                // The broadcast position is in the same units as the seek bar's max, which
                // refreshPlaybackControls sets from getDuration.
                if (seekBar != null)
                {
                    final int position =
                        intent.getIntExtra("com.teldeto.bossjassmanak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.teldeto.bossjassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Change the text in the window title
                String nowPlayingText =
                    intent.getStringExtra("com.teldeto.bossjassmanak.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the new text is blanked: title "Song", stopped
                // service, incoming "Song" gives "". With the title already at no_track the
                // incoming text is shown as is.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.State.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.teldeto.bossjassmanak.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.teldeto.bossjassmanak.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.teldeto.bossjassmanak.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is synced to the service, a missing saved playlist triggers an expand, and an expand
     * error or finish hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is playing the old local one, which decides below whether the
                // service also gets the new list.
                boolean serviceWasSynced = audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap and written onto the new
                // playlist, so a loaded file never overrides the user's shuffle and repeat choice.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist newPlaylist = Audio370182_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    // A playlist loaded from storage is written back through the manager, which
                    // also makes it the manager's current playlist.
                    savePlaylist();

                    if (serviceWasSynced)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed only after the swap because isPlaybackActive compares
                    // the new playlist with the service's.
                    refreshPlaybackControls();

                    if (audioService != null && isPlaybackActive() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            }
            else if ("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as a load, except nothing is saved here because expandPlaylist already
                // asks the manager to save after expanding; the refresh progress is hidden even
                // when no playlist arrived.
                boolean serviceWasSynced = audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist newPlaylist = Audio370182_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (serviceWasSynced)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name travels as a string extra; PlaylistStatus.valueOf throws if it
                // is not one of the enum names. Only an expand error changes the UI, by hiding the
                // refresh progress.
                String statusString =
                    intent.getStringExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connects the screen to the playback service: restores controls and blinking, reconciles the
     * local and service playlists, and runs any pending launch track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The binder is expected to be this app's ServiceBinder; its reference can yield null,
            // which the null checks below tolerate.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();
            if (audioService != null && isPlaybackActive() &&
                audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service playlist to restore the state it kept
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // When both sides hold the same playlist, the service's copy is adopted
                        // and given to the adapter so the current index and player state the
                        // service kept are shown. A service holding a different non-empty playlist
                        // is left untouched; only an empty or missing service playlist is replaced
                        // by the local one.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A launch track wins over autoStartPending; both are cleared after one use so
                // refreshTrackList does not start the track a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The cache service is switched to its file and given the older file before the sync
            // task starts, because the task reads records through cacheService.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            cacheService.loadCache(OLD_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio370182.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;

            cacheHandle = null;
        }
    };

    /**
     * Each tick flips the current-time view's visibility; stopBlinking stops the controller and
     * makes the view visible again so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }}
    );

    /**
     * Rebuilds the control bar from the service. Without a service or while it plays another
     * playlist, everything resets to 0:00 and no_track; otherwise a prepared track sets the seek
     * bar range, position, times and title, and a playing track starts the one-second progress
     * updates. The seek listener is installed on each call.
     */
    private void refreshPlaybackControls()
    {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaybackActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                int position;

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service text is written only when there is no title or it shows
                    // no_track, so an error message or current title is not overwritten here.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();
                    // The service reports -1 for an unknown position, shown as 0 and 0:00; the
                    // duration below uses the same convention.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Schedules the first progress tick; progressUpdater then reposts itself while
                    // playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Programmatic setProgress calls from the updater and receiver arrive with
                        // fromUser false and are ignored here, so only drags seek; the time text
                        // follows the drag even when the service is on another playlist and does
                        // not seek.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Used on devices where the app may not write system settings: stores the pending type and
     * track, then asks to open the system write-settings screen for this package. onActivityResult
     * resumes with the stored values; declining or cancelling clears them.
     */
    private void requestSettingsPermission(final int type, final int index)
    {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI selects this app's entry on the system
                            // write-settings screen.
                            Uri uri = Uri.parse("package:com.teldeto.bossjassmanak");
                            intent.setData(uri);
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
       DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); on older versions writing system
     * settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission passed as request
     * codes, so a grant resumes the matching setAudioAs call with the stored track. Pending values
     * are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second permission step, for storage: stores the pending type and track, then either explains
     * and asks, asks directly using the type as request code, or, when already granted, sets the
     * sound at once and clears the pending values.
     */
    private void setSoundWithPermission(int type, int index)
    {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        boolean permissionGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission
           (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionGranted)
        {
            // The rationale dialog is shown only when the platform says an explanation is due; its
            // OK button issues the same request using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio370182.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Types outside 1 to 3 do nothing, but the pending values are cleared either way.
            switch (type)
            {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Updates the seek bar and current time once a second while playing. The chain ends when the
     * service stops playing, the seek bar field is null (onStop sets it so), or the service
     * reference is gone.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of the play and pause buttons is visible. Pause is shown only when playing and
     * the service is playing this playlist, so a service busy with another playlist still shows
     * play here.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        final boolean showPause = playing && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * A primaryColor of -1 means no color was supplied: the active color then comes from the
     * toolbar theme's foreground, and stays unchanged if there is no toolbar theme. The inactive
     * color is derived from the toolbar theme and the active color, or equals the active color
     * without a theme.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView controlView = (ImageView)findViewById(R.id.play);
        if (controlView != null)
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.pause);
        if (controlView != null)
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        controlView = (ImageView)findViewById(R.id.prev);
        if (controlView != null)
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.next);
        if (controlView != null)
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlView != null)
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlView != null)
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Starts playback of one row: marks it current locally, hands the playlist to the service and
     * sends a play intent with the index. Nothing is sent when the adapter has no item at that
     * position or the service is not yet bound.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // startService already sent the play command; the bind is only issued when no
            // connection exists, and connecting then refreshes the controls. An existing
            // connection refreshes them right away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackControls();
            }
        }
    }

    @Override
    public final void onItemClick(final int index)
    {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text. A title "Song" with artist "A" and year "1999" gives "Song (A,
     * 1999)". With only an album "B" it gives "Song (B)", and with only a year "Song (1999)". For
     * URL items the uri is appended after a space. With no title the uri alone is used. The result
     * is wrapped in R.string.listening_to, or "" when there is neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Prepares the fields shown by the track info dialog for an item with optional stream
     * information. With information, the title gets the stream's song title after a blank line and
     * a status block lists online state, current and unique listeners, peak, maximum and bitrate
     * on separate lines; without it only the item title is used. Artist, album and year are always
     * blank here, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // The no-information case is detected by comparing with the shared ShoutcastInfo.empty()
        // object by reference.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineBreak = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            shoutcast =
                (info.status != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + lineBreak +
                getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineBreak +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                lineBreak +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineBreak +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when stream information arrives; the task fields are cleared at once, and the dialog
     * work is posted to the handler so it runs on the thread that owns the dialogs.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_UPDATING_DLG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each entry stores the track position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The track info entry needs a
     * non-null item, and the ringtone entry also needs a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 is passed to the
        // superclass.
        final int trackIndex = item.getItemId();

        // For a track position the group id chooses the action; unknown groups fall through to the
        // superclass in the default case.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm share one flow: with write-settings access it goes
            // straight to the storage permission step, otherwise the settings screen comes first
            // and onActivityResult continues.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, trackIndex);
                    else
                        requestSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, trackIndex);
                    else
                        requestSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, trackIndex);
                    else
                        requestSettingsPermission(3, trackIndex);
                }
                break;
            // Shares the track's text; a track that yields no text falls back to the listening_to
            // string with the app name. A missing playlist or item shows a toast instead of
            // starting the share.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            String tagLine = text.length() == 0
                                ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes))
                                : text;

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, tagLine);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The fetch is not started here: showing the progress dialog makes
                        // onPrepareDialog read this item and start the matching metadata task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_UPDATING_DLG);
                    }
                }
                break;
            // Download and play: for downloadable, non-live items the cache service downloads the
            // file and then fires a pending play intent for AudioService with the track index,
            // playlist id, manager prefs name and title, plus a pending intent that loads the
            // saved playlist.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same one, so each gets a fresh request code to keep its own extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.teldeto.bossjassmanak.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio370182_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.teldeto.bossjassmanak.extra.TITLE", title);
                        Intent loadIntent = Audio370182_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent aborts with a toast and still reports the menu
                        // click as handled.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the call is direct; otherwise the download
                        // request travels as an intent with the uri, autoplay flag and pending
                        // play intent, so it works before the bind completes.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", true);
                            intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without playing it; the intent path sets the autoplay extra to
            // false. Live streams and items that are not downloadable are ignored.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both groups play the selected row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when this playlist is the service's and the row is its current
            // track; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                          playlist.isCurrentIndex(trackIndex);
                    if (shouldPause)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean shouldStop =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (shouldStop)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the row's progress to the start: the current track of the service's playlist
            // is also seeked to 0, and the cache record's progress is set to 0 whenever the cache
            // service is bound. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the row, directly through the bound service or through a
            // delete intent with the uri when not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * One Toast is reused, so repeated messages replace the text instead of queueing; null or
     * empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Builds the screen in order: inflate and wire the control bar, set up the track list, restore
     * the saved state, read the launch track, then obtain the playlist, either by asking the
     * manager to load it, by building it from resources, or by waiting for a load or expand
     * already running. Theme colors are applied last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370182_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its layout;
            // onToolbarSwatchReady finds it by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The fields may already hold the buttons from earlier lookups; each lookup is
        // null-checked because the stub may not have inflated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to the adapter's content do not change
        // its own size, so it skips relayout on updates.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = ResourceHelper.getAppLabelRes(this);

        boolean trackInfoPending;
        // A pending track info fetch counts like a showing dialog, so the playlist is not reloaded
        // with a day-old limit while the dialog flow resumes.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back into the view, which setTrackTitle finds on
            // demand.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // The launch track plays once: a screen recreated from its saved state does not ask again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        // Automatic start of the first track is never requested from this screen; only an explicit
        // launch track plays.
        autoStartPending = false;

        // Starts loading only if the manager is idle; otherwise its running load or expand will
        // broadcast a result to the receiver registered in onStart.
        if (!Audio370182_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370182_track_types,
                R.array.Audio370182_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // While the track info dialog is showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored shuffle and repeat modes and this class as owner, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio370182/playlist_837411_702461_370182";
                Playlist.PlaylistExpander filled = builder.fromResources(this,
                    R.array.Audio370182_track_files,
                    R.array.Audio370182_track_titles,
                    R.array.Audio370182_track_descriptions,
                    R.array.Audio370182_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshTrackList();
            }
        }
        else
        {
            // On recreation the flags came from the saved state; a fresh start recomputes both
            // from the resource arrays.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio370182_track_types, R.array.Audio370182_track_files);
            }
            // An expand that is still running shows the refresh progress, either now or when the
            // menu is created.
            if (Audio370182_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DLG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            case TRACK_INFO_UPDATING_DLG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and forgets the item; a
                        // fetch that has already finished leaves nothing to cancel.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog makes the next showDialog create a fresh one
                            // instead of reusing this instance.
                            removeDialog(TRACK_INFO_UPDATING_DLG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows or hides a heading, its divider line and its text depending on whether there is text
    private void showTrackInfoSection(View heading, View line, TextView textView, String text)
    {
        // A section is shown only for non-empty text; null views are skipped, so a layout without
        // a section still works.
        if (text != null && text.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the title and
     * each section from the trackInfo fields; for the progress dialog it starts the fetch chosen
     * by item type, and with no pending item it posts a dismissal.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DLG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                    trackInfoView.findViewById(R.id.artist_line),
                    (TextView)trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);

                showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                    trackInfoView.findViewById(R.id.album_line),
                    (TextView)trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);

                showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                    trackInfoView.findViewById(R.id.year_line),
                    (TextView)trackInfoView.findViewById(R.id.year_text), trackInfoYear);

                showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                    trackInfoView.findViewById(R.id.shoutcast_line),
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                showTrackInfoSection(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null)
                {
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have nothing to scroll.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == TRACK_INFO_UPDATING_DLG)
        {
            // The item is copied to a final local because the listeners below capture it and the
            // field is cleared when the fetch finishes.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams take the stream information path; assets and other files take the
                // track metadata path below.
                if (item.type.isLiveStream())
                {
                    // A uri that failed before (isNewHtml false) skips the network fetch and opens
                    // the dialog with empty stream information.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MetadataTask2.ShoutcastInfoListener listener = new MetadataTask2.ShoutcastInfoListener()
                        {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info)
                            {
                                onTrackInfoLoaded(item, info);
                            }

                            @Override
                            public void onError(String uri, int code)
                            {
                                // Only codes -3 and -1 keep the failing uri; all other codes are
                                // ignored.
                                switch (code)
                                {
                                    case -3:
                                    case -1:
                                        lastBadHtml = uri;
                                        break;
                                }
                            }
                        };
                        MetadataTask2 task = new MetadataTask2(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // Shared by the asset and file tasks: it clears the task fields, then posts to the
                // handler to close the progress dialog, take title, artist, album and year from
                // the result, fall back to the item's title with blank fields when the result is
                // null, and open the info dialog.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(
                                                 final TrackInfo info)
                    {
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(TRACK_INFO_UPDATING_DLG);
                                    if (info != null)
                                    {
                                        // The fetched title is used only when it is non-empty;
                                        // otherwise the playlist item's title is kept.
                                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DLG);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.assetFolder;
                        // The asset folder is prefixed when set: folder "music" and uri "a.mp3"
                        // give "music/a.mp3"; a null or empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one it cannot open,
                        // which the catch below turns into a dialog with the item's own fields.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the task state is cleared and the info dialog shows the
                        // item's title and description without file metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(TRACK_INFO_UPDATING_DLG);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DLG);
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask task = new FileMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item means nothing to fetch, so the progress dialog is dismissed on the
            // next handler turn.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_UPDATING_DLG);
                    }
                });
            }
        }
    }

    /**
     * Each start binds the playback service (once per start/stop cycle) and the cache service,
     * registers the three local receivers, and redraws the controls from whatever service state is
     * already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type preference each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action and player type extra; serviceBindRequested is set first
        // so a second start before connecting does not bind again.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.teldeto.bossjassmanak.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A receiver is registered only when its field is null; onStop unregisters it and clears
        // the field, keeping one registration per start.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldeto.bossjassmanak.broadcast.STATE_CHANGED");
            filter.addAction("com.teldeto.bossjassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldeto.bossjassmanak.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldeto.bossjassmanak.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldeto.bossjassmanak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldeto.bossjassmanak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the services connect this shows the inactive state: disabled seek bar, 0:00 and
        // no_track.
        refreshPlaybackControls();
    }

    /**
     * Saves the track info flow and playlist flags under the same keys onCreate reads, so the key
     * strings must match exactly on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running; onCreate treats its presence
        // as a pending info dialog.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, asset folder and type. External storage must be mounted, the index valid and the
     * item not a live stream, and a ringtone also needs a cellular radio; each failure shows a
     * toast naming the sound type.
     */
    private void setAudioAs(final int trackIndex, final int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString
                (R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without a cellular radio cannot take a ringtone, but notification and
                // alarm sounds still proceed.
                if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);

                intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                   Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, save it afterwards, and
     * report back with PLAYLIST_EXPANDED. A playlist carrying the path, modes and owner class is
     * set as the manager's current one before the request is sent.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio370182_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio370182/playlist_837411_702461_370182";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio370182_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio370182_track_files);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio370182_track_titles);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio370182_track_descriptions);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio370182_track_types);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress now, or marks it for onCreateOptionsMenu when the menu item
        // does not exist yet.
        showRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position, player state and current track on each pause, so they
        // are stored even if the process is later killed.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio370182_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task is cancelled so its onPostExecute skips redrawing once the screen is
        // stopped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is undone too. Both
        // flags are reset, so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onStart always binds the cache, connected or not by now.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so later lookups find them again; clearing seekBar also ends
        // the progressUpdater chain.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means none was supplied: the control bar keeps its color, but the
        // foreground color is still applied.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist later, restores the saved scroll position, and handles a pending launch track. The
     * launch track plays only when the service is stopped, or paused on a different playlist; the
     * index is cleared either way.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio370182));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist does not jump to the launch
                // track, yet autoPlayTrack still becomes -1.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isServicePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoStartPending)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isServicePlaylist)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With neither a launch track nor autoStartPending there is nothing to start, and
                // the flag reset below is skipped.
                return;
            }

            autoStartPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PRIVATE_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf, defaulting to OFF when nothing is stored; an unknown
     * stored name throws. Only when no preferences object exists does the mode come from the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString
                (REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS use the active color, OFF and any
     * other mode the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and stores
     * the name; commit writes synchronously so the mode is on disk before returning. A toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;

        updateRepeatIcon(repeat);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getRepeatMode: stored name with SEQUENTIAL as default, falling back to
     * playlist, service or SEQUENTIAL only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString
               (SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                return Playlist.ShuffleMode.SEQUENTIAL;
        }
        else
        {
            return mode;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Turning shuffle on keeps the current drawable and only switches to the active
                // color.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Turning shuffle on reorders the local playlist and then the service's. When the service list
     * already has the same order as the local one, for example because both fields refer to the
     * same object, it is not shuffled a second time, so both stay in one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList =
            audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE_KEY, shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist the new playlist is handed over directly. When the service
        // holds a different playlist object of the same playlist, the new one is positioned on the
        // service's current track; a service playing another playlist stops the sync before
        // anything is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is trusted only if it points at its current item;
                    // otherwise the current item is searched in the new playlist, first as an item
                    // and then by uri, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame
                        (servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Invalid or not-found indexes leave the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's player state, which
                // savePlaybackPosition later stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts the manager's load action; maxAge is passed in milliseconds, onCreate and onRestart
     * passing one day (DAY_IN_MILLIS), or 0 while the track info dialog is open or pending.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.action.LOAD", null, this,
            Audio370182_PlaylistManager.class);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager saves its current playlist, so the local one is set as current before the save
     * request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370182.PlaylistManager.action.SAVE", null, this,
            Audio370182_PlaylistManager.class);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio370182_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, position 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_POSITION_KEY, listIndex);
                    if (playlist != null)
                    {
                        // The player state name and current index are stored only when a playlist
                        // exists; playerState must not be null here.
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this screen only when both exist and share the same playlist;
     * controls, receivers and prev/next use this to ignore a service busy with another playlist.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the bound cache service to resolve the path; a null or empty file name counts as
     * missing.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until the current-time view has been found, since there is nothing to blink
     * yet.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the write-settings screen re-checks access; if granted and a request is
     * pending, the storage permission step runs with the stored type and track, otherwise the
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
        final Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the fetch; the pending item and service reference are dropped
        // as well.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The share action is placed on the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a progress request made before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Builds the share text from the service when a track is prepared: its now-playing
                // text unless that is no_track, plus the item's uri for link items. Without a
                // prepared track the local current item is described with buildNowPlayingText, and
                // an empty result falls back to the app name.
                String listeningTo = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                String nowPlaying = listeningTo.length() == 0
                    ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes))
                    : listeningTo;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Scrolls to the current row only while the service plays or pauses this playlist;
            // otherwise a toast says there is no current track.
            case R.id.goto_current_track:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && !audioService.isStopped())
                    trackList.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expanding so refreshTrackList can restore it when
            // the new playlist arrives.
            case R.id.refresh:
            {
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices from the menu need a playlist; without one they are left to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Ticks the submenu entry that matches the stored shuffle mode; any mode other
                // than SEQUENTIAL ticks shuffle on.
                MenuItem selectedItem = subMenu.findItem
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                     R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Ticks the repeat entry for the stored mode; OFF and any other mode tick repeat
                // off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                   case ONE_TRACK:
                       repeatItemId = R.id.repeat_mode_single;
                       break;
                   case ALL_TRACKS:
                       repeatItemId = R.id.repeat_mode_all;
                       break;
                   default:
                       break;
                }

                MenuItem selectedRepeatItem = subMenu.findItem(repeatItemId);
                if (selectedRepeatItem != null)
                    selectedRepeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View source)
    {
        if (source == null)
            return;

        int controlId = source.getId();

        // Play hands the local playlist to the service and starts at its current index, or 0
        // without a playlist; with no bound service the tap does nothing.
        if (controlId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                int trackIndex;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (controlId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (controlId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (controlId == R.id.prev)
        {
            // While the service plays this playlist, previous and next are sent to it; otherwise
            // only the local current index moves and the rows are redrawn, and without a playlist
            // a toast appears.
            if (isPlaybackActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (controlId == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (controlId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (controlId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // confirmed with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expanded playlist is expanded again. A saved one is reloaded with a one-day maximum
        // age.
        if (playlistExpandable)
        {
            AdManager.reset();
            // Other statuses, such as a load or expand still running, leave the playlist as it is.
            PlaylistStatus playlistStatus = Audio370182_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists and clears the deferred flag;
     * otherwise sets the flag so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and always drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * A null uri returns false; otherwise true unless it equals the last failed uri, so "a" after
     * a failure on "a" gives false while "b" gives true.
     */
    private boolean isNewHtml(String infoUri)
    {
        return infoUri != null && !infoUri.equals(lastBadHtml);
    }
}

package com.teldeto.bossjassmanak;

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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the click listener of its own control buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity three times to the
 * PlaylistAdapter constructor for those roles.
 */
public class Audio370191 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Label resource used for the share fallback text built from the app name, in both the share
     * menu action and the share context entry.
     */
    int appLabelRes = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound request
     * that waits on a permission; -1 in both means nothing waits, and the cancel, deny and
     * completion paths reset the two together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, its text replaced on each call, so quick repeated
     * toggles of shuffle or repeat do not build a new toast each time.
     */
    private Toast toast = null;
    /**
     * Start values in effect until applyColorScheme runs at the end of onCreate; accentColor tints
     * play, pause, prev, next and the time and title texts, inactiveColor the shuffle and repeat
     * indicators while off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Background colour from the toolbar swatch, applied to the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * bindingPending marks a bindService call made in onStart or playTrack and is cleared only in
     * onStop. Together they keep onStart from binding twice and let onStop unbind a connection
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Player taken from the binder's serviceRef; it stays null until the first connect and is
     * nulled again in onDestroy, which is why almost every use checks it first.
     */
    private AudioService audioService;
    /**
     * Feature switches for context-menu entries and the share toolbar action;
     * onCreateItemContextMenu checks them when adding entries and onContextItemSelected checks
     * them again before acting on a group id.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Local broadcast manager through which all three receivers below are registered and
     * unregistered.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean blinkVisible = false;
    /**
     * Handler tied to the thread that constructs the activity; metadata callbacks post to it
     * before they touch dialogs or the trackInfo fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The playlist shown in the list; it may become the very object held by AudioService when
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that Audio370191_PlaylistManager must load
     * or expand; the list then arrives by broadcast and is saved in onStop, otherwise onCreate
     * builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and the service both exist; onCreate sets it
     * false and the two consumers, onServiceConnected and refreshPlaylistView, clear it after use.
     */
    private boolean pendingAutoPlay;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved in the
     * instance state; several branches compare it with the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a non-null field means a registered receiver.
     */
    private Audio370191.AudioServiceReceiver audioServiceReceiver;
    private Audio370191.SetRingtoneReceiver setRingtoneReceiver;
    private Audio370191.PlaylistManagerReceiver playlistReceiver;
    /**
     * Views looked up lazily; seekBar is fetched again on each updatePlayerControls call, and
     * trackTitleView is dropped in playTrack and onStop so the next use looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection for AudioService; on connect it links the activity's playlist with the service's
     * and runs any auto-play request that had to wait for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so the controls reflect whatever the
            // service already plays.
            updatePlayerControls();
            // A service that is paused on this playlist makes the current time blink right away,
            // the same response a Paused broadcast gets.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused && blinker != null) {
                blinker.start();
            }

            // A non-empty service playlist for which isSamePlaylist holds is adopted, so activity
            // and service share one object with one current index; a null or empty service
            // playlist gets ours instead. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same reset that playTrack applies whenever a playlist is handed to the
                        // service: start position 0 and auto-resume off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track asked for by the start intent wins over pendingAutoPlay, and both are
                // cleared so a later reconnect does not start playback again. Unlike
                // refreshPlaylistView, this path plays without checking whether the service is
                // stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons follow the stored preferences, since getShuffleMode and getRepeatMode read the
            // shared preferences before any playlist field.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private Audio370191.CacheSyncTask cacheTask;
    private AudioCacheController pendingRequest;
    /**
     * Connection for AudioCacheService; each connect starts a new CacheSyncTask, which onStop
     * cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache files are switched and loaded before CacheSyncTask starts, so the task
            // works on the entries of the loaded cache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio370191_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches playlist, services and recyclerView through this field, reading
            // them from its background thread.
            cacheTask.activity = Audio370191.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and pendingRequest are cleared; audioCacheService keeps its reference,
            // and onStart binds again next time.
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Each run flips currentTimeView between visible and invisible; start comes from the Paused
     * state and stop from resetTimeBlink, which also forces the text visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing; it ends by itself once isPlaying is false or the seek bar or service is gone.
     * updatePlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the text falls
                    // back to 0:00 instead of a formatted time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };
    /**
     * State of the track-info dialog (id 2). onPrepareDialog copies these fields into its views,
     * and onSaveInstanceState writes them so a recreated activity shows the same text and scroll
     * offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata task and the item it is for; pendingItem is also saved as a Parcelable,
     * and a restored one makes onCreate load the playlist with a zero age limit.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;
    /**
     * Uri of the last stream whose metadata lookup failed; hasChangedHtml returns false for it, so
     * the next request for that uri skips the query. Declared volatile because MetadataTask2
     * callbacks write it.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;

    /**
     * Lower-casing "Audio" and adding the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any playlist is shown, and saved state is
     * restored before the playlist load, because a restored track-info state lowers the load's age
     * limit to 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370191_activity_title);
        // The stub is swapped for the music_controls layout; with NO_ID the inflated root keeps
        // the id from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks that the label resource has not been looked up yet.
        if (appLabelRes == -1) {
            appLabelRes = ResourceHelper.getAppLabelRes(this);
        }

        // Set when a track-info fetch was under way at save time; it forces a load with maximum
        // age 0 below.
        boolean refreshPlaylistNeeded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Reads the item saved under the key "GettingTrackInfo" by onSaveInstanceState; null
            // when no fetch was running.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshPlaylistNeeded = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before the service connects and before any
            // broadcast can replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was asked for. The index is played once both the playlist and the
            // bound service exist, from onServiceConnected or refreshPlaylistView. It is then
            // reset to -1 so it plays only once, and a screen recreated from its saved state does
            // not read it again.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every create; no auto-start of track 0 waits unless something sets it
        // later.
        pendingAutoPlay = false;
        // While the manager is still loading or expanding no second request is sent, and the
        // playlist arrives later through PlaylistManagerReceiver. Only a fresh start computes
        // playlistExpandable here, because a recreated activity already restored it.
        if (Audio370191_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio370191_track_types, R.array.Audio370191_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh animation; a plain load runs without it.
            if (Audio370191_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370191_track_types, R.array.Audio370191_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally, and 0 ms when the track-info dialog was
                // showing or being fetched.
                loadPlaylist(!showingTrackInfo && !refreshPlaylistNeeded ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio370191/playlist_837411_702461_370191";
                expander = expander.fromResources(this, R.array.Audio370191_track_files, R.array.Audio370191_track_titles, R.array.Audio370191_track_descriptions, R.array.Audio370191_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 means no toolbar foreground is known yet, so applyColorScheme takes the colour from
        // the toolbar theme; onToolbarSwatchReady may call it again with a real colour.
        applyColorScheme(-1);
    }

    /**
     * Asks Audio370191_PlaylistManager to read the saved playlist file, passing maxAgeMs as
     * MAX_AGE_MILLISECS; callers pass one day or 0. The answer comes back as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.action.LOAD", null, this, Audio370191_PlaylistManager.class);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", "Audio370191_playlist.json");
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The metadata task is cancelled with interruption allowed and both fetch references dropped;
     * audioService is nulled so code still running after destruction finds no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key written here is read back in onCreate under the same name, so renaming one side
     * alone loses that value. The dialog scroll offset is read from the live view only while the
     * dialog shows; otherwise the key is absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress spinner of a metadata fetch.
     * They are managed dialogs: onPrepareDialog runs on every showDialog, and removeDialog(3)
     * discards the spinner so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so onSaveInstanceState
                        // records the dialog as closed and stops saving its scroll offset.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog messageDialog = new ProgressDialog(this);
                messageDialog.setMessage(getString(R.string.getting_track_info));
                messageDialog.setIndeterminate(true);
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; the item is forgotten and the spinner
                        // removed so a new request starts from a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });

                return messageDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it fills the dialog from the trackInfo fields; for id 3 it starts the metadata
     * fetch, so showing the spinner is what sets the work going.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each of these five blocks works on the heading, line and text views sharing one
                // id prefix (artist, album, year, shoutcast, description) and on the matching
                // trackInfo field. A null or empty field hides all three views.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description branch restores the scroll. The scroll is posted so
                        // it runs after the dialog is laid out; trackInfoScrollY is 0 for a new
                        // dialog and the saved offset after recreation.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item comes from pendingItem, which the context menu sets just before
            // showDialog(3) or onCreate restores from saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                String url;
                // Live streams are queried with MetadataTask2 by uri; files and assets are read
                // through TrackInfoListener tasks in the else branch.
                if (item.type.isLiveStream()) {
                    // Streams are only queried again when their last answer was not bad HTML.
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask2 metadataTask = new MetadataTask2(new MetadataTask2.ShoutcastInfoListener() {

                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                // A null answer marks the uri as bad, so the next request for it
                                // skips the query and shows the dialog with only title and
                                // description.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }

                                // A null info takes the same branch in showTrackInfo as
                                // ShoutcastInfo.empty(): title and description only.
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only codes -3 and -1 keep the failing uri; all other codes are
                                // ignored.
                                switch (code) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = uri;
                                        break;
                                }
                            }
                        });
                        // The task is stored before execute so the spinner's cancel and onDestroy
                        // can both reach it.
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{
                                        item.uri
                                }
                        );
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For files and assets, TrackInfoListener fills artist, album and year; the
                    // dialog swap is posted to handler rather than run inside the callback.
                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        if (info != null) {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        } else {
                                            // A null TrackInfo empties artist, album and year, so
                                            // onPrepareDialog hides those three sections.
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        // Files never fill the trackInfoShoutcast block, so it is
                                        // emptied and its views are hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset uris are relative to playlist.assetFolder when that is non-empty:
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            url = item.uri;
                            String assetFolder = playlist.assetFolder;
                            if (assetFolder != null && !"".equals(assetFolder)) url = assetFolder + "/" + url;
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(url)
                            }
                            );
                        } catch (IOException e) {
                            // An IOException from openFd, such as a missing asset, still ends in
                            // the info dialog, showing title and description with the empty
                            // ShoutcastInfo.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Files that are not assets are read by uri in FileMetadataTask, with the
                        // same callback as assets.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{
                                        item.uri
                                }
                        );
                    }
                }
            } else {
                // With no item there is nothing to fetch, and the spinner is removed through the
                // handler, after the current prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    /**
     * Shared end point for stream lookups and asset failures: it clears the pending fetch and, on
     * the handler's thread, swaps the spinner for dialog 2. Artist, album and year are always
     * emptied, since streams carry none of them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoMessage;
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as empty here.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLineStr = System.getProperty("line.separator");
                        // The song title goes two line breaks below the item title: item "Radio"
                        // and song "Tune" give "Radio", a blank line, then "Tune". An empty song
                        // title leaves just the item title.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newLineStr + newLineStr + shoutcastInfo.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online; the
                        // listener and bitrate lines follow, one per line.
                        trackInfoMessage = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoMessage = trackInfoMessage + newLineStr + getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)
                        }
                        );
                        trackInfoMessage = trackInfoMessage + newLineStr + getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(shoutcastInfo.peakListeners)
                        }
                        );
                        trackInfoMessage = trackInfoMessage + newLineStr + getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(shoutcastInfo.maxListeners)
                        }
                        );
                        trackInfoMessage = trackInfoMessage + newLineStr + getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(shoutcastInfo.bitrate)
                        }
                        );
                        trackInfoShoutcast = trackInfoMessage;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null url that differs from lastBadHtml. Example: with lastBadHtml "u1", "u1"
     * gives false, "u2" gives true, and null gives false.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked
     * again, and on success the waiting type and track go on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrack != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request first so it survives the trip to the settings screen; OK opens that
     * screen with request code 50, while any other button or a cancel forgets the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.teldeto.bossjassmanak"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * One listener handles both OK and Cancel; callers tell them apart by which, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the storage permission requests from setSoundWithPermission. The
     * sound is set only when the first result is granted; a denial or an empty result array does
     * nothing. The waiting request is cleared in every case, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Request code 3 is the alarm request and is turned into TYPE_ALARM, the same mapping
            // as in setSoundWithPermission.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is checked again with the
     * manager: an EXPANDED status expands again, and SAVED reloads the file with a one-day age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio370191_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no background swatch, so the controls keep their colour; foregroundColor still goes
     * to applyColorScheme, where -1 again means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyColorScheme(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Everything set up here is undone in onStop: the player bind, the cache bind and the three
     * local receivers. The player type is read again on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while bound or while an earlier bind is still pending, so one connection is
        // never bound twice.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.teldeto.bossjassmanak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start that finds no connection; onStop always unbinds
        // it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.teldeto.bossjassmanak.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.teldeto.bossjassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.teldeto.bossjassmanak.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.teldeto.bossjassmanak.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.teldeto.bossjassmanak.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio370191.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.teldeto.bossjassmanak.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio370191.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Audio370191.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // With no service reference yet this shows the no-track state; onServiceConnected calls it
        // again once the player is bound.
        updatePlayerControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The sync
     * task is cancelled before the cache connection it reads through is unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio370191_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is undone too.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // onStart always binds the cache, connected or not by now.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped views are looked up again on next use; with seekBar null, progressUpdater stops
        // reposting itself.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a pending start request is not carried past stop.
        stopRefreshAnimation();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                // OFF and any mode without a case keep the default repeat_mode_off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                }

                MenuItem repeatItem = submenu.findItem(repeatModeItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is shown as an always-visible action with the share icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set, and refreshItem stays null
        // otherwise. startRefreshAnimation relies on that null to keep its request for later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position, which onContextItemSelected reads back. Invalid
     * positions get no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 11 to 19 cover download,
     * playback and cache actions keyed the same way. A known group whose condition fails breaks
     * out and still returns true at the end; only id -1 and unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            String trackTitle;
            AudioItem audioItem;
            PendingIntent playPendingIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // From Android M on, writing system settings needs its own grant first;
                        // only once that holds does the storage permission step run.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                trackTitle = buildTrackText(audioItem);
                                // An item that yields no text falls back to a listening-to line
                                // with the app name.
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Track info is fetched for every item type; onPrepareDialog chooses
                            // between the stream and the file path.
                            boolean getTrackInfo = !audioItem.type.isLiveStream() || true;
                            if (getTrackInfo) {
                                // The item is stored before showDialog(3), because the spinner's
                                // onPrepareDialog reads pendingItem to start the fetch.
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Download and play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download then play: a PLAY intent for this row is wrapped in a
                            // PendingIntent and given to the cache download as its autoplay
                            // action, together with a PendingIntent that reloads the playlist
                            // file. Each PendingIntent gets its own RequestCodeGenerator code, so
                            // one cannot replace another that carries an equal intent.
                            int autoplayRequestCode = RequestCodeGenerator.next();
                            trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.teldeto.bossjassmanak.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_MANAGER_PREFIX", Audio370191_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.teldeto.bossjassmanak.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio370191_PlaylistManager.createLoadIntent(this, "Audio370191_playlist.json");
                            playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            playPendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD intent with
                                // the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", true);
                                    intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Queues a download without playing; live streams and items that are not
                        // downloadable are left out.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop apply only when this playlist is in the service and the row
                    // is its current track.
                    if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Resets the saved progress of the row to 0: the playing track is also sought to
                // its start, while any other row only has its cache progress cleared. The list is
                // redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached file, through the bound service or else a DELETE
                            // intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Repeat items count as handled only when a playlist exists. Shuffle items leave handled
     * false, so after the mode changes they also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else {
            if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } else if (id == R.id.goto_current_track) {
                // isPlaylistPlaying already checks audioService, so isStopped is only called on a
                // bound service.
                if (isPlaylistPlaying() && !audioService.isStopped()) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            } else if (id == R.id.refresh) {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } else if (id == R.id.share) {
                String listeningTo = "";
                String trackTitle;
                AudioItem currentItem;
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The placeholder no_track text is not shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }

                        listeningTo = listeningTo + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItem = playlist.getCurrentItem();
                    listeningTo = buildTrackText(currentItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceHelper.getAppName(this, appLabelRes));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(intent);
                handled = true;
            }
        }

        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    /**
     * Example: title "Song", album "A", no artist, year "2001" and a shareable item with uri U
     * give "Song (A, 2001) U", wrapped in listening_to. An untitled item uses its uri; without
     * that as well the result is "".
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators go only between the parts present: artist "B" and year "1999" with no
                // album give "(B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else if (item.uri == null || item.uri.length() <= 0) {
                text = "";
            } else {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * soundType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * getSoundTypeName throws for any other value, including on the error paths.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // The storage state must be "mounted"; otherwise a toast names the sound type.
        if ("mounted".equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // A live stream cannot become a sound; the toast names the sound type asked
                    // for.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone radio; notification and alarm sounds do not.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is left to SetRingtoneService, which gets the item, the playlist's
                    // asset folder and the sound type. SetRingtoneReceiver is registered for that
                    // service's RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getSoundTypeName(soundType)
            }
            ), Toast.LENGTH_LONG).show();
        }

    }

    // type 1, 2 and 3 (ringtone, notification, alarm) is also the permission request code.
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrack = trackIndex;
        // Without storage permission, the permission is requested with the type as request code,
        // after an explanation dialog when the system says one should be shown;
        // onRequestPermissionsResult then finishes the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from permissionRequestCode when the
                                // button is pressed. At that point it holds the type stored at the
                                // start of setSoundWithPermission.
                                ActivityCompat.requestPermissions(Audio370191.this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, type
                );
            }
        } else {
            // Request codes and sound types differ for the alarm. Request 3 becomes TYPE_ALARM here
            // and in onRequestPermissionsResult. getSoundTypeName accepts only the three
            // RingtoneManager types and throws IllegalArgumentException for any other value.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // Once the sound has been set directly, the waiting request is forgotten.
            permissionRequestCode = -1;
            pendingTrack = -1;
        }

    }

    /**
     * Settings.System.canWrite exists from API 23; older versions need no separate grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Maps a RingtoneManager type to the string shown in toasts: TYPE_ALARM gives the alarm_sound
     * string.
     */
    private String getSoundTypeName(int soundType) {
        int resource;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resource);
    }

    /**
     * Devices without a phone radio report false. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // startProgressWhenReady stays true only when the menu item does not exist yet.
        // onCreateOptionsMenu checks the flag and starts the animation once the item is created.
        boolean startLater = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Clears the flag even when no menu item exists, so a start request still waiting for the menu
     * is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Sends EXPAND with the four resource array ids, after placing a new playlist with the stored
     * modes in the manager as the loaded playlist. SAVE_AFTER_EXPANDING goes with the same json
     * file name that loadPlaylist reads. The result returns as PLAYLIST_EXPANDED or as an ERROR
     * with ERROR_EXPANDING, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370191_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio370191/playlist_837411_702461_370191";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio370191_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370191_track_files);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370191_track_titles);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370191_track_descriptions);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370191_track_types);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", "Audio370191_playlist.json");
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the position saved in onPause. Auto-play fires only when the service is stopped, or
     * paused on a different playlist, so a playlist already playing is not restarted;
     * autoPlayTrack is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, nothing else is done here.
                return;
            }

            pendingAutoPlay = false;
        }

    }

    /**
     * The modes live in this named preferences file, apart from the per-activity getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldeto.bossjassmanak.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name
            // that matches no constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // These fallbacks apply only when no preferences object is returned.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL; an unknown name throws as in getRepeatMode.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be one object
     * after onServiceConnected adopted it. When the two already share an order, as when one object
     * was just shuffled above, the service list is not shuffled again. The mode is committed
     * synchronously to preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean setShuffle = true;
                if (playlist != null) {
                    setShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (setShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode directly and the playlist field as well; the stored name is what
     * getRepeatMode reads later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with inactiveColor; SHUFFLE keeps the drawable
     * and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK end in accentColor,
     * OFF in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist with ours; many UI updates and
     * every AudioServiceReceiver broadcast are gated on it, so a service busy with another
     * playlist does not drive these controls.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager takes the playlist from its static slot, so setLoadedPlaylist must run before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.action.SAVE", null, this, Audio370191_PlaylistManager.class);
        intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", "Audio370191_playlist.json");
        Audio370191_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Besides the first fully visible row, the playlist's player state and current index are
     * stored in the same per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example in an empty list. 0
            // is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // When the service list does not match ours but isSamePlaylist with the loaded
                // one, the service's current track is carried over: by the service's index if that
                // item is still the service's current item, otherwise by searching the loaded list
                // first for the item and then for its uri. Example: index 4 no longer matches the
                // current item, which is found at 7, so 7 is set.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        // A service busy with an unrelated playlist keeps it; the loaded list is
                        // not installed.
                        return;
                    }

                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The loaded list takes the service's player state before it replaces the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * statusText changes even when the view is missing, so the title is still saved by
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The blinker may stop while the text is hidden, so visibility is forced back after stopping
     * it.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the playlist index first; play starts only when the adapter yields an item for that row
     * and a service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // The PLAY intent starts the service so playback can outlast the binding; when not
                // bound, the same intent is bound as well and the controls update on connect.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping trackTitleView lets updatePlayerControls replace the title with the new
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }

            }
        }
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist. Prev and next go through the
     * service when it plays this playlist; otherwise they only move the local current index and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has one, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fetches the seek bar again on every call. When the service plays this playlist and is
     * prepared, the bar's maximum becomes the duration and both times are filled; the title is
     * replaced only when no title view is cached, no text was set, or the text is no_track. In
     * every other case the controls reset to the stopped look and the list is redrawn.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Duration and position share one unit, both passed to TimeFormatter, so
                    // progress and maximum stay comparable.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Each call while playing posts another progressUpdater run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is in the service; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here, as the enclosing condition checked.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Play and pause swap visibility, so at most one shows; playing counts only while this
     * playlist is in the service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * accentColor becomes the given foreground or, for -1, the toolbar theme's foreground; with -1
     * and no toolbar theme it keeps its previous value. inactiveColor is derived from accentColor
     * through the theme, or equals it when no theme is set.
     */
    private void applyColorScheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, themeId));
                accentColor = foregroundColor;
            }
        } else {
            accentColor = foregroundColor;
        }

        inactiveColor = accentColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeId), accentColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread after the cache service connects and walks every playlist item,
     * making the cache records agree with the disk and with the player; it returns whether any
     * record changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio370191 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean storageReady = false;
            boolean downloadAllowed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage is checked once per run; while unavailable, every file test below counts
                // the file as missing.
                storageReady = NetworkPolicy.isStorageAvailable();
                downloadAllowed = NetworkPolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (playlistIsPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    // Path with a player: disk checks plus playback status for each row.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentTrack);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                CacheItem.Status status;
                                String fileName;
                                // A record flagged downloaded whose file is gone is unflagged.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReady && activity.audioCacheService != null) {
                                        fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            fileName = activity.audioCacheService.getFilePath(fileName);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (storageReady && activity.audioCacheService != null) {
                                        fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            fileName = activity.audioCacheService.getFilePath(fileName);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                status = cacheItem.status;
                                // Queued downloads are enqueued again only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (
                                        !playlistIsPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These always count as changes,
                            // so a playing track redraws the list on every sync.
                            if (playlistIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the disk flags are fixed; a row whose file exists is
                    // skipped without counting as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                String fileName;
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (storageReady && activity.audioCacheService != null) {
                                        fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            fileName = activity.audioCacheService.getFilePath(fileName);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    fileExists = false;
                                    if (storageReady && activity.audioCacheService != null) {
                                        fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            fileName = activity.audioCacheService.getFilePath(fileName);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A run that returns false leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this playlist is the one in the service.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.teldeto.bossjassmanak.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.teldeto.bossjassmanak.extra.STATE");
                intent.getIntExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);
                // A null STATE extra throws NullPointerException and an unknown name
                // IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // Playing refreshes all controls, which also restarts progress polling,
                        // and stops the blink.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the coming track's text and the pause button at
                            // once, with progress reset to 0.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                }

                // The list is redrawn after every state change, so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldeto.bossjassmanak.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldeto.bossjassmanak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldeto.bossjassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldeto.bossjassmanak.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving while the service is stopped blanks the
                // title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.teldeto.bossjassmanak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.teldeto.bossjassmanak.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it into
     * the service and redraw; only LOADED saves it back. NOT_LOADED falls back to expanding from
     * resources. autoPlay is 0 when there is no service or the service holds a playlist other than
     * the one shown before this broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int autoPlay = 1;
            String action = intent.getAction();
            if ("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = 0;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio370191_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshPlaylistView, so a pending auto-play there sees the
                    // service with the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (autoPlay != 0) {
                        // audioService is non-null here, since autoPlay is 0 whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused && blinker != null) {
                        blinker.start();
                    }
                }

            } else if ("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = 0;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio370191_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldeto.bossjassmanak.Audio370191.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh animation; load and save errors change
                // nothing here. valueOf throws for an unknown status name.
                String statusName = intent.getStringExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldeto.bossjassmanak.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
}

/*
 * Runs a screen that lists one audio playlist with play, pause, previous, next, seek, shuffle and
 * repeat controls, driving playback through a bound AudioService and per-track downloads through a
 * bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters again, so service calls check that
 * their reference is set. The playlist is either built at once from resource arrays or loaded or
 * expanded by the Audio370199_PlaylistManager service, whose result comes back as a broadcast and
 * is read from that manager's static current playlist. The playlist and audioService fields are
 * the state shared by the click handlers, service callbacks, receivers and a background task that
 * reconciles each track's cache status. Shuffle and repeat modes persist in a shared preferences
 * file, the list position in this activity's own preferences, and the track-info dialog text in
 * the saved instance state.
 */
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * Acts as the click listener for the control buttons and as both the row-click and
 * row-context-menu listener handed to PlaylistAdapter in refreshAdapter. Dialog id 2 is the
 * track-info dialog and id 3 the progress dialog shown while that info is fetched; both go through
 * the Activity's managed showDialog and removeDialog calls.
 */
public class Audio370199
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * -1 until onCreate resolves it with ResourceHelper.getAppLabelRes; the share actions pass it to
   * ResourceHelper.getAppName to build the fallback text when no track text is available.
   */
  int appLabelRes = -1;
  private LocalBroadcastManager broadcastManager;
  private SeekBar progressBar;
  protected RecyclerView recycler;
  /**
   * The list this screen shows. onServiceConnected swaps in the service's own instance when it is
   * the same playlist, and the PlaylistManagerReceiver replaces it with loaded or expanded lists,
   * so it can be null until onCreate or one of those paths sets it.
   */
  private Playlist playlist;
  protected LinearLayoutManager layoutManager;
  private Toast toast = null;
  /**
   * Tint for the main controls, 0xDFFFFFFF (white with alpha 0xDF) until applyThemeColor replaces
   * it; secondaryColor starts equal and becomes the tint the shuffle and repeat indicators use
   * when they are off.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  /**
   * True when Playlist.isExpandable reports that the resource track list needs expanding by the
   * playlist manager. It selects the load-or-expand path in onCreate, makes onRestart reload or
   * re-expand and onStop save the list to file, and is kept across recreation under
   * PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
   * bindRequested records that bindService was called, so onStart does not bind twice and onStop
   * unbinds even before the connection arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private static boolean enabledFlag = true;
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
  /**
   * Refresh action from the options menu, held so the refresh animation can expand and collapse
   * its action view. It is null until onCreateOptionsMenu runs or when the item was removed;
   * refreshAnimating then records that an animation was asked for, and onCreateOptionsMenu starts
   * it once the item exists.
   */
  private MenuItem refreshItem;
  private boolean refreshAnimating;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable playlists
   * and it survives recreation under NeedRefreshAction.
   */
  private boolean needRefreshAction;
  /**
   * Created with the activity on the main thread, so posts from the metadata callbacks run the
   * dialog changes on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Last text given to the title through setTitleText. It is saved as StatusText and restored into
   * the title in onCreate, and several checks compare it with the no_track string to tell the
   * placeholder from a real title.
   */
  private String statusText;
  boolean showingTrackInfo;
  private int displayRotation = -1;
  private boolean resumedForConfig;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on a
   * fresh start, and whichever of onServiceConnected or refreshAdapter reaches it first with both
   * a playlist and a service consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Sound-save request waiting for a permission: the menu type 1, 2 or 3 and the track position,
   * both -1 when nothing waits. They carry the request across the rationale dialog, the system
   * write-settings screen and the permission callback, and each refusal or completed save resets
   * both.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  /**
   * Connection to AudioService. On connect it records the service, refreshes the controls, settles
   * which playlist instance both sides use and then performs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
      // The service comes from the ServiceBinder's serviceRef; the later steps still check
      // audioService for null before using it.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      // A service already paused on this playlist makes the current time blink, the same cue the
      // Paused broadcast gives.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
        startBlink();
      }
      // Three cases: the service holds the same non-empty playlist, so the activity adopts the
      // service's instance and points the adapter at it; the service holds no list or an empty
      // one, so it is given the activity's list; or it holds a different non-empty list, which is
      // left in place.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // A launch track index wins over autoPlayPending; both are cleared after one play so a
        // later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName component)
    {
      // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind again and
      // onStop still unbinds this connection.
      serviceBound = false;
    }
  };
  private AudioCacheService cacheService;
  /**
   * Connection to AudioCacheService. Each connection switches the cache service to
   * audio_cache.dat, loads Audio370199_cache.dat, and only then starts a new PlaylistCacheTask, so
   * the task reads item states after both calls.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.loadCache("Audio370199_cache.dat");
      // The task gets its activity before execute because doInBackground reads the playlist and
      // both service fields through it; onStop cancels it.
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = Audio370199.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName component)
    {
      cacheBound = false;
      pendingRequest = null;
    }
  };
  private boolean cacheBound;
  private AudioCacheController pendingRequest;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  // Toggles the current time text to make it blink while paused
  private BlinkController blinkHelper = new BlinkController(new Runnable()
  {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // timeVisible starts false, so the first tick hides the time (INVISIBLE, which keeps its
        // space) and the next one shows it again.
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = (!timeVisible);
      }
    }
  });
  private boolean timeVisible = false;
  /**
   * Moves the seek bar and current time once a second. It reposts itself only while the service
   * reports playing, so a pause or stop ends the loop; onStop nulls progressBar, which makes the
   * next tick return early.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (audioService != null) {
        if (progressBar == null) {
          return;
        }
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the time text then reads 0:00.
        if (position != -1) {
          progressBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          progressBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // The next tick is posted on the seek bar itself, 1000 ms later.
        if (audioService.isPlaying())
          progressBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };
  /**
   * Toolbar background colour from onToolbarSwatchReady, painted onto the music controls bar.
   */
  private int themeColor;
  private PlaylistCacheTask cacheTask;
  /**
   * Content view of the track-info dialog, kept so onPrepareDialog can fill its sections and
   * onSaveInstanceState can read its scroll position. The trackInfo strings below are the dialog's
   * sections; each is filled before showDialog(2) and saved in onSaveInstanceState so a recreated
   * dialog shows the same text.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched, saved as GettingTrackInfo so a recreated activity can start
   * the fetch again; trackInfoTask is the running fetch, cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  AudioItem pendingItem;
  MetadataTask trackInfoTask;
  /**
   * Uri of the last live stream whose Shoutcast lookup failed with error code -3 or -1. A stream
   * with this uri skips the lookup and shows only its own info. It is saved across recreation as
   * LastBad7Html, and volatile makes a write from one thread visible to the others.
   */
  volatile String lastBadHtml;

  /**
   * Lower-cases the type name and appends "_event", giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share or now-playing line. Example: title "T", artist "A", album "B", year "Y"
   * gives "T (A, B, Y)". Album and year only give "T (B, Y)". A linked item adds " " and its uri.
   * With no title the uri alone is used. A null item, or one with neither title nor uri, yields "".
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.hasLink()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else {
          text = title;
        }
      }
      else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // A non-empty result is wrapped in the listening_to format; an empty one stays empty so
    // callers can tell there is nothing to share and fall back to the app name.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio370199_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Saves a ringtone, notification or alarm sound for track index once external storage may be
   * written. The type is the menu type 1, 2 or 3, and it doubles as the permission request code
   * that onRequestPermissionsResult switches on. The pending fields are stored first so the
   * rationale dialog and the permission callback can find the track again.
   */
  private void ensureStoragePermission(int type, int index) {
    this.pendingPermissionType = type;
    this.pendingTrackIndex = index;
    // With the write-storage permission already granted the sound is saved at once; otherwise the
    // request ends in onRequestPermissionsResult, reached either directly or after the user
    // accepts the rationale dialog.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            // Any other button, or cancelling the dialog, drops the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio370199.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
              break;
            default:
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code is the menu type, so the callback knows which sound type to save for the
      // stored track.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch (type) {
    // Menu types 1, 2 and 3 map to the ringtone, notification and alarm sound types, the only
    // values getSoundTypeName accepts.
    case 1:
      saveAsSound(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      saveAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      saveAsSound(index, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Reset here only on the save-now path; the paths that wait for the user reset in their own
    // callbacks.
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Asks the manager to load the saved playlist file; maxAge is the maximum file age in
   * milliseconds.
   */
  private void refreshPlaylistFromFile(long maxAge) {
    Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.action.LOAD", null, this, Audio370199_PlaylistManager.class);

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", "Audio370199_playlist.json");

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver
    // takes the loaded list from the manager, or falls back to expandPlaylist when nothing was
    // loaded.
    startService(intent);
  }

  /**
   * Fills the dialog fields for a live stream. With station info the title becomes the item title,
   * a blank line and the current song (title "Radio", song "Tune" gives "Radio", a blank line,
   * "Tune"), and the Shoutcast section lists online status, current and unique listeners, peak,
   * maximum and bitrate, one per line. Without info only the item title shows. Artist, album and
   * year are always cleared, and the description always comes from the item.
   */
  private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    // The empty marker is compared by reference, so only the instance returned by
    // ShoutcastInfo.empty() counts as no info.
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // Without a current song title the title stays just the item title.
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows the info dialog for a stream or a failed file lookup. The dialog work is posted to the
   * main-thread handler: the progress dialog is removed and the info dialog opens scrolled to the
   * top.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Clearing the task and pending item first means onSaveInstanceState no longer saves a fetch
    // in progress.
    this.trackInfoTask = null;
    this.pendingItem = null;

    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(3);
          fillShoutcastTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
  }

  /**
   * SHUFFLE tints the current icon with primaryColor; SEQUENTIAL and any other mode reset the icon
   * and tint it with secondaryColor. A layout without the indicator is skipped.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
      switch (mode) {
      case SHUFFLE:
        indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Applies the mode to both the activity's playlist and the service's playlist, redraws the
   * indicator, stores it under PLAYLIST_MODE and shows the message if there is one. Turning
   * shuffle on reshuffles the activity's list at once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is reshuffled only when there is no activity list or hasSameOrder
      // reports a different order, so a service list already in the same order as the freshly
      // shuffled activity list is left as it is.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the change to disk before returning.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in primaryColor; OFF
   * and any other mode show the repeat icon in secondaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
      switch (mode) {
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

        indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Sets the service's repeat mode first, then the activity's playlist, then the indicator, and
   * stores the mode under REPEAT_MODE so getRepeatMode reads it back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button value; the cancel
   * listener handles back or a touch outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service both plays and plays this playlist; play shows in
   * every other case.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean show = playing && isPlayingThisPlaylist();

    // The buttons are looked up once and cached in the fields; a layout without them just skips
    // that step.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }

    if (this.playButton != null) {
      if (show)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (this.pauseButton != null) {
      if (show) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise checks on
   * disk the path the cache service gives for that name.
   */
  private boolean isCachedFileExists(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }

  /**
   * True for any non-null uri other than the last failed stream; while lastBadHtml is null every
   * non-null uri counts as new.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Called only when canWriteSettings is false, which needs the system settings screen. OK opens
   * that screen for this package with request code 50, and onActivityResult continues with the
   * storage step; any other choice or cancelling drops the pending request.
   */
  private void requestSettingsPermission(int type, int index)
  {
    this.pendingPermissionType = type;
    this.pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

          intent.setData(Uri.parse("package:com.teldeto.bossjassmanak"));

          startActivityForResult(intent, 50);
          break;
        default:
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new list. When the service holds no list, the new list
    // is handed over as it is.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // If the service's list already matches the activity's current list, no index work is
        // needed and only the player state is copied. Otherwise a service list that is a different
        // playlist from newPlaylist is left untouched and nothing is handed over. In the receiver
        // calls, playlist is set to newPlaylist just before, so both names refer to the same
        // object here.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the service's index only if the item at that index is still the service's current
          // item. Otherwise look the current item up in the new list, first by identity and then
          // by uri. An index of -1, or one out of range for newPlaylist, leaves its current
          // index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes on the service's current player state before it is handed over.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because the error toasts
   * pass it to getSoundTypeName, which throws for anything else. Storage must be "mounted"
   * (MEDIA_MOUNTED). Live streams are refused, and a ringtone is refused on devices with no phone
   * radio.
   */
  private void saveAsSound(int index, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
        AudioItem item = null;
        // An index out of range leaves item null, which shows the could-not-get-item error.
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            if ((!hasPhoneRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // The save itself runs in SetRingtoneService, which receives the item, the
              // playlist's asset folder and the RingtoneManager type; its RINGTONE_SET or ERROR
              // broadcast comes back to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_ITEM", item);

              intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);

              intent.putExtra("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_TYPE", type);

              startService(intent);
            }
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private boolean hasPhoneRadio()
  {
    // With no telephony manager the device is assumed to have a radio.
    TelephonyManager telephony = (TelephonyManager)getSystemService("phone");

    if (telephony == null) {
      return true;
    }

    // Any phone type other than PHONE_TYPE_NONE, such as GSM or CDMA, counts as a radio.
    return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The view is looked up on first use and cached; later calls reuse it.
   */
  private void setTotalTimeText(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(time);
  }

  /**
   * A colour of -1 asks for the foreground colour of the toolbar theme; since -1 is also
   * 0xFFFFFFFF, an opaque white passed in takes that path too. If the theme attribute is absent,
   * primaryColor keeps its earlier value. secondaryColor is the theme's inactive variant of
   * primaryColor, or primaryColor itself without a theme.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1) {
      int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        color = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, toolbarThemeId));
        this.primaryColor = color;
      }
    } else {
      this.primaryColor = color;
    }

    this.secondaryColor = this.primaryColor;
    int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeId), this.primaryColor);
    }

    // The play, pause, previous and next buttons and the title and both time texts take
    // primaryColor; the shuffle and repeat indicators take secondaryColor until their update
    // methods retint them.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.primaryColor);
  }

  private void setCurrentTimeText(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(time);
  }

  /**
   * Handles the music control buttons by view id; a null view does nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      // Play hands the service the activity's playlist and asks it to play the playlist's current
      // index, or 0 without a playlist. Without a bound service the tap does nothing.
      if (id == R.id.play) {
        if (this.audioService == null) {
          return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;

        // The intent is built from the bound service's own play action and class.
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        intent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

        intent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
      else if (id == R.id.pause) {
        if (this.audioService == null) {
          return;
        }
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop) {
        if (this.audioService == null) {
          return;
        }
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev) {
        // When the service is playing this playlist it moves the track itself. Otherwise only the
        // activity's list index moves back, nothing plays, and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recycler.getAdapter();
          if (adapter == null) return;
          adapter.notifyDataSetChanged();
        }
      }
      else if (id == R.id.next) {
        // Next mirrors previous, advancing the index as a MANUAL step when the service is not
        // playing this playlist.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          this.playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = this.recycler.getAdapter();
          if (adapter == null) return;
          adapter.notifyDataSetChanged();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles on the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode
        // becomes SEQUENTIAL, with a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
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
  }

  /**
   * The menu item id carries the track position and the group id the action.
   * onCreateItemContextMenu adds groups 6 info, 1 to 3 ringtone, notification and alarm, and 4
   * share; the switch also handles 11 download and play, 12 download, 13 cancel download, 14 and
   * 15 play, 16 pause, 17 stop, 18 reset progress and 19 delete cache.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    AudioItem audioItem;
    switch (groupId) {
    case 6:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          this.pendingItem = audioItem;
          // showDialog(3) shows the progress dialog, and onPrepareDialog for that id starts the
          // fetch for pendingItem.
          showDialog(3);
        }
      }
      break;
    case 1:
      // The write-settings grant is checked first and the storage permission second; only after
      // both does saveAsSound run, possibly after the settings screen and the permission callback
      // have come back.
      if (this.ringtoneEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(1, trackIndex);
          return true;
        }
        requestSettingsPermission(1, trackIndex);
        return true;
      }
      break;
    case 2:
      if (this.notificationEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(2, trackIndex);
          return true;
        }
        requestSettingsPermission(2, trackIndex);
        return true;
      }
      break;
    case 3:
      if (this.alarmEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(3, trackIndex);
          return true;
        }
        requestSettingsPermission(3, trackIndex);
        return true;
      }
      break;
    case 4:
      if (this.shareEnabled) {
        Intent shareIntent = null;
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null) {
            String text = getNowPlayingText(audioItem);
            // With no title or uri the share text falls back to listening_to with the app's name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appLabelRes)) : text;

            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    case 11:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        // Only downloadable items that are not live streams are downloaded; others fall through to
        // the final return true.
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
          // The play intent, wrapped in a PendingIntent, carries the track index, playlist id,
          // manager prefix, title and a second PendingIntent that reloads the saved playlist file,
          // and is handed to the cache service with the download. Each PendingIntent gets its own
          // request code from RequestCodeGenerator.
          int requestCode = RequestCodeGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.teldeto.bossjassmanak.audio.action.PLAY", null, this, AudioService.class);

          playIntent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", trackIndex);

          playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);

          if (currentPlaylist != null) {
            playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_ID", currentPlaylist.id);
          }

          playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_MANAGER_PREFIX", Audio370199_PlaylistManager.getPrefix());

          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.teldeto.bossjassmanak.extra.TITLE", title);
          }

          Intent loadIntent = Audio370199_PlaylistManager.createLoadIntent(this, "Audio370199_playlist.json");

          playIntent.putExtra("com.teldeto.bossjassmanak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

          if (playPendingIntent != null) {
            // A bound cache service takes the download directly; otherwise the cache service is
            // started with a DOWNLOAD intent carrying the uri, autoplay set and the same play
            // PendingIntent.
            if (this.cacheService != null) {
              this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);

              downloadIntent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", true);

              downloadIntent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY_INTENT", playPendingIntent);

              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // A null PendingIntent shows the could-not-start error but still counts as handled.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    case 12:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
          if (this.cacheService != null) {
            // A bound cache service queues the download itself; otherwise a DOWNLOAD intent
            // without autoplay starts the cache service.
            this.cacheService.enqueueDownload(audioItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

          downloadIntent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);

          downloadIntent.putExtra("com.teldeto.bossjassmanak.extra.AUTOPLAY", false);

          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null)) {
        audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
          this.cacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      break;
    case 14:
    case 15:
      // Groups 14 and 15 both play the track.
      playTrack(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only on the service's current track in this same playlist; for any
      // other row they fall through to return true without effect.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 18:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean changed = false;
        // The current track of this playlist is also sought to 0 in the service; any other track
        // only has its cache progress cleared, which needs the bound cache service. The list is
        // redrawn only when something was reset.
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
          }
          changed = true;
        } else if (this.cacheService != null) {
          this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = this.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Deletes the cached file through the bound cache service, or by starting it with a DELETE
    // intent when it is not bound.
    case 19:
      if (this.playlist != null) {
        audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
          if (this.cacheService != null) {
            this.cacheService.deleteCache(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.teldeto.bossjassmanak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

          deleteIntent.putExtra("com.teldeto.bossjassmanak.extra.FROM_URI", audioItem.uri);

          startService(deleteIntent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    // Cases whose checks fail also end here, so a known group always reports the item as handled.
    return true;
  }

  /**
   * Builds the screen in this order: controls and list view, restored state, the launch auto-play
   * index, then the playlist, synchronously from resources or through the playlist manager, and
   * finally the ad, display rotation and default colours. Services are bound in onStart, so the
   * service-dependent steps happen later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio370199_activity_title);

    // The music controls come from a ViewStub; if inflating gives no view the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id given in their layout file.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }

    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The list view and layout manager are set up before the playlist is built, so refreshAdapter
    // below can attach the adapter and scroll to the saved row.
    this.recycler = ((RecyclerView)findViewById(R.id.recycler));
    this.recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);

    if (this.appLabelRes == -1) {
      this.appLabelRes = ResourceHelper.getAppLabelRes(this);
    }

    boolean trackInfoPending;
    // Restores what onSaveInstanceState stored, under the same keys.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;

      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A saved fetch counts as pending even when the dialog flag was false, which makes the
      // playlist reload below pass a maximum age of 0.
      if (this.pendingItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");

      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }

      // Restored so onCreateOptionsMenu starts the refresh animation again.
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }

    // The launch track plays once: a screen recreated from its saved state does not ask again.
    Intent intent = getIntent();
    if ((intent != null) && (savedInstanceState == null)) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is sent; its result
    // arrives later by broadcast.
    if (!Audio370199_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370199_track_types, R.array.Audio370199_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // One day is the maximum age passed for the saved playlist file. After recreation with the
        // info dialog open or a fetch pending, 0 is passed instead.
        refreshPlaylistFromFile((!this.showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        // A playlist that needs no expanding is built here from the resource arrays, with the
        // stored shuffle and repeat modes and this class's name as owner, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio370199/playlist_837411_702461_370199";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio370199_track_files, R.array.Audio370199_track_titles, R.array.Audio370199_track_descriptions, R.array.Audio370199_track_types);

        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    }
    else {
      // On a fresh start the expandable and refresh flags are computed now; on recreation the
      // restored values are kept. The refresh animation resumes if an expansion is running.
      if (savedInstanceState == null)
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370199_track_types, R.array.Audio370199_track_files));

      if (Audio370199_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // Until onToolbarSwatchReady supplies colours, -1 takes the foreground colour from the toolbar
    // theme.
    applyThemeColor(-1);
  }

  /**
   * Builds managed dialogs: id 2 the track-info dialog and id 3 the indeterminate progress dialog
   * shown while info is fetched. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
    case 2:
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          // Closing by OK or by cancelling clears the flag, so onSaveInstanceState no longer
          // records the dialog as showing.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));

      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling stops the fetch and removes the dialog so the next showDialog(3) builds it
          // afresh; with no task running the fields are left as they are.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Cancels any info fetch and drops the service reference; the unbinding was already done in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu with the row position as each item's id. Info is offered only when
   * the row has an item, ringtone only on devices with a phone radio, and the other entries follow
   * their enable flags; an invalid position leaves the menu empty.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhoneRadio())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
    // Scrolls to the current track only when the service plays this playlist and is not stopped;
    // otherwise a toast says there is no current track.
    case R.id.goto_current_track:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (!this.audioService.isStopped())) {
        this.recycler.scrollToPosition(this.playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    // The list position is saved before the expansion replaces the list, and refreshAdapter
    // scrolls back to it afterwards.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      handled = false;
      if (this.playlist == null) break;
      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      handled = true;
      break;
    case R.id.repeat_mode_off:
      handled = false;
      if (this.playlist == null) break;
      setRepeatMode(Playlist.RepeatMode.OFF, null);
      handled = true;
      break;
    case R.id.repeat_mode_single:
      handled = false;
      if (this.playlist == null) break;
      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      handled = true;
      break;
    case R.id.share:
      String text = "";
      // With a prepared service the share text is its now-playing text, unless that is the
      // no_track placeholder, followed by the current item's uri when it has a link. For text
      // "Song" and a linked uri U the result is listening_to("Song"), a space, then U.
      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
        {
          text = getString(R.string.listening_to, nowPlaying);
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasLink())) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        // Without a prepared service the text is built from the playlist's current item instead.
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }

      // An empty text falls back to listening_to with the app's name.
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appLabelRes)) : text;

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);

      handled = true;
      break;
    // Shuffle items leave handled false, so super also receives them after the mode is set.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and playback state are saved each time the screen pauses.
    savePlaybackState();
    this.resumedForConfig = false;
  }

  /**
   * Fills a managed dialog before it shows. For id 2 each section is filled from the trackInfo
   * fields; for id 3 the fetch for pendingItem is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section's heading, divider and text are hidden together when its value is null or
      // empty.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) return;

      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A null or empty title shows the track_has_no_title text.
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoArtist);

          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoAlbum);

          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoYear);

          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoShoutcast);

          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(this.trackInfoDescription);

          textView.setVisibility(View.VISIBLE);
          // The scroll is restored in a post so it runs after the dialog has laid out its text.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }
    }
    else if (id == 3) {
      // Picks the fetch: a live stream with a new uri gets a Shoutcast lookup, a live stream whose
      // last lookup failed shows only its own info, a bundled asset is read through its file
      // descriptor, and any other item is read by uri. Each path ends in showTrackInfo or in the
      // callback that shows dialog 2.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            // pendingItem stays set until a result arrives, so a recreation during the lookup
            // saves it and can start it again.
            this.pendingItem = item;
            MetadataTask2 shoutcastTask = new MetadataTask2(new MetadataTask2.ShoutcastInfoListener()
            {
              @Override
              public final void onInfoLoaded(ShoutcastInfo info) {
                showTrackInfo(item, info);
              }

              @Override
              public final void onError(String uri, int code) {
                // Only these two error codes record the uri in lastBadHtml. All other codes are
                // ignored.
                if ((code == -3) || (code == -1)) {
                  lastBadHtml = uri;
                }
              }
            });
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoListener fileCallback = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(final TrackInfo info) {
            // The task reference is dropped on arrival; the dialog work is posted to the
            // main-thread handler.
            trackInfoTask = null;

            if (handler != null)
              handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  // Null info falls back to showing only the item's own title and description.
                  if (info != null)
                  {
                    removeDialog(3);
                    trackInfoTitle = info.title;
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    pendingItem = null;
                    showingTrackInfo = true;
                    showDialog(2);
                  } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                  }
                }
              });
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
          this.trackInfoTask = assetTask;
          try
          {
            String fileName = item.uri;
            // After recreation the list may still be loading: without its folder the asset is not
            // found, and the item's own info is shown.
            String folder = this.playlist != null ? this.playlist.assetFolder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e) {
            // If the asset cannot be opened, the fetch is abandoned and the item's own info is
            // shown instead.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
              });
            return;
          }
        }
        FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
        this.trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item nothing is fetched and the progress dialog is just removed.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        int checkedId;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        }
        else {
          checkedId = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from ensureStoragePermission and name the sound type. Only a first
   * result of PERMISSION_GRANTED saves; a denial, or an empty result array from an interrupted
   * request, saves nothing. The pending pair is cleared afterwards for every code, including codes
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        saveAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        saveAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        saveAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    // For expandable lists the manager's status decides: EXPANDED runs the expansion again, SAVED
    // reloads the saved file with one day as the maximum age, and any other status does nothing.
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio370199_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
        refreshPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.resumedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys must match the ones onCreate reads. The dialog scroll offset is only updated when the
   * info dialog is showing and its scroll view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player service unless a bind is connected or pending, binds the cache service unless
   * bound, registers each of the three receivers not yet registered, and refreshes the controls
   * from whatever state is known.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested stops a second bind while the first connection is still pending.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;

      // The START action with player type 0 is the intent used to bind; playTrack binds with its
      // play intent instead when no connection exists.
      Intent intent = new Intent("com.teldeto.bossjassmanak.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);

      bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }

    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    IntentFilter filter;
    if (this.audioReceiver == null) {
      filter = new IntentFilter("com.teldeto.bossjassmanak.broadcast.STATE_CHANGED");

      filter.addAction("com.teldeto.bossjassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED");

      filter.addAction("com.teldeto.bossjassmanak.broadcast.POSITION_CHANGED");

      filter.addAction("com.teldeto.bossjassmanak.broadcast.TRACK_CHANGED");

      filter.addAction("com.teldeto.bossjassmanak.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        // Receivers go through LocalBroadcastManager, so they only get broadcasts sent inside this
        // app process.
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }

    }

    if (this.ringtoneReceiver == null) {
      filter = new IntentFilter("com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.teldeto.bossjassmanak.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }

    }

    if (this.playlistReceiver == null) {
      filter = new IntentFilter("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }

    }

    // While audioService is still null on the first start, this shows the no-track state until
    // onServiceConnected refreshes again.
    refreshPlayerUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist through the manager unless it is already saving
   * or expanding, cancels the cache task, unbinds both services, unregisters the receivers and
   * drops view references. audioService itself stays set until onDestroy.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio370199_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // A bind that has not connected yet, or whose service disconnected, is undone too.
    if ((this.serviceBound) || (this.bindRequested)) {
      unbindService(this.playerConnection);

      this.serviceBound = false;
      this.bindRequested = false;
    }

    // onStart always binds the cache, connected or not by now.
    unbindService(this.cacheConnection);
    this.cacheBound = false;

    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // A null progressBar ends the once-a-second updater at its next tick, and a null titleView
    // makes refreshPlayerUi look the title up again.
    this.titleView = null;
    this.progressBar = null;
    stopRefreshAnimation();
  }

  /**
   * A background of -1 means no swatch colour, leaving the controls' background as it is; the
   * foreground, -1 included, goes to applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1) {
      this.themeColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.themeColor);
      }
    }
    applyThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen from requestSettingsPermission. If the grant
    // now exists and a request is pending, the flow goes on to the storage permission; without the
    // grant the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1)) {
          ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * in refreshAnimating, which onCreateOptionsMenu reads.
   */
  private void startRefreshAnimation()
  {
    boolean startPending = true;

    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);

      startPending = false;
    }
    this.refreshAnimating = startPending;
  }

  /**
   * Collapses the action view if the item exists and clears the pending flag either way.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.refreshAnimating = false;
  }

  /**
   * Looks up the seek bar if needed, zeroes it and sets the time to 0:00.
   */
  private void resetProgress()
  {
    if (this.progressBar == null) {
      this.progressBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.progressBar != null) {
      this.progressBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Stores, in this activity's private preferences, the first fully visible row (0 when none is),
   * and with a playlist also its player state name and current index; refreshAdapter scrolls back
   * to listIndex.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager == null) return;
    int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.playerState.name());

          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * The list to save is passed through the manager's static current playlist rather than the
   * intent, so it is set before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.action.SAVE", null, this, Audio370199_PlaylistManager.class);

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", "Audio370199_playlist.json");

    Audio370199_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * The stored name wins, defaulting to SEQUENTIAL when nothing is stored; a stored name that is
   * not a ShuffleMode constant makes valueOf throw IllegalArgumentException. The playlist, service
   * and SEQUENTIAL fallbacks apply only when the preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      }
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Same lookup as getShuffleMode under REPEAT_MODE, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      }
      else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      }
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * This shared file holds the two mode settings. The list position and track state go to
   * getPreferences(MODE_PRIVATE) in savePlaybackState instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.teldeto.bossjassmanak.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Creates the adapter on first use, with this activity as context and both listeners, or gives
   * the existing adapter the current playlist. It then scrolls to the saved listIndex and, once
   * both playlist and service exist, settles any pending auto-play.
   */
  private void refreshAdapter()
  {
    if (this.recycler == null) {
      return;
    }
    if (this.recycler.getAdapter() == null) {
      this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio370199));

    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((this.playlist == null) || (this.audioService == null)) {
      return;
    }

    if (this.autoPlayTrack >= 0) {
      boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      // Auto-play starts only when the service is stopped, or paused on another playlist; a
      // playing service, or one paused on this playlist, is left alone. The launch index is
      // cleared in every case, so it is not tried again.
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        playTrack(this.autoPlayTrack);
      this.autoPlayTrack = -1;
    }
    else {
      if (!this.autoPlayPending) {
        return;
      }
      boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(0);
      }
    }
    this.autoPlayPending = false;
  }

  /**
   * Seeds the manager's current playlist with a resource-path expander carrying the stored modes,
   * then sends the resource array ids and file name with SAVE_AFTER_EXPANDING set. The new list
   * arrives with the PLAYLIST_EXPANDED broadcast, which also stops the refresh animation started
   * here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370199_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio370199/playlist_837411_702461_370199";

    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio370199_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370199_track_files);

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370199_track_titles);

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370199_track_descriptions);

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370199_track_types);

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.FILENAME", "Audio370199_playlist.json");

    intent.putExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Makes the position the playlist's current index, even when nothing plays. Playback needs an
   * adapter item at that position and a service; the service then gets this playlist and a play
   * intent for the position.
   */
  private void playTrack(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();

    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    if ((item == null) || (this.audioService == null)) {
      return;
    }

    this.audioService.setPlaylist(this.playlist);
    this.audioService.startPosition = 0;
    this.audioService.setAutoResume(false);

    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

    intent.putExtra("com.teldeto.bossjassmanak.extra.TRACK_INDEX", position);

    startService(intent);

    // Dropping titleView makes refreshPlayerUi replace the title with the service's now-playing
    // text.
    this.titleView = null;

    // Without a live connection the play intent is also used to bind, and the connection callback
    // refreshes the controls instead.
    if (!this.serviceBound)
    {
      this.bindRequested = true;
      bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }
    else {
      refreshPlayerUi();
    }
  }

  /**
   * The seek bar is looked up on every call. Only when the service plays this playlist are the bar
   * and times live; otherwise everything resets to the no-track state.
   */
  private void refreshPlayerUi() {
    this.progressBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.progressBar == null) return;

    if ((this.audioService != null) && (isPlayingThisPlaylist())) {
      this.progressBar.setEnabled(true);

      if (this.audioService.isPrepared())
      {
        // The bar's range is the track duration, in the same units as the service positions that
        // TimeFormatter formats.
        this.progressBar.setMax(this.audioService.getDuration());

        // The title is replaced only when no title view is cached, no status is known, or the
        // status is the no_track placeholder, so a message already shown there is kept.
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
        {
          setTitleText(this.audioService.getNowPlayingText());
        }
        String currentTime;
        int millis = this.audioService.getCurrentPosition();
        if (millis != -1) {
          this.progressBar.setProgress(millis);
          currentTime = TimeFormatter.format(millis);
        }
        else {
          this.progressBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTimeText(currentTime);

        millis = this.audioService.getDuration();
        setTotalTimeText(millis != -1 ? TimeFormatter.format(millis) : "0:00");

        // While playing, the updater is scheduled a second later and keeps itself going.
        if (this.audioService.isPlaying()) {
          this.progressBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else {
        this.progressBar.setProgress(0);
      }

      // Only moves made by the user seek, and only when the service plays this playlist; the time
      // text follows the thumb in either case.
      this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if ((fromUser) && (audioService != null))
          {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });

      updatePlayPauseButtons(this.audioService.isPlaying());
    }
    else
    {
      // When another playlist or none is playing, the controls reset and the list redraws.
      this.progressBar.setEnabled(false);
      this.progressBar.setProgress(0);

      updatePlayPauseButtons(false);

      setCurrentTimeText("0:00");

      setTotalTimeText("0:00");

      setTitleText(getString(R.string.no_track));

      stopBlink();
      RecyclerView.Adapter adapter = this.recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * True only when a service is known and its playlist is the same playlist as the activity's, by
   * Playlist.isSamePlaylist.
   */
  private boolean isPlayingThisPlaylist() {
    if (this.audioService == null) {
      return false;
    }

    return (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private void setTitleText(String text)
  {
    // The text is stored even when no title view exists, so it can still be saved and restored.
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }

    if (this.titleView != null)
      this.titleView.setText(text);
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      // One Toast is kept and reused for every message.
      if (this.toast == null) {
        // The text is set just below.
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void startBlink() {
    if (this.blinkHelper != null) {
      this.blinkHelper.start();
    }
  }

  /**
   * Runs only once the time view has been looked up; after stopping it makes the time visible,
   * since the blink may have left it hidden.
   */
  private void stopBlink() {
    if ((this.blinkHelper != null) && (this.currentTimeView != null)) {
      this.blinkHelper.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Redraws both indicators from the stored modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Only the ringtone, notification and alarm types are valid; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Inflates the options menu. The share item is forced into the toolbar with its icon when
   * showShareAction is set and removed otherwise; the refresh item is kept and remembered only
   * when needRefreshAction is set, and a refresh animation asked for earlier starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);

      if (this.refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      this.refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls, but only while the service plays this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.teldeto.bossjassmanak.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.teldeto.bossjassmanak.extra.STATE");

        intent.getIntExtra("com.teldeto.bossjassmanak.extra.PLAYER_TYPE", 0);

        // The state extra is parsed by enum name. Preparing shows pause and zeroes the time,
        // Stopped resets the bar and blanks a real title, Playing refreshes everything, Paused
        // shows play and starts the blink; after any state the list redraws.
        switch (AudioService.State.valueOf(state)) {
        case Preparing:
          if (audioService != null) {
            setTitleText(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlink();
          if (progressBar != null) {
            progressBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlink();
          // A stopped track's title is blanked, but the no_track placeholder is left in place.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            setTitleText("");
          }
          break;
        case Playing:
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          stopBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default:
          break;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // A position change moves the bar and time to the SEEK_POSITION extra, 0 when absent.
      if ("com.teldeto.bossjassmanak.broadcast.POSITION_CHANGED".equals(action))
      {
        if (progressBar != null) {
          int position = intent.getIntExtra("com.teldeto.bossjassmanak.extra.SEEK_POSITION", 0);

          progressBar.setProgress(position);

          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      // An empty or missing text becomes the no_track placeholder. A real text arriving while the
      // service is stopped and a real title is shown becomes an empty title instead.
      if ("com.teldeto.bossjassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.teldeto.bossjassmanak.extra.NOW_PLAYING_TEXT");

        if ((text != null) && (text.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTitleText(text);
        return;
      }
      // Only ERROR changes anything here: its message, when present, replaces the title.
      // TRACK_CHANGED makes no change.
      if ((!"com.teldeto.bossjassmanak.broadcast.TRACK_CHANGED".equals(action)) && ("com.teldeto.bossjassmanak.broadcast.ERROR".equals(action))) {
        String message = intent.getStringExtra("com.teldeto.bossjassmanak.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files and the player
  final class PlaylistCacheTask extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; doInBackground reads the playlist and both
     * service fields through it on a worker thread.
     */
    Audio370199 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        boolean storageAvailable = NetworkPolicy.isStorageAvailable();
        boolean autoDownloadQueue = NetworkPolicy.isAutoDownloadEnabled();

        // With a player connection the task also requeues QUEUED downloads when auto-download is
        // on, turns stale PLAYING or STREAMING marks into STOPPED, and marks the now-playing item
        // as STREAMING, PLAYING or PAUSED.
        if (activity.audioService != null)
        {
          boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, items are matched against AudioItem.empty() and
          // isThisPlaylist stays false, so no item gets a now-playing status.
          AudioItem nowPlayingItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int max = activity.playlist.size();
          for (int j = 0; (j < max) && (!isCancelled()); j++) {
            AudioItem item = activity.playlist.getItem(j);
            if (item != null) {
              String uri = item.uri;
              boolean isNowPlayingItem = item.matches(nowPlayingItem);
              if (activity.cacheService.isAvailable(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // A queued item is enqueued again only when auto-download is enabled and the item
                // is downloadable and not a live stream.
                if ((autoDownloadQueue) && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    activity.cacheService.enqueueDownload(item.uri);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (
                        (!isThisPlaylist) || (!isNowPlayingItem))) {
                  // PLAYING or STREAMING is stale unless the item is the service's current item in
                  // this playlist.
                  activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              if ((isThisPlaylist) && (isNowPlayingItem)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                  }
                }
                else {
                  // A stopped current item keeps whatever status it had and does not count as a
                  // change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player connection only the file checks run.
          int max = activity.playlist.size();
          for (int j = 0; (j < max) && (!isCancelled()); j++) {
            AudioItem item = activity.playlist.getItem(j);
            if (item != null) {
              String cacheItemName = item.uri;
              if (activity.cacheService.isAvailable(cacheItemName)) {
                CacheItem cacheItem = activity.cacheService.getItem(cacheItemName);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(cacheItemName, false);
                } else {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(cacheItemName, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(cacheItemName, CacheItem.Status.NONE);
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
    protected final void onPostExecute(Object aBoolean) {
      Boolean result = (Boolean) aBoolean;
      // The list redraws only when the task was not cancelled and something changed.
      if ((!isCancelled()) && (result.booleanValue()) && (activity.recycler != null)) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Handles the playlist manager's replies to load, expand and save requests.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Before the list is replaced, updateService records whether the service may take it: there
      // must be a service whose list is absent or is the same playlist as the old one. The loaded
      // list then gets the stored modes, is synced with the service, shown, saved back, and handed
      // over when allowed, after which the controls refresh.
      if ("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        // The modes are read before the replacement so the stored choices override any modes the
        // loaded list carries.
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio370199_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerUi();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
            startBlink();
          }
        }
        return;
      }
      // Nothing could be loaded from the file, so the list is expanded from the resource arrays
      // instead.
      if ("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Handled like a loaded list but without saving back or refreshing the controls; the refresh
      // animation stops even when the manager has no list.
      if ("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio370199_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // For ERROR only an ERROR_EXPANDING status changes anything, by stopping the refresh
      // animation; saving or loading errors and a missing status leave the screen as it is.
      // PLAYLIST_SAVED needs no action.
      if ((!"com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.teldeto.bossjassmanak.Audio370199.PlaylistManager.broadcast.ERROR".equals(action))) {
        String statusExtra = intent.getStringExtra("com.teldeto.bossjassmanak.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.teldeto.bossjassmanak.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.teldeto.bossjassmanak.SetRingtoneService.ERROR".equals(action);
    }
  }
}

/*
 * Shows an audio playlist screen with a playback bar, a track list and a per-track context menu,
 * and keeps it in step with a bound AudioService that plays tracks and a bound AudioCacheService
 * that downloads them. The Playlist is either built straight from resource arrays or, when those
 * resources need expanding, loaded, expanded and saved by a separate playlist manager service.
 * That service's broadcasts then swap the new Playlist into both the list adapter and the player.
 * Playback changes arrive as broadcasts, and user actions leave as service intents. Shuffle and
 * repeat modes persist in shared preferences, and services and receivers are attached in onStart
 * and released in onStop.
 */
package com.pelverel.lagubaliunited;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Activity that owns the playlist, the player controls and the track dialogs. It handles its own
 * button clicks and the row taps and row menus raised by PlaylistAdapter, and it ends up sharing
 * one Playlist instance with the audio service once both refer to the same list.
 */
@SuppressWarnings("WeakerAccess")
public class Audio296363 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
  /**
   * Request codes 1 to 3 also serve as the pendingRequestCode values, and each maps to one
   * RingtoneManager type in setTrackAsSoundWithPermission and onRequestPermissionsResult.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
  /**
   * Managed-dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
   * onPrepareDialog; they live apart from the permission request codes even where the numbers
   * coincide.
   */
  private static final int ASSET_TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult uses it to resume a
   * pending ringtone, notification or alarm request.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int; it is passed to the playlist manager
   * as the maximum playlist age on restart and on a normal create.
   */
  private static final int REFRESH_INTERVAL_MILLISECONDS = 24 * 60 * 60 * 1000; // 24 hours
  private static final String ANALYTICS_EVENT_TITLE = "Audio";
  /**
   * Name of the shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; scroll
   * position and playback state go to getPreferences instead.
   */
  private static final String SAVED_PREFERENCES_KEY =
      "com.pelverel.lagubaliunited.AudioActivity";
  /**
   * File name handed to the playlist manager on every load, save and expand, so all three work on
   * the same stored playlist.
   */
  private static final String PLAYLIST_DATA_FILE = "Audio296363_playlist.json";
  private static final String CACHE_DATA_FILE = "Audio296363_cache.dat";
  /**
   * Keys in the activity's own getPreferences store, written by savePlaybackState; only
   * SCROLL_POSITION is read back, by refreshList.
   */
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String SCROLL_POSITION = "listIndex";
  /**
   * Bundle key for statusText, restored in onCreate so the track title survives recreation.
   */
  private static final String STATUS_TEXT = "StatusText";
  private static boolean sFirstLaunch = true;
  /**
   * Shared helper that isParentReachable asks whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityMenuHelper menuHelper =
      new AndromoActivity.ActivityMenuHelper();
  /**
   * Created along with the activity, so runnables posted here run on the main thread; task
   * callbacks use it to change dialogs.
   */
  private final Handler handler = new Handler();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not yet read; onCreate fills it from AppUtils, and the share text uses it to look up
   * the app name.
   */
  int sourceId = -1;
  /**
   * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Track info dialog contents: showTrackInfo sets them, the saved-state bundle carries them, and
   * onPrepareDialog hides every section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; it is non-null while the progress dialog is up and is saved
   * as a parcelable, so after recreation onCreate forces a fresh playlist load.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Value reported by the last failed live-stream lookup. isNewHtml compares an item's uri with it
   * so that a failed uri is not looked up again; it is volatile because the lookup listener writes
   * it.
   */
  volatile String lastBadHtml;
  /**
   * True from showTrackInfo until the info dialog's OK or cancel; it gates filling the dialog and
   * saving its scroll offset.
   */
  boolean showingTrackInfo;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitleText; it is saved in the bundle and compared with the
   * no_track string to decide whether a stop clears the title.
   */
  private String statusText;
  /**
   * Request code and playlist index kept across the permission dialog or settings screen; -1 in
   * either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  /**
   * True when the resource playlist must be expanded by the playlist manager; it decides saving on
   * stop and reloading or re-expanding on restart.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh create; whichever of onServiceConnected and refreshList first sees both
   * the playlist and the service may start track 0 and then clears it.
   */
  private boolean needsInitialLoad;
  private boolean retainingInstance;
  /**
   * Refresh action item, or null when the menu is not built yet or the refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
   * starts it once the item is found.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Current playlist shown in the list; after onServiceConnected or a play request it may be the
   * same object the service holds.
   */
  private Playlist playlist;
  /**
   * Set when the binding connects and cleared only in onDestroy, so it can still be non-null while
   * unbound.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private AudioCacheConnection cacheLoader;
  /**
   * Latest cache sync task; startCacheSync cancels the previous one before replacing it.
   */
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Cached views found lazily; trackTitleView is reset to null on purpose so that the next
   * updateSeekBar rewrites the title from the service.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Color.WHITE is 0xFFFFFFFF, so the mask leaves white with alpha 0xDF (223 of 255);
   * applyThemeColors replaces both tints with theme colors.
   */
  private int primaryTint = Color.WHITE & 0xDFFFFFFF;
  private int secondaryTint = Color.WHITE & 0xDFFFFFFF;
  /**
   * serviceBound is set only by the connection callback, while serviceStarting marks a bindService
   * call made before that; onStart checks both to avoid binding twice, and onStop unbinds if
   * either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Feature switches that decide which entries onCreateTrackMenu adds and which
   * onContextItemSelected honours.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkOn = false;
  private int displayRotation = -1;
  /**
   * Each run flips the current-time view between visible and invisible, giving a blinking clock;
   * it is started when playback pauses and stopped on prepare, play and stop, where the view is
   * forced visible again.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Connects the activity to the audio service and reconciles playlists, because the service may
   * already be playing from an earlier session.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; the cast assumes the service passed
      // here is an AudioService.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Refresh the bar right away, since broadcasts sent before binding were not seen.
      updateSeekBar();

      // A paused service starts the clock blinking at once, the same as a Paused broadcast would.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service gets this activity's playlist without starting playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // The service is not initialized
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          // Adopting the service's instance means the list rows and the player share one current
          // index and playback state.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // The service already has this playlist
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Initial load example: a fresh launch with the service stopped plays track 0, and a
        // paused service on a different playlist also switches to track 0, while a service playing
        // or paused on this same playlist is left alone.
        if (needsInitialLoad) {
          if (audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
            playTrackAt(0);
          }
          needsInitialLoad = false;
        }
      }

      // Indicators are redrawn from the stored modes now that the service can supply them.
      updateShuffleAndRepeatIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is reset; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  /**
   * Runs one CacheSyncTask, after any still running.
   */
  void startCacheSync() {
    // cancel(true) may interrupt a sync still running, whose loop also stops once isCancelled
    // turns true.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }

    // A task runs only once, so each sync needs a new instance, and it reads the activity's fields
    // through the audio reference.
    cacheTask = new CacheSyncTask();
    cacheTask.audio = this;
    cacheTask.execute();
  }

  /**
   * Connects the cache service, names its cache file, hands it to the list adapter for per-row
   * cache state and runs a first sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.setCacheFile(CACHE_DATA_FILE);

      // If the adapter does not exist yet, refreshList hands it the cache when it creates it.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCache(cacheService);
      }

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Drops the bound flag so onStart binds again on the next start.
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };
  /**
   * Content view of the track info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View infoView;
  /**
   * Updates the bar once a second while the service plays and stops rescheduling itself when
   * playback stops; a position of -1 from the service shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text from the item's fields, leaving out empty ones. For example, title
   * "Song" with artist "Band", no album and no year gives "Song (Band)", and with only an album
   * "Live" it gives "Song (Live)". The uri is appended when the item shows it, and an item without
   * a title falls back to its uri alone. The result is wrapped in the listening_to string, or is
   * empty when nothing is known.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String trackInfo = "";

    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          trackInfo = title + " (";

          if (hasArtist) {
            trackInfo += artist;

            if (hasAlbum) {
              trackInfo += ", " + album;
            }

            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else if (hasAlbum) {
            trackInfo += album;

            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else if (hasYear) {
            trackInfo += year;
          }

          trackInfo += ")";
        } else {
          trackInfo = title;
        }

        // The uri goes after the bracketed part, separated by one space.
        if (audioItem.showsUri()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }

          trackInfo += audioItem.uri;
        }
      } else {
        String url = audioItem.uri;

        if (url != null && url.length() > 0) {
          trackInfo = audioItem.uri;
        } else {
          trackInfo = "";
        }
      }
    }

    // An empty string tells callers to use their own fallback text.
    return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
   * The code and index are stored first so that the permission dialog and
   * onRequestPermissionsResult can finish the job later.
   */
  private void setTrackAsSoundWithPermission(int requestCode, int itemId) {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;

    // Without permission there are two paths: explain first when the platform asks for a
    // rationale, or request directly; either way onRequestPermissionsResult completes it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {
      // Permission needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an alert dialog explaining why we need permission
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio296363.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining the explanation drops the pending request so nothing runs later.
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingItemId = -1;
            }
          }
        );
      } else {
        // Request permission
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    } else {
      // Permission has been granted, do the work
      switch (requestCode) {
        // Each request code selects its RingtoneManager type; any other code does nothing.
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST_CODE:
          setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST_CODE:
          setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
      }

      // Cleared only on this immediate path; the request path leaves them set for
      // onRequestPermissionsResult.
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Asks the playlist manager to load the stored playlist, passing the file name and maximum age;
   * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylistIfStale(long maxAgeMilliseconds) {
    Intent loadIntent = new Intent("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.action.LOAD",
      null, this, Audio296363_PlaylistManager.class);
    loadIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
    loadIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMilliseconds);
    startService(loadIntent);
  }

  /**
   * Fills the info fields and opens the info dialog, and may be called from a lookup callback. The
   * pending state is cleared at once, and all dialog work is posted to the main thread.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 shoutcastInfo) {
    pendingTrackInfoItem = null;
    trackInfoTask = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          // The progress dialog is removed before the info dialog opens, so the two never show
          // together.
          removeDialog(GETTING_TRACK_INFO_DIALOG);

          // The empty marker is compared by reference; with no real metadata only the item title
          // is shown.
          if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            // With a song title the text becomes the item title, a blank line, then the song, for
            // example "Station", two newlines, "Song".
            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // A nonzero status reads as online; the listener counts and bitrate are formatted into
            // separate lines.
            String online = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
              shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            trackInfoShoutcast = online + newline +
              currentListeners + newline +
              peakListeners + newline +
              maxListeners + newline +
              bitRate;
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are emptied so onPrepareDialog hides those sections for this
          // source.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // A new dialog starts at the top rather than at an old saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(ASSET_TRACK_INFO_DIALOG);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button: the secondary tint with the plain icon for sequential or unknown
   * modes, and the primary tint for shuffle, which keeps whatever icon is set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleView =
      (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          // Off
          shuffleView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // On
          shuffleView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity playlist and the service playlist, saves it and shows
   * an optional toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // Switching to shuffle reorders immediately; switching back to sequential only changes the
      // mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      // The service list is shuffled only when its order differs from the activity list, so a
      // shared instance already shuffled above is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // If playlist exists and the current track is not the same track
        // being played by the service,
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPrefs = getSharedPreferences(SAVED_PREFERENCES_KEY, Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

      if (prefsEditor != null) {
        // commit writes synchronously, so a read of the mode right after this sees the new value.
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows the repeat mode: off uses the plain icon with the secondary tint, one track uses the
   * repeat-one icon and all tracks the plain icon, both with the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatView != null) {
      switch (repeatMode) {
        case OFF:
          repeatView.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          repeatView.setColorFilter(color);
          repeatView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the repeat mode to the service and the playlist, redraws the indicator, saves the mode
   * and shows the message if there is one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPrefs = getSharedPreferences(SAVED_PREFERENCES_KEY, Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Redraws both indicators from the stored modes rather than from the playlist fields.
   */
  private void updateShuffleAndRepeatIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * Builds an OK/cancel dialog in which both buttons share one listener, so that listener must
   * switch on which button was pressed; dismissing the dialog calls cancelListener instead.
   */
  private void showConfirmDialog(String confirmMessage,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    dialogBuilder.setMessage(confirmMessage);
    dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
    dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
    dialogBuilder.setOnCancelListener(cancelListener);
    dialogBuilder.create().show();
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the service
   * holds this activity's playlist, so another list playing still shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isShowingPause = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isShowingPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isShowingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null uri that differs from the last failed lookup; a repeated failing uri skips
   * the network lookup.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Type and title reported to the base class's analytics.
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio296363_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of parent screens, read from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return menuHelper.isReachable(this, "material");
  }

  /**
   * Stores the pending request and asks the user to open the system write-settings screen for this
   * package; onActivityResult then resumes with the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemId) {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
              break;
            default:
              // Cancel or any other button drops the pending request.
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
      }
    );
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its current track. At
   * both call sites the playlist field already holds newPlaylist, so the equality test compares
   * the service list with the new one. If the service plays a different playlist, it is left
   * untouched. If it plays the same playlist with different contents, the playing item is located
   * in the new list. For example, the item at service index 3 might now sit at index 5.
   */
  private void playlistSwapped(Playlist newPlaylist) {
    if (audioService != null) {
      if (newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
          // The service already has a playlist.
          Playlist.ensureLoaded();

          if (!servicePlaylist.isEqualTo(playlist)) {
            if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
              // The service is on another playlist, so it keeps it and nothing is handed over.
              return;
            }

            int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
            int newPlaylistTrack = -1;

            if (servicePlaylistTrack != -1) {
              AudioItem serviceAudioItem = servicePlaylist.getItem(servicePlaylistTrack);
              AudioItem currentTrackAudioItem = audioService.getCurrentItem();

              // The service's index is reused only when its item is still the one actually
              // playing; otherwise the new list is searched by item and then by uri.
              if (!AudioItem.areSame(serviceAudioItem, currentTrackAudioItem)) {
                if (currentTrackAudioItem != null) {
                  newPlaylistTrack = newPlaylist.indexOf(currentTrackAudioItem);

                  if (newPlaylistTrack == -1)
                    newPlaylistTrack = newPlaylist.indexOfUri(currentTrackAudioItem.uri);
                }
              } else {
                newPlaylistTrack = servicePlaylistTrack;
              }
            } else {
              AudioItem currentTrackAudioItem = audioService.getCurrentItem();

              if (currentTrackAudioItem != null) {
                newPlaylistTrack = newPlaylist.indexOf(currentTrackAudioItem);

                if (newPlaylistTrack == -1)
                  newPlaylistTrack = newPlaylist.indexOfUri(currentTrackAudioItem.uri);
              }
            }

            // A track that cannot be found, -1, leaves the new list's own current index as it is.
            if (newPlaylist.isValidIndex(newPlaylistTrack)) {
              newPlaylist.setCurrentIndex(newPlaylistTrack);
            }
          }

          // The playback state is copied so the rows show playing or paused correctly.
          newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
      }
    }
  }

  /**
   * Shows msg in the shared Toast, creating it on first use; null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    // -1 means no color was extracted; the controls bar then keeps its existing background.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout viewBar = (LinearLayout) findViewById(R.id.music_controls);

      if (viewBar != null) {
        viewBar.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(secondaryColor);
  }

  /**
   * Tints the control bar views. themeColor -1 means the primary tint comes from the toolbar
   * theme's primary text color, or keeps its previous value when there is no toolbar theme. The
   * secondary tint is the theme's inactive variant of the primary tint and goes on the shuffle and
   * repeat buttons, and the indicator updaters later recolour them for active modes.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0) {
        primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
      }
    } else {
      primaryTint = themeColor;
    }

    secondaryTint = primaryTint;

    {
      int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0) {
        secondaryTint = ThemeUtils.getInactiveColor(
          ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryTint);
      }
    }

    ImageView playView = (ImageView) findViewById(R.id.play);

    if (playView != null) {
      playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);

    if (pauseView != null) {
      pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null) {
      titleView.setTextColor(primaryTint);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);

    if (timeView != null) {
      timeView.setTextColor(primaryTint);
    }

    ImageView prevView = (ImageView) findViewById(R.id.prev);

    if (prevView != null) {
      prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView) findViewById(R.id.next);

    if (nextView != null) {
      nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatView != null) {
      repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null) {
      totalTimeView.setTextColor(primaryTint);
    }
  }

  /**
   * Sends one playlist item to SetRingtoneService as the given sound type after several checks.
   * External storage must be mounted, the index must be valid, the item must not be a live stream,
   * and a ringtone also needs the telephony check to pass. Each failure shows its own long toast,
   * and the service reports back through the ringtone broadcasts.
   */
  private void setItemAsSound(final int itemId, final int ringerType) {
    String status = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(status)) {
      if (playlist != null) {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(itemId)) {
          audioItem = playlist.getItem(itemId);
        }

        if (audioItem != null) {
          if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(ringerType)), Toast.LENGTH_LONG).show();
          } else if (isNonCellularPhone() || ringerType != RingtoneManager.TYPE_RINGTONE) {
            // Send the audio item as an intent to the ringtone service to handle
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The folder goes along with the item so the service can find asset files stored under
            // it.
            intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringerType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringerType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Makes position current and asks the service to play it. The local index changes even with no
   * service, but the play intent goes out only when both the adapter item and the service exist.
   * The playlist is pushed to the service first, so the index refers to this list. A start intent
   * is used so playback can outlast the binding. The title view is reset so updateSeekBar
   * refreshes the title.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", position);
        startService(playIntent);
        trackTitleView = null;

        // If not bound yet, binding with the same intent lets the connection callback refresh the
        // bar; if already bound, it is refreshed now.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
   */
  private static String getAudioEventName() {
    return ANALYTICS_EVENT_TITLE.toLowerCase() + "_event";
  }

  /**
   * Human name of a RingtoneManager type for messages; any type other than the three supported
   * ones throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringerType) {
    String text = null;

    switch (ringerType) {
      case RingtoneManager.TYPE_RINGTONE:
        text = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        text = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        text = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringerType);
    }

    return text;
  }

  @Override
  public void onTrackSelected(int position) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getAudioEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds a row's menu in which the group id names the action and the item id carries the
   * playlist index; onContextItemSelected switches on the group. Groups 1 to 6 are sound, share
   * and info actions, and groups 11 to 19 appear only for cacheable items while the cache service
   * is connected.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int selectedItem) {
    if (playlist != null && playlist.isValidIndex(selectedItem)) {
      AudioItem item = playlist.getItem(selectedItem);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs the telephony check that setItemAsSound applies to
      // ringtones.
      if (ringtoneEnabled && isNonCellularPhone()) {
        menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
      }

      // The cache entries, for a remote file the cache can download.
      if (item != null && item.isCacheable() && cacheService != null) {
        // A row counts as current only when the service holds this same playlist and this index is
        // its current one.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);

        if (current && audioService.isPlaying()) {
          menu.add(16, selectedItem, 0, R.string.pause);
          menu.add(17, selectedItem, 0, R.string.stop);
        } else if (current && audioService.isPaused()) {
          menu.add(15, selectedItem, 0, R.string.audio_context_menu_resume);
          menu.add(17, selectedItem, 0, R.string.stop);
        } else {
          menu.add(14, selectedItem, 0, R.string.play);
        }

        menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);

        // Exactly one download entry group is shown: cancel while downloading, delete once
        // downloaded, otherwise download-and-play and download.
        if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, selectedItem, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheService.isDownloaded(item.uri)) {
          menu.add(19, selectedItem, 0, R.string.audio_context_menu_delete_download);
        } else {
          menu.add(11, selectedItem, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, selectedItem, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Reads the player type, binds both services and registers the four receivers, then refreshes
   * the bar. Every step is guarded, so a start that follows a stop without destruction repeats
   * nothing that is still active.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);

    // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting covers the gap
    // until the connection callback runs.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent startIntent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this,
        AudioService.class);
      startIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      // bindService reports success, so a failed bind leaves the flag false and the next start
      // tries again.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Cache broadcasts trigger redraws, a resync on LOADED and autoplay after a download.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
      filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }

    // Player broadcasts drive the title, buttons, bar and clock.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
      filter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Ringtone service results arrive here.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist manager results swap in new playlists and stop the refresh animation.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // The service may have changed state while this screen was stopped.
    updateSeekBar();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels the
   * sync, unbinds both services, unregisters all receivers and forgets cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio296363_PlaylistManager.isSaving(this))
        savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // serviceStarting also counts, because a bindService call is still registered even before it
    // has connected.
    if (serviceBound || serviceStarting) {
      // Detach our existing connection.
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached views are dropped so they are looked up again after restart, and a null title
    // view makes updateSeekBar rewrite the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A lookup still running would otherwise post to a dead activity's dialogs.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to an expandable playlist, re-expand if the manager last expanded it, or reload it
    // if the saved copy is older than a day.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio296363_PlaylistManager.getStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(REFRESH_INTERVAL_MILLISECONDS);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pause is the last point where the scroll row and current track are reliably saved.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    // A pending lookup is saved so onCreate reloads immediately after recreation.
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    // The key spelling must match the one read in onCreate.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog is showing, since infoView may be
    // stale otherwise.
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: if writing is now allowed and a request is pending,
    // continue with the storage permission step; otherwise drop it.
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingItemId != -1) {
            setTrackAsSoundWithPermission(pendingRequestCode, pendingItemId);
          }
        } else {
          pendingRequestCode = -1;
          pendingItemId = -1;
        }
        break;
      default:
        break;
    }

    // The base class sees every result, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A grant runs the stored request for pendingItemId; a denial only clears it.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Pending state is cleared for every code, including codes handed to the base class.
    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  /**
   * Handle user interface interactions
   */
  @Override
  public void onClick(View v) {
    // Routes control bar clicks by view id; views without a matching id are ignored.
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // Play always pushes this activity's playlist to the service first, so the button plays
          // this list even if another was loaded.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // With the service on this playlist, it steps tracks itself; otherwise only the local
        // selection moves and the list is redrawn without playing.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles from the stored mode, not from the playlist field, so the button follows what
        // was saved.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles off, then one track, then all tracks, then off again.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // The item id is the playlist index that onCreateTrackMenu put in the menu entry.
    int selectedId = item.getItemId();

    if (selectedId != -1) {
      Intent sendIntent;

      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            // From API 23 the write-settings grant is needed first; after it, storage permission
            // is checked.
            if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
              requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, selectedId);
            } else {
              setTrackAsSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, selectedId);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
              requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, selectedId);
            } else {
              setTrackAsSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, selectedId);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
              requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, selectedId);
            } else {
              setTrackAsSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, selectedId);
            }
          }
          break;
        case 4:
          // Shares a text line for the selected track, falling back to the app name when the track
          // yields no text.
          if (shareEnabled) {
            sendIntent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(selectedId);

              if (audioItem != null) {
                String text = getNowPlayingText(audioItem);
                if (text.length() == 0)
                  text = getString(R.string.listening_to,
                    AppUtils.getAppName(this, sourceId));

                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast
                  .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
        // lookup.
        case 6:
          // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedId);

            if (audioItem != null) {
              audioItem.source.isLiveStream();
              pendingTrackInfoItem = audioItem;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        // Download-and-play: the autoplay flag comes back with the download broadcast, and
        // AudioCacheServiceReceiver then plays the track.
        case 11:
          // Cache and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedId);

            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true);
              } else {
                // Start cache service
                Intent cacheIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }

              getAudioEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // Download only: the autoplay flag is false, so the finished download does not start
        // playback.
        case 12:
          // Add to queue
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedId);

            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, false);
              } else {
                // Start cache service
                Intent cacheIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        case 13:
          // Cancel queued download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(selectedId);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Play and resume both go through playTrackAt, which sends the play intent for this index.
        case 14:
          playTrackAt(selectedId);
          getAudioEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(selectedId);
          getAudioEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when this row is the service's current track of this same
        // playlist.
        case 16:
          // Pause
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(selectedId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case 17:
          // Stop
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(selectedId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        // Rewind seeks the player to zero when this row is playing, and also resets the cache
        // service's saved position; the list is redrawn only if something changed.
        case 18:
          boolean handledInt = false;

          // Reset
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(selectedId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(selectedId), 0);
              }

              handledInt = true;
            } else if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(selectedId), 0);
              handledInt = true;
            }

            if (handledInt) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the downloaded copy, directly or through a service intent when not bound.
        case 19:
          // Delete
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedId);

            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              } else {
                // Start cache service
                Intent cacheIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          // Unknown groups return the base class result directly.
          return super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void setContentView() {
    // Layout chosen for the base class, which calls this when it sets up the screen.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up controls and the list, restores dialog and refresh state, then chooses how the
    // playlist is obtained. It finishes with volume keys, the ad banner and the tints.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio296363_activity_title);

    // Replaces the stub with the music controls layout; NO_ID keeps the inflated root's own id.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View stubView = viewStub.inflate();
      if (stubView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton =
      (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the list skip relayout when only row contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sourceId == -1) {
      sourceId = AppUtils.getSourceId(this);
    }
    // Becomes true when the info dialog was showing or a lookup was pending; it forces the stored
    // playlist to reload with a maximum age of zero.
    boolean shoutcastMetaDataStarted = false;

    if (savedInstanceState != null) {
      shoutcastMetaDataStarted = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = shoutcastMetaDataStarted;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem =
        (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackInfoItem != null) {
        shoutcastMetaDataStarted = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
        savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressPending =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Only a fresh launch may auto-play track 0; recreation keeps whatever the service is doing.
    needsInitialLoad = savedInstanceState == null;

    // If the manager is idle, an expandable playlist is loaded through it, and any other playlist
    // is built directly from the resource arrays and shown at once.
    if (!Audio296363_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio296363_track_types,
        R.array.Audio296363_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistIfStale(shoutcastMetaDataStarted ? 0 : REFRESH_INTERVAL_MILLISECONDS);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id and settings as expandPlaylist, and the built list takes the stored shuffle and
        // repeat modes.
        expander.id = "Audio296363/playlist_778367_495624_296363";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(
          this,
          R.array.Audio296363_track_files,
          R.array.Audio296363_track_titles,
          R.array.Audio296363_track_descriptions,
          R.array.Audio296363_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = loadShuffleMode();
        resourceExpander.repeatMode = loadRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // The playlist manager is already working; the list is refreshed from its broadcasts
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction =
          Playlist.isExpandable(this,
            R.array.Audio296363_track_types,
            R.array.Audio296363_track_files);
      }
      boolean isExpanding = Audio296363_PlaylistManager.isExpanding(this);

      if (isExpanding) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadBanner(this, adLayout);
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 derives the initial tint from the toolbar theme until a swatch arrives.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Creates the two managed dialogs; onPrepareDialog fills or drives them each time they are
    // shown.
    Dialog dialog = null;

    switch (id) {
      case ASSET_TRACK_INFO_DIALOG:
        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept in infoView for onPrepareDialog and the saved scroll offset.
        infoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setView(infoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both end the showing state so it is not restored after recreation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface iface) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case GETTING_TRACK_INFO_DIALOG:
        dialog = new ProgressDialog(Audio296363.this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the lookup; without a task the dialog just
            // closes.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Fills the track info dialog or starts fetching the track info.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // The info dialog gets its fields, and the progress dialog starts a lookup for
    // pendingTrackInfoItem.
    super.onPrepareDialog(id, dialog);

    if (id == ASSET_TRACK_INFO_DIALOG) {
      if (showingTrackInfo && infoView != null) {
        TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);

        if (titleTextView != null) {
          // A missing title shows the track_has_no_title text rather than an empty line.
          if (trackInfoTitle != null && trackInfoTitle
            .length() > 0) {
            titleTextView.setText(trackInfoTitle);
          } else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = infoView.findViewById(R.id.artist_heading);
        View artistLineDivider = infoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);

        // Each section's heading, divider and text are shown together when the value is non-empty
        // and hidden together otherwise.
        if (trackInfoArtist != null && trackInfoArtist
          .length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (artistLineDivider != null) {
            artistLineDivider.setVisibility(View.VISIBLE);
          }

          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (artistLineDivider != null) {
            artistLineDivider.setVisibility(View.GONE);
          }

          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = infoView.findViewById(R.id.album_heading);
        View albumLineDivider = infoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum
          .length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (albumLineDivider != null) {
            albumLineDivider.setVisibility(View.VISIBLE);
          }

          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (albumLineDivider != null) {
            albumLineDivider.setVisibility(View.GONE);
          }

          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = infoView.findViewById(R.id.year_heading);
        View yearLineDivider = infoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear
          .length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if (yearLineDivider != null) {
            yearLineDivider.setVisibility(View.VISIBLE);
          }

          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }

          if (yearLineDivider != null) {
            yearLineDivider.setVisibility(View.GONE);
          }

          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineDivider = infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast
          .length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastLineDivider != null) {
            shoutcastLineDivider.setVisibility(View.VISIBLE);
          }

          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if (shoutcastLineDivider != null) {
            shoutcastLineDivider.setVisibility(View.GONE);
          }

          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
        View descriptionLineDivider = infoView.findViewById(R.id.description_line);
        TextView descriptionTextView =
          (TextView) infoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription
          .length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if (descriptionLineDivider != null) {
            descriptionLineDivider.setVisibility(View.VISIBLE);
          }

          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

            // The scroll is posted so it runs after layout, when the description has its height.
            if (scrollView != null) {
              // Scroll so text is in correct position
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if (descriptionLineDivider != null) {
            descriptionLineDivider.setVisibility(View.GONE);
          }

          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      // Progress dialog: choose the lookup by source; every path ends by showing the info dialog
      // or removing the progress dialog.
      final AudioItem audioItem = pendingTrackInfoItem;

      if (audioItem != null) {
        if (audioItem.source.isLiveStream()) {
          // Live stream
          if (isNewHtml(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;
            LookupCallbacks.LookupListener listener = new LookupCallbacks.LookupListener() {
              @Override public void onLookupResult(TrackInfo2 shoutcastInfo) {
                lastBadHtml = null;
                showTrackInfo(audioItem, shoutcastInfo);
              }

              @Override public void onLookupError(String html, int reason) {
                lastBadHtml = html;
                trackInfoTask = null;
                pendingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                  });
                }
              }
            };
            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
            trackInfoTask = htmlTask;
            htmlTask.execute(audioItem.uri);
          } else {
            // A uri whose lookup just failed opens the info dialog at once, without stream
            // statistics.
            showTrackInfo(audioItem, TrackInfo2.empty());
          }
        } else {
          // Recorded audio
          pendingTrackInfoItem = audioItem;
          final Audio296363TrackInfoLoadedListener listener = new Audio296363TrackInfoLoadedListener(this, audioItem);

          // Recorded audio is read from the app's assets or from the remote uri.
          if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;

            try {
              String assetName = audioItem.uri;
              // Asset names are relative to the playlist folder, so folder "sounds" with uri
              // "a.mp3" opens "sounds/a.mp3".
              String assetFolder = playlist != null ? playlist.folder : null;

              if (assetFolder != null && !"".equals(assetFolder)) {
                assetName = assetFolder + "/" + assetName;
              }

              AssetFileDescriptor afd = getAssets().openFd(assetName);
              assetTask.execute(afd);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(audioItem.uri);
          }
        }
      } else {
        // No item to look up, for example after a cancel, so just dismiss.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the menu items that match the stored modes, so the menu agrees with the indicators.
    MenuItem subItem = menu.findItem(R.id.shuffle_mode);

    if (subItem != null) {
      SubMenu shuffleModeMenu = subItem.getSubMenu();

      if (shuffleModeMenu != null) {
        // Shuffle menu items
        if (shuffleModeMenu != null) {
          Playlist.ShuffleMode shuffleMode = loadShuffleMode();
          // Any mode other than sequential checks the on item.
          MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);

          if (shuffleModeItem != null) {
            shuffleModeItem.setChecked(true);
          }
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu repeatModeMenu = repeatItem.getSubMenu();

      if (repeatModeMenu != null) {
        // Repeat menu items
        int repeatMenuItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        switch (repeatMode) {
          case OFF:
            repeatMenuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatMenuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatMenuItemId = R.id.repeat_mode_all;
            break;
        }

        MenuItem repeatModeItem = repeatModeMenu.findItem(repeatMenuItemId);

        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inflate options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is forced into the action bar or removed; refresh is kept only when needRefreshAction
    // is set.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Now that the refresh item exists, a deferred animation can start.
      if (startProgressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument variant finishes building the menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handle item selection.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items not marked handled fall through to the base class.
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // Saves the scroll position and current track before the manager replaces the playlist.
        savePlaybackState();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle items leave handled false, so the base class also receives them.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:

        // Repeat items act only when a playlist exists, and are otherwise passed to the base
        // class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.share:
        String text = "";

        // Shares what the service is playing when it has a track, or else the playlist's current
        // item, or else the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.showsUri()) {
              if (text.length() > 0) {
                text += " ";
              }

              text += audioItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Redraws the bar from the service. The seekbar is found again on each call, and it is enabled
   * only while the service holds this playlist. Max is the duration, the title is rewritten only
   * when the title view was reset, and progressUpdater runs while playing. Otherwise the bar is
   * disabled.
   */
  void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only on this playlist; programmatic progress updates do
            // not loop back into seekTo.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override public void onStopTrackingTouch(SeekBar seekBar) {

          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Hands the playlist object to the manager through its static setter and then starts the save,
   * so the manager has the list to write when the intent arrives.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.action.SAVE", null,
      this, Audio296363_PlaylistManager.class);
    saveIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
    Audio296363_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Saves the first fully visible row, or 0 when the layout reports -1, plus the playback state
   * name and current index when there is a playlist.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      listIndex = listIndex != -1 ? listIndex : 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();

        if (ed != null) {
          ed.putInt(SCROLL_POSITION, listIndex);

          if (playlist != null) {
            ed.putString(PLAYER_STATE, playlist.playbackState.name());
            ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }

          ed.commit();
        }
      }
    }
  }

  /**
   * Reads the stored shuffle mode, defaulting to sequential when unset; valueOf throws if the
   * stored name is not a ShuffleMode constant. The playlist, service and sequential fallbacks
   * apply only when no mode came from preferences.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences(SAVED_PREFERENCES_KEY, Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Same as loadShuffleMode for the repeat mode, defaulting to off.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences(SAVED_PREFERENCES_KEY, Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Shows the current playlist, creating the adapter on first use with whatever cache service is
   * bound, possibly none yet, or swapping the list in later. It then scrolls to the saved row and
   * performs the pending initial load if the service is ready.
   */
  void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296363));
        ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        int listIndex = prefs.getInt(SCROLL_POSITION, 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (needsInitialLoad && playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistsAreSame = playlist.isSamePlaylist(servicePlaylist);
        boolean needsPlay = audioService.isStopped();

        // A paused service on another playlist also restarts at track 0, matching the rule in
        // onServiceConnected.
        if (audioService.isPaused() && !playlistsAreSame) {
          needsPlay = true;
        }

        if (needsPlay) {
          playTrackAt(0);
        }

        needsInitialLoad = false;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void setTrackTitleText(String text) {
    // statusText is stored even when the view is missing, so it is saved and reapplied later.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Starts a full expansion in the manager. An empty playlist with this screen's id and modes is
   * passed through the static setter, along with the resource array ids and the file name. The
   * manager saves after expanding, and the result arrives as PLAYLIST_EXPANDED, which stops the
   * animation.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio296363_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio296363/playlist_778367_495624_296363";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio296363_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio296363_track_files);
    expandIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio296363_track_titles);
    expandIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio296363_track_descriptions);
    expandIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio296363_track_types);
    expandIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
    expandIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  private boolean canWriteSettings() {
    // Below API 23 no grant is needed, so this is always true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean isPlayingCurrentPlaylist() {
    // True when the service's playlist is the same playlist as this activity's; whether it is
    // actually playing is not checked.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isNonCellularPhone() {
    TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // True when there is no TelephonyManager or the device reports a phone type other than NONE.
    return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefreshAnimation() {
    // The refresh item's action view becomes a progress layout; without the item the request is
    // deferred to onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  void stopRefreshAnimation() {
    // Restores the refresh icon and drops any deferred start.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    startProgressPending = false;
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles cache broadcasts: LOADED resyncs states, an autoplay download plays its track if the
   * uri is in this playlist, and every broadcast redraws the list.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        startCacheSync();
      }

      // "Download and play": the download's AUTOPLAY echo plays the track.
      if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
        int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));

        if (index != -1) {
          playTrackAt(index);
        }
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Applies player broadcasts only while the service holds this activity's playlist; broadcasts
   * about another list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingCurrentPlaylist()) {
        if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
          intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
          // valueOf throws if the state extra is missing or unknown.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

          switch (playbackState) {
            case Preparing: {
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
              }

              // Preparing already shows pause and zero progress, so the bar does not lag behind
              // the player.
              updatePlayPauseButtons(true);

              if (blinkTask != null && currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;
            }

            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);

              if (blinkTask != null && currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }

            case Paused: {
              updatePlayPauseButtons(false);

              if (blinkTask != null) {
                blinkTask.start();
              }
              break;
            }

            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTask != null && currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // A stop clears the title unless it already shows the no_track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText("");
              }
              break;
            }
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");

          // Empty text shows no_track; a real title that arrives while stopped and after a shown
          // title is blanked instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null) {
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }

          setTrackTitleText(nowPlayingText);
        } else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");

          if (errorMessage != null) {
            setTrackTitleText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Handles playlist manager results. Loaded and expanded playlists replace the current one,
   * receive the stored modes, go to the service through playlistSwapped and are shown. A missing
   * file starts an expansion, and an expansion error stops the animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // shouldPlay is decided against the old playlist: false without a service or when it holds
        // a different list. Since it is true only with a service present, the later setPlaylist
        // never sees null.
        boolean shouldPlay = true;

        if (audioService == null ||
          audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSamePlaylist(playlist)) {
          shouldPlay = false;
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio296363_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          playlistSwapped(playlist);
          refreshList();
          updateShuffleAndRepeatIndicators();
          // A loaded list is saved back, while the expand intent already asked the manager to save
          // after expanding.
          savePlaylist();

          if (shouldPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // Blinking resumes if the service is paused on this list.
          if (audioService != null && isPlayingCurrentPlaylist() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      } else if ("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // Not on disk yet. Do the initial expanding.
        expandPlaylist();
      } else if ("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        boolean shouldPlay = true;

        if (audioService == null ||
          audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSamePlaylist(playlist)) {
          shouldPlay = false;
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio296363_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          playlistSwapped(playlist);
          refreshList();
          updateShuffleAndRepeatIndicators();

          if (shouldPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
        // Do nothing
      } else if ("com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Brings the cache item states in line with the playlist and the audio service.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services are read; it is set before execute.
     */
    Audio296363 audio;

    /**
     * Runs off the main thread. With a player it fixes availability, starts queued auto-downloads,
     * stops stale play states and marks the current item; without a player only availability is
     * checked. It returns whether any cache entry changed.
     */
    @Override protected Object doInBackground(Object[] params) {
      boolean cacheChanged;
      final Playlist playlist = audio.playlist;
      final AudioService player = audio.audioService;

      if (playlist != null && audio.cacheService != null) {
        boolean isCleanupEnabled = CachePreferences.isCacheEnabled();
        boolean isAutodownloadEnabled = CachePreferences.isAutoDownloadEnabled();

        if (player != null) {
          boolean isSame = playlist.isSamePlaylist(player.getPlaylist());
          // When the lists differ, the empty item is compared instead; every use of isCurrent is
          // combined with isSame, so then no item counts as current.
          AudioItem currentItem = isSame ? player.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          cacheChanged = false;

          // The loop stops early once the task is cancelled.
          for (int index = 0; index < size && !isCancelled(); ++index) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);

              // See if item is in the cache
              if (audio.cacheService.hasItem(url)) {
                CacheItem cacheItem = audio.cacheService.getItem(url);
                boolean isAvailable = cacheItem.available;

                if (isAvailable) {
                  // Keep the item available only when cleanup is on and its file still exists
                  boolean keepAvailable = isCleanupEnabled && audio.cacheService != null &&
                    url != null && url.length() > 0 && new File(audio.cacheService.getPath(url)).exists();

                  if (!keepAvailable) {
                    audio.cacheService.setAvailable(url, false);
                    cacheChanged = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued items are downloaded only when auto-download is on and the item is
                // cacheable and not a live stream.
                if (isAutodownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    audio.cacheService.startDownload(audioItem.uri, false, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // Not the current item and is in a playing state
                  if (!isSame || !isCurrent) {
                    audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    cacheChanged = true;
                  }
                }
              }

              // The current item gets STREAMING, PLAYING or PAUSED to match the player; a stopped
              // player leaves it unchanged.
              if (isSame && isCurrent) {
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    cacheChanged = true;
                  } else {
                    audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    cacheChanged = true;
                  }
                } else if (player.isPaused()) {
                  audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          int size = playlist.size();
          cacheChanged = false;

          for (int index = 0; index < size && !isCancelled(); ++index) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
              String url = audioItem.uri;

              // See if item is in the cache
              if (audio.cacheService.hasItem(url) && audio.cacheService.getItem(url).available) {
                boolean keepAvailable = isCleanupEnabled && audio.cacheService != null &&
                  url != null && url.length() > 0 && new File(audio.cacheService.getPath(url)).exists();

                if (!keepAvailable) {
                  audio.cacheService.setAvailable(url, false);
                  cacheChanged = true;
                }
              }
            }
          }
        }
      } else {
        if (playlist != null) {
          AudioCacheService service = audio.cacheService;
        }

        cacheChanged = false;
      }

      return new Boolean(cacheChanged);
    }

    @Override protected void onPostExecute(Object obj) {
      final Boolean cacheChanged = (Boolean) obj;

      // The list is redrawn only for an uncancelled sync that changed something.
      if (!isCancelled() && cacheChanged && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected void onCancelled() {

    }
  }
}

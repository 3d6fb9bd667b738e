/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio296335_PlaylistManager service,
 * whose results come back as broadcasts. onStart binds both services and registers the broadcast
 * receivers, and onStop undoes all of it, so service references and receivers exist only between
 * those two calls. Playback broadcasts update the seek bar, title and play/pause buttons, while a
 * background CacheSyncTask brings each cache entry's state in line with what the player is doing.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the local and the
 * service playlist. A per-track context menu sets sounds after permission steps, shares a track,
 * shows track info through a progress dialog and loader task, and controls the cache.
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
import android.support.v7.app.AlertDialog;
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

import com.pelverel.lagubaliunited.CacheItem.CacheState;
import com.pelverel.lagubaliunited.Playlist.AdvanceReason;
import com.pelverel.lagubaliunited.Playlist.ExpandMode;
import com.pelverel.lagubaliunited.Playlist.RepeatMode;
import com.pelverel.lagubaliunited.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Is both the click listener for the transport and mode buttons and the PlaylistAdapter callback
 * target for row taps and row context menus.
 */
public class Audio296335 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.OnTrackMenuListener {

  /**
   * Static, so one helper serves every instance; isParentReachable asks it whether the parent
   * screen can be reached for the "material" key.
   */
  private static AndromoActivity.ActivityMenuHelper parentResolver =
      new AndromoActivity.ActivityMenuHelper();
  private static boolean firstRun = true;
  /**
   * Holds the toolbar body color from onToolbarSwatchReady, which then paints the music controls
   * background with it.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle; the Stopped and now-playing handlers compare it with the
   * no_track string, and it is saved as "StatusText" so the title survives recreation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Last vertical scroll of the track info dialog, read from the live view in onSaveInstanceState
   * and reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the sections of the info dialog (id 2); fillTrackInfo writes them,
   * onPrepareDialog shows each one that is non-empty, and they are saved in the instance state so
   * an open dialog can be rebuilt.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set before dialog 3 opens and cleared when the lookup ends
   * or is cancelled. A non-null value at restore makes onCreate load the playlist with a max age
   * of 0.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoLoader;
  /**
   * Compared with a track URI by isNewBadHtml; a live stream whose URI equals it gets empty info
   * without an HTML lookup. It is saved and restored under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist comes through the manager service; onStop then saves it and onRestart
   * reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * True only after a create with no saved state; the first of onServiceConnected and
   * setupRecyclerView that has both a playlist and a service consumes it.
   */
  private boolean needsInitialLoad;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was asked for before the options menu existed, so
   * onCreateOptionsMenu can show it once refreshMenuItem is set.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog (id 2) is showing; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheConnection cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet known; onCreate fills it from AppUtils.getSourceId, and it feeds
   * AppUtils.getAppName for the share text fallback.
   */
  int themeIndex = -1;
  /**
   * Pending sound request: the request code is 1, 2 or 3 for ringtone, notification or alarm, and
   * the grant code is the track position. -1 in either means nothing is pending, and every end of
   * the permission flow resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingGrantCode = -1;
  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so quick repeated mode taps replace the text instead of
   * queueing a new toast each time.
   */
  private Toast toast = null;
  /**
   * Starting ARGB colors with 0xDF alpha; applyColors replaces both before the controls are
   * tinted.
   */
  private int normalColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true when the connection arrives, serviceBinding when bindService is
   * called; onStart checks both so it does not bind twice, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareActionEnabled = true;private boolean blinkOn = false;
  /**
   * Built while the activity is constructed on the main thread, so posted work runs there;
   * showTrackInfo and the asset error path use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  /**
   * Each tick flips the elapsed-time label between visible and invisible, and blinkOn records
   * which way the next tick goes; startStatusBlink and stopStatusBlink drive it.
   */
  private BlinkController statusBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * On connect, takes the service object from the binder's serviceRef and reconciles its playlist
   * with the local one before the UI is refreshed.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // updateSeekBar reads position and duration from the service that has just been set, so it
      // must follow the assignment above.
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        stopStatusBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has nothing to play yet, so it takes the local playlist without autoplay.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Track 0 autoplays only once, on a fresh create, and only when the service is stopped or
        // paused on a different list; the flag is cleared so later rebinds never restart playback.
        if (needsInitialLoad) {
          boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
            playTrackAt(0);
          }
          needsInitialLoad = false;
        }
      }
      // Icons come from the stored preferences, not from either playlist.
      refreshModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On connect, points the cache service at this screen's own cache file, hands it to the adapter
   * for row state, and starts a sync so rows show current cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      cacheService.setCacheFile("Audio296335_cache.dat");
      // The adapter may not exist yet; setupRecyclerView then passes cacheService when it creates
      // one.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(cacheService);
      }
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheSession = null;
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Every cache broadcast registered in onStart reaches this; LOADED also starts a sync, and every
   * broadcast redraws the list rows.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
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
   * Drops every playback broadcast unless the service holds this screen's playlist, so another
   * list's playback does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
        intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for any other string
        // and for null.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is loading: the title is read from the service, the pause button shown,
          // the time label blinks and the bar restarts at 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startStatusBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            startStatusBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            stopStatusBlink();
            break;
          case Stopped:
            // Stopped resets progress and keeps the time label blinking; the title is blanked
            // unless it already shows the no_track text.
            resetProgress();
            updatePlayPauseButtons(false);
            startStatusBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
        if (trackAdapter != null) {
          trackAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra is in the same units as the seek bar maximum, which updateSeekBar
          // sets from getDuration, and defaults to 0.
          int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. With the service stopped, any other title is
        // blanked unless the current title is already no_track.
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            status = "";
          }
        }
        setTrackTitle(status);
      }
      else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the manager service's results; LOADED and EXPANDED install the new playlist,
   * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING ends the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced, since afterwards the comparison would
        // be against the new object; it is also true when the service has no playlist.
        boolean currentPlaylistActive = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // The stored modes override whatever modes the loaded playlist carried.
        RepeatMode repeat = loadRepeatMode();
        ShuffleMode shuffle = loadShuffleMode();
        Playlist updatedPlaylist = Audio296335_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          applyPlaylist(playlist);
          setupRecyclerView();
          refreshModeIcons();
          // Only the LOADED path saves here; an expansion was started with SAVE_AFTER_EXPANDING
          // set.
          savePlaylist();
          if (currentPlaylistActive) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlaylistActive() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            stopStatusBlink();
          }
        }
      } else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist exists, so it is rebuilt by expansion, which also shows the
        // refresh spinner.
        expandPlaylist();
      } else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean currentPlaylistActive = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = loadRepeatMode();
        ShuffleMode shuffle = loadShuffleMode();
        Playlist updatedPlaylist = Audio296335_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          applyPlaylist(playlist);
          setupRecyclerView();
          refreshModeIcons();
          if (currentPlaylistActive) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner ends even when the manager returns no playlist.
        hideRefreshButton();
      } else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
          // on.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshButton();
              break;
          }
        }
      }
    }
  }

  /**
   * Runs one CacheSyncTask, after any still running.
   */
  void startCacheSync() {
    // cancel(true) marks the older task cancelled, so the platform skips its onPostExecute and
    // only the newest run can redraw the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Brings each cache entry of the playlist in line with the player: availability is checked
   * against the file on disk, queued items may start downloading, and play states are moved to the
   * track that is current. doInBackground runs off the main thread and returns whether anything
   * changed, and onPostExecute redraws the list only then.
   */
  class CacheSyncTask extends AsyncTask {
    Audio296335 activity;

    @Override
    protected Object doInBackground(Object[] args) {
      boolean modified = false;
      // Fields are copied into locals once, so one run works against one playlist and service even
      // if the activity replaces them meanwhile.
      final Playlist playlist = activity.playlist;
      final AudioService service = activity.audioService;
      if (playlist == null || activity.cacheService == null) {
        if (playlist != null) {
          AudioCacheService cache = activity.cacheService;
        }
      } else {
        // Both preferences are read once per run and apply to every item.
        boolean autoCache = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (service != null) {
          boolean currentList = playlist.isSamePlaylist(service.getPlaylist());
          // For another list, the current item is compared with AudioItem.empty() instead of the
          // service's track.
          AudioItem audioItem = currentList ? service.getCurrentItem() : AudioItem.empty();
          int n = playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              boolean currentTrack = item.isSameAs(audioItem);
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // An entry counts as valid only if marked available, auto-caching is on, and its
                // file exists at the cache path. Example: available entry, file present,
                // auto-caching off gives false, so the entry is marked unavailable and modified
                // becomes true.
                boolean fileValid = cacheItem.available &&
                    (autoCache && this_hasFile(activity, uri));
                if (cacheItem.available && !fileValid) {
                  activity.cacheService.setAvailable(uri, false);
                  modified = true;
                }
                CacheState state = cacheItem.state;
                // With auto-download on, a queued cacheable item that is not a live stream starts
                // downloading through the same call the plain Download menu entry makes.
                if (autoDownload && state == CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri, false, false);
                  }
                } else if ((state == CacheState.PLAYING ||
                    state == CacheState.STREAMING) &&
                    (!currentList || !currentTrack)) {
                  activity.cacheService.setStatus(uri, CacheState.STOPPED);
                  modified = true;
                }
              }
              // The current track of the active list gets STREAMING, PLAYING or PAUSED from the
              // service; a stopped service leaves its entry as it is.
              if (currentList && currentTrack) {
                if (service.isPlaying()) {
                  if (service.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                    modified = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                    modified = true;
                  }
                } else if (service.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          // With no service bound, only the availability check runs.
          int n = playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                boolean fileValid = cacheItem.available &&
                    (autoCache && this_hasFile(activity, uri));
                if (cacheItem.available && !fileValid) {
                  activity.cacheService.setAvailable(uri, false);
                  modified = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(modified);
    }

    @Override
    protected void onPostExecute(Object value) {
      Boolean modified = (Boolean) value;
      // The boxed result unboxes for the comparison; a cancelled run redraws nothing.
      if (!isCancelled() && modified == true) {
        if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * The text is the title, then artist, album and year in brackets joined by ", ", then the URL
   * when it is public. For example, title "Song", artist "A", no album and year "1999" give "Song
   * (A, 1999)". With no title the URL stands alone, and a null item yields an empty inner text.
   * A non-empty text is wrapped in the listening_to string; an empty one gives an empty result.
   */
  private String buildStatusText(AudioItem audioItem) {
    String itemText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        itemText = title;
        if (hasArtist || hasAlbum || hasYear) {
          itemText += " (";
          // Fields join with ", " inside one pair of brackets in the order artist, album, year.
          // Example: no artist, album "B", year "2000" gives "(B, 2000)".
          if (hasArtist) {
            itemText += artist;
            if (hasAlbum) {
              itemText += ", " + album;
            }
            if (hasYear) {
              itemText += ", " + year;
            }
          } else if (hasAlbum) {
            itemText += album;
            if (hasYear) {
              itemText += ", " + year;
            }
          } else if (hasYear) {
            itemText += year;
          }
          itemText += ")";
        }
        if (audioItem.showsUri()) {
          if (itemText.length() > 0) {
            itemText += " ";
          }
          itemText += audioItem.uri;
        }
      } else {
        title = audioItem.uri;
        if (title != null && title.length() > 0) {
          itemText = audioItem.uri;
        }
      }
    }
    return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
  }

  private static String getEventName() {
    // Lowercases the type name and appends the suffix, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * First step of setting a sound once system settings may be written: stores the pending codes
   * and, when the storage permission is missing, asks for it with a rationale dialog when the
   * platform wants one. The answer arrives in onRequestPermissionsResult; with the permission
   * already held the sound is set at once.
   */
  private void requestStoragePermissionFor(int requestCode, int grantCode) {
    pendingRequestCode = requestCode;
    pendingGrantCode = grantCode;
    int storagePermission =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (storagePermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored request code, which the assignment at the top of the method
                    // has set to requestCode.
                    ActivityCompat.requestPermissions(Audio296335.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingGrantCode = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingGrantCode = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
      // mapping onRequestPermissionsResult uses.
      switch (requestCode) {
        case 1:
          setAsSound(pendingGrantCode, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(pendingGrantCode, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(pendingGrantCode, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingGrantCode = -1;
    }
  }

  @Override
  public void onTrackSelected(int index) {
    // A negative index from the adapter plays nothing.
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      String eventLabel = Audio296335.this.getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs isNonPhoneDevice to return true as well as the enable flag.
      if (ringtoneMenuEnabled && isNonPhoneDevice()) {
        contextMenu.add(1, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled) {
        contextMenu.add(4, position, 0,
            R.string.audio_context_menu_share);
      }
      // The cache entries, for a remote file the cache can download.
      if (item != null && item.isCacheable() && cacheService != null) {
        // The row counts as current only when the service holds this playlist and the row is its
        // current index: playing offers Pause and Stop, paused offers Resume and Stop, anything
        // else offers Play.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
          contextMenu.add(16, position, 0, R.string.pause);
          contextMenu.add(17, position, 0, R.string.stop);
        } else if (current && audioService.isPaused()) {
          contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
          contextMenu.add(17, position, 0, R.string.stop);
        } else {
          contextMenu.add(14, position, 0, R.string.play);
        }
        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
        // A downloading track can be cancelled, a downloaded one deleted, and any other offers
        // download, with or without playing afterwards.
        if (cacheService.getStatus(item.uri) == CacheState.DOWNLOADING) {
          contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheService.isDownloaded(item.uri)) {
          contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
          contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  /**
   * Returns true when no TelephonyManager is available or it reports a phone type other than
   * PHONE_TYPE_NONE; false blocks setting a ringtone.
   */
  private boolean isNonPhoneDevice() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Write permission for system settings is checked at run time only from API 23 (M); earlier
   * versions count as allowed.
   */
  private boolean canWriteSystemSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Explains the need for write-settings access and, on OK, opens the system screen for this
   * package with request code 50. onActivityResult resumes the flow with the stored codes, going
   * on to the storage permission step.
   */
  private void requestWriteSettingsFor(final int requestCode, final int positionToSet) {
    pendingRequestCode = requestCode;
    pendingGrantCode = positionToSet;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent settingsIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                settingsIntent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
                startActivityForResult(settingsIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingGrantCode = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingGrantCode = -1;
          }
        }
    );
  }

  /**
   * Needs mounted external storage, a playlist and a valid position. Live streams are refused for
   * every type, and ringtones when isNonPhoneDevice is false; otherwise SetRingtoneService gets
   * the item, the playlist folder and the sound type, and its broadcasts go to
   * SetRingtoneReceiver.
   */
  private void setAsSound(int positionToSet, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(positionToSet) ? playlist.getItem(positionToSet) : null;
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(Audio296335.this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio296335.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent =
                new Intent(Audio296335.this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(Audio296335.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio296335.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio296335.this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Names one of the three RingtoneManager types for messages and throws IllegalArgumentException
   * for any other value.
   */
  private String getSoundTypeName(int ringtoneType) {
    String typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  private void setTotalTimeText(String time) {
    // The view is looked up lazily and kept; callers that null the cached reference force a fresh
    // lookup on the next call.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String text) {
    // The text is stored before the view is touched, so it is kept for restore even when the view
    // is not found.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Playing shows pause and hides play only while the service plays this screen's list;
    // otherwise the play button shows.
    playing = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * One listener serves both buttons, so it must tell OK from Cancel by the which value;
   * cancelling the dialog goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setMessage(message);
    dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
    dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
    dialogBuilder.setOnCancelListener(cancelListener);
    AlertDialog areYouSureDialog = dialogBuilder.create();
    areYouSureDialog.show();
  }

  private boolean isNewBadHtml(String url) {
    // True for a non-null URL that differs from lastBadHtml; null gives false.
    if (url != null && !url.equals(lastBadHtml)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sequential mode sets the shuffle drawable in the dimmer accent color; shuffle mode keeps the
   * drawable and tints it the full control color.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service
   * playlist also gets the mode, but is shuffled only when its order differs from the local one,
   * so a list already in that order is not reshuffled. The mode is committed to preferences under
   * "PLAYLIST_MODE" and the toast shown only for a non-empty message.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      boolean isCurrentList =
          (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
      if (shuffleMode == ShuffleMode.SHUFFLE && !isCurrentList) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences =
        getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a loadShuffleMode right after sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Off uses the plain repeat drawable in the accent color; one-track and all-tracks use their
   * drawables in the full control color.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(
              ThemeUtils.getAttrColor(this,
                  R.attr.colorPrimary));
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through its setter and the local playlist through its field; the
   * name is committed to preferences under "REPEAT_MODE", which every later loadRepeatMode reads.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences =
        getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Empty and null messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Works out the main control color and a dimmer accent, then tints the controls. -1 takes the
   * primary text color of the toolbar theme (kept as it was when no theme attribute exists); any
   * other value is used as given. The accent is the theme's inactive version of that color, or the
   * same color without a toolbar theme. Transport buttons and time texts get the main color, the
   * shuffle and repeat indicators the accent.
   */
  private void applyColors(int theme) {
    // -1 means: derive the control color from the toolbar theme.
    if (theme == -1) {
      int base = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (base != 0) {
        normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, base));
      }
    } else {
      normalColor = theme;
    }
    accentColor = normalColor;
    int base = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (base != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, base), normalColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
  }

  /**
   * Moves the local playlist's cursor, then gets the row item from the adapter, so the adapter
   * must already exist. Only when that item and the service are both present is the playlist
   * handed over and the play action started with TRACK_INDEX, binding again if the connection is
   * gone.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent =
          new Intent(audioService.getPlayAction(),
              null, Audio296335.this, audioService.getClass());
      playIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view makes the next updateSeekBar look the view up again and
      // refresh the now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Swaps the refresh action's view for the progress layout; before the menu exists it only sets
   * progressWhenReady so onCreateOptionsMenu can apply it later.
   */
  private void showRefreshButton() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  void hideRefreshButton() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressWhenReady = false;
  }

  /**
   * Publishes a playlist shell with this screen's id, stored modes and owner class as the
   * manager's current playlist, then asks the manager to expand it from the track resource arrays
   * and save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows
   * until then.
   */
  private void expandPlaylist() {
    Intent playlistIntent =
        new Intent("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio296335_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio296335/playlist_778367_495624_296335";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio296335_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio296335_track_files);
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio296335_track_titles);
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio296335_track_descriptions);
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio296335_track_types);
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296335_playlist.json");
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    showRefreshButton();
  }

  /**
   * Creates the adapter the first time, with the cache service if connected, or gives the existing
   * adapter the new playlist. It then scrolls to the row stored under "listIndex" and runs the
   * same one-time start check as onServiceConnected.
   */
  void setupRecyclerView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this,
                playlist,
                R.layout.audio_list_row_audio296335));
        ((PlaylistAdapter)recyclerView.getAdapter()).setCache(cacheService);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int resId = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(resId);
        }
      }
      if (needsInitialLoad && playlist != null && audioService != null) {
        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
          playTrackAt(0);
        }
        needsInitialLoad = false;
      }
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF. valueOf throws on a stored name that is not a
   * RepeatMode, and the fallbacks after it run only if no preferences object is returned.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = RepeatMode.valueOf(
          preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as loadRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Asks the manager to load the saved playlist file when it is no older than maxAge milliseconds;
   * 86400000 is 24 hours, and 0 is what onCreate passes when track info is being restored. Results
   * arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent playlistIntent =
        new Intent("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.LOAD",
            null, this, Audio296335_PlaylistManager.class);
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296335_playlist.json");
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }

  /**
   * True only when both objects exist and the service holds a playlist the same as this screen's.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Stores the first fully visible row (0 when none is) plus the playlist's playback state and
   * current index; nothing is stored before the layout manager exists.
   */
  private void savePlaybackPosition() {
    int index = 0;
    if (layoutManager != null) {
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The manager reads the playlist from its static slot, so it is set before the SAVE intent
   * starts.
   */
  private void savePlaylist() {
    Intent playlistIntent =
        new Intent("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.SAVE",
            null, this, Audio296335_PlaylistManager.class);
    playlistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296335_playlist.json");
    Audio296335_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  // Hands the new playlist to the service, keeping the service's current track where possible.
  private void applyPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        // An equal playlist needs no track lookup; one that is not the same list leaves the
        // service as it is and returns early.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it still points at the playing item; otherwise
          // the item is looked up in the new list, first as an item and then by URI. Example:
          // service index 3 holds another item after an expansion, and the playing track is found
          // at 5, so the new list's current index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so rows show the right play marks.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Clears progress and the elapsed time without asking the service, as the Stopped broadcast
   * needs.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Looks up the seek bar each time and enables it only while this list is the service's. With a
   * track loaded it sets the maximum to the duration and shows position and total, using 0:00
   * where the service returns -1, and starts the one-second updater while playing. The listener
   * sends drags to seekTo only while the list is active, but always updates the time text.
   */
  void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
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
          public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows the service position every 1000 ms and posts itself again only while the service plays,
   * so pausing or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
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
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void stopStatusBlink() {
    if (statusBlinker != null) {
      statusBlinker.stop();
    }
  }

  private void startStatusBlink() {
    // Starts only once the elapsed-time label has been looked up, and makes it visible first so
    // the blink begins from a shown state.
    if (statusBlinker != null && currentTimeView != null) {
      statusBlinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Both icons follow the stored modes, so they agree with the preferences even when a playlist
   * carries other values.
   */
  private void refreshModeIcons() {
    ShuffleMode shuffleMode = loadShuffleMode();
    updateShuffleIcon(shuffleMode);
    RepeatMode repeatMode = loadRepeatMode();
    updateRepeatIcon(repeatMode);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio296335_activity_title);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request 50 is the return from the write-settings screen: granted with codes pending, the
    // flow goes on to the storage step; otherwise the pending codes are dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSystemSettings()) {
          if (pendingRequestCode != -1 && pendingGrantCode != -1) {
            requestStoragePermissionFor(pendingRequestCode, pendingGrantCode);
          }
        } else {
          pendingRequestCode = -1;
          pendingGrantCode = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays its current index. Prev and next go through
   * the service when this list is active; otherwise they only move the local cursor and redraw the
   * rows. Shuffle toggles, and repeat cycles off, one track, all tracks.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          Intent pausePlayIntent =
              new Intent(audioService.getPlayAction(),
                  null, Audio296335.this, audioService.getClass());
          pausePlayIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", trackIndex);
          pausePlayIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
          startService(pausePlayIntent);
          getEventName();
          String eventLabel = Audio296335.this.getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pausePlayIntent =
              new Intent(audioService.getPauseAction(),
                  null, Audio296335.this, audioService.getClass());
          startService(pausePlayIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(),
                  null, Audio296335.this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistActive()) {
          Intent prevIntent =
              new Intent(audioService.getPrevAction(),
                  null, Audio296335.this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio296335.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent nextIntent =
              new Intent(audioService.getNextAction(),
                  null, Audio296335.this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Audio296335.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position set in onCreateTrackMenu and the group id picks the action; an
   * id of -1 and unknown groups go to the superclass. Any listed group counts as handled even when
   * its guards skip the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1: // Set as ringtone
          if (ringtoneMenuEnabled) {
            // The sound actions ask for write-settings access first where needed, then storage
            // permission, and only then set the sound.
            if (canWriteSystemSettings()) {
              requestStoragePermissionFor(1, itemId);
            } else {
              requestWriteSettingsFor(1, itemId);
            }
          }
          break;
        case 2: // Set as notification sound
          if (notificationMenuEnabled) {
            if (canWriteSystemSettings()) {
              requestStoragePermissionFor(2,
                  itemId);
            } else {
              requestWriteSettingsFor(2,
                  itemId);
            }
          }
          break;
        case 3: // Set as alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSystemSettings()) {
              requestStoragePermissionFor(3, itemId);
            } else {
              requestWriteSettingsFor(3, itemId);
            }
          }
          break;
        case 4: // Share track
          if (shareTrackEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                // Uses the track's status text, or "listening to" with the app name when that text
                // is empty.
                String statusText = buildStatusText(audioItem);
                if (statusText.length() == 0) {
                  statusText =
                      getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
              } else {
                Toast.makeText(Audio296335.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio296335.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: // Track info
          if (playlist != null) {
            AudioItem sourceItem = playlist.getItem(itemId);
            if (sourceItem != null) {
              // Storing the item before showDialog(3) matters: onPrepareDialog for the progress
              // dialog reads pendingTrackItem to start the lookup.
              sourceItem.source.isLiveStream();
              pendingTrackItem = sourceItem;
              showDialog(3);
            }
          }
          break;
        case 11: // Download to cache and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
              // With the cache service bound the download starts directly; otherwise the intent
              // carries AUTOPLAY, and AudioCacheServiceReceiver plays the track when the broadcast
              // brings that extra back.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true);
              } else {
                Intent cacheIntent =
                    new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              getEventName();
              String eventLabel = Audio296335.this.getActivityTitleForAnalytics();
            }
          }
          break;
        case 12: // Download to cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, false);
              } else {
                Intent cacheIntent =
                    new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        case 13: // Cancel download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14: // Play
          playTrackAt(itemId);
          getEventName();
          String eventLabel = Audio296335.this.getActivityTitleForAnalytics();
          break;
        case 15: // Play
          playTrackAt(itemId);
          getEventName();
          eventLabel = Audio296335.this.getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          // Pause and stop act only on the row that is current in the service's list, matching the
          // entries onCreateTrackMenu offered.
          if (audioService != null && playlist != null) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentList && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent pauseIntent =
                  new Intent(audioService.getPauseAction(),
                      null, Audio296335.this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentList && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                      null, Audio296335.this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        case 18: // Reset position to the start
          // For the current track the player seeks to 0; for any track the cache's stored position
          // is reset when the cache is bound, and the rows are redrawn if either happened.
          boolean needsRefresh = false;
          if (audioService != null && playlist != null) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrentList && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(itemId), 0);
                needsRefresh = true;
              }
              needsRefresh = true;
            } else  if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(itemId), 0);
              needsRefresh = true;
            }
            if (needsRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // Remove from cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              // With the cache bound the item is deleted directly; otherwise a DELETE intent
              // starts the cache service with the URI.
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              } else {
                Intent cacheIntent =
                    new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Inflates the controls, wires the buttons, sets up the list, restores saved state and chooses
   * how the playlist arrives; binding and receivers wait until onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio296335_activity_title);
    ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsView != null) {
      musicControlsView.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      musicControlsView.setInflatedId(View.NO_ID);
      View view = musicControlsView.inflate();
      if (view == null) {
        musicControlsView.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeIndex == -1) {
      themeIndex = AppUtils.getSourceId(this);
    }
    boolean mayHaveCurrentTrack = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending lookup means track info is wanted again, which makes the playlist load
      // below use a max age of 0.
      if (pendingTrackItem != null) {
        mayHaveCurrentTrack = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Only a fresh create may start track 0 automatically.
    needsInitialLoad = savedInstanceState == null;
    // If the manager is idle, an expandable list is loaded from its saved file and any other is
    // built at once from the resource arrays. If the manager is busy, its broadcasts will deliver
    // the playlist, and the spinner shows during an expansion.
    if (!Audio296335_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio296335_track_types, R.array.Audio296335_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age 0 when track info is being restored, otherwise 86400000 ms, which is 24 hours.
        loadPlaylistWithMaxAge(showingTrackInfo || mayHaveCurrentTrack ?
            0 : 86400000L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio296335/playlist_778367_495624_296335";
        expander = expander.fromResources(this,
            R.array.Audio296335_track_files,
            R.array.Audio296335_track_titles,
            R.array.Audio296335_track_descriptions,
            R.array.Audio296335_track_types);
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        setupRecyclerView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio296335_track_types, R.array.Audio296335_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio296335_PlaylistManager.isExpanding(this)) {
        showRefreshButton();
      }
    }
    // Volume keys then change the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes the first tinting follow the toolbar theme; onToolbarSwatchReady may tint again
    // later.
    applyColors(-1);
  }

  /**
   * Static and given the activity, since CacheSyncTask calls it from its background thread; a
   * missing cache service or empty URL gives false before any file is checked.
   */
  private static boolean this_hasFile(Audio296335 activity, String url) {
    return activity.cacheService != null && url != null && url.length() > 0 &&
        new File(activity.cacheService.getPath(url)).exists();
  }

  /**
   * Dialog 2 holds the track info view, kept in trackInfoView for onPrepareDialog to fill; dialog
   * 3 is the indeterminate progress shown during the lookup. Cancelling dialog 3 cancels the
   * loader, clears the pending item and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: // Track info
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info)
            .setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case 3: // Getting track info
        ProgressDialog progressDialog = new ProgressDialog(Audio296335.this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel getting the track info.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
    // Non-empty info puts the stream's song title below the track title after a blank line, and
    // builds a block with online or offline status (from a non-zero status), listener counts and
    // bitrate, one per line. Artist, album and year are cleared in both cases, so onPrepareDialog
    // hides those sections.
    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (trackInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle =
            item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      this.trackInfoShoutcast = (trackInfo.status != 0 ?
          getString(R.string.metadata_status_online) :
          getString(R.string.metadata_status_offline)) +
          lineSeparator +
          getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners) +
          lineSeparator +
          getString(R.string.metadata_peak_listeners,
              trackInfo.peakListeners) +
          lineSeparator +
          getString(R.string.metadata_max_listeners,
              trackInfo.maxListeners) +
          lineSeparator +
          getString(R.string.metadata_bitrate,
              trackInfo.bitrate);
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Ends the lookup state at once, then posts the dialog work to the main thread handler: the
   * progress dialog goes, the fields are filled, the scroll resets to the top and dialog 2 shows.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    trackInfoLoader = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Share is pinned to the action bar when enabled and removed otherwise; refresh stays only when
   * needRefreshAction is set, and a spinner asked for earlier is applied now that refreshMenuItem
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshButton();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * The loader is cancelled so it cannot reach this destroyed screen, and the service reference is
   * dropped.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * Share uses the service's now-playing text unless it is no_track and appends the URI when the
   * item shows it; with no loaded track it uses the local current item; with no text it falls back
   * to the app name. Refresh saves the list position before expanding again. The shuffle items
   * leave handled false, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
          String trackText = "";
          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
              trackText = getString(
                  R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              if (audioItem.showsUri()) {
                if (trackText.length() > 0) {
                  trackText += " ";
                }
                trackText += audioItem.uri;
              }
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            trackText = buildStatusText(audioItem);
          }
          if (trackText.length() == 0) {
            trackText = getString(R.string.listening_to,
                AppUtils.getAppName(this, themeIndex));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, trackText);
          startActivity(intent);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(),
                  null, Audio296335.this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(Audio296335.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        {
          savePlaybackPosition();
          expandPlaylist();
          getEventName();
          String eventLabel = Audio296335.this.getActivityTitleForAnalytics();
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
    }
    if (handled) {
      return handled;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    // The list position and current index are saved every time the screen leaves the foreground.
    super.onPause();
    savePlaybackPosition();
    // Cleared here and set again in onRetainCustomNonConfigurationInstance.
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills dialog 2 from the trackInfo fields, only while it is meant to show and its view
    // exists. Each section's heading, divider and text are shown for a non-empty value and hidden
    // for an empty or null one; the title falls back to track_has_no_title.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(
            R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = (View)
            trackInfoView.findViewById(R.id.artist_heading);
        View line = (View)
            trackInfoView.findViewById(R.id.artist_line);
        textView =
            (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = (View)
            trackInfoView.findViewById(R.id.album_heading);
        line = (View)
            trackInfoView.findViewById(R.id.album_line);
        textView =
            (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = (View)
            trackInfoView.findViewById(R.id.year_heading);
        line = (View)
            trackInfoView.findViewById(R.id.year_line);
        textView =
            (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = (View)
            trackInfoView.findViewById(R.id.shoutcast_heading);
        line = (View)
            trackInfoView.findViewById(R.id.shoutcast_line);
        textView =
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = (View)
            trackInfoView.findViewById(R.id.description_heading);
        line = (View)
            trackInfoView.findViewById(R.id.description_line);
        textView =
            (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the new text is laid out, restoring the saved
              // offset.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Starts the lookup for dialog 3. A live stream gets an HTML lookup unless its URI equals
      // lastBadHtml, which shows empty info. An asset is opened from the assets, under the
      // playlist folder when one is set, and any other file is looked up by URI. With no pending
      // item the progress dialog is removed.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            LookupCallbacks.LookupListener listener = new Audio296335TrackInfoTaskListener(this, item);
            HtmlTrackInfoTask trackInfo = new HtmlTrackInfoTask(listener);
            trackInfoLoader = trackInfo;
            trackInfo.execute(item.uri);
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingTrackItem = item;
          TrackInfoListener listener = new Audio296335TrackInfoLoadedListener(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            trackInfoLoader = task;
            AssetFileDescriptor afd = null;
            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
              // leaves the URI as it is.
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              afd = getAssets().openFd(filename);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoLoader = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(Audio296335.this);
                    builder.setTitle(R.string.track_info);
                    builder.setMessage(getString(R.string.unable_to_get_track_info) +
                        "\n\n" + item.uri);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                        pendingTrackItem = null;
                      }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        pendingTrackItem = null;
                      }
                    });
                    builder.create().show();
                  }
                });
              }
            }
          } else {
            // Remote audio file.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoLoader = task;
            task.execute(item.uri);
          }
        }
      } else {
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
   * Checks the submenu items that match the stored modes; any repeat mode without its own case
   * maps to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu subMenu = shuffleMode.getSubMenu();
      if (subMenu != null) {
        ShuffleMode playlistState = loadShuffleMode();
        int selectedId = playlistState == ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkItem = subMenu.findItem(selectedId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu subMenu = repeatMode.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatState = loadRepeatMode();
        int selectedId;
        switch (repeatState) {
          default:
          case OFF:
            selectedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            selectedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedId = R.id.repeat_mode_all;
            break;
        }
        MenuItem checkItem = subMenu.findItem(selectedId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    // Each sound type is set only when the first result is granted; the pending codes are cleared
    // afterwards in every case, the superclass path included.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingGrantCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingGrantCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingGrantCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingGrantCode = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists refresh here: an expanded status expands again, a saved one reloads if
    // no older than 24 hours, and other statuses leave the list as it is.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio296335_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the instance is being kept across a configuration change; onPause resets it.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The pending item is saved only when set; the scroll offset is read from the open dialog's
    // scroll view, so a shown dialog reopens at the same place.
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds to AudioService with the START action unless a binding is already live or in progress,
    // and binds the cache service, keeping bindService's result as cacheBound. Each receiver is
    // registered only if the field is null, and onStop nulls them, so each is registered at most
    // once per start.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playIntent =
          new Intent("com.pelverel.lagubaliunited.audio.action.START",
              null, Audio296335.this, AudioService.class);
      playIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, cacheFilter);
    }
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Refreshes the controls now, before the service connects; onServiceConnected calls it again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    // Saves an expandable list unless the manager is already saving or expanding, cancels any
    // cache sync, unbinds both services and removes all four receivers. The cached title and seek
    // bar views are dropped so the next start looks them up again, and the spinner is hidden.
    super.onStop();
    if (playlistExpandable) {
      if (!Audio296335_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshButton();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
    // A body color of -1 leaves the controls background as it is; the title color goes on to
    // applyColors, where -1 means derive from the toolbar theme.
    if (bodyColor != -1) {
      toolbarColor = bodyColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(titleColor);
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
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper whether a parent screen is reachable for the "material" key.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screen class names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}

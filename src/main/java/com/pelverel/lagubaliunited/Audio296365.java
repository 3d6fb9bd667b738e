/*
 * A music player screen that lists one playlist in a RecyclerView and drives playback through a
 * bound AudioService and track downloads through a bound AudioCacheService. The playlist is built
 * straight from resource arrays, or, when it is expandable, comes from the
 * Audio296365_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist, an adapter update and a service sync. onStart binds both services and registers the
 * four receivers, and onStop saves, cancels the cache scan and undoes all of that, so receivers
 * and service references are only live between those two calls. Playback changes arrive as
 * broadcasts handled by AudioServiceReceiver, while CacheSyncTask reconciles each track's cache
 * flags with disk, preferences and the playing track. Per-track context menus cover setting
 * ringtone, notification or alarm sounds behind permission prompts, sharing, a track-info dialog
 * and download control.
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

public class Audio296365 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Receives the cache service's broadcasts registered in onStart: status change, downloaded,
     * already in cache, deleted and loaded. LOADED means the cache index is ready, so a fresh
     * CacheSyncTask is started to reconcile every track's flags. Whatever the action, the handler
     * ends with a full adapter refresh, so row icons for download and cache state follow the new
     * cache contents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            // "Download and play": the download's AUTOPLAY echo plays the track.
            if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri gives -1 when the downloaded URI is no longer in this playlist, for
                // example after a reload replaced it, and then nothing is played.
                int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            // The adapter is null until setupAdapter has run, which for an expandable playlist
            // only happens once the manager replies, so a broadcast can arrive before any list
            // exists.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the controls and list. Every action is
     * ignored unless the service holds this activity's playlist, so playback started from another
     * screen never moves this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // Enum.valueOf rejects any other string with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped rewinds the bar and time to zero, shows the play button, stops the
                    // blink and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // The blink hides and shows currentTimeView, so stopping it can leave the
                        // time invisible; setting it visible afterwards restores the label
                        // whatever phase the blink was in.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the now-playing text, so the
                    // controls reflect the request before any audio is heard.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBar reads the new duration as the bar's maximum and starts
                    // progressUpdater, which then polls the position once per second while
                    // playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the time where it stopped and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after each
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updateSeekBar or the Stopped case finds it
                // again; a position broadcast in that window is dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text arriving
                // while the service is stopped is shown as blank unless the title already reads
                // no_track, so a stale track name does not return after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
                // An error broadcast only replaces the title when it carries a message.
                String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither branch acts on
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * current playlist while keeping the stored repeat and shuffle modes; NOT_LOADED falls back to
     * expanding from resources; an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is true when the service exists and either has no playlist or
                // holds one that isSamePlaylist matches with the old local list. Example: the
                // service plays another screen's list, so the result is false and that playback is
                // not replaced here.
                boolean updateService = !((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap and written onto the incoming
                // list, so the user's stored choice overrides whatever the loaded list carries.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296365_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at newPlaylist here, and syncServicePlaylist relies
                    // on that when it compares the service's list with playlist.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves: savePlaylist publishes the list to the manager
                    // again and asks it to write the JSON file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After the swap the blink is restarted when the service is paused on this
                    // list, as a Paused broadcast would do.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was available, so the list is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED, without savePlaylist, because the EXPAND request already
                // asked the manager to save after expanding.
                boolean updateService = !((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296365_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the spinner started by
                // expandPlaylist ends in either case.
                stopRefreshAnimation();
            } else if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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
     * Background scan that reconciles each track's cache entry with disk presence, the cache
     * preferences and the service's current track, returning whether any entry changed so
     * onPostExecute redraws the list at most once. The activity field must be set before execute,
     * which startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio296365 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both references are read once, so the loop works on fixed objects even if the
            // activity swaps its playlist or service during the scan.
            final Playlist playlist = activity.playlist;
            final AudioService service = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // When the cache-enabled preference is off, online is false and every available
                // flag met below is cleared.
                boolean online = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is the comparison
                    // target; every later use of isCurrentItem is also combined with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist?
                            service.getCurrentItem(): AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is tested on every track, so a newer startCacheSync or onStop
                    // ends a long scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the 'available' flag of removable items that are offline or missing on disk
                                if (cacheItem.available && !(online && activity.isAvailable(uri))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                // Start downloading queued items when auto-download is allowed
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only for cacheable, non-live
                                // items; the two false flags match the plain download action of
                                // the context menu.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                    // Otherwise, if item state is playing or streaming but track is not currently playing, change it to stopped
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(isCurrentPlaylist && isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's live state is written last, after the reset
                            // above; a stopped service writes nothing here, so that track keeps
                            // whatever state it had.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only availability is checked; no playback
                    // state is written.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the 'available' flag of removable items that are offline or missing on disk
                                if (cacheItem.available && !(online && activity.isAvailable(uri))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask works with Object, so the flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // The list is redrawn once per finished scan, and only when at least one entry
            // changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one CacheSyncTask, after any still running.
     */
    void startCacheSync() {
        if (cacheTask != null) {
            // The previous scan is interrupted instead of awaited, so only the newest task can
            // reach onPostExecute and redraw.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads everything through this field rather than the outer instance, so it must
        // be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private static boolean initialized = true;
    /**
     * One helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.ActivityMenuHelper menuHelper = new AndromoActivity.ActivityMenuHelper();

    /**
     * Ids of the managed dialogs created in onCreateDialog and refilled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Runtime-permission request codes; once storage is granted each one selects the
     * RingtoneManager sound type passed to setAsSound.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Context-menu group ids. Each added entry uses the track index as its item id, so
     * onContextItemSelected gets both the action and the track from one MenuItem.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_MENU_TRACK_INFO = 6;
    private static final int GROUP_CACHE_TRACK = 11;
    private static final int GROUP_QUEUE_TRACK = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_NEXT_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REWIND_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * The current cache scan; null before the first sync and after onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing and saved across
     * recreation; compared with no_track to decide when a title may be blanked.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track whose info is being fetched; non-null at save time means the progress dialog restarts
     * its lookup after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code and track index waiting for a permission grant; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private Toast toast = null;
    /**
     * Contents and state of the track-info dialog, saved in onSaveInstanceState so onPrepareDialog
     * can refill it after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URI compared by hasNewBadHtml; a live stream whose URI equals it skips the HTML lookup and
     * gets empty info.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info lookup, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoJob;
    /**
     * Tints for active and inactive control icons, replaced by applyThemeColors.
     */
    private int themeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private View trackInfoView;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a pending connection.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the manager; gates loading, saving,
     * onRestart reloads and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
     * the spinner and clears it.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True only when onCreate had no saved state.
     */
    private boolean firstLaunch;
    private CacheHolder pendingLoader;
    private boolean configChanging;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * On connect it takes the service from the binder, shows the current position and reconciles
     * playlists: an empty service receives this list without autoplay, and a matching one replaces
     * the local list so both sides share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cls, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // firstLaunch is true only on a fresh create, so track 0 autostarts at most once and
                // never again after rotation or rebinding.
                if (firstLaunch) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Track 0 starts when nothing plays, or when the service is paused on a
                    // different list; a service already playing anything is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }
            // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Gives the cache service this screen's index file, hands it to the adapter for row status and
     * runs a sync; the LOADED broadcast triggers another sync once the index is read.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cls, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("Audio296365_cache.dat");
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Each call flips currentTimeView between visible and invisible; blinkOn holds the state the
     * next call will apply.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo run on
     * the UI thread whichever thread calls it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Copies the service's position into the bar and label and re-posts itself after 1000 ms only
     * while playing, so the chain ends on its own at pause or stop. A position of -1 goes to the
     * bar unchanged but is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop nulls seekBar, so a run after it does nothing and the chain stops there.
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Switches for the context-menu and options entries; all start true and nothing in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Source id taken once in onCreate and passed to getAppName for the fallback share text.
     */
    private int colorIndex = -1;

    /**
     * Builds the share text for a track. For title "Song", artist "Band", album "Live" it gives
     * "Song (Band, Live)". With only an album it gives "Song (Live)". With nothing but a URL it
     * gives the URL alone. The result is wrapped in the listening_to string unless it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            trackInfo = audioItem.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With a title, the parentheses hold the non-empty parts in artist, album, year
                // order separated by commas. Example: artist Band with no album gives "Song
                // (Band)"; album Live with no artist gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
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
                }
                // For a showsUri item the URI is appended after a space, so "Song (Band)" becomes
                // "Song (Band) " followed by the URI.
                if (audioItem.showsUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else {
                // With no title the URL alone stands in. With neither, the result is an empty
                // string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = audioItem.uri;
                } else {
                    trackInfo = "";
                }
            }
        }
        // listening_to is a format string taking the track text as its argument; an empty text
        // gives an empty result so callers can substitute the app name.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Records the request code and the track index (passed in as type), then asks for storage
     * permission, first through a rationale dialog when Android wants one, or, when already
     * granted, sets the sound at once and clears the pending pair. A permission request is
     * finished in onRequestPermissionsResult.
     */
    private void requestStorageThenSetSound(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, so the reply in
                                        // onRequestPermissionsResult maps back to the right sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio296365.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest
                                        );
                                        break;
                                    default:
                                        // The negative button shares this listener, so any button
                                        // but OK drops the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // The request code picks the RingtoneManager type, while type, the track index, picks
            // the item inside setAsSound.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist; the reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate passes 0 as the maximum age while a
     * track-info dialog is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.LOAD", null, this, Audio296365_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296365_playlist.json");
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list differs in content from the incoming one but is the same
                // playlist, the service's current track is located in newPlaylist; a service
                // holding a different playlist is left untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here also skips setPlaylist, so a service busy with another
                        // screen's list keeps it.
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's index is kept only while it still points at the playing
                    // item; otherwise the item is sought in newPlaylist by identity, then by URI.
                    // Example: a reload moved the playing track from 3 to 5, so index 3 fails the
                    // check and the lookup finds 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // isValidIndex rejects -1, so a track missing from the new list leaves
                    // newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state keeps row icons and savePlaylistState in
                // step with the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the lists are equal, matched, or the service had none; the service then
            // holds newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Called when a lookup finishes. It clears the job and pending item at once, then on the UI
     * thread swaps the progress dialog for the info dialog. With metadata, the title gains the
     * stream's song title after a blank line and a status block is built with online state,
     * listeners, peak, maximum and bitrate; otherwise only title and description are shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        trackInfoJob = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // The comparison is by reference with TrackInfo2.empty(), the value passed
                    // when no lookup ran or it failed.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // status 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top; onSaveInstanceState records the real offset
                    // on rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog only once per id; onPrepareDialog refills it
                    // from the trackInfo fields on each show.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Only SHUFFLE gets the theme tint and keeps its current drawable; SEQUENTIAL and any
            // other mode get the plain shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list, shuffling each only when turning
     * shuffle on, then stores the mode name under PLAYLIST_MODE, which getShuffleMode reads back.
     * A null or empty toastText shows nothing, as in the options-menu calls.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null)? audioService.getPlaylist(): null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list already has the same order, for example because
                // onServiceConnected made it the same object as playlist, the second shuffle is
                // skipped so the two stay in step.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
            // drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter while the local list's field is set directly;
     * the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when isPlaying is true and the service holds this list. Example: the
        // service plays another screen's list with isPlaying true, and this screen still shows
        // play.
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file for the given URI exists on disk
    private boolean isAvailable(String uri) {
        // getPath maps the URI to its cache file; a null or empty URI counts as unavailable
        // without touching the disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean hasNewBadHtml(String html) {
        // True for a non-null URI that differs from lastBadHtml; null never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult re-checks canWriteSettings and continues to the storage step with the saved
     * request code and track index.
     */
    private void requestWriteSettingsPermission(int requestCode, final int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so rapid mode changes replace the message instead of queueing several.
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

    /**
     * toolbarColor -1 means the toolbar theme's primary text colour; any other value is used
     * directly. The inactive tint is derived from the theme colour when a toolbar theme exists and
     * otherwise equals it. Shuffle and repeat are tinted inactive here and recoloured later by
     * updateShuffleIcon and updateRepeatIcon.
     */
    private void applyThemeColors(int toolbarColor) {
        int toolbarTheme;
        // When no toolbar theme attribute exists, themeColor keeps its previous value.
        if (toolbarColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = toolbarColor;
        }
        inactiveColor = themeColor;
        if ((toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            shuffleModeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            repeatModeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; the first failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its replies go
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            Playlist playList = playlist;
            if (playList != null) {
                if (playList.isValidIndex(index)) {
                    item = playList.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio296365.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio296365.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio296365.this, SetRingtoneService.class);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playList.folder);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio296365.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio296365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio296365.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        // The view is found on first use and cached in the field.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects trackNum, hands the playlist to the service and sends the service's play action with
     * TRACK_INDEX. Example: tapping row 4 sets current index 4 and starts the service with
     * TRACK_INDEX 4. Without an adapter item or a service nothing is sent, though the current
     * index has already moved.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so a row the adapter cannot resolve sends no play
            // request.
            audioItem = (AudioItem)adapter.getItem(trackNum);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar call setTrackTitle with the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound it binds with the play intent, and onServiceConnected then
            // updates the bar; when bound the bar is updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String typeName;
        // Any type other than the three RingtoneManager types used in this class throws
        // IllegalArgumentException.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a placeholder playlist built from the id, modes and owner class, then asks the
     * manager to expand the resource arrays into it and save the result as JSON; the reply is
     * PLAYLIST_EXPANDED or ERROR. The spinner starts now and stops in either reply branch.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296365_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio296365/playlist_778367_495624_296365";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The intent carries only resource ids and the file name, so the playlist itself is handed
        // over through the manager's static setter before the service starts.
        Audio296365_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296365_track_files);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296365_track_titles);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296365_track_descriptions);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296365_track_types);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296365_playlist.json");
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call or swaps the playlist into the existing one, restores
     * the saved scroll row, and on first launch may autostart track 0 when the service is already
     * bound.
     */
    void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296365));
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                // listIndex is the top row saved by savePlaylistState, or 0 when nothing was
                // saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same autostart rule as onServiceConnected; whichever runs first with both a playlist
            // and a service clears firstLaunch, so track 0 starts at most once.
            if (firstLaunch && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                firstLaunch = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (sp != null) {
            // The stored name wins, defaulting to OFF; valueOf throws on an unknown stored name.
            // The fallbacks below run only when getSharedPreferences returns null.
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (sp != null) {
            // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for example when one row is taller
     * than the list, for setupAdapter; with a playlist it also stores the playback state name and
     * current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
            topView = topView != RecyclerView.NO_POSITION? topView: 0;
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topView);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Matches by isSamePlaylist, not identity, so a reloaded copy of the same playlist still
        // counts.
        boolean result = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings grant, so it counts as allowed; from M on
        // Settings.System.canWrite decides.
        boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            allowed = true;
        }
        return allowed;
    }

    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does.
        boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is kept in refreshPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Looks the bar up again on every call, since onStop nulls it. The bar stays disabled unless
     * the service holds this list; then it takes the duration as maximum, the position (0 for -1),
     * the total time and a seeking touch listener, and the play and pause buttons are synced.
     */
    void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain only while the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the updater's setProgress calls report fromTouch
                        // false and so never seek the player back.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when the service plays another
                            // list and no seek is sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes playlist to the manager, then asks it to write the JSON file; the reply is
     * PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.SAVE", null, this, Audio296365_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296365_playlist.json");
        Audio296365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            String event = getEventName();
            String activityName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Create the context menu for a track in the list
     *
     * @param menu Menu for management
     * @param index Index of item being processed
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // An invalid index gives no entries at all; every entry's item id is the track index read
        // back in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a phone, the same check setAsSound applies.
            if (ringtoneEnabled && isCellPhone()) {
                menu.add(GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
            // The cache entries, for a remote file the cache can download.
            if (item != null && item.isCacheable() && audioCacheService != null) {
                // current means this list is the service's list and index is its current track; it
                // chooses between pause and stop, resume and stop, or play.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (current && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE_TRACK, index, 0, R.string.pause);
                    menu.add(GROUP_STOP_TRACK, index, 0, R.string.stop);
                } else if (current && audioService.isPaused()) {
                    menu.add(GROUP_PLAY_NEXT_TRACK, index, 0, R.string.audio_context_menu_resume);
                    menu.add(GROUP_STOP_TRACK, index, 0, R.string.stop);
                } else {
                    menu.add(GROUP_PLAY_TRACK, index, 0, R.string.play);
                }
                menu.add(GROUP_REWIND_TRACK, index, 0, R.string.audio_context_menu_rewind);
                // Exactly one download group is offered: cancel while downloading, delete once
                // downloaded, otherwise download-and-play plus download.
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isDownloaded(item.uri)) {
                    menu.add(GROUP_DELETE_TRACK, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(GROUP_CACHE_TRACK, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_QUEUE_TRACK, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296365_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return menuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here: with the grant, the saved request moves on
     * to the storage step; without it the pending pair is cleared. Every code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStorageThenSetSound(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the service at the list's current index. Prev and next go through the service
     * when it holds this list; otherwise they only move the local current index and redraw.
     * Shuffle toggles two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist, track 0 is requested.
                        int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        playerIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", startTrack);
                        playerIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                        startService(playerIntent);
                        String event = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingCurrentPlaylist also guarantees audioService is non-null in this
                    // branch.
                    if (isPlayingCurrentPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Determine whether context menu item was handled
        boolean handled = true;
        // The item id is the track index set in onCreateTrackMenu; -1 and unknown groups go to
        // super.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_SET_AS_RINGTONE:
                case GROUP_SET_AS_NOTIFICATION:
                case GROUP_SET_AS_ALARM: {
                    // type is the permission request code and id the track index, passed on in
                    // that order.
                    int type = (groupId == GROUP_SET_AS_RINGTONE)? RINGTONE_PERMISSION_REQUEST:
                            (groupId == GROUP_SET_AS_NOTIFICATION)? NOTIFICATION_PERMISSION_REQUEST: ALARM_PERMISSION_REQUEST;
                    boolean enabled = (groupId == GROUP_SET_AS_RINGTONE)? ringtoneEnabled:
                            (groupId == GROUP_SET_AS_NOTIFICATION)? notificationEnabled: alarmEnabled;
                    if (enabled) {
                        // The write-settings grant is obtained first, then storage, then
                        // setAsSound runs.
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(type, id);
                        } else {
                            requestWriteSettingsPermission(type, id);
                        }
                    }
                    break;
                }
                case GROUP_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String longText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                longText = buildNowPlayingText(audioItem);
                                // An item with neither title nor URI still shares something: the
                                // listening_to text with the app name.
                                if (longText.length() == 0) {
                                    longText = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, longText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            boolean liveStream = item2.source.isLiveStream();
                            // Showing the progress dialog makes onPrepareDialog start the lookup
                            // for this item.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument true, unlike the queue action below, pairs
                                // with AUTOPLAY true in the intent used when no cache service is
                                // bound.
                                audioCacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String event = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_QUEUE_TRACK:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case GROUP_PLAY_TRACK:
                    playTrack(id);
                    String event = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAY_NEXT_TRACK:
                    playTrack(id);
                    event = getEventName();
                    activityName = getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_TRACK:
                    // Pause and stop act only when the menu's track is the service's current track
                    // in this list, since the service's actions apply to whatever it is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case GROUP_REWIND_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the playing track the player seeks to 0 and the cached position is
                        // reset; for any other track only the cached position is reset, which
                        // needs a cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String sourcePath = playlist.getUri(id);
                                audioCacheService.setPosition(sourcePath, 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            String sourcePath = playlist.getUri(id);
                            audioCacheService.setPosition(sourcePath, 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds controls and list, restores dialog and refresh state, then obtains the playlist
     * through the manager when expandable, directly from resources otherwise, or waits for a load
     * already running. Services and receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio296365_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of overriding it.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleModeImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            shuffleModeImage.setOnClickListener(this);
        }
        ImageButton repeatModeImage = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            repeatModeImage.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView must exist in audio_main, since later code uses it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorIndex == -1) {
            colorIndex = AppUtils.getSourceId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Set after the restore, so a recreated activity never autostarts.
        firstLaunch = savedInstanceState == null ;
        // Unless the manager is already loading, an expandable playlist is loaded or expanded through the
        // manager. Any other playlist is built from the resources right here.
        if (!Audio296365_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296365_track_types, R.array.Audio296365_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
            }
            if (playlistExpandable) {
                // A track-info dialog showing or pending sends 0 as the maximum age; otherwise
                // 86400000 ms, which is 24 hours.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio296365/playlist_778367_495624_296365";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio296365_track_files, R.array.Audio296365_track_titles, R.array.Audio296365_track_descriptions,
                        R.array.Audio296365_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy the playlist arrives by broadcast; only a fresh start
            // recomputes expandability, a recreation keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296365_track_types, R.array.Audio296365_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            // Resumes the spinner for an expand that outlived the previous instance.
            if (Audio296365_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme-derived colour until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and cached, with contents set in onPrepareDialog.
     * Closing the info dialog by OK or cancel clears showingTrackInfo so it is not restored after
     * rotation; cancelling the progress dialog cancels a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = (Dialog)(new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoJob != null) {
                            trackInfoJob.cancel(true);
                            trackInfoJob = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the cached instance, so the next request
                            // builds a fresh progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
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
        // The refresh item exists only for expandable playlists; its reference lets
        // startRefreshAnimation and stopRefreshAnimation swap the progress view in and out.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running lookup and drops the pending item and the service reference.
        if (trackInfoJob != null) {
            trackInfoJob.cancel(true);
            trackInfoJob = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // plus the URI for showsUri items; then this list's current item; finally the app
            // name.
            case R.id.share:
                String longText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        longText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (longText.length() > 0) {
                            longText += " ";
                        }
                        longText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    longText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (longText.length() == 0) {
                    longText = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, longText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding so setupAdapter restores it when
                // PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String activityName = getActivityTitleForAnalytics();
                result = true;
                break;
        }
        return result ? result: super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the top row, playback state and index on every pause.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, rule and text only when its field is non-empty. For the progress dialog it
     * starts the lookup: live streams use the HTML task unless their URI equals lastBadHtml,
     * assets are read from the package, and other items are fetched remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView label;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineLabel = trackInfoView.findViewById(R.id.artist_line);
                label = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLineLabel != null) {
                        artistLineLabel.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.GONE);
                    }
                    if (artistLineLabel != null) {
                        artistLineLabel.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLineLabel = trackInfoView.findViewById(R.id.album_line);
                label = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLineLabel != null) {
                        albumLineLabel.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.GONE);
                    }
                    if (albumLineLabel != null) {
                        albumLineLabel.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLineLabel = trackInfoView.findViewById(R.id.year_line);
                label = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLineLabel != null) {
                        yearLineLabel.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.GONE);
                    }
                    if (yearLineLabel != null) {
                        yearLineLabel.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineLabel = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingLabel != null) {
                        shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineLabel != null) {
                        shoutcastLineLabel.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingLabel != null) {
                        shoutcastHeadingLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLineLabel != null) {
                        shoutcastLineLabel.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineLabel = trackInfoView.findViewById(R.id.description_line);
                label = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingLabel != null) {
                        descriptionHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineLabel != null) {
                        descriptionLineLabel.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingLabel != null) {
                        descriptionHeadingLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLineLabel != null) {
                        descriptionLineLabel.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        LookupCallbacks.LookupListener callbacks = new Audio296365TrackInfoTaskListener(this, audioItem);
                        HtmlTrackInfoTask lookupCallbacks = new HtmlTrackInfoTask(callbacks);
                        trackInfoJob = lookupCallbacks;
                        lookupCallbacks.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callbacks = new Audio296365TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask trackInfoLoader = new AssetTrackInfoTask(callbacks);
                        trackInfoJob = trackInfoLoader;
                        try {
                            String fileAsset = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null) {
                                // The asset path is folder/uri, or uri alone when the folder is
                                // null or empty. Example: folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3".
                                if (!"".equals(assetFolder)) {
                                    fileAsset = assetFolder + "/" + fileAsset;
                                }
                            }
                            // openFd needs an uncompressed asset; any IOException falls back to
                            // showing empty info.
                            trackInfoLoader.execute(new AssetFileDescriptor[] {this.getAssets().openFd(fileAsset)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoJob = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask streamLoader = new RemoteTrackInfoTask(callbacks);
                        trackInfoJob = streamLoader;
                        streamLoader.execute(new String[] {audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sectionItem;
        // Checks the submenu entries matching the stored modes each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off:
                        R.id.shuffle_mode_on;
                sectionItem = subMenu.findItem(itemId);
                if (sectionItem != null) {
                    sectionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                sectionItem = subMenu.findItem(itemId);
                if (sectionItem != null) {
                    sectionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for one of the three codes sets the sound for the track stored in
        // pendingPermissionType; a denial does nothing. The pending pair is cleared for every
        // code.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from a stopped state re-expands an EXPANDED playlist or reloads a SAVED one
        // with a 86400000 ms maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio296365_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // configChanging is set here and cleared in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog state, the last title and the refresh flags; the scroll offset is read from
        // the dialog only while it is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless bound or binding, binds the cache service, registers each
        // receiver once, then syncs the bar. The null checks on the receivers keep a second
        // onStart from registering twice.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value becomes the bound flag, so a failed bind is tried again
            // on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is saving or expanding, cancels the
        // cache scan, unbinds, unregisters every receiver and drops cached views, reversing
        // onStart.
        super.onStop();
        if (playlistExpandable) {
            boolean isWorking = Audio296365_PlaylistManager.isSavingOrExpanding(this);
            if (!isWorking) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when bound or still binding releases even a connection that never completed.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again by setTrackTitle and updateSeekBar after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // swatch -1 leaves the controls' background alone; titleTextColor then recolours the
        // controls, with -1 meaning the theme colour in applyThemeColors.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the music_controls stub, the recycler and contentAdLayout used
        // in onCreate.
        setContentView(R.layout.audio_main);
    }
}

/*
 * Shows an audio playlist in a RecyclerView with transport controls, binding in onStart to
 * AudioService for playback and to AudioCacheService for downloads, and releasing both bindings
 * and four broadcast receivers in onStop. The playlist is either built directly from string-array
 * resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio296368_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast hands it back
 * through Audio296368_PlaylistManager.getCurrentPlaylist. Playback commands reach the service as
 * started-service intents, and the UI follows the service's state, position and text broadcasts.
 * Shuffle and repeat modes live in a shared preferences file and are copied into both the local
 * playlist and the service's playlist. Ringtone, notification and alarm requests from the track
 * menu pass through a write-settings step and then a storage-permission step, parking the request
 * in pendingRequestCode and pendingRequestArg between them.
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

/**
 * The Audio296368 activity, which plays audio files in a playlist.
 */
public class Audio296368 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each value written under a key in
     * one is read back under the same key in the other, so changing a key string on one side loses
     * that piece of state when the activity is recreated. KEY_GETTING_TRACK_INFO holds the
     * parcelable trackInfoItem, and KEY_AUTO_CACHE holds playlistExpandable.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_TRACK_INFO_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_PLAY_ACTION = "NeedRefreshAction";
    private static final String KEY_AUTO_CACHE = "PlaylistIsExpandable";

    /**
     * PLAYLIST_FILE is the file name sent to the playlist manager with every load, save and expand
     * intent. CACHE_FILE is handed to the cache service as soon as it binds.
     */
    private static final String PLAYLIST_FILE = "Audio296368_playlist.json";
    private static final String CACHE_FILE = "Audio296368_cache.dat";
    /**
     * REQUEST_WRITE_SETTINGS is the onActivityResult code for the system write-settings screen.
     * The other codes double as context-menu group ids, read back with getGroupId in
     * onContextItemSelected, and the ringtone, notification and alarm codes also serve as runtime
     * permission request codes in onRequestPermissionsResult, so all of them must stay distinct.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_SHARE = 4;
    private static final int REQUEST_TRACK_INFO = 6;
    private static final int REQUEST_DOWNLOAD_QUEUED = 11;
    private static final int REQUEST_STREAM_QUEUED = 12;
    private static final int REQUEST_DOWNLOAD = 13;
    private static final int REQUEST_STREAM = 14;
    private static final int REQUEST_PLAY = 15;
    private static final int REQUEST_PAUSE = 16;
    private static final int REQUEST_STOP = 17;
    private static final int REQUEST_RESTART = 18;
    private static final int REQUEST_DELETE = 19;

    /**
     * -1 means the app-name source id has not been looked up yet; onCreate fills it from
     * AppUtils.getSourceId, and the share text falls back to the app name built from it.
     */
    int appNameId = -1;

    private static boolean isFirstRun = true;

    /**
     * The sound request and track index waiting for a permission answer; -1 in both means nothing
     * is parked. They are set before any dialog or system request is shown and reset to -1 on
     * denial, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private static AndromoActivity.ActivityMenuHelper activityHelper = new AndromoActivity.ActivityMenuHelper();

    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for the play, pause, skip buttons and the time and title texts, and for the shuffle and
     * repeat indicators when their mode is on; applyThemeColors replaces both colors from the
     * toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarSwatchColor;
    private String statusText;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the playlist comes from Audio296368_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves the playlist and onRestart reloads it, and is
     * kept across recreation under KEY_AUTO_CACHE.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is non-null only while the options menu contains the refresh item. When
     * showRefreshAction runs before that menu exists, startProgressWhenReady remembers the request
     * and onCreateOptionsMenu applies it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * under KEY_NEED_PLAY_ACTION.
     */
    private boolean needRefreshAction;
    /**
     * True only when onCreate ran without saved state; it allows a single auto-play of track 0 and
     * is then cleared.
     */
    private boolean initialLoad;
    /**
     * The visibility the blink runnable applies to the current-time view on its next run.
     */
    private boolean blinkVisible = false;

    /**
     * These flags gate the matching track-menu entries, their handlers in onContextItemSelected,
     * and whether the share action is pinned to the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private int displayRotation = -1;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it from the
     * trackInfo* strings, and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be up: showTrackInfo sets it and the dialog's OK and cancel
     * listeners clear it. It is saved and restored so onCreate can tell that a track-info display
     * was in progress.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup and the item it is for. Both are cleared when showTrackInfo
     * receives results, when the progress dialog is cancelled, when an asset cannot be opened, and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Compared with a live-stream URI by isNewTrackInfoHtml and saved across recreation. volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Cached lazily by the set*Text helpers and updateSeekBar; onStop drops trackTitleView and
     * seekBar so they are looked up again on the next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, not on unbind or
     * disconnect. Most uses check it for null or go through isPlayingCurrentPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A Handler built with no looper argument uses the looper of the constructing thread, the main
     * thread for an activity, so everything posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the return value of bindService, so true means a bind was requested and accepted, not
     * that onServiceConnected has run; onStop unbinds whenever it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioCacheConnection cacheConnectionListener;
    private CacheStatusTask cacheStatusTask;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service instance in serviceRef; the cast relies on
            // AudioService returning a ServiceBinder from its bind.
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Now that the service can be queried, the seek bar, time texts and play/pause buttons
            // are brought in line with it.
            updateSeekBar();

            // A paused service stops the blink runnable, so the current-time view stops toggling
            // while playback is paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)  {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist without starting it: startIndex
                // goes to 0 and auto-play is turned off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object, so both share one current index and playback state, and
                    // the adapter is pointed at it. A service holding a different playlist is left
                    // untouched.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // On a fresh start the first track is auto-played once, when the service is
                // stopped or paused on a different playlist. setupRecyclerAdapter consumes the
                // same flag, so whichever runs first with both a playlist and a bound service
                // tries it.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Re-tints the shuffle and repeat indicators from the stored modes now that the
            // connection is up.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;

            // The cache file is set before the adapter and the sync task below start querying the
            // service.
            cacheService.setCacheFile(CACHE_FILE);

            // The adapter exists only if the playlist was already set up; otherwise
            // setupRecyclerAdapter passes cacheService when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Reconciles cache entries with the playlist as soon as the cache service is
            // reachable.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionListener = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, with blinkVisible
     * holding the state to apply next. BlinkController decides when runs happen; it is started on
     * the Preparing, Playing and Stopped states and stopped on Paused or when the service reports
     * a pause at connection time.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once, then reposts itself on the seek bar every 1000 ms while the
     * service is playing, so the loop ends on its own after a pause or stop. A position of -1
     * means none is known: the progress is set to -1 and the time text to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(getTimeText(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296368_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the list menu and then trims it: the share item is pinned to the toolbar with an
     * icon or removed, and the refresh item is kept only when needRefreshAction is set. A refresh
     * spinner requested before the menu existed is shown here through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entry that matches the stored
        // shuffle mode: SEQUENTIAL checks off, any other mode checks on.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeItem = null;
                Playlist.ShuffleMode state = getShuffleMode();
                if (state == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleModeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                MenuItem repeatModeItem = null;
                Playlist.RepeatMode state = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                switch (state) {
                    case ALL_TRACKS:
                        repeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        repeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the base class. The shuffle cases do not set handled, so
        // after switching the mode they are also passed to super.
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows the no_current_track message; nothing is scrolled or played.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Refresh saves the list position and playback state first, then asks the playlist
            // manager to rebuild the playlist; the spinner runs until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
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
            // Stop is sent as a started-service intent carrying the service's own stop action, so
            // the service handles it in its start command rather than through a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing title, skipped when it equals the
            // no_track string, followed by the item URI when the item shows it. Without a service
            // track it uses this playlist's current item through getNowPlayingText, and with
            // neither it says the user is listening to the app. Example: title Song with a shown
            // URI gives listening_to(Song), a space, then the URI.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the context menu options for a track.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses its REQUEST_* constant as group id and the track position as item id,
        // which onContextItemSelected decodes. A position the playlist rejects, or a missing
        // playlist, adds no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item gets the generic header and no track-info entry, but still gets the
            // sound and share entries.
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(REQUEST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(REQUEST_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries, for a remote file the cache can download.
            if (item != null && item.isCacheable() && cacheService != null) {
                // current means the service holds this same playlist and this row is its current
                // index. Only then do the first entries control the running track; any other row
                // gets a plain Play entry.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying()) {
                    menu.add(REQUEST_PAUSE, position, 0, R.string.pause);
                    menu.add(REQUEST_STOP, position, 0, R.string.stop);
                }
                else if (current && audioService.isPaused()) {
                    menu.add(REQUEST_PLAY, position, 0, R.string.audio_context_menu_resume);
                    menu.add(REQUEST_STOP, position, 0, R.string.stop);
                }
                else {
                    menu.add(REQUEST_STREAM, position, 0, R.string.play);
                }
                // Rewind is offered in every state; it resets the track's saved position to 0.
                menu.add(REQUEST_RESTART, position, 0, R.string.audio_context_menu_rewind);

                // One download group by cache state: REQUEST_DOWNLOAD cancels a running download,
                // REQUEST_DELETE removes a finished one, and a track not yet cached gets
                // REQUEST_DOWNLOAD_QUEUED with the download_and_play label and
                // REQUEST_STREAM_QUEUED with the download label.
                if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(REQUEST_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheService.isDownloaded(item.uri)) {
                    menu.add(REQUEST_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(REQUEST_DOWNLOAD_QUEUED, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(REQUEST_STREAM_QUEUED, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackMenu; an id of -1 goes
        // straight to the base class.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        switch (item.getGroupId()) {
            // The three sound cases share one chain: when writing system settings is allowed,
            // which is always true below API 23, the storage-permission step runs at once;
            // otherwise the write-settings screen is requested first and onActivityResult resumes
            // the chain. The case counts as handled even when its menu flag is off.
            case REQUEST_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
                    }
                }
                handled = true;
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                handled = true;
                break;
            case REQUEST_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemIndex);
                    }
                }
                handled = true;
                break;
            case REQUEST_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        // The share text for a track menu comes from getNowPlayingText, which
                        // returns an empty string for an item with neither title nor URI, and that
                        // falls back to the app-name message.
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            }
            // Both branches store the item and show progress dialog 3; onPrepareDialog for that
            // dialog starts the lookup for trackInfoItem.
            case REQUEST_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.source.isLiveStream()) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                        else {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                handled = true;
                break;
            // Starts a download with AUTOPLAY true, through the bound cache service or, before it
            // has bound, as a started DOWNLOAD intent. The bound form passes true as the last
            // startDownload argument where the intent form sets AUTOPLAY. Live streams and
            // non-cacheable items are skipped.
            case REQUEST_DOWNLOAD_QUEUED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;
            // Same as the case above with auto-play off, both in the startDownload call and in the
            // AUTOPLAY extra.
            case REQUEST_STREAM_QUEUED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Cancels a running download; it needs a bound cache service and has no intent
            // fallback.
            case REQUEST_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // Deletes the cached copy through the bound service, or with a started DELETE intent
            // when the service has not bound yet.
            case REQUEST_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Both cases select the row and send it to the service through playTrackAt.
            case REQUEST_STREAM:
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case REQUEST_PLAY:
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause and stop act only when the row is the service's current track of this same
            // playlist; startIndex and auto-play are reset before the command intent is sent.
            case REQUEST_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case REQUEST_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // For the service's current track the service seeks to 0 and the cached resume
            // position is zeroed; for any other row only the cached position is zeroed, which
            // needs a bound cache service. The list redraws when either happened.
            case REQUEST_RESTART:
                if (audioService != null && playlist != null) {
                    boolean updated;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }

                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }
                    else {
                        updated = false;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // parked, the chain continues with the storage-permission step; otherwise the parked
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296368_activity_title);

        // The transport controls are inflated into the music_controls stub.
        // setInflatedId(View.NO_ID) leaves the inflated layout with its own id, so lookups by the
        // layout's ids keep working.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button routes its clicks to onClick in this activity.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getSourceId(this);
        }

        boolean trackInfoPending;
        // Restores dialog state and the status text. A saved trackInfoItem means a lookup was in
        // progress, and trackInfoPending then sets the playlist max age below to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(KEY_LAST_TRACK_INFO_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_PLAY_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_AUTO_CACHE);
        }
        else {
            trackInfoPending = false;
        }

        initialLoad = savedInstanceState == null;

        // When the manager is already loading, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will deliver the playlist, so nothing new is started; on a fresh start only the refresh
        // flags are set, and the spinner is shown if an expand is running.
        boolean playlistLoading = Audio296368_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296368_track_types, R.array.Audio296368_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // maxAge is 86400000 ms (24 hours) normally and 0 when a track-info dialog is
                // being restored or pending; the manager receives it as MAX_AGE_MILLISECS.
                long maxAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // with the stored shuffle and repeat modes, and the list is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so both paths give the playlist
                // the same id.
                expander.id = "Audio296368/playlist_778367_495624_296368";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio296368_track_files, R.array.Audio296368_track_titles, R.array.Audio296368_track_descriptions, R.array.Audio296368_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                setupRecyclerAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296368_track_types, R.array.Audio296368_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio296368_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state every time the activity leaves the
        // foreground, so setupRecyclerAdapter can scroll back to it.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The START intent is used here only for binding, and BIND_AUTO_CREATE creates the service
        // if it is not running. PLAYER_TYPE is 0, as in onClick.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop; the null checks
        // stop a second onStart from registering it twice.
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
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service has not connected yet this disables the seek bar; onServiceConnected
        // calls it again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio296368_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the cache task stops its loop between items and skips its redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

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

        // Dropping these makes the next updateSeekBar and setTrackTitleText look the views up
        // again and copy the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Removes any refresh spinner and clears startProgressWhenReady, so a later menu does not
        // show a stale spinner.
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is written only when set, so a restore without the key yields null and no
        // pending lookup.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read from its ScrollView only while dialog 2 is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_PLAY_ACTION, needRefreshAction);
        outState.putBoolean(KEY_AUTO_CACHE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state an expandable playlist is refreshed from the manager's
        // status: EXPANDED starts another expand, and SAVED reloads the file with the 24-hour max
        // age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio296368_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running metadata lookup so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id  = view.getId();

        // Play hands the playlist to the service and starts it at this playlist's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local current index moves and the list redraws, so the next Play
            // starts from there.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
            Playlist.ShuffleMode state = getShuffleMode();
            if (state == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode state = getRepeatMode();
            switch (state) {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 a spinner during the lookup. Both are managed
        // dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog runs
        // on every showDialog.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // trackInfoView is replaced each time dialog 2 is created, and later fills and
                // scroll reads use the newest view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Show a progress spinner.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup, forgets the item and removes the
                // dialog, so the next showDialog(3) builds it afresh. With no task running nothing
                // is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo* fields. The title is always set, with a placeholder
        // when empty; each optional section shows its heading, divider and text only when the text
        // is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View infoView = trackInfoView.findViewById(R.id.artist_heading);
                View infoDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (infoDivider != null) infoDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (infoDivider != null) infoDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.album_heading);
                infoDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (infoDivider != null) infoDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (infoDivider != null) infoDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.year_heading);
                infoDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (infoDivider != null) infoDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (infoDivider != null) infoDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (infoDivider != null) infoDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (infoDivider != null) infoDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                infoView = trackInfoView.findViewById(R.id.description_heading);
                infoDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoView != null) infoView.setVisibility(View.VISIBLE);
                    if (infoDivider != null) infoDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is posted so it is applied after the dialog's views are
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (infoView != null) infoView.setVisibility(View.GONE);
                    if (infoDivider != null) infoDivider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup whenever it is shown. A live stream runs
            // HtmlTrackInfoTask only when isNewTrackInfoHtml reports its URI differs from
            // lastTrackInfoHtml; otherwise the dialog switches at once to empty info. Other items
            // use an asset or remote task with Audio296368TrackInfoCallback.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                if(item.source.isLiveStream()) {
                    if(isNewTrackInfoHtml(item.uri)) {
                        trackInfoItem = item;
                        LookupCallbacks.LookupListener listener = new Audio296368LookupListener(this, item);
                        HtmlTrackInfoTask infoTask = new HtmlTrackInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    TrackInfoListener listener = new Audio296368TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder music and URI a.mp3 open music/a.mp3.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // On an open failure the lookup state is cleared, and the dialog
                            // removal and error toast are posted to the handler, so they run after
                            // this prepare step and showDialog have finished.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showOpenFileErrorToast(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no item to look up, only a message is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(Audio296368.this, getString(R.string.unable_to_get_track_info_now), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the share text. Title "Song", artist "A" and year "2001" give "Song (A, 2001)". A
     * remote item gets " " plus its URI appended. Without a title the URI alone is used. The
     * result is wrapped in the listening_to string unless it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackText = trackTitle;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0 ? true : false);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0 ? true : false);
                boolean hasYear = (trackYear != null && trackYear.length() > 0 ? true : false);
                // More cases: album B and year 2001 without an artist give Song (B, 2001), and a
                // year alone gives Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += trackArtist;
                        if (hasAlbum) {
                            trackText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += trackAlbum;
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackText += trackYear;
                    }
                    trackText += ")";
                }

                // showsUri decides whether the URI follows the title text.
                if (item.showsUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    private boolean isNewTrackInfoHtml(String html) {
        // True for a non-null string that differs from lastTrackInfoHtml; null never counts as
        // new.
        return (html != null && !html.equals(lastTrackInfoHtml));
    }

    private boolean isCachedFileAvailable(String uri) {
        // A cached file counts only if the path the cache service gives for it exists on disk; a
        // null or empty URI or an unbound service gives false.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private String getTimeText(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void expandPlaylist() {
        // Sends EXPAND with the track resource array ids, the playlist file name and
        // SAVE_AFTER_EXPANDING, after storing a playlist built from just the id, modes and owner
        // class as the manager's current one. The answer is PLAYLIST_EXPANDED or an ERROR status,
        // and the spinner shown at the end runs until then.
        Intent savePlaylistIntent = new Intent("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296368_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio296368/playlist_778367_495624_296368";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio296368_PlaylistManager.setCurrentPlaylist(expander.build());

        savePlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296368_track_files);
        savePlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296368_track_titles);
        savePlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296368_track_descriptions);
        savePlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296368_track_types);
        savePlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        savePlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(savePlaylistIntent);

        showRefreshAction();
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent loadPlaylistIntent = new Intent("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.LOAD", null, this, Audio296368_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadPlaylistIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.SAVE", null, this, Audio296368_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent, because
        // the intent carries only the file name.
        Audio296368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackPosition() {
        // Writes to this activity's private preferences: listIndex, the first fully visible row or
        // 0 when there is none, and with a playlist its playbackState name and current index.
        // setupRecyclerAdapter reads listIndex back.
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleItemPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before the activity goes on
            // to stop.
            editor.commit();
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        // Reads PLAYLIST_MODE from the AudioActivity preferences file, defaulting to SEQUENTIAL.
        // valueOf throws IllegalArgumentException when the stored text is not a constant name. The
        // playlist, service and SEQUENTIAL fallbacks run only when the preferences object is null.
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // Reads REPEAT_MODE in the same way as getShuffleMode, defaulting to OFF; the fallbacks
        // likewise apply only when the preferences object is null.
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that isSamePlaylist matches with this one,
        // whether or not it is playing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    void updateSeekBar() {
        // Rebinds the seek bar to the service. It stays disabled unless the service holds this
        // playlist; then max and progress come from duration and position, -1 shows as 0:00,
        // polling starts if playing, and the drag listener is installed. It runs on start, on
        // connect, after a load, on Playing broadcasts and from playTrackAt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);

            // The service's title is copied only when the title view has not been looked up, which
            // is the case after onStop or playTrackAt drop it.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A drag seeks the service only while it holds this playlist, but the time text always
        // follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(getTimeText(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // primaryColor -1 means no swatch, so the controls keep their background and only the text
        // color is applied.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int color) {
        // With -1 the active color is the toolbar theme's primary text color; any other value is
        // used as given. The inactive color is derived from the active one through the theme and
        // stays equal to it when the theme attribute resolves to 0. Transport buttons and texts
        // get the active tint, and the shuffle and repeat indicators the inactive one until their
        // update methods re-tint them.
        if (color == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to the local playlist and to the service's playlist, shuffling each
        // when shuffle is turned on. The service's copy is shuffled only when its order differs
        // from the local one, so a playlist object shared by both is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE for getShuffleMode.
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        // Shuffle on keeps the current icon and tints it active; sequential and any other value
        // reset the icon and tint it inactive.
        switch (mode) {
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service receives the mode through its setter and the local playlist directly; the
        // name is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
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

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon,
        // active or inactive. In ALL_TRACKS the second setColorFilter call replaces the first.
        switch (mode) {
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is kept even when the view is missing, so the text survives recreation under
        // KEY_STATUS_TEXT and feeds the no_track comparisons in AudioServiceReceiver.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int itemIndex) {
        // Sets the local current index, then stops if the adapter has no item at that row, which
        // also covers a missing adapter. Otherwise the service gets this playlist with auto-play
        // off and a PLAY intent with TRACK_INDEX; without a bound service the same intent is used
        // to bind, and with one the seek bar is refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
        if (currentItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar copy the service's
            // now-playing text for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Copies the service's playback state into a freshly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            // playlist here is the field, which both callers have already set to newPlaylist. When
            // the service's playlist does not match it by isEqualTo and has a different id by
            // isSamePlaylist, the method returns before touching the service.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current index is trusted only if that slot holds the item the
                // service is playing; otherwise the item is searched in newPlaylist with indexOf
                // and then by URI. Example: the service plays b.mp3 at index 2 of its old list and
                // the new list has it at 4, so newPlaylist's current index becomes 4.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                // A result of -1 or out of range leaves newPlaylist's own current index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The playback state is copied whenever the service holds any playlist.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Runs one CacheStatusTask, after any still running.
     */
    void startCacheSync() {
        // cancel(true) only requests cancellation: the old task's loop checks isCancelled between
        // items, and once cancelled AsyncTask calls onCancelled instead of onPostExecute.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }

        cacheStatusTask = new CacheStatusTask();
        // The task reaches all activity state through this field.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Reconciles cache entries with the playlist and service on a worker thread. It marks entries
     * unavailable when caching is off or their file is gone, starts queued downloads when
     * auto-download is on, and sets PLAYING, STREAMING, PAUSED or STOPPED per track. It returns
     * whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio296368 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean update = false;
            // The playlist and service references are read once from the activity at the start of
            // the background run.
            final Playlist playlist = activity.playlist;
            final AudioService service = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCachedFile = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); the current-track checks below also require
                    // isSamePlaylist.
                    AudioItem currentItem = (isSamePlaylist ? service.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            // An entry marked available is flipped to unavailable when caching is
                            // disabled or its file no longer exists, so with caching off every
                            // available entry is flipped.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Check if this item has been deleted from the device
                            if (cacheItem.available && !(keepCachedFile && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                update = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on and
                            // the item is a cacheable, non-live file.
                            if (downloadQueued && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                    activity.cacheService.startDownload(audioItem.uri, false, false);
                                }
                            }
                            else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                if (!(isSamePlaylist && isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing,
                        // depending on isStreaming, and PAUSED while paused; a stopped service
                        // leaves its entry as is.
                        if (isSamePlaylist && isCurrentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    update = true;
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    update = true;
                                }
                            }
                            else if (service.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only file availability is checked.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)
                                && activity.cacheService.getItem(uri).available
                                && !(keepCachedFile && activity.isCachedFileAvailable(uri))) {
                            activity.cacheService.setAvailable(uri, false);
                            update = true;
                        }
                    }
                }
            }

            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread and redraws only when a status changed and the task was not
            // cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Follows cache broadcasts: LOADED restarts the cache sync, any broadcast carrying AUTOPLAY
     * true plays the matching row, and every broadcast redraws the list so the rows follow the
     * cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }

            // "Download and play": the download's AUTOPLAY echo plays the track.
            if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri gives -1 for a URI that is not in this playlist, and then nothing is
                // played.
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

    private boolean hasTelephony() {
        // Telephony is assumed when no TelephonyManager is available; otherwise any phone type
        // except PHONE_TYPE_NONE counts.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
        // Requires mounted external storage, a valid non-live item and, for a ringtone, telephony;
        // then hands the item, playlist folder and RingtoneManager type to SetRingtoneService.
        // Each failure shows a toast naming the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An index the playlist rejects gives null and the could-not-get-item toast.
            AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on; below that there is no runtime check and
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int request, final int arg) {
        // Parks the request, then explains; OK opens the system write-settings screen for this
        // package with REQUEST_WRITE_SETTINGS so onActivityResult can continue. Cancel, any other
        // button or dismissing the dialog drops the parked request.
        pendingRequestCode = request;
        pendingRequestArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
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

    private void requestStoragePermission(final int request, final int arg) {
        // Only ask the user for permission to access external storage if we need it
        pendingRequestCode = request;
        // When WRITE_EXTERNAL_STORAGE is already granted the request runs at once and the parked
        // values are cleared. Otherwise the system request uses the REQUEST_* value as its code,
        // so onRequestPermissionsResult knows the sound type, while pendingRequestArg keeps the
        // track index.
        pendingRequestArg = arg;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (request) {
                case REQUEST_RINGTONE:
                    setAsRingtoneOrSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
        else {
            // When Android reports that a rationale should be shown, an explanation dialog comes
            // first, and OK makes the same request with pendingRequestCode as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] requests = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio296368.this, requests, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                String[] requests = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Audio296368.this, requests, request);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant means grantResults[0] is PERMISSION_GRANTED; an empty array, which Android
        // delivers when the request is interrupted, does nothing. The parked values are cleared
        // afterwards in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void showToast(String text) {
        // A single Toast is reused, so quick mode changes replace its text instead of queueing
        // several toasts.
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

    private void showRefreshAction() {
        // Puts a progress layout in place of the refresh icon. If the menu does not exist yet, the
        // request is remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The lookup state is cleared at once, and all UI work is posted to the handler, which
        // runs on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity. Only real results build the
                    // status lines: online or offline, then current/total listeners, peak, max,
                    // and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // The line separator comes from the JVM property, so the status lines
                        // below use the platform newline.
                        String separator = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // A found song title follows the item title after a blank line: item
                            // Radio and song Tune give Radio, two line separators, then Tune.
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online; the listener counts, peak, maximum and
                        // bitrate are formatted into their resource strings.
                        trackInfoShoutcast =
                                (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio296368.this.showDialog(2);
                    Audio296368.this.isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only when playing is true and the service holds this playlist;
        // exactly one of the two buttons is visible afterwards.
        boolean showPause = false;

        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showOpenFileErrorToast(String uri) {
        // Shows only the last path segment: music/a.mp3 gives a.mp3, and a URI without a slash is
        // shown whole.
        String filename = uri;
        if (filename != null) {
            int index = filename.lastIndexOf("/");
            if (index != -1) {
                filename = filename.substring(index + 1);
            }
        }
        Toast.makeText(Audio296368.this, getString(R.string.error_open_file, filename), Toast.LENGTH_LONG).show();
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, sync the service and rebuild the list; LOADED also saves it and refreshes
     * the seek bar, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service takes the new playlist only if
                // it had none or held the activity's previous one.
                boolean setAudioServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio296368.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local variable shadows the field, which is why the field is written as
                // Audio296368.this.playlist.
                Playlist playlist = Audio296368_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio296368.this.playlist = playlist;
                    Audio296368.this.playlist.repeatMode = repeatMode;
                    Audio296368.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio296368.this.playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(Audio296368.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service holding this playlist stops the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)  {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file makes the activity build the playlist from
                // resources through the manager.
                expandPlaylist();
            }
            else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for LOADED, taken before the field changes.
                boolean setAudioServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio296368.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio296368_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio296368.this.playlist = playlist;
                    Audio296368.this.playlist.repeatMode = repeatMode;
                    Audio296368.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio296368.this.playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(Audio296368.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the extra is not the name of a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect here: it stops the refresh spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Creates the adapter on the first call, passing this activity for its context and listener
     * arguments and the cache service, which may still be null; later calls only swap the
     * playlist. It then scrolls to the saved listIndex and may auto-play track 0 on a fresh start.
     */
    void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296368));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Example: fresh start with the service stopped plays track 0 and clears initialLoad, so
        // onServiceConnected does not play it a second time.
        if (initialLoad && playlist != null && audioService != null) {
            boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                playTrackAt(0);
            }

            initialLoad = false;
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist. STATE_CHANGED drives
     * buttons, blink, seek bar and title per state and then redraws the list; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                    intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is null or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        // Preparing shows the new title, the pause button and a reset position
                        // while the time text blinks.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position, shows play, blinks the time, and blanks the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }

                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and stops the blink, leaving the seek bar at its
                        // position.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }

                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
                    // Skipped when the seek bar has not been looked up since onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeText(position));
                    }
                }
                else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped, a non-empty text
                    // is blanked unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                }
                else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is
        // played.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
}

/*
 * Drives a screen that lists audio tracks in a RecyclerView, plays them through a bound
 * AudioService, tracks downloads through a bound AudioCacheService, and asks
 * Audio296364_PlaylistManager to load, expand and save the playlist. Commands leave as intents
 * sent with startService. Results come back as broadcasts to the four inner receivers, which
 * update the seek bar, play/pause buttons, title and rows. The activity and the audio service can
 * end up holding the same Playlist object, and the connection callback and
 * synchronizeServicePlaylist decide whose copy wins. onStart binds both services and registers the
 * receivers, and onStop must undo all of it. Repeat and shuffle modes live in shared preferences
 * and are reapplied to every playlist that arrives.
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
 * The activity is its own click, track-selection and track-menu listener, so the control buttons
 * and the PlaylistAdapter report straight back here. The inner receivers and helper classes reach
 * its private state through Audio296364.this or an owner field.
 */
public class Audio296364 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Mirrors AudioService broadcasts into the music controls between onStart and onStop. Playback
     * state, position, now-playing text and errors each have their own branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The whole handler is skipped unless the service's playlist isSamePlaylist with this
            // screen's. Broadcasts about another playlist therefore leave the controls alone,
            // while paused or stopped states of this playlist still pass.
            if (Audio296364.this.isServicePlayingThisPlaylist())
            {
                if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                    intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing
                    // extra gives null and makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // A new track is loading: show its title from the service, switch to the
                        // pause button, and zero the bar and label before any POSITION_CHANGED
                        // arrives.
                        case Preparing:
                            if (Audio296364.this.audioService != null)
                                Audio296364.this.setTrackTitle(Audio296364.this.audioService.getNowPlayingText());
                            Audio296364.this.updatePlayPauseButtons(true);
                            // The blinker is only started once timeCurrentView exists, because its
                            // runnable toggles that view. The label is made visible here so it is
                            // not left hidden by an earlier toggle.
                            if (Audio296364.this.blinker != null)
                            {
                                if (Audio296364.this.timeCurrentView != null)
                                {
                                    Audio296364.this.blinker.start();
                                    Audio296364.this.timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Audio296364.this.seekBar != null)
                                Audio296364.this.seekBar.setProgress(0);
                            Audio296364.this.setTimeCurrent("0:00");
                            break;
                        // seekBar can be null here because onStop clears it, so it is looked up
                        // again before being reset to 0.
                        case Stopped:
                            if (Audio296364.this.seekBar == null)
                                Audio296364.this.seekBar = (SeekBar)Audio296364.this.findViewById(R.id.seekbar);
                            if (Audio296364.this.seekBar != null)
                                Audio296364.this.seekBar.setProgress(0);
                            Audio296364.this.setTimeCurrent("0:00");
                            Audio296364.this.updatePlayPauseButtons(false);
                            if (Audio296364.this.blinker != null)
                            {
                                if (Audio296364.this.timeCurrentView != null)
                                {
                                    Audio296364.this.blinker.start();
                                    Audio296364.this.timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is cleared, except when it already shows the
                            // no_track placeholder, which is kept.
                            if (Audio296364.this.statusText != null && !Audio296364.this.statusText.equals(Audio296364.this.getString(R.string.no_track)))
                                Audio296364.this.setTrackTitle("");
                            break;
                        // updateSeekBar re-reads duration and position from the service and, while
                        // it reports playing, posts progressUpdater so the bar keeps ticking once
                        // a second.
                        case Playing:
                            Audio296364.this.updateSeekBar();
                            Audio296364.this.updatePlayPauseButtons(true);
                            if (Audio296364.this.blinker != null)
                            {
                                if (Audio296364.this.timeCurrentView != null)
                                {
                                    Audio296364.this.blinker.start();
                                    Audio296364.this.timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Unlike the other states, Paused only stops the blinker and does not
                        // force the time label visible.
                        case Paused:
                            Audio296364.this.updatePlayPauseButtons(false);
                            if (Audio296364.this.blinker != null)
                                Audio296364.this.blinker.stop();
                            break;
                        default:
                            break;
                    }

                    {
                        // Every state change redraws all rows so the adapter's rows reflect the
                        // new playback state.
                        RecyclerView.Adapter adapter = Audio296364.this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio296364.this.seekBar != null)
                    {
                        // The position is applied to the bar and formatted by TimeFormatter for
                        // the current-time label. A zero default means a broadcast without the
                        // extra shows 0:00.
                        int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
                        Audio296364.this.seekBar.setProgress(position);
                        Audio296364.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String statusText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
                    // Trace: while the service is stopped and the title shows "Song A", an
                    // incoming "Song B" is turned into "" and the title is cleared. If the title
                    // was null or showed no_track, "Song B" is shown. An empty or missing text
                    // always becomes no_track.
                    if (statusText != null && statusText.length() != 0)
                    {
                        if (Audio296364.this.audioService != null && Audio296364.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (Audio296364.this.statusText != null && !Audio296364.this.statusText.equals(Audio296364.this.getString(R.string.no_track)))
                                statusText = "";
                        }
                    }
                    else
                        statusText = Audio296364.this.getString(R.string.no_track);
                    Audio296364.this.setTrackTitle(statusText);
                }
                else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action))
                {
                    String statusText;

                    // Only a non-null ERROR_MESSAGE replaces the title; it stays until a later
                    // state or text broadcast overwrites it.
                    statusText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                    if (statusText != null)
                        Audio296364.this.setTrackTitle(statusText);
                }
            }
        }
    }

    /**
     * Redraws the rows on the cache broadcasts; LOADED also starts the cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Status change, downloaded, already-in-cache, deleted and loaded broadcasts all end in a
         * full adapter refresh, so a change to one URI repaints the whole list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                Audio296364.this.startCacheSync();
            // "Download and play": the download's AUTOPLAY echo plays the track.
            if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && Audio296364.this.playlist != null)
            {
                // indexOfUri gives -1 when FROM_URI is not in the current playlist, for example
                // after the playlist was replaced during the download; nothing is played then.
                int index = Audio296364.this.playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));

                if (index != -1)
                    Audio296364.this.playTrackAt(index);
            }

            RecyclerView.Adapter adapter = Audio296364.this.recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Listens for both SetRingtoneService outcomes; registered in onStart and removed in onStop
     * like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the screen's
     * playlist. A failed load falls back to expanding from the resource arrays. An expansion error
     * ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so it says whether the service had no
                // playlist or was on the old one. When true, the service is handed the new
                // playlist below and startIndex is reset.
                boolean synchronizePlaylists = (Audio296364.this.audioService != null && (Audio296364.this.audioService.getPlaylist() == null || Audio296364.this.audioService.getPlaylist().isSamePlaylist(Audio296364.this.playlist)));
                // The modes come from preferences and are written onto the new object, so the
                // user's saved choices override whatever modes the manager's playlist came with.
                Playlist.RepeatMode repeatMode = Audio296364.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio296364.this.getShuffleMode();
                // getCurrentPlaylist reads the manager's static slot, which savePlaylist and
                // expandPlaylist also write. A null result leaves the screen as it was.
                Playlist playlist = Audio296364_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio296364.this.playlist = playlist;
                    Audio296364.this.playlist.repeatMode = repeatMode;
                    Audio296364.this.playlist.shuffleMode = shuffleMode;

                    // Runs before refreshAdapter, so the new list's current index already points
                    // at the service's track when the rows are redrawn.
                    Audio296364.this.synchronizeServicePlaylist(Audio296364.this.playlist);

                    Audio296364.this.refreshAdapter();
                    Audio296364.this.updateShuffleIndicator(Audio296364.this.getShuffleMode());
                    Audio296364.this.updateRepeatIndicator(Audio296364.this.getRepeatMode());

                    // Save the playlist just received from the playlist manager.
                    Audio296364.this.savePlaylist();

                    if (synchronizePlaylists)
                    {
                        Audio296364.this.audioService.setPlaylist(Audio296364.this.playlist);
                        // Every setPlaylist call in this class is followed by resetting startIndex
                        // to 0.
                        Audio296364.this.audioService.startIndex = 0;
                    }

                    // updateSeekBar re-syncs the controls with the service. A paused service also
                    // gets its blinker stopped, as in the Paused broadcast branch.
                    Audio296364.this.updateSeekBar();
                    if (Audio296364.this.audioService != null && Audio296364.this.isServicePlayingThisPlaylist())
                    {
                        if (Audio296364.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (Audio296364.this.blinker != null)
                                Audio296364.this.blinker.stop();
                        }
                    }
                }
            }
            else if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is rebuilt from the track
                // resources through the manager's EXPAND action.
                Audio296364.this.expandPlaylist();
            }
            else if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED, but nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean synchronizePlaylists = (Audio296364.this.audioService != null && (Audio296364.this.audioService.getPlaylist() == null || Audio296364.this.audioService.getPlaylist().isSamePlaylist(Audio296364.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio296364.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio296364.this.getShuffleMode();
                Playlist playlist = Audio296364_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio296364.this.playlist = playlist;
                    Audio296364.this.playlist.repeatMode = repeatMode;
                    Audio296364.this.playlist.shuffleMode = shuffleMode;

                    Audio296364.this.synchronizeServicePlaylist(Audio296364.this.playlist);

                    Audio296364.this.refreshAdapter();
                    Audio296364.this.updateShuffleIndicator(Audio296364.this.getShuffleMode());
                    Audio296364.this.updateRepeatIndicator(Audio296364.this.getRepeatMode());

                    if (synchronizePlaylists)
                    {
                        Audio296364.this.audioService.setPlaylist(Audio296364.this.playlist);
                        Audio296364.this.audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                Audio296364.this.stopRefreshProgress();
            }
            else if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusString = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null)
                {
                    // valueOf throws for a STATUS that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect: it ends the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            Audio296364.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings each AudioCacheService entry in line with
     * the cache settings, the files on disk and the audio service's current track. It returns
     * whether any entry changed, and onPostExecute then redraws the list once rather than once per
     * item. isCancelled is checked between items so startCacheSync or onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync right after construction and before execute; doInBackground reads
         * the activity's fields through it.
         */
        Audio296364 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needsNotifyDataSet = false;
            // Snapshots the playlist and service into locals, so the loop works on fixed
            // references even if the activity swaps its fields meanwhile.
            final Playlist playlist = owner.playlist;
            final AudioService service = owner.audioService;

            if (playlist != null && owner.audioCacheService != null)
            {
                // With keepDownloads off, every available entry is marked unavailable.
                // autoDownload lets QUEUED entries start downloading during the pass.
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (service != null)
                {
                    // When the service holds another playlist, currentItem becomes
                    // AudioItem.empty() and playlistsMatch is false. Every PLAYING or STREAMING
                    // entry then falls to STOPPED, and no state is written for a current item.
                    boolean playlistsMatch = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = (playlistsMatch ? service.getCurrentItem()
                                                            : AudioItem.empty());
                    int i;
                    int size = playlist.size();

                    for (i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // Example: with keepDownloads true and no file at getPath(url),
                            // setAvailable(url, false) runs and needsNotifyDataSet becomes true.
                            // An existing file with keepDownloads true leaves the entry as it is.
                            if (cacheItem.available && (!keepDownloads || owner.audioCacheService == null || url == null || url.length() <= 0 || !(new File(owner.audioCacheService.getPath(url))).exists()))
                            {
                                owner.audioCacheService.setAvailable(url, false);
                                needsNotifyDataSet = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start only for cacheable, non-live items, with the
                            // same two false flags that the Download menu path (group 12) passes.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable())
                                {
                                    if (!audioItem.source.isLiveStream())
                                    {
                                        owner.audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on an item that is not the service's
                                // current track is reset to STOPPED.
                                if (!playlistsMatch || !isCurrentItem)
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needsNotifyDataSet = true;
                                }
                            }
                        }
                        // This check sits outside hasItem, so the current item's state is written
                        // whether or not hasItem was true. A playing service writes STREAMING or
                        // PLAYING according to isStreaming, a paused one writes PAUSED, and a
                        // stopped one writes nothing.
                        if (playlistsMatch && isCurrentItem)
                        {
                            if (service.isPlaying())
                            {
                                if (service.isStreaming())
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    needsNotifyDataSet = true;
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    needsNotifyDataSet = true;
                                }
                            }
                            else if (service.isPaused())
                            {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needsNotifyDataSet = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service known, only the availability check runs and playback
                    // marks are left untouched.
                    int i;
                    int size = playlist.size();

                    for (i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.available && (!keepDownloads || owner.audioCacheService == null || url == null || url.length() <= 0 || !(new File(owner.audioCacheService.getPath(url))).exists()))
                            {
                                owner.audioCacheService.setAvailable(url, false);
                                needsNotifyDataSet = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes its result to onPostExecute as
            // Object.
            return new Boolean(needsNotifyDataSet);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean needsNotifyDataSet = (Boolean)obj;

            // Redraws only when the background pass changed at least one entry and the task was
            // not cancelled.
            if (!this.isCancelled() && needsNotifyDataSet)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 until onCreate fills it from AppUtils.getSourceId. It is passed to AppUtils.getAppName
     * for the fallback share text.
     */
    int appVariant = -1;

    private static boolean initialized = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static ActivityMenuHelper menuHelper = new ActivityMenuHelper();

    /**
     * These two carry a ringtone request across permission dialogs and activity results. The code
     * is 1 (ringtone), 2 (notification) or 3 (alarm), matching the context-menu groups, and the
     * arg is the playlist position. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * primaryColor tints play, pause, prev, next and the labels, and marks shuffle or repeat as
     * on. secondaryColor tints those two indicators when off. Both are recomputed by
     * applyToolbarColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bind
     * already issued, so onStart and playTrackAt do not bind twice while a connection is pending,
     * and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag is checked twice: when onCreateTrackMenu adds its item, and again when
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with no_track by the broadcast handlers.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, created in onCreateDialog. onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfoDialog or AudioInfoCallback and
     * read in onPrepareDialog, which hides any empty section. All of them survive recreation
     * through the saved-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds bindService's return value, so it is true as soon as the bind is accepted, not only
     * after the connection callback.
     */
    private boolean cacheServiceBound;
    /**
     * Blink phase: the next blinker run shows the time label when true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it from lookup
     * callbacks touch the dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * True when Playlist.isExpandable says the track resources go through the manager. The
     * playlist is then loaded or expanded by the manager and saved in onStop, instead of being
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch. The first of onServiceConnected or refreshAdapter that sees
     * both a playlist and a service may play track 0, and then clears the flag.
     */
    private boolean autoStart;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Swatch color from onToolbarSwatchReady, used as the music-controls background.
     */
    private int toolbarColor;
    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's copy, it can
     * be the same object the audio service holds.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info the progress dialog is fetching; set back to null once a result or error
     * arrives.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * URI of the last live stream whose HTML lookup failed with code -1. Another info request for
     * that URI skips the lookup and shows the basic dialog.
     */
    volatile String lastBadHtml;

    /**
     * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner. It is also carried across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean shareActionEnabled = true;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null.
     */
    private Audio296364.AudioServiceReceiver audioServiceReceiver;
    private Audio296364.SetRingtoneReceiver setRingtoneReceiver;
    private Audio296364.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio296364.AudioCacheServiceReceiver cacheReceiver;
    /**
     * Both service fields come from their binders in the connection callbacks. Code here must
     * allow for null before the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheConnection cacheInfoTask;

    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes. The list
     * position and playback state go to getPreferences instead.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.pelverel.lagubaliunited.AudioActivity";
    private static final String PLAYLIST_LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_TRACK_INDEX_KEY = "currentTrack";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog; the progress
     * dialog starts the lookup, and the info dialog shows the result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Action of the intent that binds AudioService in onStart.
     */
    public static final String AUDIO_SERVICE_START_ACTION = "com.pelverel.lagubaliunited.audio.action.START";
    /**
     * Cache index file name handed to AudioCacheService.setCacheFile on every cache connection.
     */
    private static final String CONTENT_CACHE_FILENAME = "Audio296364_cache.dat";

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelHandler instead.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                                           .setPositiveButton(android.R.string.ok, buttonHandler)
                                           .setNegativeButton(android.R.string.cancel, buttonHandler)
                                           .setOnCancelListener(cancelHandler)
                                           .create()
                                           .show();
    }

    /**
     * First step when the app may not write system settings. It stores the pending request and
     * asks the user. OK opens the system write-settings screen with request code 50, which
     * onActivityResult matches. Cancel, back or any other button clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int requestArg)
    {
        // Must equal manageSettingsRequestCode in onActivityResult, or the return from the
        // settings screen is not recognised.
        int writeSettingsRequestCode = 50;

        this.pendingRequestCode = requestCode;
        this.pendingPermissionArg = requestArg;

        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package: URI opens the write-settings page of this app
                                    // itself.
                                    Uri packageUri = Uri.parse("package:com.pelverel.lagubaliunited");

                                    writeSettingsIntent.setData(packageUri);
                                    Audio296364.this.startActivityForResult(writeSettingsIntent, writeSettingsRequestCode);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio296364.this.pendingRequestCode = -1;
                                Audio296364.this.pendingPermissionArg = -1;
                                break;
                            default:
                                Audio296364.this.pendingRequestCode = -1;
                                Audio296364.this.pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio296364.this.pendingRequestCode = -1;
                        Audio296364.this.pendingPermissionArg = -1;
                    }
                });
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio296364_activity_title);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this playlist, so a service playing another playlist leaves play visible. Both buttons
     * are looked up lazily in case the controls were inflated after first use.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && this.isServicePlayingThisPlaylist();

        if (this.playButton == null)
            this.playButton = (ImageButton)Audio296364.this.findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)Audio296364.this.findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 keeps the current controls background. The text color is always applied, and
     * applyToolbarColors treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return menuHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        super.setContentView(R.layout.audio_main);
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

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. The ringtone menu item and the ringtone branch of setItemAs both depend on
     * it.
     */
    private boolean isTelephonyIdle()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones only, isTelephonyIdle holds. The
     * first failure shows a toast. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setItemAs(int index, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);

        if (extStorageAvailable)
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isTelephonyIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String result;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Negative positions are ignored; a row tap plays through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            this.playTrackAt(position);
            Audio296364.getAnalyticsEventName();
            Audio296364.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item uses the row position as its item id and the action as its group id: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 info, and 11 to 19 for cache and playback.
     * onContextItemSelected reads them back the same way.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only when isTelephonyIdle holds, the same test setItemAs applies
            // before setting one.
            if (ringtoneMenuEnabled && isTelephonyIdle())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache entries, for a remote file the cache can download.
            if (audioItem != null && audioItem.isCacheable() && this.audioCacheService != null)
            {
                // current means the service holds this playlist and its cursor is on this row.
                // Such a row gets Pause/Stop or Resume/Stop; any other row gets Play.
                boolean current = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                if (current && this.audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.pause);
                    menu.add(17, position, 0, R.string.stop);
                }
                else if (current && this.audioService.isPaused())
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    menu.add(17, position, 0, R.string.stop);
                }
                else
                    menu.add(14, position, 0, R.string.play);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                // The download entries follow the cache state: Cancel while DOWNLOADING, Delete
                // once downloaded, otherwise both Download and play and Download.
                if (this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else if (this.audioCacheService.isDownloaded(audioItem.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id the action. An id of -1 and
     * unknown groups go to the superclass. result is true for every handled group, even when its
     * action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        AudioItem audioItem;
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Set Ringtone
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // Without write-settings access, the request detours through
                        // requestSettingsPermission and resumes in onActivityResult.
                        if (canWriteSettings())
                            setRingtoneAfterPermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    break;
                // Set Notification Sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    break;
                // Set Alarm Sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    break;
                // Share
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem2 = playlist.getItem(index);

                            if (audioItem2 != null)
                            {
                                // A listening text that comes back empty (no title and no URI)
                                // falls back to "listening to" plus the app name.
                                String shareText = Audio296364.this.buildListeningText(audioItem2);

                                if (shareText.length() == 0)
                                    shareText = Audio296364.this.getString(R.string.listening_to, AppUtils.getAppName(this, appVariant));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            this.startActivity(shareIntent);
                    }
                    break;
                // Track Info
                case 6:
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Setting trackInfoItem before showDialog matters: onPrepareDialog for
                            // the progress dialog reads it to choose and start the lookup task.
                            audioItem.source.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Download
                case 11:
                    // Download and play, for cacheable non-live items. With the cache bound, it
                    // calls startDownload directly with true as the last argument. Otherwise it
                    // starts AudioCacheService with a DOWNLOAD intent carrying AUTOPLAY true.
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Audio296364.getAnalyticsEventName();
                            Audio296364.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download Only
                case 12:
                    // Same as group 11 but with false in both paths, so the track is only stored.
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, this group
                // has no intent fallback.
                case 13:
                    if (this.playlist != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                                this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and Resume both go through playTrackAt, which sends PLAY with the row as
                // TRACK_INDEX.
                case 14:
                    this.playTrackAt(index);
                    Audio296364.getAnalyticsEventName();
                    Audio296364.this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(index);
                    Audio296364.getAnalyticsEventName();
                    Audio296364.this.getActivityTitleForAnalytics();
                    break;
                // Pause and Stop act only when the service holds this playlist and this row is its
                // current track. The intent names the service class directly.
                case 16:
                    // Pause
                    if (this.audioService != null)
                    {
                        if (this.playlist != null)
                        {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            {
                                if (this.playlist.isCurrentIndex(index))
                                {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (this.audioService != null)
                    {
                        if (this.playlist != null)
                        {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            {
                                if (this.playlist.isCurrentIndex(index))
                                {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Example: rewinding the row the service is on seeks the player to 0 and resets
                // the cached position. Rewinding any other row only resets its cached position,
                // and only if the cache service is bound. The rows are redrawn when either
                // happened.
                case 18:
                    // Rewind to the start
                    if (this.audioService != null)
                    {
                        if (this.playlist != null)
                        {
                            boolean itemsChanged = false;

                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                            {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (audioCacheService != null)
                                    this.audioCacheService.setPosition(this.playlist.getUri(index), 0);
                                itemsChanged = true;
                            }
                            else if (audioCacheService != null)
                            {
                                this.audioCacheService.setPosition(this.playlist.getUri(index), 0);
                                itemsChanged = true;
                            }
                            if (itemsChanged)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the downloaded copy, through the bound cache service or, when it is not
                // bound, through a DELETE intent to AudioCacheService.
                case 19:
                    {
                        if (this.playlist != null)
                        {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions there is no runtime
     * check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Second step, once settings access is granted: it checks WRITE_EXTERNAL_STORAGE. If the
     * permission is missing, it asks for it, after a rationale dialog when Android suggests one,
     * using the ringtone code 1 to 3 as the request code; onRequestPermissionsResult finishes the
     * job. If the permission is present, it sets the sound now and clears the pending request.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int position)
    {
        // Stored first so the rationale dialog and the permission result can find the type and
        // position later.
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio296364.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio296364.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio296364.this.pendingRequestCode = -1;
                                        Audio296364.this.pendingPermissionArg = -1;
                                        break;
                                    default:
                                        Audio296364.this.pendingRequestCode = -1;
                                        Audio296364.this.pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio296364.this.pendingRequestCode = -1;
                                Audio296364.this.pendingPermissionArg = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        }
        else
        {
            switch (ringtoneType)
            {
                case 1: this.setItemAs(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: this.setItemAs(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: this.setItemAs(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ones setRingtoneAfterPermission uses. A grant sets the
     * sound for pendingPermissionArg, and a denial does nothing. The pending request is cleared
     * for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, which Android uses for an interrupted request, counts as
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setItemAs(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setItemAs(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setItemAs(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRequestCode = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * Back from the write-settings screen: with access granted and a request pending, the chain
     * resumes at the storage-permission step; otherwise the pending request is dropped. Every
     * result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int manageSettingsRequestCode = 50;

        if (requestCode == manageSettingsRequestCode)
        {
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingPermissionArg != -1)
                    setRingtoneAfterPermission(this.pendingRequestCode, this.pendingPermissionArg);
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * any cache sync, unbinds both services and unregisters all four receivers. trackTitleView and
     * seekBar are cleared so they are looked up afresh later, and audioService keeps its reference
     * until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio296364_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBindRequested is included because a bind can be pending without a connection yet;
        // unbinding it keeps each bindService paired with an unbindService.
        if (this.serviceBound || this.serviceBindRequested)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound)
        {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Saves the list position and playback state on every pause and clears retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Binds the audio service once, with the START action and player type 0. serviceBindRequested
     * blocks a second bind while the first is pending. onStart also binds the cache service,
     * registers the four receivers that onStop removes, and refreshes the seek bar from any
     * service already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested)
        {
            this.serviceBindRequested = true;
            Intent intent = new Intent(AUDIO_SERVICE_START_ACTION, null, this, AudioService.class);
            intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");

            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
            // LOADED also makes AudioCacheServiceReceiver start a cache sync.
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio296364.AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio296364.AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio296364.SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio296364.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        this.updateSeekBar();
    }

    /**
     * On connect, takes the service from the binder and reconciles playlists. A non-empty service
     * playlist that isSamePlaylist with ours replaces ours, so both sides share one object. An
     * empty or missing one is replaced by ours. A service on a different, non-empty playlist keeps
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;

            Audio296364.this.updateSeekBar();
            // Same handling as the Paused broadcast branch, for a service that is already paused
            // when the connection arrives.
            if (Audio296364.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio296364.this.blinker != null)
                    Audio296364.this.blinker.stop();
            }
            if (playlist != null && Audio296364.this.audioService != null)
            {
                Playlist servicePlaylist = Audio296364.this.audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Audio296364.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Audio296364.this.playlist = servicePlaylist;
                        Audio296364.this.audioService.startIndex = 0;
                        Audio296364.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio296364.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    Audio296364.this.audioService.setPlaylist(playlist);
                    Audio296364.this.audioService.startIndex = 0;
                    Audio296364.this.audioService.setAutoPlay(false);
                }

                // Fresh launches only: track 0 plays when the service is stopped, or is paused on
                // some other playlist, while a service paused on this playlist keeps its place.
                // Clearing the flag stops refreshAdapter from starting playback a second time.
                if (autoStart)
                {
                    boolean matchPlaylists = Audio296364.this.playlist.isSamePlaylist(Audio296364.this.audioService.getPlaylist());
                    if (Audio296364.this.audioService.isStopped() || (Audio296364.this.audioService.isPaused() && !matchPlaylists))
                        Audio296364.this.playTrackAt(0);
                    autoStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until the next connection
        // or onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * True when both sides exist and the service's playlist isSamePlaylist with this one, whatever
     * the playback state. The controls, seek bar and prev/next use it to decide whether the
     * service belongs to this screen.
     */
    private boolean isServicePlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null &&
                playlist != null)
        {
            if (playlist.isSamePlaylist(this.audioService.getPlaylist()))
                result = true;
        }

        return result;
    }

    /**
     * Self-rescheduling tick: it reads the position, updates the bar and label, and posts itself
     * again 1000 ms later only while the service is playing, so a pause or stop ends the chain. A
     * position of -1 puts -1 on the bar and 0:00 on the label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio296364.this.audioService != null)
            {
                if (Audio296364.this.seekBar != null)
                {
                    int position = Audio296364.this.audioService.getPosition();

                    if (position != -1)
                    {
                        Audio296364.this.seekBar.setProgress(position);
                        Audio296364.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio296364.this.seekBar.setProgress(position);
                        Audio296364.this.setTimeCurrent("0:00");
                    }
                    if (Audio296364.this.audioService.isPlaying())
                        Audio296364.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call and enables it only when the service holds this
     * playlist. It copies duration and position from the service, plus the title if no title view
     * has been found yet, reinstalls the drag listener and syncs the buttons. Example: duration
     * 180000 and position -1 give max 180000, progress 0, and labels 0:00 and TimeFormatter's text
     * for 180000.
     */
    void updateSeekBar()
    {
        this.seekBar = (SeekBar)Audio296364.this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (audioService != null && isServicePlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (Audio296364.this.audioService.hasTrack())
                {
                    this.seekBar.setMax(Audio296364.this.audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(Audio296364.this.audioService.getNowPlayingText());
                    int position = Audio296364.this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = Audio296364.this.audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");
                    if (Audio296364.this.audioService.isPlaying())
                        this.seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    this.seekBar.setProgress(0);

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on a service holding this playlist; the
                        // label follows the thumb in either case.
                        if (fromUser && Audio296364.this.audioService != null)
                        {
                            if (isServicePlayingThisPlaylist())
                                Audio296364.this.audioService.seekTo(progress);
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });

                updatePlayPauseButtons(Audio296364.this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs one CacheSyncTask, after any still running.
     */
    void startCacheSync()
    {
        // The new task gets owner before execute because doInBackground reads it straight away;
        // cancel(true) may interrupt the old task's thread.
        if (this.cacheSyncTask != null)
            this.cacheSyncTask.cancel(true);
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    /**
     * On connect, the cache service gets its index file name, an existing adapter gets the cache,
     * and a sync pass starts. An adapter created later gets the cache from refreshAdapter instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile(CONTENT_CACHE_FILENAME);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache(audioCacheService);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheInfoTask = null;
        }
    };

    /**
     * Builds the share sentence: the title with artist, album and year in parentheses, plus the
     * URI when showsUri is true; with no title, the URI alone. Example: title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)", wrapped in the listening_to string. With
     * neither title nor URI the result is "", and callers substitute the app name.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String title, artist, album, year, uri;

        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null &&
                title.length() > 0)
            {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                // Only add parens if one of the other fields is set.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.showsUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            }
            else
            {
                uri = audioItem.uri;
                if (uri != null &&
                    uri.length() > 0)
                {
                    title = audioItem.uri;
                }
                else
                {
                    title = "";
                }
            }
        }
        else
        {
            title = "";
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Reuses one Toast object, so rapid toggles update a single toast instead of stacking several.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the icon, and stores
     * the name under PLAYLIST_PREFS_NAME, where getRepeatMode looks first. commit writes
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in the off color, ONE_TRACK the repeat-one icon in the on
     * color, and ALL_TRACKS the plain icon in the on color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This filter replaces the theme-color filter set on the line above.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when nothing is stored; an unknown stored name
     * makes valueOf throw. The playlist, service and OFF fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sets the mode on the activity's playlist and, separately, on the service's playlist.
     * Example: after onServiceConnected both point to one object, which is shuffled once above;
     * hasSameOrder then reports a match, so no second shuffle happens. Switching shuffle off
     * changes only the mode flag here and does not restore the order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist = (this.audioService != null ? this.audioService.getPlaylist() : null);

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((this.playlist != null) ? !playlist.hasSameOrder(this.playlist)
                                            : true)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE only recolors the button and keeps its drawable; SEQUENTIAL resets the drawable and
     * uses the off color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Runs only once the layout manager exists. It stores the first fully visible row (0 when no
     * row is fully visible) in the activity's own preferences, plus, with a playlist, its playback
     * state name and current index. refreshAdapter scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PLAYLIST_LIST_INDEX_KEY, position);
                    if (this.playlist != null)
                    {
                        editor.putString(PLAYLIST_STATE_KEY, this.playlist.playbackState.name());
                        editor.putInt(PLAYLIST_TRACK_INDEX_KEY, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void synchronizeServicePlaylist(Playlist playlist)
    {
        // Callers pass this.playlist. If the service's old playlist is a different one (not
        // isSamePlaylist), the method returns early and the service keeps it. For the same
        // playlist with changed contents, the service's track is located in the new list: by the
        // old current index if it still holds the service's item, else by indexOf, else by URI.
        // Example: old index 4 holds another item, and indexOf finds the service's item at 2, so
        // the index becomes 2.
        if (this.audioService != null && playlist != null)
        {
            Playlist oldPlaylist = this.audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.ensureLoaded();
                if (!oldPlaylist.isEqualTo(this.playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(playlist))
                        return;

                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            index = playlist.indexOf(audioItem);
                            if (index == -1)
                                index = playlist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The new list also takes the service's playback state, so savePlaybackState later
                // records what the service is doing.
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Pins share as an always-shown action and keeps the refresh item only when needRefreshAction
     * is set. A spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                int trackShowAsActionFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;

                shareItem.setShowAsAction(trackShowAsActionFlags);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(trackShowAsActionFlags);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                MenuItem subItem;

                switch (repeatMode)
                {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return (result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            // The scroll position is saved first, because the expanded playlist replaces the
            // current one and refreshAdapter scrolls back to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Audio296364.getAnalyticsEventName();
                Audio296364.this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // The shuffle entries leave consumed false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            // Prefers the service's now-playing text, skipped when it equals no_track, plus the
            // URI when showsUri is true. Without a service track it describes the playlist's
            // current item. When all of that is empty, it says the user is listening to the app.
            case R.id.share:
                {
                    Intent shareIntent;
                    String shareText = "";

                    if (audioService != null && audioService.hasTrack())
                    {
                        String nowPlaying = audioService.getNowPlayingText();

                        if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.showsUri())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                    else if (playlist != null &&
                          playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }

                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appVariant));

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(shareIntent);

                    consumed = true;
                }
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the refresh item with a progress action view. Before onCreateOptionsMenu has found
     * the item, it only sets startProgressWhenReady.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, and
     * is placed there before startService.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.SAVE",null,this,Audio296364_PlaylistManager.class);
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296364_playlist.json");

        Audio296364_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager's slot with a playlist built from the expander (fixed id, AUTOMATIC mode,
     * current modes, owner class). It then sends the four track resource arrays to be expanded and
     * saved to Audio296364_playlist.json. The answer comes back as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING, and both end the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.EXPAND",null,this.getApplicationContext(),Audio296364_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio296364/playlist_778367_495624_296364";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        Audio296364_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296364_track_files);
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296364_track_titles);
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296364_track_descriptions);
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296364_track_types);
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296364_playlist.json");
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean result = false;

        if (uri != null &&
            !uri.equals(lastBadHtml))
        {
            result = true;
        }

        return result;
    }

    /**
     * Sets up the controls and the list and restores dialog and title state. It then obtains the
     * playlist, through the manager when the tracks are expandable and directly from the resource
     * arrays otherwise. Binding waits for onStart, so nothing here can rely on audioService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296364_activity_title);

        boolean restoreMusicState;

        // The music controls are inflated from a ViewStub. setInflatedId(NO_ID) lets the inflated
        // layout keep its own ids, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton)Audio296364.this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)Audio296364.this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)Audio296364.this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)Audio296364.this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)Audio296364.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)Audio296364.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appVariant == -1)
            this.appVariant = AppUtils.getSourceId(this);

        // restoreMusicState is true when a track info request or the info dialog was active before
        // recreation.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoreMusicState = ((this.trackInfoItem != null) ? true
                                                              : this.showingTrackInfo);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoreMusicState = false;
        }

        // Only a launch without saved state may start playback automatically.
        this.autoStart = (savedInstanceState == null);
        // With the manager idle, an expandable playlist is requested from it, with a maximum age
        // of 86,400,000 ms normally and 0 while track info is being restored. Otherwise the
        // playlist is built directly from the resources. With the manager already loading or
        // expanding, its broadcast will deliver the playlist, so only the refresh flags and
        // spinner are set up.
        if (!Audio296364_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio296364_track_types,
                                                       R.array.Audio296364_track_files);

            if (playlistExpandable)
            {
                // Show refresh button, so users can initiate this...
                this.needRefreshAction = true;
                loadPlaylistWithMaxAge((!this.showingTrackInfo && !restoreMusicState) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio296364/playlist_778367_495624_296364";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                                            R.array.Audio296364_track_files,
                                            R.array.Audio296364_track_titles,
                                            R.array.Audio296364_track_descriptions,
                                            R.array.Audio296364_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                // This runs before any service connection, so autoStart survives here and
                // onServiceConnected performs it.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                                                                R.array.Audio296364_track_types,
                                                                R.array.Audio296364_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio296364_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Set the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner view
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation; rotation stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            this.rotation = display.getRotation();

        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the dialog and title state that onCreate restores. The scroll offset is written only
     * while the info dialog is showing, and onCreate otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks this instance as handing state over through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog. Cancelling the
     * progress dialog while a task is running cancels the task, clears the item and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                {
                    this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                           {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which)
                                                              {
                                                                  Audio296364.this.showingTrackInfo = false;
                                                              }
                                                           }
                                                        )
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                           {
                                                              @Override
                                                              public void onCancel(DialogInterface dialog)
                                                              {
                                                                  Audio296364.this.showingTrackInfo = false;
                                                              }
                                                          }
                                                       ).create();
                    return trackInfoDialog;
                }
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                {
                    ProgressDialog infoProgress = new ProgressDialog(this);
                    infoProgress.setMessage(this.getString(R.string.getting_track_info));
                    infoProgress.setIndeterminate(true);
                    infoProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (Audio296364.this.trackInfoTaskRef != null)
                            {
                                Audio296364.this.trackInfoTaskRef.cancel(true);
                                Audio296364.this.trackInfoTaskRef = null;
                                Audio296364.this.trackInfoItem = null;
                                Audio296364.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        }
                    });
                    return infoProgress;
                }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Stores the text even when the title view cannot be found, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Each run flips the current-time label between visible and invisible; BlinkController decides
     * when the runnable runs.
     */
    BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio296364.this.timeCurrentView != null)
            {
                if (blinkVisible)
                    Audio296364.this.timeCurrentView.setVisibility(View.VISIBLE);
                else
                    Audio296364.this.timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * primaryColor becomes the given color, or for -1 the toolbar theme's primary text color.
     * secondaryColor becomes the theme's inactive shade of it, or the same color when no theme is
     * set. Every control is then tinted, with shuffle and repeat starting in the secondary color
     * until their indicator methods mark them on.
     */
    private void applyToolbarColors(int primaryColor)
    {
        int theme;

        if (primaryColor == -1)
        {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            this.primaryColor = primaryColor;
        this.secondaryColor = this.primaryColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        ImageView play = (ImageView)Audio296364.this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)Audio296364.this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.primaryColor);
        ImageView prev = (ImageView)Audio296364.this.findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)Audio296364.this.findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)Audio296364.this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)Audio296364.this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.primaryColor);
    }

    /**
     * Runs on every showDialog. For the info dialog, it fills each section and hides heading,
     * divider and text together when a value is empty. For the progress dialog, it starts the
     * lookup task that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View sepView;
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (this.showingTrackInfo)
            {
                if (this.trackInfoView != null)
                {
                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(this.trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    sepView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    sepView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    sepView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    sepView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    sepView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved offset is applied after the dialog has laid
                                // out its content.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio296364.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
        {
            AudioItem audioItem = this.trackInfoItem;

            if (audioItem != null)
            {
                // Live streams get an HTML status lookup, unless this URI already failed with code
                // -1; then the basic dialog is shown at once with TrackInfo2.empty().
                if (audioItem.source.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        this.trackInfoItem = audioItem;

                        AudioDownloadListener audioDownloadListener = new AudioDownloadListener(this, audioItem);
                        HtmlTrackInfoTask htmlTrackInfoTask = new HtmlTrackInfoTask(audioDownloadListener);

                        this.trackInfoTaskRef = htmlTrackInfoTask;
                        htmlTrackInfoTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = audioItem;

                    AudioInfoCallback audioInfoCallback = new AudioInfoCallback(this, audioItem);

                    // Assets are opened by file descriptor from the playlist folder joined to the
                    // item's URI. For example, folder "music" and uri "a.mp3" open "music/a.mp3",
                    // and a null or empty folder uses the uri alone.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(audioInfoCallback);

                        this.trackInfoTaskRef = assetTrackInfoTask;
                        try
                        {
                            String assetPath;
                            String assetFile = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetFile;
                            else
                                assetPath = assetFile;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);

                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the task is dropped and the basic
                            // dialog is posted instead.
                            ioe.printStackTrace();
                            this.trackInfoTaskRef = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                                handler.post(new AudioSelectRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        // Every other item is looked up remotely by its URI.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(audioInfoCallback);

                        this.trackInfoTaskRef = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
                if (handler != null)
                    handler.post(new AudioInfoErrorRunnable(this));
        }
    }

    /**
     * Posts its work to handler, so the dialogs change on the main thread whatever thread the
     * callback used. It clears the pending task, swaps the progress dialog for the info dialog,
     * and fills the title and stream sections. Example: item title "Radio" with song "Tune" gives
     * "Radio", two line separators, then "Tune". A status of 0 reads as offline.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        this.trackInfoTaskRef = null;
        this.trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    Audio296364.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    // The stream section is built only for a real result, not for
                                    // the object TrackInfo2.empty() returns; otherwise it is left
                                    // empty.
                                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                                    {
                                        String separator = System.getProperty("line.separator");
                                        if (trackInfo.getSongTitle().length() > 0)
                                            Audio296364.this.trackInfoTitle = audioItem.title +
                                                                        separator + separator +
                                                      trackInfo.getSongTitle();
                                        else
                                            Audio296364.this.trackInfoTitle = audioItem.title;
                                        Audio296364.this.trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online)
                                                                                                     : getString(R.string.metadata_status_offline)) + separator +
                                                                                                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                                                                                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                                                                                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                                                                                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                    }
                                    else
                                    {
                                        Audio296364.this.trackInfoTitle = audioItem.title;
                                        Audio296364.this.trackInfoShoutcast = "";
                                    }
                                    Audio296364.this.trackInfoArtist = "";
                                    Audio296364.this.trackInfoAlbum = "";
                                    Audio296364.this.trackInfoYear = "";
                                    Audio296364.this.trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    Audio296364.this.showingTrackInfo = true;
                                    Audio296364.this.showDialog(TRACK_INFO_DIALOG_ID);
                                    Audio296364.this.isNewBadHtml(audioItem.uri);
                                }
            });
        }
    }

    /**
     * On returning to an expandable screen, the manager's last status decides what happens.
     * EXPANDED expands again, SAVED reloads with a maximum age of 86,400,000 ms, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Resume ads.
            AdManager.refresh();
            PlaylistStatus status = Audio296364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000L);
        }
    }

    /**
     * Stops a pending info lookup so its callback finds no task, and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.trackInfoTaskRef != null)
        {
            this.trackInfoTaskRef.cancel(true);
            this.trackInfoTaskRef = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Sends the manager a LOAD for Audio296364_playlist.json with maxAge as MAX_AGE_MILLISECS.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.LOAD",null,this,Audio296364_PlaylistManager.class);

        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296364_playlist.json");
        serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Receives the result of a stream (HTML status page) track info request.
    static final class AudioDownloadListener implements LookupCallbacks.LookupListener
    {
        /**
         * Holds the activity and the requested item, so the result can be shown for the item that
         * was asked about.
         */
        private final Audio296364 owner;
        private final AudioItem audioItem;

        AudioDownloadListener(Audio296364 owner, AudioItem audioItem)
        {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public void onLookupResult(TrackInfo2 results)
        {
                owner.showTrackInfoDialog(this.audioItem, results);
        }

        @Override
        public void onLookupError(String url, int code)
        {
                // Code -1 stores the URL in lastBadHtml, so isNewBadHtml rejects it next time.
                // Every error still shows the basic dialog.
                if (code == -1)
                    owner.lastBadHtml = url;
                owner.showTrackInfoDialog(this.audioItem, TrackInfo2.empty());
        }
    }

    // Receives the result of a file or asset track info request.
    static final class AudioInfoCallback implements TrackInfoListener
    {
        private final Audio296364 owner;
        private final AudioItem audioItem;

        AudioInfoCallback(Audio296364 owner, AudioItem audioItem)
        {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        /**
         * Posts to the owner's handler. A null info keeps the item's own title and leaves artist,
         * album and year empty. A non-empty metadata title replaces the item's title.
         */
        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            owner.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    owner.trackInfoTaskRef = null;
                    owner.trackInfoItem = null;
                    owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String title = (info != null ? info.title : null);
                    owner.trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
                    owner.trackInfoArtist = (info != null ? info.artist : "");
                    owner.trackInfoAlbum = (info != null ? info.album : "");
                    owner.trackInfoYear = (info != null ? info.year : "");
                    owner.trackInfoShoutcast = "";
                    owner.trackInfoDescription = audioItem.description;
                    owner.trackInfoScrollY = 0;
                    owner.showingTrackInfo = true;
                    owner.showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }

        /**
         * Any read error falls back to the basic dialog through AudioSelectRunnable.
         */
        public void setError(Exception e, String message)
        {
            owner.handler.post(new AudioSelectRunnable(owner, audioItem));
        }
    }

    // Shows the basic track info when no metadata could be read.
    static final class AudioSelectRunnable implements Runnable
    {
        private final Audio296364 owner;
        private final AudioItem audioItem;

        AudioSelectRunnable(Audio296364 owner, AudioItem audioItem)
        {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public void run()
        {
            owner.showTrackInfoDialog(audioItem, TrackInfo2.empty());
        }
    }

    // Dismisses the progress dialog when there is no item to get info for.
    static final class AudioInfoErrorRunnable implements Runnable
    {
        private final Audio296364 owner;

        AudioInfoErrorRunnable(Audio296364 owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
        }
    }

    /**
     * Moves the playlist cursor first. Then, if the adapter has an item at position and a service
     * is known, it hands the playlist to the service and sends PLAY with TRACK_INDEX.
     * trackTitleView is cleared so updateSeekBar fetches the title again. When not yet bound, it
     * binds with the same intent; otherwise the seek bar is refreshed now. With no service, only
     * the cursor moves.
     */
    private void playTrackAt(int position)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;

        audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                              null,
                                              this,
                                              audioService.getClass());
            serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            this.trackTitleView = null;

            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;

                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                this.updateSeekBar();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call, with the cache if it is already bound, or
     * otherwise swaps in the current playlist. It then scrolls to the row saved by
     * savePlaybackState and performs the one-time autoStart if the service is already connected.
     */
    void refreshAdapter()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio296364));
                ((PlaylistAdapter)this.recyclerView.getAdapter()).setCache(this.audioCacheService);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int position = prefs.getInt(PLAYLIST_LIST_INDEX_KEY, 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(position);
            }

            if (this.autoStart && this.playlist != null && this.audioService != null)
            {
                boolean matchPlaylists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchPlaylists))
                    this.playTrackAt(0);
                this.autoStart = false;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands the playlist to the service and starts at the playlist's current index,
            // or at 0 without a playlist.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX",
                                           (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    Audio296364.getAnalyticsEventName();
                    Audio296364.this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is not on this playlist, prev and next only move the local
                // cursor and redraw the rows; advance is told the move is MANUAL.
                if (this.isServicePlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isServicePlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:       setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS:setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }
}

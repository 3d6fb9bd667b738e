/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the controls in step with both
 * through broadcast receivers. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, it comes from Audio296339_PlaylistManager, whose broadcasts
 * replace the playlist field and may hand it to the service. onStart binds the services and
 * registers the receivers, and onStop releases them, so every handler checks its service reference
 * for null. Shuffle and repeat modes live in shared preferences and are copied onto whichever
 * playlist is current.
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

import com.pelverel.lagubaliunited.Playlist.RepeatMode;
import com.pelverel.lagubaliunited.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click, row-selection and row-menu listener for its own controls and for
 * PlaylistAdapter, which is why refreshPlaylistView passes this to the adapter three times.
 */
public class Audio296339 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Ids for the showDialog and onCreateDialog mechanism: DIALOG_GETTING_TRACK_INFO is the
     * spinner shown while a lookup task runs, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The request codes also name the sound kind. setSoundWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm, and 50 marks
     * the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_CODE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SETTINGS_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. Every entry added in onCreateTrackMenu uses the playlist row index
     * as its item id, so onContextItemSelected switches on the group to pick the action and reads
     * the row from the item id.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_TRACK = 11;
    private static final int GROUP_ID_STREAM_TRACK = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_RESUME_TRACK = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_RESTART_TRACK = 18;
    private static final int GROUP_ID_REMOVE_CACHED_ITEM = 19;

    private static AndromoActivity.ActivityMenuHelper themeHelper = new AndromoActivity.ActivityMenuHelper();

    private static boolean trackInfoEnabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    private boolean configChanging;
    private boolean initialLoad;
    private int toolbarColor;
    /**
     * Holds the playlist row index passed in as ringtoneType, kept together with
     * pendingRequestCode while a permission prompt is open. A value of -1 in either field means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Colours for the player controls, replaced by applyColorTheme in onCreate and again when the
     * toolbar swatch is ready. iconColor is used for active icons and text, and tintColor is the
     * dimmer colour of the shuffle and repeat indicators when those modes are off.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Set from the return value of bindService in onStart, so it means a bind was accepted, not
     * that the connection has arrived. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Covers the gap between bindService and onServiceConnected, so that onStart does not bind
     * twice, and onStop still unbinds a connection that is pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu. It is set only for expandable
     * playlists and is saved across recreation together with playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state, and the receivers
     * compare it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    /**
     * The playlist this screen shows. After onServiceConnected adopts the service's list it is the
     * same object the service holds; otherwise it is a separate one. It stays null until a load,
     * an expansion or the resource build finishes.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance. serviceBound is the flag
            // playTrackAt checks to choose between binding again and refreshing the seek bar.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused starts the blinking time display at once, just as a
            // Paused broadcast would.
            if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                startBlinking();
            }
            // Three cases follow. A service with no tracks takes this playlist without autoplay. A
            // service already holding this same playlist keeps its object, and the field switches
            // to it to pick up its current index and state. A service playing another list is left
            // alone.
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // transfer the current playlist state from the service to the main playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Points the adapter at the adopted object, so the rows reflect the service's
                    // current index rather than the replaced copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only a fresh launch (no saved state) autoplays row 0, and only if the service is
                // stopped or paused on another list. The flag is cleared so a
                // later rebind after onStop/onStart does not restart playback. refreshPlaylistView
                // clears the same flag when the playlist arrives after the service.
                if (initialLoad) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: on a fresh launch while the service is paused on another screen's
                    // list, row 0 starts. If the service is paused on this same list, nothing
                    // starts and the user can resume.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Runs even when there is no playlist, so the shuffle and repeat indicators match the
            // stored preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService field itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Wires the cache into the adapter, then starts a sync pass that reconciles each row's
            // cache state with the files on disk and with what the player is doing.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name is tied to this activity's name.
            String cacheFileName = "Audio296339_cache.dat";
            audioCacheService.setCacheFile(cacheFileName);

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter) {
                adapter.setCache(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * On each tick of BlinkController, switches the elapsed-time view between visible and
     * invisible. blinkVisible starts false, so the first tick hides the text.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioCacheConnection cacheManager;
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    private Toast toast = null;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the player broadcasts registered in onStart. Every action is ignored unless the
     * service is playing this screen's playlist, so playback started from another list never moves
     * this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // The same value sets the bar and, through TimeFormatter, the elapsed-time
                        // text. A missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes the no_track text. A non-empty title is
                    // blanked when the player is stopped and the title line holds something other
                    // than no_track. A stopped player therefore shows an empty line instead of an
                    // old track name.
                    if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (null != audioService) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                    intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    // valueOf expects the STATE extra to hold the name of a PlaybackState
                    // constant. A missing or unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar to 0:00, shows the play button, stops blinking
                        // and blanks a real title. Paused shows play and blinks the time.
                        // Preparing shows the new title and the pause button and resets the
                        // progress. Playing rereads position and duration and restarts the
                        // progress loop.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        default:
                    }
                    // The rows are redrawn after every state change so that the row marking the
                    // current track follows the playback state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title until the next title or state broadcast.
                    String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache broadcasts registered in onStart. LOADED starts a new sync pass. Any
     * broadcast with AUTOPLAY set plays the row whose uri matches FROM_URI, and every broadcast
     * redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }

            // "Download and play": the download's AUTOPLAY echo plays the track.
            if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && null != playlist) {
                // indexOfUri gives -1 when the download belongs to a track not in this playlist,
                // and then nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both swap in the manager's playlist with
     * the stored modes. NOT_LOADED starts an expansion instead. ERROR with ERROR_EXPANDING only
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistRestored;
            String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the list being replaced, and then the new list becomes the
                // service's list too. Example: if the service plays another screen's list, this is
                // false and that playback is left alone.
                playlistRestored = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // latest choice wins over the saved one.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296339_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // transfer the current playing state from the service current playlist to the current location of the new playlist here
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Only the LOADED path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (playlistRestored) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and the blinking are refreshed because the playlist object
                    // changed, and isPlaylistPlaying may now answer differently.
                    updateSeekBar();
                    if ((null != audioService) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion, which also starts the refresh
                // spinner.
                expandPlaylist();
            } else if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistRestored = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296339_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playlistRestored) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws if STATUS holds a name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * State of the two track-info dialogs. showingTrackInfo and the trackInfo strings survive
     * recreation through onSaveInstanceState. A non-null trackInfoItem marks a lookup in progress,
     * and it is the item onPrepareDialog looks up.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Starts at -1 and is resolved once in onCreate. It is passed to AppUtils.getAppName for the
     * share-text fallbacks.
     */
    int sourceId = -1;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu starts
     * the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * The uri of a live stream whose HTML lookup is skipped. When a track's uri equals it, the
     * info dialog shows empty info instead of starting another lookup.
     */
    volatile String lastBadHtml;
    /**
     * Switches for the row-menu entries. Each is checked both when the menu is built and again
     * when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    private int pendingRequestCode = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. It is used to defer dialog changes out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private boolean serviceBound = false;

    /**
     * Order matters here. The controls stub is inflated before any button lookup, the RecyclerView
     * gets its layout manager before any adapter is set, and saved state is read before the
     * playlist source is chosen, because that state decides the max age of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296339_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (null != controlsStub) {
            int controlsLayout = R.layout.music_controls;
            controlsStub.setLayoutResource(controlsLayout);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (null == inflated) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here; updatePlayPauseButtons looks them up again if they
        // are still null.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // sourceId is resolved only once per instance.
        if (sourceId == -1) sourceId = AppUtils.getSourceId(this);

        boolean gettingTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open, or a lookup that was under way, counts as pending track-info
            // work. It makes the playlist load below pass a max age of 0 instead of one day.
            gettingTask = showingTrackInfo || (null != trackInfoItem);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only on a fresh launch. It allows one autoplay of row 0, run by onServiceConnected
        // or by refreshPlaylistView, whichever sees both the playlist and the service first.
        initialLoad = (savedInstanceState == null);

        // If the manager is already working, no new request is sent, and its broadcast delivers
        // the playlist. On a fresh launch the expandable flags are computed here; after recreation
        // they come from the saved state.
        if (Audio296339_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296339_track_types, R.array.Audio296339_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio296339_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296339_track_types, R.array.Audio296339_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, the same value onRestart passes.
                // Pending track-info work passes 0 instead.
                startPlaylistLoad(gettingTask || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, and shown at once without the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its playlist this same id.
                builder.id = "Audio296339/playlist_778367_495624_296339";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio296339_track_files,
                        R.array.Audio296339_track_titles, R.array.Audio296339_track_descriptions, R.array.Audio296339_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 is the int value of 0xffffffff, which applyColorTheme treats as a request to take the
        // colour from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches on the id of the tapped view. Play, pause and stop go to the service as intents.
     * Prev and next go to the service only when it is playing this list. Shuffle and repeat change
     * the stored modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play first hands this screen's playlist to the service, so pressing play
                // switches the service over from any other list. The track index is the local
                // current index, or 0 when there is no playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next are sent to it. Otherwise only
                // the local cursor moves and the rows redraw, so nothing starts playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles from OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast at each step.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the toolbar menu each time it is invalidated; onPrepareOptionsMenu then ticks the
     * current modes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is promoted to an always-visible action with its own icon, or removed
        // when share actions are off.
        if (shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the item stays in the menu. A spinner requested
        // before this point is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items handled here; everything else, including the shuffle entries,
     * falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // There is no current-track navigation on this screen, so this item only shows the
            // no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are written before the expansion replaces
                // the playlist, so refreshPlaylistView can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The share text is chosen in this order: the service's title plus its uri when the
            // item shows it, then the local current row's now-playing text, then listening_to with
            // the app name.
            case R.id.share: {
                String shareText = "";
                if ((null != audioService) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((null != trackTitle) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: the service plays "Song" and its item shows its uri, so the text is
                    // the listening_to string for "Song", a space, and the uri.
                    if ((null != currentItem) && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries return false after updating the mode, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the stored modes. An unknown
     * repeat mode ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            Menu shuffleMenu = item.getSubMenu();
            if (null != shuffleMenu) {
                ShuffleMode mode = getShuffleMode();
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(itemId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            Menu repeatMenu = item.getSubMenu();
            if (null != repeatMenu) {
                RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                item = repeatMenu.findItem(itemId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replaces the refresh item with a progress layout. If the menu is not built yet, the request
     * is kept in startProgressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request. onStop calls it too, so a
     * stopped screen never keeps a spinner pending.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An opaque white background (0xffffffff) leaves the controls background unchanged; any other
     * colour paints the controls bar. The swatch text colour then goes to applyColorTheme, where
     * the same white value means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(swatchTextColor);
    }

    /**
     * Takes iconColor from the argument, or from the toolbar theme's primary text colour when the
     * argument is 0xffffffff, then derives tintColor as the theme's inactive shade of it. Play,
     * pause, prev, next and both time texts use iconColor. Shuffle and repeat start with
     * tintColor, and updateShuffleIcon and updateRepeatIcon change them later.
     */
    private void applyColorTheme(int textColor) {
        // If the theme attribute is missing (id 0), iconColor keeps its previous value.
        if (textColor == 0xffffffff) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
                int toolbarTextColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
                iconColor = toolbarTextColor;
            }
        } else {
            iconColor = textColor;
        }
        tintColor = iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            tintColor = ThemeUtils.getInactiveColor(themedContext, iconColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Builds the long-press menu for row id. An invalid index gets no menu. A valid row without an
     * item still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int id) {
        int itemId = id;
        if (null != playlist) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (null != selectedItem) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(GROUP_ID_SHOW_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone radio; hasTelephony is false only when the
                // phone type is NONE.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(GROUP_ID_SET_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ID_SET_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(GROUP_ID_SHARE, itemId, 0, R.string.audio_context_menu_share);
                }

                // The cache entries, for a remote file the cache can download.
                if (null != selectedItem && selectedItem.isCacheable() && audioCacheService != null) {
                    // current means the service plays this list and this row is its current index.
                    // Example: a long press on row 2 while the service plays row 2 of this list
                    // offers Pause and Stop. Paused there, it offers Resume and Stop. Any other
                    // row offers Play.
                    boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    if (current && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE_TRACK, itemId, 0, R.string.pause);
                        menu.add(GROUP_ID_STOP_TRACK, itemId, 0, R.string.stop);
                    } else if (current && audioService.isPaused()) {
                        menu.add(GROUP_ID_RESUME_TRACK, itemId, 0, R.string.audio_context_menu_resume);
                        menu.add(GROUP_ID_STOP_TRACK, itemId, 0, R.string.stop);
                    } else {
                        menu.add(GROUP_ID_PLAY_TRACK, itemId, 0, R.string.play);
                    }

                    // Rewind is offered for every cacheable row.
                    menu.add(GROUP_ID_RESTART_TRACK, itemId, 0, R.string.audio_context_menu_rewind);

                    // The download entries follow the cache state: a running download can be
                    // cancelled, a finished one deleted, and otherwise both download choices are
                    // offered.
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isDownloaded(selectedItem.uri)) {
                        menu.add(GROUP_ID_REMOVE_CACHED_ITEM, itemId, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(GROUP_ID_DOWNLOAD_TRACK, itemId, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(GROUP_ID_STREAM_TRACK, itemId, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the group ids set in onCreateTrackMenu and returns true for every group it
     * handles.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index set in onCreateTrackMenu. -1 means the item did
        // not come from that menu, and it goes straight to the base class.
        boolean processed = true;
        Intent newIntent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem selectedItem = null;
            switch (item.getGroupId()) {
                // Each system-sound entry first needs permission to write system settings, which
                // canWriteSettings treats as granted before API 23. Without it the system settings
                // screen is requested and the choice is kept pending.
                case GROUP_ID_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // The second argument is the row index, which later selects the item
                            // to set.
                            setSoundWithPermission(REQUEST_CODE_SETTINGS_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SETTINGS_RINGTONE, itemId);
                        }
                    }
                    break;
                case GROUP_ID_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SETTINGS_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SETTINGS_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case GROUP_ID_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SETTINGS_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SETTINGS_ALARM, itemId);
                        }
                    }
                    break;
                case GROUP_ID_SHARE:
                    if (shareMenuEnabled) {
                        // Sharing a row uses getNowPlayingText, and falls back to the app name
                        // when the row has neither a title nor a uri.
                        newIntent = null;
                        if (null != playlist) {
                            selectedItem = playlist.getItem(itemId);
                            if (null != selectedItem) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }
                                newIntent = new Intent(Intent.ACTION_SEND);
                                newIntent.setType("text/plain");
                                newIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (newIntent != null) {
                            startActivity(newIntent);
                        }
                    }
                    break;
                case GROUP_ID_PLAY_TRACK:
                // Resume is handled the same as Play: both call playTrackAt for the row.
                case GROUP_ID_RESUME_TRACK:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_ID_DOWNLOAD_TRACK:
                    if (null != playlist) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Live streams are not downloaded. With the cache service bound, the
                            // download starts directly. Otherwise a DOWNLOAD intent starts the
                            // service with AUTOPLAY true, and AudioCacheServiceReceiver plays the
                            // row when that flag comes back.
                            if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true);
                                } else {
                                    newIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    newIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", selectedItem.uri);
                                    newIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                                    startService(newIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case GROUP_ID_STREAM_TRACK:
                    if (null != playlist) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Same as the entry above, except that the last startDownload argument
                            // and the AUTOPLAY extra are false.
                            if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, false);
                                } else {
                                    newIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    newIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", selectedItem.uri);
                                    newIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                                    startService(newIntent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_ID_CANCEL_DOWNLOAD:
                    if ((null != playlist) && (audioCacheService != null)) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case GROUP_ID_RESTART_TRACK:
                    // Rewinding the service's current row seeks the player to 0 and resets the
                    // cached position. On any other row only the stored position is reset, which
                    // needs the cache service. The rows redraw only when something changed.
                    boolean dataChanged = false;
                    if ((audioService != null) && (null != playlist)) {
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(itemId)) {
                            dataChanged = true;
                            // startIndex 0 and autoplay off are set before each service command
                            // here, as in playTrackAt.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            dataChanged = true;
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_ID_STOP_TRACK:
                    // Stop and Pause act only on the row the service is playing from this list; on
                    // any other row they do nothing.
                    if ((audioService != null) && (null != playlist)) {
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_ID_PAUSE_TRACK:
                    if ((audioService != null) && (null != playlist)) {
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentList && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // The item is deleted through the bound cache service, or through a DELETE intent
                // that starts the service.
                case GROUP_ID_REMOVE_CACHED_ITEM:
                    if (null != playlist) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                newIntent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", selectedItem.uri);
                                startService(newIntent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_SHOW_TRACK_INFO:
                    if (null != playlist) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // Storing the item and showing the progress dialog starts the lookup,
                            // because onPrepareDialog picks up trackInfoItem and runs the matching
                            // task.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, and its answer is returned directly.
                    return super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, or 0 when none is
     * fully visible, for example on an empty list. With a playlist it also stores the name of its
     * playback state and its current index. refreshPlaylistView reads listIndex back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        if (null == layoutManager) return;
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == -1) {
            firstItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putInt("listIndex", firstItem);
                if (null != playlist) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the caller goes on.
                ed.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is recreated for a configuration change, after onStop. onPause
     * clears the flag again at the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup so its result does not arrive after destruction. The service
     * reference is dropped after onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Row taps with a negative id are ignored.
     */
    @Override
    public final void onTrackSelected(final int id) {
        int itemId = id;
        if (itemId >= 0) {
            playTrackAt(id);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs when returning from the stopped state, and only for expandable playlists. An EXPANDED
     * manager status triggers a new expansion, and SAVED reloads with a max age of 86,400,000 ms,
     * one day. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio296339_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so a repeated
     * onStart adds nothing twice, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // (re)bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent uses the START action with PLAYER_TYPE 0, the same value the play
            // button sends.
            Intent bindIntent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound. The flag then stays
            // false, and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == cacheServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }

        // listen for playback state, position changes, etc.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // listen for the playlist to be loaded or updated
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still be null here; the bar is then disabled until onServiceConnected
        // refreshes it.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired. The playlist is saved first, and the sync task is
     * cancelled before the services are unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist, if necessary
        if (playlistExpandable && !Audio296339_PlaylistManager.isSaving(this)) {
            // Expandable playlists are written back unless the manager is already saving.
            savePlaylist();
        }

        // Cancelling the sync pass stops it from touching this activity's playlist and views after
        // they are detached.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from the audio player service
        if (serviceBound || serviceBindRequested) {
            // A bind that was requested but not yet connected is also unbound.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (null != cacheServiceReceiver) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // remove the audio player service state listener
        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // remove the set ringtone listener
        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // remove the playlist manager listener
        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateSeekBar look them up again. It also
        // ends the progressUpdater loop, which checks seekBar for null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Handles the return from the system write-settings screen. If permission was granted, the
     * pending sound request resumes in setSoundWithPermission, which may still ask for storage
     * permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296339_activity_title);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (null != blinkController) {
            blinkController.start();
        }
    }

    /**
     * Blinking stops only when the time view exists, and the text is then forced visible in case a
     * tick left it hidden.
     */
    private void stopBlinking() {
        if ((null != blinkController) && (null != currentTimeView)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Looks the seek bar up on every call, because onStop clears it. The bar is enabled only when
     * the service plays this list. Its max is the track duration and its progress the current
     * position, and -1 from the service shows as 0:00. While playing, it schedules progressUpdater
     * one second later.
     */
    void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been set since playTrackAt or
                    // onStop cleared it, so the service's text is shown.
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service still plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only with audioService non-null, because of the check at the top of this
                // branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the position every 1000 ms and reposts itself while the service reports playing. It
     * ends when playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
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
     * Saves the flags and dialog strings that onCreate reads back; each key must match its read in
     * onCreate. The dialog's scroll offset is stored only while it is showing, so onCreate
     * otherwise restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two managed dialogs. The spinner can be cancelled to abort the lookup, and the
     * info dialog is inflated from audio_track_info, which onPrepareDialog fills.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and forgets the item, so recreation
                // does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section, and hides the heading, rule and text of any empty
     * field. For the progress dialog, starts the lookup that matches the item's kind.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (null != trackInfoView)) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title rather than a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistBar != null) artistBar.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistBar != null) artistBar.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumBar = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumBar != null) albumBar.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumBar != null) albumBar.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearBar = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearBar != null) yearBar.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearBar != null) yearBar.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastBar != null) shoutcastBar.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastBar != null) shoutcastBar.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionBar != null) descriptionBar.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionBar != null) descriptionBar.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use the HTML lookup unless this uri equals lastBadHtml, in
                    // which case the dialog goes straight to empty info.
                    if (audioItem.source.isLiveStream()) {
                        if (hasNewLastBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            LookupCallbacks.LookupListener listener = new TrackLookupListener(this, audioItem);
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder: folder
                                // "music" and uri "a.mp3" open "music/a.mp3", and a null or empty
                                // folder opens "a.mp3".
                                String path = ((null != folder) && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                // A missing asset clears the lookup state and shows empty info
                                // through the handler.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed on a later turn of the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean hasNewLastBadHtml(String uri) {
        return (null != uri) && !uri.equals(lastBadHtml);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise it is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean retval = true;
        if (null != tm) {
            int phoneType = tm.getPhoneType();
            retval = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retval;
    }

    /**
     * The first call creates the adapter and attaches the cache, which may still be null until the
     * cache service connects. Later calls swap in the current playlist. Each call restores the
     * stored listIndex, defaulting to row 0.
     */
    void refreshPlaylistView() {
        if (null != playlistView) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio296339));
                ((PlaylistAdapter) playlistView.getAdapter()).setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // This covers a playlist that finishes loading after the service has connected. It
            // autoplays only if the service is stopped, or is paused on another list. Either
            // this method or onServiceConnected clears initialLoad, whichever sees both playlist
            // and service first.
            if (initialLoad && (null != playlist) && (null != audioService)) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Moves the local cursor first. If the adapter has an item at that row and the service exists,
     * it hands the whole playlist to the service and starts it with TRACK_INDEX id. With no
     * service nothing plays, but the cursor still moves.
     */
    private void playTrackAt(final int id) {
        if (null != playlist) {
            playlist.setCurrentIndex(id);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem selectedItem = (null != adapter) ? (AudioItem)adapter.getItem(id) : null;
        if ((selectedItem != null) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", id);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service.
            trackTitleView = null;
            // If the connection was lost, the play intent itself is used to bind again; otherwise
            // the bar is refreshed for the new track.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // copies the playback position of the service's playlist onto the given playlist and hands it to the service
    private void transferPlaybackState(Playlist targetPlaylist) {
        if ((null != audioService) && (null != targetPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.ensureLoaded();
                // No index is copied when the service's list equals the current playlist field. A
                // service list that is not the same playlist as the target returns early and
                // leaves the service untouched. Otherwise the index is the service list's current
                // index when that row holds the item being played; failing that, it is the
                // target's position of that item, found by item and then by uri. Example: the
                // service list sits at 3 but plays item X, which the target holds at 5, so the
                // index is 5.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = targetPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, even when no index
                // moved.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list, so a service that has none receives the
            // target.
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the lookup references at once. On the main thread it then removes the spinner and
     * fills the info fields. A real result places the song title two line separators below the
     * item title and builds the status block. No result keeps only the item title. Artist, album
     * and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with TrackInfo2.empty(), so only that instance counts
                    // as no data.
                    if ((result != null) && (result != TrackInfo2.empty())) {
                        String lineb = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineb + lineb + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // status 0 reads as offline and any other value as online. The listener
                        // counts and the bitrate each get their own line.
                        sb.append((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(lineb);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(lineb);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineb);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineb);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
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
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Examples: title "Song", artist "A", album "B" gives "Song (A, B)". The uri is appended when
     * the item shows it, and a row with no title uses only its uri. A non-empty result is wrapped
     * in the listening_to string; with no title and no uri the result is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String retval = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if ((null != title) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (null != artist) && (artist.length() > 0);
                boolean hasAlbum = (null != album) && (album.length() > 0);
                boolean hasYear = (null != year) && (year.length() > 0);
                // Examples: title "Song" with only year "1999" gives "Song (1999)", and with
                // artist "A" and year "1999" it gives "Song (A, 1999)". With no artist, album or
                // year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (audioItem.showsUri()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    if (title.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(audioItem.uri);
                    title = sb.toString();
                }
                retval = title;
            } else {
                String url = audioItem.uri;
                if ((null != url) && (url.length() > 0)) {
                    retval = audioItem.uri;
                }
            }
        }
        // An empty result stays empty, so callers can substitute their own fallback.
        return (retval.length() > 0) ? getString(R.string.listening_to, retval) : "";
    }

    /**
     * Gates the reactions to player broadcasts, the enabling of the seek bar, and whether prev and
     * next go to the service. It needs both references and lets Playlist.isSamePlaylist decide.
     */
    private boolean isPlaylistPlaying() {
        return (null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The intent carries only the file name. The playlist itself is placed in the manager's static
     * slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.SAVE", null, this, Audio296339_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296339_playlist.json");
        Audio296339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, modes and owner class. The
     * four resource array ids let the manager build the tracks, and the manager is asked to save
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296339_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio296339/playlist_778367_495624_296339";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio296339_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296339_track_files);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296339_track_titles);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296339_track_descriptions);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296339_track_types);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296339_playlist.json");
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * maxAge is in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.LOAD", null, this, Audio296339_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296339_playlist.json");
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Records the pending request, then checks the storage write permission. If it is granted, the
     * sound is set for the row and the pending values are cleared. If not, either a rationale
     * dialog whose OK asks the system, or a direct system request, follows. The answer arrives in
     * onRequestPermissionsResult with the sound kind as its request code.
     */
    private void setSoundWithPermission(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode because the dialog outlives this call;
                                // the field holds requestCode unless something has reset it.
                                ActivityCompat.requestPermissions(Audio296339.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_SETTINGS_RINGTONE:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SETTINGS_NOTIFICATION:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SETTINGS_ALARM:
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * ringtoneType is the row index, checked with isValidIndex, and type is the RingtoneManager
     * constant. This needs mounted external storage, and refuses live streams and, on devices
     * without telephony, ringtones. Otherwise it passes the item, the folder and the type to
     * SetRingtoneService.
     */
    private void setSystemSound(int ringtoneType, int type) {
        String state = Environment.getExternalStorageState();
        boolean mExternalAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (mExternalAvailable) {
            Playlist targetPlaylist = playlist;
            if (null != targetPlaylist) {
                AudioItem selectedItem = (targetPlaylist.isValidIndex(ringtoneType)) ? targetPlaylist.getItem(ringtoneType) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", targetPlaylist.folder);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at its cache
     * path exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (null != audioCacheService) && (null != uri) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * "Audio" in lower case is "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this list;
     * in every other case the play button shows. Example: while another screen's list plays, play
     * stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPauseEnabled = isPlaying && isPlaylistPlaying();
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playPauseEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playPauseEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Applies the mode to the local list, shuffling it when shuffle turns on. It also applies the
     * mode to the service's list, which is shuffled only when its order differs from the local
     * list. The mode is stored under PLAYLIST_MODE for getShuffleMode, and a null or empty message
     * shows no toast.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((null == playlist) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the full icon colour. Off, and any other
     * value, resets the drawable and uses the dimmer tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setter rather than through
     * its playlist. It is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final RepeatMode repeatMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS both end with iconColor
     * as the filter, while OFF and unknown values use tintColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, and valueOf throws if a stored name is not a
     * RepeatMode constant. The fallback to the playlist, then the service, then OFF runs only if
     * getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (null != prefs) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
        if (null != prefs) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces its text instead of queueing
     * new toasts.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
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
     * OK opens the system screen for this package's write-settings permission, and the answer
     * comes to onActivityResult. Cancel, any other button, or dismissing the dialog drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Before API 23 (M) there is no runtime grant for this, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the first grant result is checked, and the row index comes from pendingRingtoneType.
     * The pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Runs one CacheSyncTask, after any still running.
     */
    void startCacheSync() {
        if (cacheSyncTask != null) {
            // cancel(true) asks the old task to stop. Its loops check isCancelled on every row,
            // and a cancelled task does not run onPostExecute.
            cacheSyncTask.cancel(true);
        }

        // The activity is set before execute, so that doInBackground can read its playlist and
        // services.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache entries with the disk and with the player on a background thread,
     * reading the activity's fields directly. Example: the service streams row 1 of this list. Row
     * 1 becomes STREAMING, a row 2 left as PLAYING becomes STOPPED, and a row marked available
     * whose file is gone becomes unavailable.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio296339 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean itemsChanged = false;
            final Playlist targetPlaylist = activity.playlist;
            final AudioService service = activity.audioService;
            if ((null != targetPlaylist) && (null != activity.audioCacheService)) {
                // With useCache false, every available entry becomes unavailable, because the
                // check requires both the setting and the file.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (null != service) {
                    boolean playingThisList = targetPlaylist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another list, each row is compared against
                    // AudioItem.empty(), and playingThisList being false also skips the status
                    // updates further down.
                    AudioItem currentItem = playingThisList ? service.getCurrentItem() : AudioItem.empty();
                    int count = targetPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = targetPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean trackMatches = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.available && !(useCache && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setAvailable(uri, false);
                                itemsChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED rows that are cacheable and not live
                            // start downloading. Otherwise a PLAYING or STREAMING mark on any row
                            // other than this list's current track is reset to STOPPED.
                            if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri, false, false);
                                }
                            } else {
                                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && !(playingThisList && trackMatches)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; a stopped service leaves it as it is.
                        if (playingThisList) {
                            if (trackMatches) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability check runs.
                    int count = targetPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = targetPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.available && !(useCache && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setAvailable(uri, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed into the result of the raw AsyncTask.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean itemsChanged = (Boolean)result;
            // The rows redraw only when an entry changed and the task was not cancelled.
            if (!isCancelled() && itemsChanged && (null != activity.playlistView)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

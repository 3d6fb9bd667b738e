package com.pelverel.lagubaliunited;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's selection and menu listener interfaces, so PlaylistAdapter calls
 * onTrackSelected and onCreateTrackMenu on this activity, and the music control buttons share
 * onClick.
 */
public class Audio296336 extends AndromoActivity
    implements
        View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getSourceId only while it is
     * still -1, and the share actions pass it to AppUtils.getAppName for their fallback text.
     */
    int appId = -1;

    /**
     * Last text written by setTrackTitle, saved under "StatusText" and restored in onCreate. The
     * stopped and now-playing branches compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch color is not -1; it also paints
     * the music controls background.
     */
    private int toolbarColor;

    // Remember pending ringtone/notification sound setting request until permission is granted or denied
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index (the trackSelected argument), not a
     * RingtoneManager type. -1 in either pending field means nothing is pending, and both are
     * reset to -1 whenever a dialog is declined or a permission result arrives.
     */
    private int pendingSoundType = -1;

    /**
     * Null until audioConnection connects; every use is null-checked, because clicks and
     * broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Holds the boolean returned by bindService, so onStop unbinds only a connection that was
     * actually requested.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheConnection cacheLoadTask;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null, so a repeated onStart cannot
     * register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The playlist this screen shows. It is replaced by the manager's loaded or expanded playlist,
     * or by the service's own copy when that copy is the same playlist, so it may be shared with
     * AudioService.
     */
    private Playlist playlist;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reused for every showToast call, so a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Both tints start as the same translucent white and are recomputed by applyThemeColors. The
     * indicators use activeTint when their mode is on and inactiveTint when it is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * True only on a fresh launch (no saved state). It is consumed once, by refreshPlaylistAdapter
     * or by audioConnection, whichever first sees both a playlist and the service, to auto-start
     * track 0.
     */
    private boolean needsInitialRefresh;
    /**
     * Set just before a configuration-change teardown and reset in onPause.
     */
    private boolean retainingForConfigChange;

    /**
     * Set when showRefreshButton runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner later. It is saved in the bundle so a rotation during an expand keeps the
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * serviceBinding marks a bindService call that has not connected yet, and serviceBound marks a
     * live connection. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These switches gate the context menu entries and the share option; each starts true and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private static boolean autoStartEnabled = true;

    /**
     * Flipped on every blink tick to alternate the current-time text between visible and invisible
     * while paused.
     */
    private boolean blinkOn = false;

    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityMenuHelper parentNavigator = new AndromoActivity.ActivityMenuHelper();
    /**
     * Created when the activity is constructed, so it posts to the main thread; the track info
     * dialogs are shown through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Root of the track info dialog's content, inflated in onCreateDialog; onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * These track info values outlive the dialog: they are saved and restored with the instance
     * state, and onPrepareDialog copies them into trackInfoView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is saved as a parcelable, so a lookup cut off by
     * rotation restarts when dialog 3 is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is showing; set when dialog 2 is shown and cleared by its
     * OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * The running info lookup; it is cancelled when the activity is destroyed or the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read from other threads. isNewBadHtml compares a live stream's
     * URI with this value to decide whether an HTML lookup is needed.
     */
    volatile String lastBadHtml;
   
    /**
     * True when Playlist.isExpandable reports the resource arrays need the manager, false when
     * onCreate builds the playlist inline. It also controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;

    // -- START: Activity Initialization --------------------------------------

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout, which must contain the recycler, the seekbar
        // and the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and calls setContentView, so every findViewById below sees the
        // inflated audio_main layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296336_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // replacement id.
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();

            if (control == null) {
                // hide the controls if they could not be inflated
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so the lookup runs only when they are still null;
        // updatePlayPauseButtons uses the same lazy pattern.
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // The shuffle and repeat indicators are clickable toggles handled in onClick, not just
        // status icons.
        ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setOnClickListener(this);
        }

        ImageButton repeat_indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setOnClickListener(this);
        }

        // The recycler is required: it is dereferenced with no null check here and in several
        // other methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is resolved once per instance, before any share action can need it.
        if (appId == -1) {
            appId = AppUtils.getSourceId(this);
        }

        boolean showTrackInfo = false;
        // Restores state saved by onSaveInstanceState; each key here must match the key used
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = showingTrackInfo;
            // A saved pending item means an info lookup was running, so it is treated like an open
            // info dialog when choosing the playlist load age below.
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Writes the saved title back to the view straight away, so it does not flash empty
            // until the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-play track 0; recreations after rotation leave playback
        // alone.
        needsInitialRefresh = (savedInstanceState == null);

        // The manager is idle here, so this activity decides how the playlist is obtained.
        if (!Audio296336_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296336_track_types,
                                                        R.array.Audio296336_track_files);

            // Expandable playlists come from the manager. LOAD reads the saved JSON if it is not
            // older than the given age; if the manager answers PLAYLIST_NOT_LOADED, the receiver
            // calls expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                long delayMilliseconds = 0;

                // With no info dialog involved, a saved playlist up to 1000*60*60*24 = 86,400,000
                // ms (one day) old is accepted. With the dialog involved the age stays 0.
                if (!(showingTrackInfo || showTrackInfo)) {
                    delayMilliseconds = 1000 * 60 * 60 * 24; // 24 hours
                }

                loadPlaylistIfStale(delayMilliseconds);
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio296336/playlist_778367_495624_296336";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                        R.array.Audio296336_track_files,
                                        R.array.Audio296336_track_titles,
                                        R.array.Audio296336_track_descriptions,
                                        R.array.Audio296336_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModePreference();
                resourceExpander.repeatMode = getRepeatModePreference();
                resourceExpander.ownerClassName = getClass().getName();
                // The modes are fixed at build time; later toggles change them through
                // setShuffleMode and setRepeatMode.
                playlist = resourceExpander.build();

                // Attaches the playlist to the adapter, restores the scroll position and, on a
                // fresh launch with the service already bound, may start track 0.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist later. Only a fresh
            // launch recomputes the flags here; a restored launch keeps the saved values.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio296336_track_types,
                                                            R.array.Audio296336_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Expanding is the longer operation, so the refresh spinner is shown (or deferred
            // until the menu exists).
            if (Audio296336_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show advertisement
        LinearLayout advertisementLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; AdManager handles loading it.
        AdManager.loadBanner(this, advertisementLayout);

        // Get current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stays -1 when no default display is available.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active tint from the toolbar theme rather than
        // from a palette swatch.
        applyThemeColors(-1);
    }

    // -- END: Activity Initialization ----------------------------------------
    // -- START: Activity State Transition Handling ---------------------------

    /** Called when the activity is about to become visible. */
    @Override
    protected void onStart() {
        // Binds both services and registers all receivers every time the screen becomes visible,
        // pairing with the releases in onStop.
        super.onStart();

        // streamType is refreshed from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to local service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so that a playTrack call before the
            // connection completes does not bind a second time.
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent service = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // If bindService returns false, cacheBound stays false and the next onStart tries
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // The cache receiver takes five AudioCache actions; AudioCacheServiceReceiver treats
            // all of them as a reason to redraw, and LOADED also starts a sync.
            final IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        if (audioReceiver == null) {
            // Playback state, position, now-playing text, track change and error broadcasts from
            // the audio service all land in AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // Listen for changed playback state and metadata
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist manager's results (loaded, not loaded, saved, expanded, error) are
            // handled by PlaylistManagerReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this only disables the seek bar; audioConnection calls
        // updateSeekBar again once the service exists.
        updateSeekBar();
    }

    /** Called when the activity is about to be removed from memory */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the lookup stops its result from later posting a dialog to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // Drops the service reference; the connection itself was already released in onStop.
        audioService = null;
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist when leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio296336_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind that is still pending, because bindService was already called with
        // this connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart can register a fresh one.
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

        // The cached title and seek bar views are dropped so the next use looks them up again; the
        // progressUpdater loop also stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner and the deferred flag, since the menu may be rebuilt before the next
        // result arrives.
        hideRefreshButton();
    }


    /** Called when the activity is being paused */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list scroll position and track state on every pause lets
        // refreshPlaylistAdapter restore the scroll position later.
        savePlaybackPosition();

        // Pairs with onRetainCustomNonConfigurationInstance, which sets it true only during a
        // configuration change.
        retainingForConfigChange = false;
    }

    /** Called when the activity is revisited. */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed on return; inline playlists come from
        // resources and cannot go stale.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio296336_PlaylistManager.readStatus(this);

            // EXPANDED starts a new expansion; SAVED reloads the file if it is no older than one
            // day. Other statuses do nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                final long PLAYLIST_TTL = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylistIfStale(PLAYLIST_TTL);
            }
        }
    }

    /** Called when the activity has become visible. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Called before the activity is destroyed for a configuration change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change; the base class result is passed through
        // unchanged.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called before the activity is destroyed (includes orientation change). */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys written here are read back in onCreate; the pending item is written only when
        // present.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its scrollview
        // exists; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View tv = trackInfoView.findViewById(R.id.scrollview);
            if (tv != null) {
                int y = tv.getScrollY();

                trackInfoScrollY = y;
                bundle.putInt("TrackInfoScrollY", y);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    // -- END: Activity State Transition Handling -----------------------------
    // -- START: Menu --------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu from audio_list_options_menu and then trims it according to the
        // feature flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, sharing is always shown as a toolbar action with the share icon; otherwise
        // the item is removed.
        if (shareOptionEnabled) {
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

        // The refresh item is remembered only when needed; showRefreshButton and hideRefreshButton
        // treat a null refreshMenuItem as having no menu yet.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts the spinner requested by an expand that began before the menu existed.
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload for its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle preference each time the menu
        // opens; any mode other than SEQUENTIAL checks "on".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();
                int currentId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                MenuItem currentItem = shuffleMenu.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                // Starts with the off entry, so a mode with no case below still leaves a valid id
                // to check.
                int currentId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    currentId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    currentId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    currentId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem currentItem = repeatMenu.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Sets handled for the toolbar actions this screen consumes; anything left unhandled goes
        // to the base class.
        switch (item.getItemId()) {
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
            {
                // Repeat changes are consumed only when a playlist exists; without one the item
                // goes to the base class.
                if (playlist != null) {
                    String toastMessage = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);

                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    String toastMessage = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);

                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    String toastMessage = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);

                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on:
            {
                String toastMessage = null;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);

                handled = false;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                String toastMessage = null;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);

                handled = false;
            }
            break;
            // Sends the stop action to the service by intent instead of calling it directly; with
            // no service the item is still consumed.
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is stored first, so it can be restored when the expanded
                // playlist reaches the adapter.
                savePlaybackPosition();

                // Re-expands from the resource arrays and starts the spinner; PLAYLIST_EXPANDED
                // later hides it.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.share:
            {
                // Builds the share text. With the service holding a track titled "Song", the text
                // is listening_to("Song"), followed by a space and the URI when the item shows its
                // URI.
                String subjectText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // An empty title, or one equal to the no_track string, adds no "listening to"
                    // part, so only the URI (if shown) goes into the text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subjectText = getString(R.string.listening_to, title);
                    }

                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.showsUri()) {
                        if (subjectText.length() > 0) {
                            subjectText += " ";
                        }
                        subjectText += playingTrack.uri;
                    }                        
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Show currently selected track instead
                    AudioItem selectedTrack = playlist.getCurrentItem();
                    subjectText = describeTrack(selectedTrack);
                }

                // When nothing could be described, the text names the app instead.
                if (subjectText.length() == 0) {
                    subjectText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
                startActivity(shareIntent);

                handled = true;
            }
            break;
        }

        // Only unhandled items reach the base class, which covers its own menu entries.
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    // -- END: Menu ----------------------------------------------------------
    // -- START: Audio-Specific Code -----------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category label reported to the base class for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource also serves as the analytics title.
        return getString(R.string.Audio296336_activity_title);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code for the system write-settings screen, chosen apart from the permission request
     * codes 1 to 3 so onActivityResult can tell them apart.
     */
    private static final int CHANGE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Returns a fixed true; callers run it for its place in the update sequence.
     */
    private static boolean updatePlayingStatus() {
        return true;
    }

    /**
     * Returns a fixed false.
     */
    private static boolean updateBufferingStatus() {
        return false;
    }

    /**
     * Returns a fixed true.
     */
    private static boolean updateMetadataStatus() {
        return true;
    }

    /**
     * Returns a fixed false, so setAutoPlay(updateCacheStatus()) in audioConnection always passes
     * false.
     */
    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Applies playback broadcasts from AudioService to the controls, but only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped, so this screen's controls do
            // not show foreign playback.
            if (!isPlaylistPlaying()) {
                // Playlist is not the one in the service
            } else if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs an exact PlaybackState name: a missing extra gives null and an
                // unknown name throws, either way ending the receiver with an exception.
                String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing counts as playing for the buttons, so pause appears at once; the blink
                // stops and the position resets to zero.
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

                    setCurrentTimeText("0:00");

                    break;
                case Stopped:
                    // The seek bar is looked up again here, since onStop may have cleared the
                    // cached reference.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // A stopped player blanks the title unless it already shows the no_track text,
                    // so that text stays visible.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                case Playing:
                    // Playing refreshes the seek bar, which re-reads the duration and position and
                    // restarts the one-second progressUpdater loop.
                    updatePlayingStatus();
                    updateSeekBar();

                    updatePlayPauseButtons(true);

                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    // Paused shows the play button and starts blinking the current time until
                    // another state stops it.
                    updatePlayPauseButtons(false);

                    if (blinkController != null) {
                        blinkController.start();
                    }

                    break;
                }

                // Rows are redrawn after every state change so per-track play state shown by the
                // adapter stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra updates both the bar and the time text. Without a seek bar
                // the value is not used.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    updateBufferingStatus();
                }
            } else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateMetadataStatus();
                String metadata = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A stopped service blanks
                // any other current title, matching the Stopped branch.
                if (metadata == null || 0 == metadata.length()) {
                    metadata = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        metadata = "";
                    }
                }

                setTrackTitle(metadata);

            } else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
                // Get error text if present
                String errorText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                // Error text replaces the title only when the broadcast carries one.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives ringtone-service outcomes; neither the success nor the error branch changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: installs loaded or expanded playlists, expands when
     * nothing was loaded, and stops the spinner on expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service exists and
                // either has no playlist or holds one that isSamePlaylist matches with the current
                // one, so another screen's playlist is not overwritten.
                boolean canUpdateService = !((audioService == null)
                                            || (audioService.getPlaylist() != null
                                                && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Stored preferences win over whatever modes were saved inside the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                // The manager hands the playlist over through a static slot; a null result leaves
                // the current playlist untouched.
                Playlist loadedPlaylist = Audio296336_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist carries the service's selected track and playback state into
                    // the new playlist before it is shown.
                    adoptPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModePreference());
                    updateRepeatIndicator(getRepeatModePreference());

                    // The loaded playlist is saved again straight away, with the stored modes
                    // applied to it.
                    savePlaylist();

                    if (canUpdateService) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 after every hand-off to the service, here and
                        // in adoptPlaylist, playTrack and onClick.
                        audioService.startIndex = 0;
                    }

                    updatePlayingStatus();
                    updateSeekBar();
                    updateBufferingStatus();

                    if (audioService != null) {
                        // A paused service playing this playlist resumes the blink, since the
                        // playlist swap happened without a new state broadcast.
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }

                    updateCacheStatus();
                }
            } else if ("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Now we can expand the playlist
                expandPlaylist();

            } else if ("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as PLAYLIST_LOADED, except for the explicit save, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean canUpdateService = !((audioService == null)
                                            || (audioService.getPlaylist() != null
                                                && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = getShuffleModePreference();

                Playlist loadedPlaylist = Audio296336_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModePreference());
                    updateRepeatIndicator(getRepeatModePreference());

                    if (canUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateCacheStatus();
                }

                // The spinner is hidden even when no playlist came back, so it cannot stay on
                // forever.
                hideRefreshButton();

            } else if ("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved

            } else if ("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the activity field, so the title text is not
                // changed here. valueOf throws if the status name is unknown.
                String statusText = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                    // Only an expand failure needs UI work: stopping the spinner that
                    // expandPlaylist started.
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the rows; LOADED also starts a cache sync, and an AUTOPLAY
     * broadcast plays the matching track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Once the cache has loaded, each track's cache state is reconciled with the player
            // and the files on disk.
            if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }

            // "Download and play": the download's AUTOPLAY echo plays the track.
            if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
                // The broadcast's FROM_URI is matched against this playlist; a URI not in the
                // playlist gives -1 and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }

            // Redraws even when only another track's cache state changed, because the adapter
            // reads state from the cache for every row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateCacheStatus();
        }
    }

    /**
     * Runs one CacheSyncTask, after any still running.
     */
    void startCacheSync() {
        // cancel(true) only requests a stop: the old task's loop checks isCancelled and exits, and
        // AsyncTask routes it to the empty onCancelled instead of onPostExecute, so its result
        // never reaches the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, since doInBackground reads its
        // fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist's items in line with the service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync; the task reads the playlist, cache service and audio service
         * through it.
         */
        Audio296336 activity;

        /**
         * Runs off the UI thread. The three service and playlist references are copied into locals
         * once, so a field changing mid-loop does not mix two playlists.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            final Playlist trackList = activity.playlist;
            final AudioCacheService cache = activity.cacheService;
            final AudioService player = activity.audioService;
            if (trackList != null && cache != null) {
                // With verification on, an available entry stays available only if its file
                // exists. With it off, the condition clears every available entry: available &&
                // !(false && ...) is true.
                boolean verifyFiles = CachePreferences.isCacheEnabled();
                // When auto-download is enabled, entries left QUEUED are downloaded again, except
                // non-cacheable items and live streams.
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (player != null) {
                    boolean isCurrentPlaylist = trackList.isSamePlaylist(player.getPlaylist());
                    // When the service is playing another playlist, items are compared with an
                    // empty item, so this playlist's PLAYING or STREAMING entries fall to STOPPED
                    // below.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = trackList.size();
                    changed = false;
                    // The loop stops early once cancelled, which is what makes startCacheSync's
                    // cancel take effect.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = trackList.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.available && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                    cache.setAvailable(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                                        cache.startDownload(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused; other states leave the entry as
                            // it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the availability check runs; play states are left
                    // untouched.
                    int count = trackList.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = trackList.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cache.hasItem(uri) && cache.getItem(uri).available
                                    && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                cache.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // Returns whether any entry changed, so onPostExecute redraws only when needed.
            return new Boolean(changed);
        }

        /**
         * Empty on purpose: a cancelled sync must not touch the list.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skips the redraw when cancelled, when nothing changed, or when the recycler is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // -- END: Audio-Specific Code -------------------------------------------
    // -- START: Menu and Main View Helpers -------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False lets the base class decide the window color itself.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is required: setToolbarTitle and the refresh action view depend on it.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
        // -1 means the swatch had no toolbar color, so the current background is kept; the
        // secondary color is still applied below.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    // -- START: Menu Actions -------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the "material" scheme via the shared static helper.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // This screen is a list, not a detail screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // -- END: Menu Actions ---------------------------------------------------

    @Override
    public void onBackPressed() {
        // No extra work on back; the base class handles navigation.
        super.onBackPressed();
    }

    /**
     * Computes both tints and paints every control. A swatch color replaces activeTint directly;
     * -1 re-reads it from the toolbar theme and keeps the old value if the theme attribute is 0.
     */
    private void applyThemeColors(int swatchSecondaryColor) {
        // Reset theme-specific tints
        if (swatchSecondaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Active tint is taken from the toolbar theme
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = swatchSecondaryColor;
        }

        // inactiveTint starts equal to activeTint and is dimmed from it only when a toolbar theme
        // exists.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        // Play, pause, title, time and navigation controls take the active tint.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        ImageView shuffle_indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat_indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    // -- END: Menu and Main View Helpers -------------------------------------
    // -- START: Handle System Events Dependent on Android Version ------------

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission, so writing is always allowed;
        // from M on, Settings.System.canWrite decides.
        boolean retval = true;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (!Settings.System.canWrite(this))) {
            retval = false;
        }

        return retval;
    }

    // -- END: Handle System Events Dependent on Android Version --------------
    // -- START: Helpers ------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
        // anything else reset the drawable and use the inactive tint.
        ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and OFF share the repeat drawable and differ only in tint; ONE_TRACK swaps in
        // the repeat-one drawable.
        ImageView repeat_button = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist and to the stored
     * preference, then updates the indicator and shows any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles immediately; switching to SEQUENTIAL only sets
                // the mode field here.
                playlist.shuffle();
            }
        }

        Playlist playlistInService = audioService != null
                                    ? audioService.getPlaylist()
                                    : null;
        if (playlistInService != null) {
            playlistInService.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a service copy that already matches
                // the freshly shuffled local one is not shuffled a second time.
                if (playlist == null || !playlistInService.hasSameOrder(playlist)) {
                    playlistInService.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // This file and key are what getShuffleModePreference reads. commit writes synchronously,
        // so the value is on disk before the menu reads it again.
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }

        // A null or empty message shows no toast, which is why the menu paths pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, stores it under "REPEAT_MODE"
     * and updates the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this one; most
     * playback UI updates depend on this check.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String uri) {
        // False for an unbound cache or an empty or null URI; otherwise checks that the file
        // exists at the cache service's path for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Stores list scroll and playback details in the activity's own preferences, which
     * refreshPlaylistAdapter reads back.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 (no fully visible row, as with an empty list) is stored as 0 so the restored scroll
        // is always a valid start.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                // Player state and current index are stored only when a playlist exists; the
                // scroll index is stored regardless.
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
        } else {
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
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when the key is absent. valueOf
     * throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleModePreference() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only when the preferences object is null, since valueOf never returns null; the
        // playlist's mode is used first, then the service's, then SEQUENTIAL.
        if (shuffleMode == null) {
            shuffleMode = playlist != null
                ? playlist.shuffleMode
                : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * Same pattern as the shuffle preference, with key "REPEAT_MODE" and default OFF.
     */
    private Playlist.RepeatMode getRepeatModePreference() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            repeatMode = playlist != null
                ? playlist.repeatMode
                : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and then
     * save it to the JSON file, and shows the spinner until PLAYLIST_EXPANDED or an ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Audio296336_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio296336/playlist_778367_495624_296336";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModePreference();
        expander.repeatMode = getRepeatModePreference();
        expander.ownerClassName = getClass().getName();
        // The manager's static slot gets a playlist carrying this screen's id, stored modes and
        // owner class before the service starts, so the manager sees these settings when it
        // expands.
        Audio296336_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296336_track_files);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296336_track_titles);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296336_track_descriptions);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296336_track_types);

        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296336_playlist.json");
        // Saving is requested with the expansion, which is why the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll position and handles
     * the one-time auto-start on a fresh launch.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its listeners and hands it
            // the cache service (possibly still null; cacheConnection sets it later). Later calls
            // only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296336));
            ((PlaylistAdapter)recyclerView.getAdapter()).setCache(cacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackPosition, or to row 0 when nothing was
            // saved.
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (needsInitialRefresh && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // A stopped service, or one paused on a different playlist, starts track 0; a service
            // already playing, or paused on this playlist, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }

            // Cleared only after the service was seen, so the audioConnection path can still
            // auto-start when the service binds later.
            needsInitialRefresh = false;
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * so the manager saves this exact object to Audio296336_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.SAVE", null,
                                    this, Audio296336_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296336_playlist.json");
        Audio296336_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON only if it is no older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long delayInMilliseconds) {
        final String filename = "Audio296336_playlist.json";

        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.LOAD", null,
                                    this, Audio296336_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", delayInMilliseconds);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track and playback state; when the service holds an unrelated playlist it returns without
     * handing anything over.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Called when the playlist is loaded or expanded by the Playlist Manager
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureLoaded();

                // When the service's playlist differs from this.playlist and is not the same
                // playlist as the new one, the service is playing something else and the method
                // returns early.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int selectedIndex = oldPlaylist.getCurrentIndex();

                    // The old index is kept only when it still points at the service's current
                    // item. Otherwise that item is searched in the new playlist by item and then
                    // by URI; a missing item gives -1.
                    if (selectedIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            selectedIndex = newPlaylist.indexOf(selectedItem);
                            if (selectedIndex == -1) {
                                // Fall back to matching by URI
                                selectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    // Make sure the correct track is selected in the new playlist
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // Copying the state lets the adapter show play or pause for the right row at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when playback is on and the service plays this playlist;
        // in all other cases play is shown. The two buttons are never both visible.
        boolean showPauseButton = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null string is never new. With lastBadHtml null, any non-null string counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows the spinner as the refresh action view; with no menu yet it only sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            // Deferred until the options menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the menu exists and always clears the deferred request, so a later
     * menu build does not restart it.
     */
    void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Builds the "listening to" text. For example, title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)", and title "Song" with only album "B" gives "Song (B)". A web link
     * appends a space and its uri. With no title the uri is used alone, and with neither the
     * result is empty.
     */
    private String describeTrack(AudioItem trackItem) {
        // Returns the empty string for a null item and for an item with neither title nor URI;
        // callers then fall back to app-name text.
        String trackText = "";

        if (trackItem != null
                && trackItem.title != null
                && trackItem.title.length() > 0) {

            String artistName = trackItem.artist;
            String albumName = trackItem.album;
            String yearText = trackItem.year;

            boolean hasArtistName = (artistName != null && artistName.length() > 0);
            boolean hasAlbumName = (albumName != null && albumName.length() > 0);
            boolean hasYearText = (yearText != null && yearText.length() > 0);

            trackText = trackItem.title;
            if (hasArtistName || hasAlbumName || hasYearText) {
                trackText += " (";

                if (hasArtistName) {
                    trackText += artistName;
                    if (hasAlbumName) {
                        trackText += ", " + albumName;
                    }
                    if (hasYearText) {
                        trackText += ", " + yearText;
                    }
                } else if (hasAlbumName) {
                    trackText += albumName;
                    if (hasYearText) {
                        trackText += ", " + yearText;
                    }
                } else if (hasYearText) {
                    trackText += yearText;
                }

                trackText += ")";
            }

            if (trackItem.showsUri()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }

                trackText += trackItem.uri;
            }         
        } else if (trackItem != null
                    && trackItem.uri != null
                    && trackItem.uri.length() > 0) {
            trackText = trackItem.uri;
        }

        // The assembled text is wrapped in the listening_to string only when something was found.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    private void showPermissionDialog(String message,
                                        DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        Dialog dlg = builder.create();
        dlg.show();
    }

    private void setTrackTitle(String s) {
        // The text is remembered even when the view is missing, so it is saved with the instance
        // state and restored on recreation.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Syncs the seek bar with the service. It is disabled unless the service plays this playlist;
     * otherwise max, progress and times are read from the service and the one-second updater is
     * scheduled while playing.
     */
    void updateSeekBar() {
        // Looked up on every call instead of trusting the cached field, since onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A missing title view (after onStop or playTrack) means the title is filled
                    // from the service again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration is read again for the total-time text, and -1 becomes "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater only while playing; progressUpdater
                        // keeps rescheduling itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is the one playing; programmatic setProgress calls pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {   
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {               
                        if (fromUser && audioService != null) {
                            int seekPosition = progress;

                            if (isPlaylistPlaying()) {
                                audioService.seekTo(seekPosition);
                            }

                            // The time label follows the drag even when the service is on another
                            // playlist, although no seek happens then.
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The current-time view is looked up lazily and cached, and the blink and the Stopped
        // branch read the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and the service exists,
     * hands the playlist to the service and starts that track by intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing is sent to the service for a missing adapter, an empty row or an unbound
        // service; only the local selection changes.
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // setAutoPlay(false) is set before the play intent, so the explicit TRACK_INDEX
            // chooses what plays.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar refill the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not yet connected, the play intent is also used to bind; the
            // connection callback later refreshes the UI. Otherwise the seek bar is refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream
     * and, for ringtones, a cellular radio, then asks SetRingtoneService to apply the track with
     * the playlist folder and type.
     */
    private void setTrackAtIndex(int menuItemIndex, int type) {
        String path = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(path)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            } else {
                // An out-of-range index gives null and the could-not-get-item toast instead of an
                // exception.
                AudioItem selectedItem = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
    }

    private boolean hasCellularRadio() {
        // Defaults to true, so a missing TelephonyManager is treated as having a radio; only
        // PHONE_TYPE_NONE means none.
        boolean hasRadio = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = false;
        }

        return hasRadio;
    }

    private String getSoundTypeName(int soundType) {
        String typeName = "";

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen; the
     * answer comes back in onActivityResult with CHANGE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackSelected) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackSelected;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens
                        // directly on its toggle.
                        intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
                        startActivityForResult(intent, CHANGE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining (or any button other than OK) drops the pending request, so a
                        // later onActivityResult does nothing.
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Permission is re-checked on return instead of trusting resultCode, since the settings
        // screen returns no useful result. When granted, the remembered request continues at the
        // storage-permission step.
        if (requestCode == CHANGE_SETTINGS_REQUEST_CODE) {
            if (!canWriteSettings()) {
                // Permission was not granted
                pendingRequestCode = -1;
                pendingSoundType = -1;
            } else {
                // Permission was granted
                if (pendingRequestCode != -1
                        && pendingSoundType != -1) {
                    // Resume previous action
                    setTrackWithPermission(pendingRequestCode, pendingSoundType);
                }
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context menu
     * group ids. Storage permission is checked first, and the action runs at once only when it is
     * already granted.
     */
    private void setTrackWithPermission(int requestCode, int trackSelected) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackSelected;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission again
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio296336.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // requestCode will be checked in onRequestPermissionsResult
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With permission present, each code maps to its RingtoneManager type; unknown
                // codes do nothing. The pending state is cleared either way.
                case 1:
                    setTrackAtIndex(trackSelected, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAtIndex(trackSelected, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAtIndex(trackSelected, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        // On a grant, codes 1 to 3 apply the remembered track index (held in pendingSoundType) as
        // the matching sound type. A denial or an empty result array does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAtIndex(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAtIndex(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAtIndex(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes go to the base class.
            default:
            {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        // The pending state is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    // -- END: Helpers --------------------------------------------------------
    // -- START: Audio Activity Event Handlers --------------------------------

    @Override
    public void onClick(View view) {
        // Routes the music control clicks. Play, pause and stop go to the service by intent;
        // previous and next go to the service only while it plays this playlist and otherwise just
        // move the local selection.
        if (view == null) {
            // Nothing to do
        } else {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always makes this playlist the service's playlist first, so pressing
                    // play can take over from another screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the locally selected index, or 0 when there is no playlist;
                    // PLAYER_TYPE 0 matches the bind intent.
                    intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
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
                if (isPlaylistPlaying()) {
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
                Playlist.ShuffleMode newMode;
                String toastMessage;

                // Toggles between the two modes based on the stored preference, not the playlist
                // field, and shows the matching on or off toast.
                if (getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, toastMessage);
            } else if (id == R.id.indicator_repeat) {
                String toastMessage;

                Playlist.RepeatMode newMode;
                Playlist.RepeatMode currentMode = getRepeatModePreference();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two taps
                // from OFF give ALL_TRACKS. An unhandled mode returns without changes.
                switch (currentMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;
                default:
                    // not handled
                    return;
                }

                setRepeatMode(newMode, toastMessage);
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackPosition) {
        // Negative positions, such as the adapter reporting no valid row, are ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackPosition) {
        // Builds the per-track menu. The item id carries the track position and the group id picks
        // the action, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem trackItem = playlist.getItem(trackPosition);

            if (trackItem != null) {
                String title = trackItem.title;

                // A track with an item gets its title as the header plus a track info entry (group
                // 6); a null item gets the generic header only.
                contextMenu.setHeaderTitle(title);
                contextMenu.add(6, trackPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a cellular radio, matching the check
            // in setTrackAtIndex.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                contextMenu.add(1, trackPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, trackPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, trackPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, trackPosition, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache entries, for a remote file the cache can download.
            if (trackItem != null && trackItem.isCacheable() && cacheService != null) {
                // current is true only when the service plays this playlist and this row is its
                // current index; only then are pause, resume or stop offered.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);

                // Playing offers pause (16) and stop (17); paused offers resume (15) and stop;
                // anything else offers play (14).
                if (current && audioService.isPlaying()) {
                    contextMenu.add(16, trackPosition, Menu.NONE, R.string.pause);
                    contextMenu.add(17, trackPosition, Menu.NONE, R.string.stop);
                } else if (current && audioService.isPaused()) {
                    contextMenu.add(15, trackPosition, Menu.NONE, R.string.audio_context_menu_resume);
                    contextMenu.add(17, trackPosition, Menu.NONE, R.string.stop);
                } else {
                    contextMenu.add(14, trackPosition, Menu.NONE, R.string.play);
                }

                // Rewind (18) is offered for every cacheable track, whether current or not.
                contextMenu.add(18, trackPosition, Menu.NONE, R.string.audio_context_menu_rewind);

                // A download in progress offers cancel (13), a finished one offers delete (19),
                // and otherwise download-and-play (11) and download (12) are both offered.
                if (cacheService.getStatus(trackItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, trackPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isDownloaded(trackItem.uri)) {
                    contextMenu.add(19, trackPosition, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(11, trackPosition, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, trackPosition, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // Refreshes the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms while the service plays, updating the bar and current time. It stops
        // rescheduling once playback stops or the seek bar is gone, and updateSeekBar starts it
        // again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is written to the bar as is, while the time text shows
                    // "0:00".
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
                } else {
                    updateBufferingStatus();
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Decodes the per-track menu: the item id is the track index and the group id is the
        // action from onCreateTrackMenu. Any group not listed goes to the base class.
        boolean retval = true;

        int selectedTrack = aItem.getItemId();

        // An item id of -1 does not come from the track menu, so the base class handles it.
        if (selectedTrack == -1) {
            retval = super.onContextItemSelected(aItem);

        } else {
            switch (aItem.getGroupId()) {
            // Groups 1 to 3 set ringtone, notification or alarm. With write-settings already
            // allowed they go straight to the storage check; otherwise the settings dialog comes
            // first.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackWithPermission(1, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(1, selectedTrack);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackWithPermission(2, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(2, selectedTrack);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackWithPermission(3, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(3, selectedTrack);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Sharing builds the text with describeTrack, falling back to the app name; a
                    // missing playlist or item shows an error toast and sends nothing.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedTrack);

                        if (trackItem != null) {
                            String subjectText = describeTrack(trackItem);

                            if (subjectText.length() == 0) {
                                subjectText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Track info stores the item and opens progress dialog 3; onPrepareDialog then starts
            // the lookup that ends by showing dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedTrack);

                    if (trackItem != null) {
                        trackItem.source.isLiveStream();

                        // Remember track so we can build the dialog later
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: with the cache bound it calls startDownload with true as the last
            // argument, otherwise it starts the cache service with AUTOPLAY true;
            // AudioCacheServiceReceiver plays the track when an AUTOPLAY broadcast comes back.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedTrack);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download uses the same two paths as download and play, with false in place of
            // true.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedTrack);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this case does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(selectedTrack);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrack, which starts the track at this index.
            case 14:
                playTrack(selectedTrack);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
            {
                playTrack(selectedTrack);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the current track of the playlist the service is playing,
            // and send their action by intent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinding the current track seeks the player to 0 and resets the cached position;
            // for another track only the cached position is reset. The list is redrawn whenever
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedTrack), 0);
                        }

                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(selectedTrack), 0);

                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting uses the bound cache service when available, otherwise a DELETE intent for
            // the same URI.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedTrack);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                retval = super.onContextItemSelected(aItem);
                break;
            }
        }

        return retval;
    }

    /**
     * Called once a lookup finishes. It clears the lookup state right away, then posts to the main
     * thread the steps that close progress dialog 3, fill the fields and show info dialog 2 from
     * the top.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackMeta) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    Audio296336.this.removeDialog(3);

                    Audio296336.this.fillTrackInfo(trackItem, trackMeta);

                    Audio296336.this.trackInfoScrollY = 0;
                    Audio296336.this.showingTrackInfo = true;
                    Audio296336.this.showDialog(2);
                    Audio296336.this.isNewBadHtml(trackItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Fills the dialog fields from the item and optional metadata. With no metadata only the item
     * title is used and the server section is emptied so it hides.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackInfo2 trackMeta) {
        if (trackMeta == null || trackMeta == TrackInfo2.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");

            if (trackMeta.getSongTitle().length() > 0) {
                // Title, two line breaks and the song title; for example "Station" with song
                // "Tune" gives "Station", a blank line, then "Tune". An empty song title leaves
                // the item title alone.
                trackInfoTitle = trackItem.title + nl + nl + trackMeta.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // SHOUTcast server status
            trackInfoShoutcast = (trackMeta.status != 0
                                            ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline)) + nl
                + getString(R.string.metadata_current_listeners, trackMeta.currentListeners, trackMeta.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners, trackMeta.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, trackMeta.maxListeners) + nl
                + getString(R.string.metadata_bitrate, trackMeta.bitrate);
        }

        // Artist, album and year are always cleared here, so their dialog sections are hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    // -- END: Audio Activity Event Handlers ----------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view with an OK button; dialog 3 is the indeterminate
        // progress shown during a lookup. Other ids go to the base class.
        Dialog dialog = null;

        if (id == 2) {
            final LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear the showing flag, so a later rotation does not
                        // reopen the dialog.
                        Audio296336.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio296336.this.showingTrackInfo = false;
                    }
                });

            Dialog trackInfoDlg = builder.create();

            dialog = trackInfoDlg;
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            String message = getString(R.string.getting_track_info);

            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and forgets the pending item, so a
            // late result cannot open the info dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface unused) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2 it copies the stored fields into the view; for dialog 3 it starts the lookup
     * matching the pending item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Update dialog with track information
            if (!showingTrackInfo || trackInfoView == null) {
                // Dialog is not visible
            } else {
                {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, server, description) shows its
                    // heading, divider and text only when its value is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Now update the scroll location
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() { 
                                        @Override
                                        public final void run() { 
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Reads the pending item saved by the menu or restored from the bundle; with none, the
            // progress dialog is simply closed.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    // For a live stream whose URI equals lastBadHtml, the lookup is skipped and an
                    // empty info dialog is shown at once; any other URI gets an HTML lookup.
                    boolean cachedMessage = isNewBadHtml(trackItem.uri);

                    if (!cachedMessage) {
                        showTrackInfo(trackItem, TrackInfo2.empty());

                    } else {
                        // Go get it and then show the dialog
                        pendingTrackItem = trackItem;
                        LookupCallbacks.LookupListener trackInfoEvent = new Audio296336LookupListener(this, trackItem);

                        this.trackInfoTask = new HtmlTrackInfoTask(trackInfoEvent);
                        this.trackInfoTask.execute(new String[] { trackItem.uri });
                    }

                } else {
                    // Go get it and then show the dialog
                    pendingTrackItem = trackItem;
                    // Non-stream tracks get metadata from the file: assets through a file
                    // descriptor, anything else from the URI.
                    final TrackInfoListener trackInfoEvent = new Audio296336TrackInfoListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        this.trackInfoTask = new AssetTrackInfoTask(trackInfoEvent);
                        try {
                            AssetFileDescriptor assetDescriptor;

                            String filePath = trackItem.uri;
                            {
                                // Assets live under the playlist folder when it has one: folder
                                // "music" with URI "a.mp3" opens "music/a.mp3".
                                String parentDirectory = playlist != null ? playlist.folder : null;
                                if (parentDirectory != null && !"".equals(parentDirectory)) {
                                    filePath = parentDirectory + "/" + filePath;
                                }
                            }

                            assetDescriptor = getAssets().openFd(filePath);

                            this.trackInfoTask.execute(new AssetFileDescriptor[] {assetDescriptor});

                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio296336.this.removeDialog(3);
                                        Audio296336.this.fillTrackInfo(trackItem, TrackInfo2.empty());
                                        Audio296336.this.trackInfoScrollY = 0;
                                        Audio296336.this.showingTrackInfo = true;
                                        Audio296336.this.showDialog(2);
                                    }
                                };
                                handler.post(runnable);
                            }

                        }
                    } else {
                        this.trackInfoTask = new RemoteTrackInfoTask(trackInfoEvent);
                        this.trackInfoTask.execute(new String[] { trackItem.uri });
                    }
                }

            } else {
                // Nothing to load, just close the progress dialog
                if (handler != null) {
                    // Posted rather than run directly, so the dialog is not removed while it is
                    // still being prepared.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public final void run() {
                            Audio296336.this.removeDialog(3);
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
    }

    // -- START: Audio Service Binding Methods ---------------------------

    private ImageButton playButton;
    /**
     * The control views are cached lazily by the methods that use them; onStop nulls the seek bar
     * and title view so they are looked up again later.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Started when playback pauses and stopped, with the time made visible, on Preparing, Stopped
     * and Playing; each tick flips the current-time view between visible and invisible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time while paused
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the cache file name is set right
            // after connecting, before the adapter or the sync use the service.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;
            cacheService.setCacheFile("Audio296336_cache.dat");

            // An adapter created before the connection got a null cache, so it receives the
            // service now.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // A sync runs on every connect, so row cache states match the player and the files on
            // disk.
            startCacheSync();
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheLoadTask = null;
            updateCacheStatus();
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Sets the service and marks it bound, then refreshes the seek bar, buttons and blink
            // from its current state.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Force UI with metadata
            updateSeekBar();
            updateBufferingStatus();

            // Starts the blink here since no Paused broadcast will be sent for a pause that
            // happened before binding.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();

                // A service already holding this same playlist keeps its copy, and the screen
                // switches to that object so both share one selection. A service with no or an
                // empty playlist is given this one.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = existingPlaylist;
                        audioService.startIndex = 0;
                        // setAutoPlay receives the fixed false from updateCacheStatus.
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(updateCacheStatus());
                }

                updateCacheStatus();

                // This is the other half of the fresh-launch auto-start, and it runs only when a
                // playlist already exists at bind time. Like refreshPlaylistAdapter, it plays
                // track 0 only if the service is stopped, or is paused on a different playlist.
                // Clearing the flag stops a rebind from restarting playback.
                if (needsInitialRefresh) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }

                    needsInitialRefresh = false;
                }
            }

            // The indicators follow the stored preferences whether or not a playlist exists yet.
            updateShuffleIndicator(getShuffleModePreference());
            updateRepeatIndicator(getRepeatModePreference());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy, so null
            // checks alone do not show that the service is gone.
            serviceBound = false;
        }
    };

    // -- END: Audio Service Binding Methods -----------------------------
}

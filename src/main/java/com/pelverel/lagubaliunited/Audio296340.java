/*
 * Drives a playlist screen for audio. It gets a playlist, shows it in a RecyclerView, sends play,
 * pause, seek, download and set-as-sound requests to background services, and mirrors their state
 * in the on-screen controls. A playlist is either built in place from resource arrays or loaded
 * and expanded by Audio296340_PlaylistManager, which answers with broadcasts and hands the result
 * back through its static current-playlist slot. onStart binds AudioService and AudioCacheService
 * and registers four broadcast receivers, and onStop unbinds and unregisters them, so those
 * bindings and receivers exist only between the two calls. The playlist field is shared with
 * AudioService through setPlaylist, and CacheSyncTask reads it and both service fields on a
 * background thread to bring cache entries in line with playback.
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

public class Audio296340 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * File name of the saved playlist. It is passed to the playlist manager as the FILENAME extra
     * for the load, save and expand actions alike, so all three work on the same file.
     */
    private static final String PLAYLIST_FILE_PATH = "Audio296340_playlist.json";
    /**
     * Id given to every playlist expander this activity builds, both the one built in place in
     * onCreate and the one handed over in expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_PATH = "Audio296340/playlist_778367_495624_296340";
    /**
     * Cache file handed to AudioCacheService as soon as the cache connection completes, before the
     * first cache sync runs.
     */
    private static final String CACHE_FILE_PATH = "Audio296340_cache.dat";
    /**
     * Maximum age of a saved playlist, sent as the MAX_AGE extra of a load request: 86400000 ms is
     * 24 hours. onCreate sends 0 instead when it restores a track info dialog or a pending lookup.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen. It lies outside 1 to 3, the sound-type
     * values that setToTypeWithPermission uses as storage permission request codes, so the two
     * result paths cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Keys of the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
     * back under the same names.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared static helper that isParentReachable asks about the parent screen.
     */
    private static AndromoActivity.ActivityMenuHelper activityHelper = new AndromoActivity.ActivityMenuHelper();
    private static boolean initialized = true;
    /**
     * Ids of the two managed dialogs. GETTING_INFO is a progress dialog whose preparation starts
     * the metadata lookup, and TRACK_INFO shows the result that showTrackInfo collects.
     */
    final int DIALOG_GETTING_INFO = 3;
    final int DIALOG_TRACK_INFO = 2;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; lookup
     * results and dialog removals go through it to reach the UI.
     */
    private final Handler handler;
    /**
     * Starts at -1 and is replaced in onCreate by AppUtils.getSourceId; it is later passed to
     * AppUtils.getAppName when the share text falls back to the app name.
     */
    int defaultColor;
    /**
     * The trackInfo fields hold what the track info dialog shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    /**
     * Lookup currently running, if any. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoYear;
    private int toolbarColor;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder when the connection completes and nulled only in onDestroy, so most
     * methods check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept here; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the context menu entries and their handlers; the constructor turns all of them on.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or has no refresh entry.
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is set when the playlist is expandable
     * and is kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Track whose metadata lookup is pending. It is set before showDialog(GETTING_INFO), read in
     * onPrepareDialog, cleared once a result is shown, and saved as a parcelable while pending.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose page gave no metadata; hasNewHtml compares against it to
     * skip a repeat lookup. It is volatile because the lookup listener writes it, and that write
     * must be visible to the other threads that read it.
     */
    volatile String lastBadHtml;
    String trackInfoDescription;
    /**
     * True when Playlist.isExpandable says the resource arrays need expansion. In that case the
     * playlist is loaded, saved and expanded through the playlist manager instead of being built
     * in place.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. The first of onServiceConnected and
     * refreshList that has both a playlist and the service makes the first-track decision and
     * clears it.
     */
    private boolean initialLaunch;

    private boolean showShareOption;
    private boolean showShareAction;

    private boolean configChanging;
    /**
     * True while the track info dialog is up. Its OK button and its cancel clear it, and it is
     * saved so onCreate can reload the playlist with a zero age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheConnection cacheConnection;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Views are cached lazily. onStop drops seekBar and trackTitleView so they are looked up again
     * after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending set-as-sound request: the sound type (1 to 3) and the list position, with -1 meaning
     * none. Both are set before a permission prompt and reset once it resolves.
     */
    private int pendingRequestCode;
    private int pendingRequestExtra;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * One Toast created lazily by showToast and reused, so a new message only replaces its text.
     */
    private Toast toast;

    /**
     * Tint for active controls (primaryColor) and for inactive mode indicators (accentColor). They
     * keep their constructor value until applyThemeColors runs.
     */
    private int primaryColor;
    private int accentColor;

    /**
     * serviceBound turns true when the connection completes, and serviceBindRequested turns true
     * as soon as bindService is called. Together they stop onStart from binding twice and let
     * onStop unbind exactly when a bind was made.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Phase of the blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible;

    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Blinks the current-time text while playback is paused.
     */
    private BlinkController progressBlinker;

    /**
     * Keeps the seek bar moving by re-posting itself once a second while the service plays.
     */
    private Runnable progressRunnable;

    /**
     * Sets the defaults and builds the callbacks that capture this activity: the two service
     * connections, the blink runnable and the progress runnable.
     */
    public Audio296340() {
        this.defaultColor = -1;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        // -1 in both pending fields means no set-as-sound request is waiting.
        this.pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.blinkVisible = false;
        // Created with no looper argument, so it uses the looper of the thread running the
        // constructor.
        this.handler = new Handler();
        this.displayRotation = -1;
        // Runs when the AudioService bind completes. It takes the service, brings the playlists in
        // line, makes the first-launch decision, and refreshes the mode indicators.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder p) {
                // The binder wraps a reference to the service instance, and serviceRef.get()
                // unwraps it.
                audioService = (AudioService) ((ServiceBinder) p).serviceRef.get();
                serviceBound = true;
                // Refreshes the seek bar now that a service exists; the bar stays disabled unless
                // the service holds this playlist.
                updateSeekBar();

                // Resumes the blinking time display if the service was left paused.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();

                // The playlist may still be loading through the playlist manager. In that case the
                // PLAYLIST_LOADED receiver does this syncing later through
                // syncWithServicePlaylist.
                if (Audio296340.this.playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing queued, so it gets this playlist at index 0 with
                    // autoplay off, and nothing starts playing.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(Audio296340.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        Playlist pl2 = Audio296340.this.playlist;
                        // When the service already holds the same playlist, this activity adopts
                        // the service's instance so the current index and state are shared, and
                        // points the adapter at it. A different playlist in the service is left as
                        // it is.
                        if (pl2.isSamePlaylist(servicePlaylist)) {
                            Audio296340.this.playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A fresh launch (no saved state) applies the refreshList rule once, after the
                    // playlist is in place.
                    if (initialLaunch) {
                        // Example: the service is stopped, so track 0 plays. The service is paused
                        // on this same playlist, so nothing happens. The service is paused on
                        // another playlist, so track 0 plays. The service is playing, so nothing
                        // happens.
                        boolean playlistsAreSame = Audio296340.this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame))
                            playTrack(0);
                        initialLaunch = false;
                    }
                }

                // Reads both modes from preferences and tints the shuffle and repeat icons to
                // match.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag drops; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        // Runs when the cache service bind completes. It attaches the cache to the service, the
        // file and the list, then starts a sync.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder p) {
                ServiceBinder binder = (ServiceBinder) p;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                // Sets the cache file before startCacheSync, so the sync task works on the right
                // file.
                audioCacheService.setCacheFile(CACHE_FILE_PATH);

                // The adapter may not exist yet if the playlist is still loading; refreshList
                // passes the cache in when it creates the adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setCache(audioCacheService);

                // Brings the cache entries in line with the playlist now that the cache service is
                // reachable.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheConnection = null;
            }
        };
        // Each tick shows or hides the current-time text according to blinkVisible, then flips it.
        // Starting from false, the first tick hides the text and the next one shows it.
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    // The flip comes after the visibility change, so the text alternates on each
                    // tick.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Mirrors the service position into the bar and the time text. It re-posts itself only
        // while the service reports playing, so the loop ends on pause or stop, or once onStop
        // clears seekBar.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int progress = audioService.getPosition();
                        // A position of -1 means the service has none; the text then falls back to
                        // 0:00.
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } else {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }
                        // Posted on the seek bar, so the next tick runs on the UI thread 1000 ms
                        // later.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track. Author, album and year are added to the title in
     * brackets, empty parts are skipped, and a web uri is appended. For example, title "Song",
     * author "Band", year "1999" and no album give "Song (Band, 1999)". An empty title falls back
     * to the uri with no extras, and a null track gives an empty title. A non-empty result is
     * wrapped in the listening_to string, and an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem track) {
        // The extras start empty, and the has flags start false, so a track with no title never
        // gets a bracket part.
        String title = "";
        String author = "";
        String album = "";
        String year = "";
        boolean hasAuthor = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (track != null) {
            title = track.title;
            // A missing title takes the uri as the whole text; author, album, year and the uri
            // suffix are then skipped.
            if (title == null || title.length() <= 0) {
                if (track.uri != null && track.uri.length() > 0)
                    title = track.uri;
                else
                    title = "";
            } else {
                author = track.artist;
                album = track.album;
                year = track.year;
                hasAuthor = author != null && author.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Only the parts that are present go inside the bracket, separated by commas.
                // Example: album "Live" and year "2001" with no author give "Song (Live, 2001)",
                // and year alone gives "Song (2001)".
                if (hasAuthor || hasAlbum || hasYear) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                // With showsUri, the uri is appended after a space, for example "Song (Band) "
                // followed by the uri.
                if (track.showsUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }
            }
        }

        // listening_to receives the finished text as its format argument. An empty text yields an
        // empty string, which callers replace with the app name.
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    /**
     * Runs a set-as-sound request once the WRITE_EXTERNAL_STORAGE permission is held. The type is
     * 1 for ringtone, 2 for notification and 3 for alarm. It doubles as the permission request
     * code, so onRequestPermissionsResult knows which sound to set.
     */
    private void setToTypeWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestExtra = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // If Android asks for a rationale, a dialog explains the need first. Otherwise the
            // system prompt is requested straight away with the type as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The pending fields were stored above because the dialog answer arrives later, in
                // this listener.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, which equals the type passed in,
                                // so the permission result maps back to the sound type.
                                ActivityCompat.requestPermissions(Audio296340.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

        } else {
            // The permission is already held, so the sound is set now. The RingtoneManager type
            // follows the same 1, 2, 3 mapping as the request codes.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown type does nothing but still clears the pending request below.
                default:
                    break;
            }

            // Clearing here keeps a later permission result from repeating an action that has
            // already run.
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist under the given maximum age.
     * The result comes back as a broadcast: PLAYLIST_LOADED hands the playlist over, and
     * PLAYLIST_NOT_LOADED makes the receiver expand one instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.LOAD", null, this, Audio296340_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_PATH);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Lookup callbacks call this, possibly off the UI thread. The task and item are cleared at
     * once so that saving state or cancelling treats the lookup as finished. The dialog work
     * itself is posted to the handler.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog rather than dismissing it, so the next lookup
                    // gets a fresh dialog and a fresh onPrepareDialog call.
                    removeDialog(DIALOG_GETTING_INFO);

                    // Lines in the dialog text are joined with the platform line separator.
                    String eol = System.getProperty("line.separator");
                    // A null result, or the shared empty instance compared by identity, means
                    // there is no metadata, so only the track title is shown.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title from the stream goes under the track title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = track.title;
                        // Builds five lines: online or offline status (a non-zero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // The lookups shown here fill no artist, album or year, so those dialog
                    // sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // A new dialog starts at the top; a non-zero value only comes from restored
                    // state.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(track.uri);
                }
            });
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active primary colour. SEQUENTIAL
     * and any other mode reset the drawable and tint it with the inactive accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imgShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        // The indicator lives in the inflated controls; without them nothing is tinted.
        if (imgShuffle != null)
            switch (mode) {
                case SEQUENTIAL:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, updates the icon,
     * saves the mode and optionally shows a toast. Menu callers pass a null message, so they get
     * no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            // The local playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
            // shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With a local playlist, the service playlist is shuffled only when hasSameOrder
            // reports a different order from the local one. With no local playlist it is always
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // getShuffleMode reads the same preferences file and key back.
        SharedPreferences favoritesState = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (favoritesState != null) {
            SharedPreferences.Editor prefEditor = favoritesState.edit();
            if (prefEditor != null) {
                // Stored as the enum name; getShuffleMode turns it back with valueOf.
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        // Empty or null messages show no toast.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and both repeat modes are tinted with the active
     * primary colour. OFF and any other mode get the plain icon in the inactive accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imgRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imgRepeat != null)
            switch (mode) {
                case OFF:
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one drawable tells ONE_TRACK apart from ALL_TRACKS; only the icon
                // differs, not the tint.
                case ONE_TRACK:
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imgRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imgRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Sends the repeat mode to the service itself and to the local playlist, then updates the
     * icon, saves the mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through setRepeatMode rather than through its playlist, so it
        // applies even when the service holds another instance.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences favoritesState = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (favoritesState != null) {
            SharedPreferences.Editor prefEditor = favoritesState.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers closing the dialog by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Example: the service reports playing but
     * holds another playlist, so isPlaying stays false and the play button shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = false;
        if (playing) {
            // Only show the pause button when the service is playing this activity's playlist.
            if (isCurrentPlaylistPlaying())
                isPlaying = true;
        }

        // The buttons are found lazily and kept, so later calls skip the lookup.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache maps that uri to. CacheSyncTask calls it on its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri that is not the last one known to give no metadata. With
     * lastBadHtml null, every non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, and the toast is created on first use with an empty
        // text.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks for the write-settings grant that setting a sound needs. The request is remembered so
     * onActivityResult can resume it after the settings screen returns.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestExtra = position;
        // Cancel and back clear the pending request. OK opens the system screen for this package.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: uri makes the settings screen open on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.pelverel.lagubaliunited"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place when the service
     * already plays the same list. A service holding an unrelated playlist is left untouched.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service playlist equals the current one, no index is copied; only the
                // playback state is carried over below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returns early, so a different playlist playing elsewhere is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is trusted only while it points at the item the
                    // service is actually playing.
                    int track = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new playlist, first as an item
                    // and then by uri. For example, a list reordered on reload still finds the
                    // track at its new index.
                    if (track == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            track = newPlaylist.indexOf(current);
                            if (track == -1)
                                track = newPlaylist.indexOfUri(current.uri);
                        } else
                            track = -1;
                    }
                    // A -1 or out-of-range result leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(track))
                        newPlaylist.setCurrentIndex(track);
                }
                // Copies the playback state so the list shows the right play or pause marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, so it always ends up holding the new
            // one, at start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the total-time view up on first use and keeps it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Colours the player controls. An argument of -1 takes the primary colour from the toolbar
     * theme's primary text colour; any other value is used as given.
     */
    private void applyThemeColors(int c) {
        // If there is no toolbar theme either, primaryColor keeps its previous value.
        if (c == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else
            primaryColor = c;
        // accentColor equals primaryColor unless a toolbar theme provides an inactive variant of
        // it.
        accentColor = primaryColor;
        // getInactiveColor derives the accent from the primary colour within the toolbar theme.
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels take the primary colour.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Both mode indicators take the accent here; updateModeIndicators sets the primary tint
        // again for an active mode.
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Checks each precondition in turn and shows a long toast for the first that fails. It needs
     * mounted external storage, a valid playlist item, a file that is not a live stream, and a
     * phone for ringtones. When all hold, it starts SetRingtoneService with the item, the folder
     * and the type.
     */
    private void setAsSound(int position, int type) {
        // The sound name in the failure toasts comes from getSoundTypeName, which accepts only the
        // three RingtoneManager types.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        else {
            AudioItem item = null;
            // An invalid position leaves item null and ends in the could-not-get-item toast.
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.source.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service reports back through the RINGTONE_SET and ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adapter callback for a tapped row.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Looks the current-time view up on first use and keeps it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position; onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, and 11 to 19 for the play and cache actions.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Info (group 6) is offered only when the item exists; a null item gets the
                // generic header but keeps the sound and share entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices with a phone.
            if (showRingtoneOption && Audio296340.this.hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache entries, for a remote file the cache can download.
            if (item != null && item.isCacheable() && audioCacheService != null) {
                // A row counts as current only when the service holds this same playlist and its
                // index points at the row.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // Playing offers pause (16) and stop (17), paused offers resume (15) and stop, and
                // anything else offers play (14).
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.pause);
                    menu.add(17, position, 0, R.string.stop);
                } else if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    menu.add(17, position, 0, R.string.stop);
                } else
                    menu.add(14, position, 0, R.string.play);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                // Downloading offers cancel (13) and a finished download offers delete (19).
                // Otherwise both download-and-play (11) and download-only (12) are offered.
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else if (audioCacheService.isDownloaded(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Runs one CacheSyncTask, after any still running.
     */
    void startCacheSync() {
        // cancel(true) asks the old task to stop; its loops check isCancelled between items, and
        // its onPostExecute skips the list update.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields, so the reference is set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Plays one row through the service. It moves the local index, gives the service this playlist
     * and sends a play intent with the row index. It binds first if no binding exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is set in onCreate, so this runs only after it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Without an adapter item or a service, only the local current index changes and nothing
        // plays.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The service names its own play action, so the intent always matches the bound
            // service class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateSeekBar rewrite the title from the service's
            // now-playing text.
            this.trackTitleView = null;
            // When no binding exists yet, the play intent doubles as the bind intent;
            // onServiceConnected then updates the seek bar.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Title string reported with analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296340_activity_title);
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
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resumes a set-as-sound request after the write-settings screen returns. If the grant now
     * holds, the request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go straight to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cleared request is not resumed.
                if (pendingRequestCode != -1 && pendingRequestExtra != -1)
                    setToTypeWithPermission(pendingRequestCode, pendingRequestExtra);
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play gives the service this playlist and starts at the playlist's current index, or
            // 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart sends when it binds.
                    intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service as actions and do nothing while no service is
                // known.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Only when the service holds this playlist does previous go to the service.
                // Otherwise just the local index moves back and the list is redrawn, with no
                // playback started.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The list is redrawn after the move so its current-row mark updates.
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    if ((adapter = recyclerView.getAdapter()) != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same as previous: without the service on this playlist, the local index
                    // advances as a manual advance and nothing starts playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    if ((adapter = recyclerView.getAdapter()) != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row context menu: the item id is the row position and the group id is the action
     * chosen in onCreateTrackMenu. An item id of -1 is not one of these rows, so it goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id was set to the row position when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            result = true;
            // result is true for every group below except the default, which asks the superclass.
            switch (item.getGroupId()) {
                // Setting a sound first needs the write-settings grant, then the storage
                // permission, so each step is chained through the pending fields.
                case 1:
                    if (this.showRingtoneOption) {
                        if (canWriteSettings())
                            setToTypeWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings())
                            setToTypeWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings())
                            setToTypeWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Builds share text for the row. An empty text falls back to the app name inside
                // listening_to.
                case 4:
                    if (this.showShareOption) {
                        AudioItem track;
                        String text;
                        String defaultText;
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                text = buildNowPlayingText(track);
                                if (text.length() == 0)
                                    defaultText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                else defaultText = text;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, defaultText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only stores the track and opens the progress dialog; onPrepareDialog starts the
                // lookup that matches the track's source.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.source.isLiveStream();
                            trackInfoItem = track;
                            // The managed dialog calls onPrepareDialog on every show, so each
                            // request starts a new lookup.
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Download-and-play. With the cache bound it is called directly; otherwise an
                // intent starts the cache service with AUTOPLAY true. AudioCacheServiceReceiver
                // plays the track when the download is reported back.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Live streams and items that cannot be cached are ignored.
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download-only: the same two routes as group 11, with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;
                // Play and resume both go through playTrack with the row position.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only to the row the service is currently on, which is the
                // same test used when the menu was built.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind. For the current track it seeks the service to 0 and resets the cached
                // position. For any other row it resets only the cached position, which needs a
                // bound cache. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notifyChanged = false;
                        // The start index and autoplay are reset before seeking, as in the pause
                        // and stop cases.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            notifyChanged = true;
                        } else if (audioCacheService != null) {
                            // Position 0 is recorded against the row's uri, so that track starts
                            // from the beginning next time.
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            notifyChanged = true;
                        }
                        if (notifyChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete goes through the bound cache or, failing that, a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups this activity did not create are left to the superclass.
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else
            result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Sets up the controls and list, restores saved state, then picks how the playlist arrives:
     * built in place, loaded or expanded by the playlist manager, or awaited from a load that is
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio296340_activity_title);
        // The player controls come from a stub; if inflation yields nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares for itself.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
        }
        // All six control buttons send their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) Audio296340.this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) Audio296340.this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) Audio296340.this.findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) Audio296340.this.findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) Audio296340.this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) Audio296340.this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The recycler view is required; later code uses it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so it can skip re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the value as not yet fetched.
        if (this.defaultColor == -1)
            this.defaultColor = AppUtils.getSourceId(this);

        // The local flag is also true when a lookup was pending, so the reload below uses a zero
        // maximum age in either case.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A pending lookup item survives recreation here.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title goes back into the title view.
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        // Only a start without saved state triggers the first-track rule later.
        this.initialLaunch = savedInstanceState == null;

        // When the manager is idle, the playlist is either loaded (if expandable) or built now.
        // When it is busy, its broadcast delivers the playlist later.
        if (!Audio296340_PlaylistManager.isLoadingOrExpanding(this)) {
            // The check looks at the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio296340_track_types, R.array.Audio296340_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The refresh action is kept for an expandable playlist. Example: with no track
                // info dialog open, the age sent is 86400000 ms.
                this.loadPlaylist(showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Built in place from four resource arrays: files, titles, descriptions and track
                // types.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_STORAGE_PATH;
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio296340_track_files,
                        R.array.Audio296340_track_titles,
                        R.array.Audio296340_track_descriptions,
                        R.array.Audio296340_track_types);
                // The saved shuffle and repeat modes are applied while building.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The list is filled at once, because no broadcast follows this path.
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // A start without saved state recomputes the two flags; a restored start keeps the
            // saved ones.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio296340_track_types, R.array.Audio296340_track_files);
            }
            // Shows the refresh progress while an expansion is under way; the EXPANDED broadcast
            // stops it.
            if (Audio296340_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }

        // The volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) Audio296340.this.findViewById(R.id.contentAdLayout));

        // The current rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // Theme colours are applied first; onToolbarSwatchReady may replace them later.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel clears the flag, so a later recreation does not
                        // restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_INFO:
                // Indeterminate progress dialog shown while a lookup runs.
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task, clears the pending item, and removes
                        // the dialog so the next show builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * Inflates the options menu and trims it. The share entry becomes an always-visible action
     * with its own icon, and the refresh entry is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is not an action, it is removed from the menu altogether.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for startRefreshAnimation, which is null-checked elsewhere.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before the menu existed.
            if (this.startProgressWhenReady)
                this.startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any lookup and drops the service reference, so no late result or call reaches a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) lets the task's thread be interrupted.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Later null checks on audioService skip every service call after this point.
        audioService = null;
    }

    /**
     * Handles the options menu. Shuffle choices return false after applying, so the superclass
     * also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the expansion replaces the list, so refreshList
            // can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            // Builds share text. With a service track, it uses the service's now-playing text
            // unless that is the no_track string, plus the uri where the item shows it. Without
            // one, it uses the playlist's current item.
            case R.id.share: {
                String text = "";
                // hasTrack makes the service the source even when it plays another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a song.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    // The uri goes after a space, or alone when no text came before it.
                    if (current != null && current.showsUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Any empty result falls back to the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle choices apply the mode but leave handled false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, the playback state and the current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // refreshList reads listIndex back to restore the scroll.
        saveListPosition();

        this.configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. TRACK_INFO is filled from the trackInfo fields;
     * GETTING_INFO starts the lookup that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The title always shows; a missing title shows a placeholder.
        if (id == DIALOG_TRACK_INFO) {
            // Filling happens only while the dialog is flagged as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        tv.setText(this.trackInfoTitle);
                    else
                        tv.setText(this.getString(R.string.track_has_no_title));

                // Each section has a heading, a separator and a text. All three show only when the
                // matching field is non-empty and are hidden together otherwise.
                View textView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                } else {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                // Album section, same rule.
                textView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                } else {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                textView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                } else {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                // Stream status section, same rule; showTrackInfo fills it only when the stream
                // returned metadata.
                textView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                } else {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                // Description section. When it shows, the saved scroll position is restored as
                // well.
                textView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                } else {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Only the description branch restores the scroll, so a dialog without a
                        // description opens at the top.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll runs after the dialog's content has
                                    // been laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Copied to a final local so the listeners below keep this track even if the field
            // changes.
            final AudioItem aItem = this.trackInfoItem;
            if (aItem != null) {
                // Live streams get an HTML page lookup, unless the same uri gave nothing last
                // time; in that case empty info is shown at once.
                if (aItem.source.isLiveStream()) {
                    // Example: the same stream asked for twice after a failed lookup skips the
                    // network the second time.
                    if (this.hasNewHtml(aItem.uri)) {
                        this.trackInfoItem = aItem;
                        LookupCallbacks.LookupListener listener = new LookupCallbacks.LookupListener() {
                            @Override
                            public final void onLookupResult(TrackInfo2 info) {
                                // Remember a stream whose page gave no metadata so it is not fetched again.
                                if (info == null || info == TrackInfo2.empty())
                                    lastBadHtml = aItem.uri;
                                else
                                    lastBadHtml = null;
                                showTrackInfo(aItem, info);
                            }

                            // A page that could not be had counts as no metadata.
                            @Override
                            public final void onLookupError(String html, int code) {
                                onLookupResult(null);
                            }
                        };
                        // The task is stored so the dialog's cancel and onDestroy can stop it.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{aItem.uri});
                    } else {
                        // Shows the dialog with no stream metadata.
                        showTrackInfo(aItem, TrackInfo2.empty());
                    }
                } else {
                    // Files that are not streams are read for tags, either as an asset or from a
                    // remote uri.
                    this.trackInfoItem = aItem;
                    // Both file tasks report through this listener.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // A result that is not a TrackInfo2 counts as no metadata.
                            showTrackInfo(aItem, info instanceof TrackInfo2 ? (TrackInfo2) info : null);
                        }
                    };

                    // Assets are opened from the APK; everything else goes to RemoteTrackInfoTask
                    // with the uri.
                    if (aItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = aItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null
                            // or empty folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows empty info.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            // Posted, like the normal result path, so the dialog change happens
                            // after this prepare call returns.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(aItem, TrackInfo2.empty());
                                    }
                                });
                        }
                    } else {
                        // Remote files are looked up by their uri.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{aItem.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // With no pending track there is nothing to look up, so the progress
                        // dialog goes away on the next loop pass.
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });

        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem subItem = sub.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                // Falls back to the "off" entry for an unknown repeat mode.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request made by setToTypeWithPermission. Codes 1 to 3 name the
     * sound type, and the row position comes from pendingRequestExtra.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant sets the sound; a denial or an empty result does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                break;
            // Codes other than 1 to 3 go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. The manager's stored status decides whether
     * to expand again or reload the saved copy.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads refresh only on this path.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // The status persists in the manager, not in this activity.
            PlaylistStatus status = Audio296340_PlaylistManager.readStatus(this);
            // EXPANDED runs a full expansion again; SAVED reloads within the 24-hour age; other
            // statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup, title, menu and playlist flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only while a lookup runs.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll position is taken from the live view while the dialog shows. Otherwise
        // nothing is stored and onCreate's default of 0 applies.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        // The title text is saved so onCreate can restore the title view.
        savedInstanceState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the seek bar. onStop undoes
     * the bindings and receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor requested, so onStart and playTrack never bind twice.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache binds only while not bound already.
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop nulls the fields so the
        // next start registers them again.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }

        // Playback broadcasts go to AudioServiceReceiver, which acts only while the service holds
        // this playlist.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        // Results of setting a sound.
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }

        // All five playlist manager results go to one receiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

        // The service may already be bound, so the seek bar is brought up to date now.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist, then tears down everything onStart set up and drops the cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (this.playlistExpandable && (!Audio296340_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task is stopped so it does not outlive the cache binding.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whenever a bind was called, even if it never connected, then clears both flags.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // The cache unbinds only when bound.
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        // Each receiver is unregistered and its field nulled, so onStart registers it again.
        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears any pending request to start the animation.
        this.stopRefreshAnimation();
    }

    /**
     * Receives toolbar colours. A toolbar colour of -1 leaves the controls background alone. The
     * text colour goes to applyThemeColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // The controls strip takes the toolbar colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) Audio296340.this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; false without a service or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null ?
                playlist.isSamePlaylist(audioService.getPlaylist())
                : false;
    }

    /**
     * No-op if the blinker is missing.
     */
    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Stopping needs the time view, which it makes visible again so a blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bar and the time text to zero; the bar is found lazily.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) Audio296340.this.findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes from preferences and redraws both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Rebuilds the seek bar state from the service. The bar is enabled only while the service
     * holds this playlist, and then it shows the duration, the position and the total time.
     */
    private void updateSeekBar() {
        // Looked up again on every call, because onStop drops the cached bar.
        seekBar = (SeekBar) Audio296340.this.findViewById(R.id.seekbar);
        // Without the bar this does nothing.
        if (seekBar != null)
            if (audioService != null && this.isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a track the bar sits at zero but stays enabled.
                if (audioService.hasTrack()) {
                    // The service duration sets the bar's range, so progress and seek values share
                    // its units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, as playTrack and
                    // onStop do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    // -1 means no position yet, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1)
                        setTotalTimeText(TimeFormatter.format(pos));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Installs a listener that reacts only to the user's own drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time text follows any drag, but the service seeks only when it holds
                        // this playlist.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                // The buttons follow the service's playing state, checked against this playlist
                // inside updatePlayPauseButtons.
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while another playlist, or none, is in the service.
                seekBar.setEnabled(false);
            }
    }

    /**
     * Shows the playlist in the list, restores the saved scroll, and on first launch may start the
     * first track.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as context and as both listeners.
            // Later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                // The cache may still be null here; the cache connection sets it on the adapter
                // later.
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, this.playlist, R.layout.audio_list_row_audio296340));
                ((PlaylistAdapter) this.recyclerView.getAdapter()).setCache(this.audioCacheService);
            } else {
                // Swapping the playlist keeps the same adapter instance.
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // getPreferences(0) is this activity's private preferences file, which
            // saveListPosition writes.
            SharedPreferences state = this.getPreferences(0);
            if (state != null) {
                // Defaults to the top row when nothing was saved.
                int index = state.getInt("listIndex", 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(index);
            }

            // On first launch, start from the first track unless the service is already on this playlist.
            if (this.initialLaunch && this.playlist != null && this.audioService != null) {
                // Runs only if the service is already bound; otherwise onServiceConnected makes
                // the same decision.
                boolean playlistsAreSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Example: the service is paused on a different playlist, so playback starts at
                // track 0.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
                this.initialLaunch = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences state = this.getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            String temp = state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(temp);
        }
        // Only without a preferences object does it fall back to the playlist, the service, or
        // OFF, in that order.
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

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences state = this.getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (state != null) {
            String temp = state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(temp);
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
     * Sends the current playlist to the manager for saving. The playlist goes through the
     * manager's static slot, not the intent, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.SAVE", null, this, Audio296340_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_PATH);
        Audio296340_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Records the scroll position, the playback state and the current track in the activity's
     * private preferences.
     */
    private void saveListPosition() {
        int index;
        if (this.layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0.
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences state = this.getPreferences(0);
            if (state != null) {
                SharedPreferences.Editor prefEditor = state.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is saved by enum name.
                        prefEditor.putString("playerState", this.playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and then save it. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, which stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio296340_PlaylistManager.class);

        // The expander carries the id and modes; the resource arrays travel as ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_STORAGE_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // Placed in the manager's static slot before the intent starts the service.
        Audio296340_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296340_track_files);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296340_track_titles);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296340_track_descriptions);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296340_track_types);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_PATH);
        // The manager saves after expanding, so the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Swaps the refresh item for a progress view. Without the item yet, it only sets the flag that
     * onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else
            this.startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.startProgressWhenReady = false;
    }

    /**
     * True if there is no telephony service or the device has a phone type; only a known non-phone
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            default:
                // Any other type throws, since the failure toasts need a name.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Sets the title and keeps the text for saving, even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) Audio296340.this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the activity's fields are used directly.
            String action = intent.getAction();

            // Loaded: the playlist from the manager's slot replaces the current one, takes the
            // saved modes, is synced with the service, shown, and saved back.
            if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. A service with no playlist counts as
                // same, and no service counts as not same.
                final boolean playlistsAreSame = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(Audio296340.this.playlist) : true)
                        : false;

                // Saved modes win over whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio296340.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio296340.this.getShuffleMode();

                // A null slot leaves the current playlist and screen as they are.
                Playlist pl = Audio296340_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio296340.this.playlist = pl;
                    Audio296340.this.playlist.repeatMode = repeatMode;
                    Audio296340.this.playlist.shuffleMode = shuffleMode;

                    // Passes the index and state through to the new playlist while the service
                    // holds the same list.
                    Audio296340.this.syncWithServicePlaylist(Audio296340.this.playlist);

                    Audio296340.this.refreshList();

                    Audio296340.this.updateModeIndicators();

                    // The loaded playlist is saved again through the manager.
                    Audio296340.this.savePlaylist();
                    // A true value implies a service exists; it then gets the new instance at
                    // start index 0.
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and the blink are refreshed against the new playlist.
                    Audio296340.this.updateSeekBar();

                    // A paused service on this playlist blinks the time.
                    if (audioService != null && Audio296340.this.isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist did not exist, so expand it.
                Audio296340.this.expandPlaylist();
            } else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded: same steps as loaded, without the save or the seek bar refresh, then
                // the animation stops.
                final boolean playlistsAreSame = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(Audio296340.this.playlist) : true)
                        : false;

                Playlist.RepeatMode repeatMode = Audio296340.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio296340.this.getShuffleMode();

                // The manager put the expanded playlist in its slot.
                Playlist pl = Audio296340_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio296340.this.playlist = pl;
                    Audio296340.this.playlist.repeatMode = repeatMode;
                    Audio296340.this.playlist.shuffleMode = shuffleMode;

                    Audio296340.this.syncWithServicePlaylist(Audio296340.this.playlist);

                    Audio296340.this.refreshList();

                    Audio296340.this.updateModeIndicators();

                    // The service gets the new instance only if it held the same playlist.
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops even when the slot was empty.
                Audio296340.this.stopRefreshAnimation();
            } else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name.
                String message = intent
                        .getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");

                if (message != null) {
                    // valueOf throws for a name that is not a status.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    // Only an expansion error stops the refresh animation; other errors are
                    // ignored here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio296340.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;

            // Broadcasts about another playlist are ignored entirely.
            if (Audio296340.this.isCurrentPlaylistPlaying()) {
                if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
                    intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the position.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            Audio296340.this.updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and shows play. It blanks the title unless the
                        // title is the no_track text.
                        case Stopped:
                            resetProgress();
                            Audio296340.this.updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing rebuilds the seek bar, which also starts the progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list so row states follow.
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null)
                        rvAdapter.notifyDataSetChanged();
                } else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Example: a SEEK_POSITION of 65000 moves the bar to 65000 and shows the
                        // text TimeFormatter makes of it.
                        int pos = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        Audio296340.this.setCurrentTimeText(TimeFormatter
                                .format(pos));
                    }
                } else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Picks the title text.
                    text = intent
                            .getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string.
                    if (text == null || text.length() == 0) {
                        text = Audio296340.this.getString(R.string.no_track);
                    } else {
                        // A stopped service blanks the title unless it already shows no_track.
                        if (audioService != null) {
                            // Example: stopped with title "Song" gives ""; stopped with the
                            // no_track title keeps the new text.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    String error = intent
                            .getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the list on every cache broadcast. It reruns the sync on LOADED and plays a
     * downloaded track when autoplay was asked for.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED means the cache data is ready, so a new sync runs.
            if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();

            // "Download and play": the download's AUTOPLAY echo plays the track.
            if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
                // The track is found by uri; -1 means it is not in this playlist and nothing
                // plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
                if (index != -1)
                    playTrack(index);
            }

            // Every cache broadcast redraws the list, so download states show at once.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches the two result actions of SetRingtoneService; neither branch changes any state.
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
     * Background pass that brings cache entries in line with the playlist and the service. Each
     * row is marked unavailable when caching is off or its file is gone, a queued download starts
     * when auto-download is on, and the playing state is updated. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio296340 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean modified;
            // The fields are read once, so the loop works on one playlist and service even if the
            // fields change.
            final Playlist playlist = activity.playlist;
            final AudioService service = activity.audioService;
            // Without a playlist or a bound cache there is nothing to check, and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                // The preferences are read once for the whole pass.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();

                // With a service, the playing and paused states are updated too; without one, only
                // availability is checked.
                if (service != null) {
                    // Only when the service holds this playlist do its current item and state
                    // apply.
                    boolean playlistsAreSame = playlist.isSamePlaylist(service.getPlaylist());
                    // Otherwise every row is compared with AudioItem.empty().
                    AudioItem current = playlistsAreSame ? service.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    modified = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Marks the row the service is on.
                            boolean isCurrent = item.isSameAs(current);
                            // Only rows with a cache entry get the availability and state checks.
                            if (activity.audioCacheService.hasItem(uri)) {
                                // A cached item is no longer available when caching is off or its file is gone.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    modified = true;
                                }

                                // The state is read from the entry taken before any change in this
                                // pass.
                                CacheItem.CacheState status = cacheItem.state;
                                // Example: with auto-download on and the entry QUEUED, a download
                                // without autoplay starts for a cacheable, non-stream item;
                                // modified stays unchanged.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status ==
                                        CacheItem.CacheState.STREAMING) && (!playlistsAreSame || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current row becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped service leaves it alone.
                            if (playlistsAreSame && isCurrent) {
                                // Streaming is told apart from playing a cached file.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (service.isPaused()) {
                                    // Paused covers the case where the service is not playing but
                                    // holds the track.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the availability check runs.
                    int count = playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // The same availability rule as above: an available entry becomes
                            // unavailable when caching is off or its file is gone.
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).available
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setAvailable(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                // Nothing to check, so nothing changed.
                modified = false;
            }

            // Boxed for AsyncTask's Object result.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only if the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The recycler may be gone; the null check covers it.
            if (!this.isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if (rvAdapter != null)
                    rvAdapter.notifyDataSetChanged();
            }
        }
    }
}

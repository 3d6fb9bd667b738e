/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a player bar that mirrors
 * AudioService, and a per-track menu for sounds, sharing, downloads and track info. The playlist
 * is either built from resource arrays in onCreate, or loaded, expanded and saved by
 * Audio296362_PlaylistManager, which answers by broadcast. onStart binds AudioService and
 * AudioCacheService and registers four receivers. onStop saves the playlist, unbinds the services
 * and unregisters the receivers, so service callbacks and broadcasts arrive between the two. When
 * the service holds the same playlist, both sides share it, and most player updates depend on that
 * match.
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
 * Acts as the click listener for every player button and as both PlaylistAdapter callbacks. Row
 * taps reach onTrackSelected, and row context menus reach onCreateTrackMenu and
 * onContextItemSelected.
 */
public class Audio296362 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackMenuListener {

	/////////////////////////////////////////////////////////////////////////////////
	// Fields
	/////////////////////////////////////////////////////////////////////////////////

	// Constants

	// Track context menu group ids. Ringtone, notification and alarm ids are also
	// used as permission request codes.
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * Every track menu entry uses one of these ids as its group and the track position as its item
	 * id. onContextItemSelected therefore switches on the group and reads the position back from
	 * the item id.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE = 11;
	private static final int MENU_CACHE_QUEUE = 12;
	private static final int MENU_CANCEL_CACHE = 13;
	private static final int MENU_PLAY_NEXT = 14;
	private static final int MENU_PLAY_END = 15;
	private static final int MENU_PLAY_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_PLAY_FROM_BEGINNING = 18;
	private static final int MENU_DELETE_CACHED = 19;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once, onPrepareDialog runs before
	 * every showing, and removeDialog drops the instance so the next showDialog builds it again.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean sFirstLaunch = true;

	// Views

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by onCreateOptionsMenu only while the refresh action exists. While it is null,
	 * startRefreshAnimation and stopRefreshAnimation leave the menu alone.
	 */
	private MenuItem refreshItem;

	// Which activity is the parent of this one
	private static AndromoActivity.ActivityMenuHelper sParentResolver = new AndromoActivity.ActivityMenuHelper();

	// User preferences / options choices
	private boolean ringtoneEnabled = true;
	/**
	 * The first four flags decide both whether a track menu entry is added and whether its
	 * selection is acted on. shareOptionEnabled decides whether the toolbar share action stays in
	 * the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	// State
	private Playlist playlist;
	private boolean refreshSpinning; // spinning refresh icon in the action bar while refreshing
	/**
	 * Whether the toolbar keeps its refresh action. It is set true whenever the playlist is
	 * expandable and is carried across recreation in the saved state.
	 */
	private boolean refreshAvailable;
	/**
	 * Decides the whole playlist path. Expandable playlists go through the playlist manager (load,
	 * expand, save to Audio296362_playlist.json); others are built straight from resources in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * True only when onCreate had no saved state. The first of onServiceConnected and
	 * refreshPlaylistAdapter to see both a playlist and a service consumes it and may start track
	 * 0, so a recreated activity does not auto-play.
	 */
	private boolean needsInitialRefresh;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is raised before bindService
	 * so onStart doesn't bind again while the connection is pending, and onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound;
	private boolean cacheBound;

	private boolean serviceBinding = false; // true if the service is being bound
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Current time text blinks while paused
	private boolean blinkVisible = false;

	/**
	 * The sound type (MENU_RINGTONE, MENU_NOTIFICATION_SOUND or MENU_ALARM_SOUND) and track
	 * position chosen while a permission request or the system settings screen is in progress. A
	 * value of -1 in either means nothing is pending. These fields are not written to the instance
	 * state.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// Controls in the player
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Stays -1 until onCreate looks it up. It is used only to put the app name into share text.
	 */
	int sourceId = -1;

	// Text of current Now Playing / status line.
	private String statusText;

	/**
	 * Text of the track info dialog and its scroll offset. They are kept in fields and in the
	 * saved state so onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Receiver and service objects
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheConnection cacheWatcher;
	/**
	 * At most one task is live: startCacheSync cancels the previous one, and onStop cancels and
	 * drops it.
	 */
	private CacheStatusTask cacheStatusTask;

	// Other state
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * True while the track info dialog is up. Its OK button and cancelling it both clear the flag,
	 * and it is saved in the instance state.
	 */
	boolean trackInfoShowing;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
	 * knows a fetch was running. It is cleared when the result is shown, when the asset can't be
	 * opened, or when the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewErrorHtml against a live stream's URI and saved under the key LastBad7Html.
	 * It is volatile, so a value written on one thread is seen by reads on another.
	 */
	volatile String lastErrorHtml;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Created along with the activity, so it posts to the main thread. Dialog changes triggered
	 * from track info callbacks and from onPrepareDialog go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * A single Toast reused by showToast, so quick repeated mode changes replace the text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/////////////////////////////////////////////////////////////////////////////////
	// AndromoActivity methods
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getParentClassNamesArray(){
		// Parent activity class names come from an array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio296362_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	protected boolean isParentReachable(){
		// Parent navigation is possible when the shared static helper reports it for the material
		// style.
		return sParentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Activity methods
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The steps run in this order: inflate the player bar, wire its buttons, set up the list,
		// restore saved state, then start or adopt the playlist. The list must exist before the
		// playlist step, because refreshPlaylistAdapter writes into recyclerView.
		setToolbarTitle(R.string.Audio296362_activity_title);

		// Inflate the music controls into the placeholder stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// Layouts without the stub skip this step. An inflated id of NO_ID lets the inflated root
		// keep the id from its own layout, and a null inflation hides the stub.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View newView = musicControlsStub.inflate();
			if (newView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Construct player controls
		if (playButton == null) {
			// Play and Pause are cached in fields, and updatePlayPauseVisibility looks them up
			// again if they are still null. The other buttons are only wired to onClick.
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
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		// Most later uses of recyclerView don't check it for null, so the layout needs
		// R.id.recycler. A fixed size lets RecyclerView skip re-measuring itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppUtils.getSourceId(this);
		}

		// Restore instance state

		boolean needTrackInfoTask = false;
		// Restores what onSaveInstanceState wrote. A restored pendingTrackInfoItem means a fetch
		// was running, which sets the saved playlist's age limit to 0 below.
		if (icicle != null) {
			trackInfoShowing = icicle.getBoolean("ShowingTrackInfo");
			lastErrorHtml = icicle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needTrackInfoTask = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			// Showing the saved now-playing text right away keeps the title line filled until the
			// service reconnects and reports again.
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshSpinning = icicle.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start (no saved state) may auto-play track 0; see onServiceConnected and
		// refreshPlaylistAdapter.
		needsInitialRefresh = icicle == null;

		// When the playlist manager is idle, this activity starts the work itself. When the
		// manager is busy, its result arrives as a broadcast to playlistReceiver, which is
		// registered in onStart.
		if (!Audio296362_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio296362_track_types,
					                                       R.array.Audio296362_track_files);
			if (playlistExpandable) {

				// Expandable playlists are loaded from Audio296362_playlist.json by the manager,
				// which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is
				// 86400000 ms (24 hours) normally, and 0 while track info is showing or being
				// fetched.
				refreshAvailable = true;
				// Load the saved playlist; ignore its age while track info is pending
				loadPlaylistWithMaxAge(trackInfoShowing || needTrackInfoTask ? 0L : 86400000L);

			} else {

				// Make playlist of the tracks for this activity
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id string as expandPlaylist, so both ways of building give a
				// playlist with this id. The four resource arrays supply files, titles,
				// descriptions and types, and the modes come from stored preferences. The adapter
				// is filled at once, since nothing here is asynchronous.
				expander.id = "Audio296362/playlist_778367_495624_296362";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Audio296362_track_files,
						R.array.Audio296362_track_titles,
						R.array.Audio296362_track_descriptions,
						R.array.Audio296362_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}

		} else {

			// The playlist manager is already loading or expanding the playlist.
			if (icicle == null) {
				// On a fresh start the flags weren't restored, so they are recomputed. A running
				// expansion gets the spinner, which waits in refreshSpinning if the menu isn't
				// built yet.
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio296362_track_types,
						                                       R.array.Audio296362_track_files);
			}

			if (Audio296362_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust music volume on this screen even while nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 is Color.WHITE as an int (0xFFFFFFFF), so this call takes the theme-derived path in
		// applyThemeColors.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 50 comes from the settings screen opened by requestWriteSettingsPermission.
		// resultCode is ignored and the permission is checked again instead. If it is granted and
		// a choice is still pending, the flow moves on to the storage permission; otherwise the
		// pending choice is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType!=-1 && pendingTrackIndex!=-1) {
					requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {

		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Service binding
		if (!serviceBound && !serviceBinding) {
			// Marked as binding before bindService returns, so a second onStart can't bind again.
			// The intent carries the START action and player type 0.
			serviceBinding = true;
			Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it. This keeps registrations paired one to one across start and stop.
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

		if (audioReceiver == null) {
			// Playback events from AudioService. AudioServiceReceiver ignores them unless the
			// service is on this playlist.
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Results of the LOAD, EXPAND and SAVE intents sent to Audio296362_PlaylistManager.
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// With no service bound yet, this only disables the seek bar. onServiceConnected calls it
		// again once the service is known.
		updateSeekBar();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Skipped while the manager is saving or expanding. expandPlaylist's own request already
		// asks the manager to save after expanding.
		if (playlistExpandable && !Audio296362_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancelling stops the loop in doInBackground at its next isCancelled check and keeps
		// onPostExecute from redrawing.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// A binding still in progress also has to be unbound, which is why serviceBinding is
		// checked too.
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

		// Clear view references that are looked up again when needed
		trackTitleView = null;
		// Dropping trackTitleView makes the next updateSeekBar rewrite the title from the service,
		// because it sets the title only when this field is null.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The track info task is cancelled only here and in the progress dialog's cancel listener.
		// onStop does not cancel it, so a fetch keeps running while the activity is stopped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isServiceOnCurrentPlaylist() {
		// True only with a bound service and a playlist, and only when the service holds the same
		// playlist by isSamePlaylist. Most player updates here depend on it, so playback of
		// another playlist doesn't drive these controls.
		return audioService != null &&
		         playlist != null &&
		         playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share stays as an always-visible toolbar action with the share icon;
		// otherwise it is removed from the menu.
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

		if (refreshAvailable) {
			// refreshItem is captured only while the refresh action exists. A refresh that began
			// before the menu was built left refreshSpinning set, so the spinner starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// set shuffle mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				// Checks the submenu entry that matches the stored preferences. Any mode other
				// than SEQUENTIAL counts as shuffle on.
				int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleModeSubMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// set repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// repeat_mode_off stays the default for any mode not listed.
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = repeatModeSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId) {

			case R.id.goto_current_track:
				// Always answered with the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the list position and playback state first, then asks the manager to
				// rebuild the playlist. The result comes back as PLAYLIST_EXPANDED.
				savePlaybackState();
				expandPlaylist(); // starts refresh animation too
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String textVerb = "";
				// Share text prefers the service's own now-playing text, skipping the no_track
				// placeholder, then appends the service item's URI when that item shows it.
				// Example: now-playing text "Song" gives listening_to of "Song", then a space and
				// the URI. Without a service track, the playlist's current item goes through
				// buildNowPlayingText. An empty result falls back to listening_to of the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						textVerb = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
						if (textVerb.length() > 0) {
							textVerb += " ";
						}
						textVerb += audioItem.uri;
					}
				} else if (playlist != null) {
					int currentTrackNumber = playlist.getCurrentIndex();
					if (currentTrackNumber != -1) {
						textVerb = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
                if (textVerb.length() == 0) {
                    textVerb = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textVerb);
                startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				// Stop goes through startService with the service's own stop action, the same way
				// the player buttons do.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle choices leave handled false, so super.onOptionsItemSelected also sees
				// them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices take effect, and count as handled, only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the activity is being restarted from stopped state.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// Only the manager-backed path needs re-syncing after a stop. An EXPANDED status starts a
		// new expansion, a SAVED one reloads the file with the 24-hour limit, and other statuses
		// do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio296362_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
	protected void onPause() {

		super.onPause();

		// Stores the list position and playback state whenever the activity leaves the foreground.
		// refreshPlaylistAdapter scrolls back to that position.
		savePlaybackState();

    	retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()  {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog only while it shows. Otherwise no offset
		// is saved, and onCreate restores 0.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// Save the scroll position of the track info
		if (trackInfoShowing && trackInfoView != null) {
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

		// The refresh flags survive recreation, so the spinner and the refresh action can reappear
		// on the new menu.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Runs one CacheStatusTask, after any still running.
	 */
	void startCacheSync() {
		// cancel(true) may interrupt the old task, and its doInBackground stops at the next
		// isCancelled check, so an old pass ends early instead of running alongside the new one.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}

		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.execute();
	}

	// Called upon service connection.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The cast expects the binder to be this app's ServiceBinder, whose serviceRef yields
			// the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// If the song is paused, make the time text blink.
				startBlinking();
			}

			// Reconciles the two playlists. A service already holding this playlist, non-empty,
			// has its instance adopted, so index and state are shared. A service holding no
			// playlist or an empty one gets ours. A service on another playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service is already on our playlist, use its instance.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every handoff in this class resets startIndex to 0 and turns autoplay
						// off before any play intent.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Fresh start only: plays track 0 when the service is stopped, or when it is
				// paused on a different playlist. Example: a service paused on another screen's
				// list starts ours at 0, while a service playing anything keeps playing.
				if (needsInitialRefresh) {
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
						playTrackAt(0);
					}
					needsInitialRefresh = false;
				}
			}

    		// The icons are drawn from the stored modes, not from the service.
    		updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	// Called upon cache service connection.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Cache bookkeeping for this screen lives in its own file, Audio296362_cache.dat.
			cacheService.setCacheFile("Audio296362_cache.dat");

			// The adapter may not exist yet if the playlist is still loading. In that case
			// refreshPlaylistAdapter hands cacheService to the adapter when it creates it.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheWatcher = null;
		}
	};

	private void updatePlayPauseVisibility(boolean isPlaying) {

		// Playing counts only when the service is on this playlist, so playback elsewhere shows
		// Play here. When both buttons exist, exactly one of Play and Pause ends up visible.
		isPlaying = isPlaying && isServiceOnCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no toolbar color; a real color is painted behind the player bar. secondaryColor
		// goes on to applyThemeColors, where white (-1) falls back to the toolbar theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(secondaryColor);
	}

	@Override
	protected void setContentView(){
		setContentView(R.layout.audio_main);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Dialog methods
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog){
								// Record state that we're no longer showing track info
								trackInfoShowing = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling while a fetch runs stops the task, clears the pending item and
				// removes the dialog, so the next showDialog builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		AudioItem audioItem;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills the dialog from the trackInfo* fields each time it is prepared. Every
				// section (artist, album, year, shoutcast status, description) follows one rule:
				// present text shows the heading, divider and text, while empty or null text hides
				// all three. A missing title shows track_has_no_title.
				if (trackInfoShowing && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String trackTitle;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitle = trackInfoTitle;
						} else {
							trackTitle = getString(R.string.track_has_no_title);
						}
						textView.setText(trackTitle);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
						// If no data, hide heading, divider line and text.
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
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum!=null && trackInfoAlbum.length() > 0) {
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

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast!=null && trackInfoShoutcast.length() > 0) {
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

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription!=null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the newly set description has
								// been laid out. ScrollView clamps scrollTo to the content height
								// it currently has.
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
				break;

			case DIALOG_GETTING_TRACK_INFO:

				// The fetch starts here, when the progress dialog is prepared. Showing
				// DIALOG_GETTING_TRACK_INFO with pendingTrackInfoItem set is what launches it.
				audioItem = pendingTrackInfoItem;
				if (audioItem == null) {
					// With no item to fetch, the dialog is removed through a posted runnable
					// instead of during its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}

				} else {
					// For live streams, a URI equal to lastErrorHtml shows empty info immediately.
					// Any other non-null URI starts an HtmlTrackInfoTask.
					if (audioItem.source.isLiveStream()) {

						if (!isNewErrorHtml(audioItem.uri)) {

							showTrackInfo(audioItem, TrackInfo2.empty());

						} else {

							pendingTrackInfoItem = audioItem;
							final AudioItem showTrackAudioItem = audioItem;
							final Audio296362TrackInfoTaskListener listener = new Audio296362TrackInfoTaskListener(this, showTrackAudioItem);

							HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[]{audioItem.uri});
						}

					} else {

						pendingTrackInfoItem = audioItem;
						final AudioItem showTrackAudioItem = audioItem;
						final Audio296362TrackInfoLoadedListener listener = new Audio296362TrackInfoLoadedListener(this, showTrackAudioItem);

						// Assets are opened from the playlist folder when one is set. Example:
						// folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
						// folder opens "a.mp3". An IOException clears the task and pending item
						// and removes the progress dialog.
						if (audioItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String audioFile = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + audioFile : audioFile;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Any other item is fetched from its URI by a RemoteTrackInfoTask.
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.uri});
						}
					}
				}

				break;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// View.OnClickListener methods
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {

				// Play hands the playlist to the service and starts at the playlist's current
				// index, or at 0 without a playlist. Nothing happens before the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", startTrack);
					intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				// When the service is on this playlist, it moves between tracks itself. Otherwise
				// only the local current index moves and the rows are redrawn, so the next Play
				// starts from there.
				if (isServiceOnCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				if (isServiceOnCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// The indicators toggle the stored modes and toast the new state. Repeat cycles
				// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Track menu setup methods (PlaylistAdapter.OnTrackMenuListener)
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {

		// Adds nothing for an invalid position. Each entry uses its action id as the group and the
		// position as the item id, and track info is offered only when the item exists.
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem audioItem = playlist.getItem(position);

			// Set title.  If we don't have a track, just make it generic.
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a telephony-capable device.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
			    menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// The cache entries, for a remote file the cache can download.
			if (audioItem != null && audioItem.isCacheable() && cacheService != null) {
				// Playback and download entries appear only for cacheable items while the cache
				// service is bound. current means this row is the service's current track on this
				// playlist. A playing current row offers Pause and Stop, a paused one offers
				// Resume and Stop, and any other row offers Play. Rewind is always added.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (current && audioService.isPlaying()) {
					menu.add(MENU_PLAY_PAUSE, position, 0, R.string.pause);
					menu.add(MENU_STOP, position, 0, R.string.stop);
				} else if (current && audioService.isPaused()) {
					menu.add(MENU_PLAY_END, position, 0, R.string.audio_context_menu_resume);
					menu.add(MENU_STOP, position, 0, R.string.stop);
				} else {
					menu.add(MENU_PLAY_NEXT, position, 0, R.string.play);
				}

				menu.add(MENU_PLAY_FROM_BEGINNING, position, 0, R.string.audio_context_menu_rewind);

				// The download entries follow the cache state: downloading offers Cancel,
				// downloaded offers Delete, and anything else offers Download and play plus
				// Download.
				if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService.isDownloaded(audioItem.uri)) {
					menu.add(MENU_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(MENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean processed;

		// The item id carries the track position (see onCreateTrackMenu); -1 goes to the base
		// class.
		int position = item.getItemId();

		if (position != -1) {

			switch (item.getGroupId()) {

				// Setting a sound needs WRITE_SETTINGS first. When it is granted, the flow moves
				// to the storage permission. Otherwise the settings screen is opened and the flow
				// resumes in onActivityResult. The inner break leaves the switch, so the settings
				// request is skipped.
				case MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(MENU_RINGTONE, position);
							break;
						}
						requestWriteSettingsPermission(MENU_RINGTONE, position);
					}
					break;

				case MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(MENU_NOTIFICATION_SOUND, position);
							break;
						}
						requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
					}
					break;

				case MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(MENU_ALARM_SOUND, position);
							break;
						}
						requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
					}
					break;

                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent;
                        // A per-track share builds its text from that item alone. It falls back to
                        // listening_to of the app name when the item has neither a title nor a
                        // URI.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String textVerb = buildNowPlayingText(audioItem);
                                if (textVerb.length() == 0) {
                                    textVerb = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textVerb);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

				case MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the actual fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENU_CACHE:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
							// Download and play: the bound service is called directly with
							// autoplay true; without it, the DOWNLOAD intent starts the service
							// with the URI and AUTOPLAY true. A cache broadcast carrying AUTOPLAY
							// true then makes AudioCacheServiceReceiver play the track. Live
							// streams and non-cacheable items are ignored.
							if (cacheService != null) {
								cacheService.startDownload(currentItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case MENU_CACHE_QUEUE:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
							// Works like the case above with autoplay false. The inner break skips
							// the intent once the bound service has taken the request.
							if (cacheService != null) {
								cacheService.startDownload(currentItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				case MENU_CANCEL_CACHE:
					// Cancelling needs the bound service; without it the request is dropped.
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.uri);
						}
					}
					break;

				case MENU_PLAY_NEXT:
					// Play and Resume both go through playTrackAt for the row.
					playTrackAt(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case MENU_PLAY_END:
					playTrackAt(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case MENU_PLAY_PAUSE:
					if (audioService != null && playlist != null) {
						final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						// Pause and Stop act only when the row is the service's current track on
						// this playlist.
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
						}
					}
					break;

				case MENU_STOP:
					if (audioService != null && playlist != null) {
						final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
						}
					}
					break;

				case MENU_PLAY_FROM_BEGINNING:
					if (audioService != null && playlist != null) {
						boolean positionReset;
						// Rewind on the service's current track seeks the player to 0 and resets
						// the cached position. On another row, only the cached position is reset,
						// which needs the cache service. Rows are redrawn only when something was
						// reset.
						final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(position), 0);
							}
							positionReset = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
							positionReset = true;
						} else {
							positionReset = false;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_DELETE_CACHED:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
                            // The bound service deletes directly; otherwise a DELETE intent with
                            // the URI starts the service.
                            if (cacheService != null) {
                                cacheService.deleteItem(currentItem.uri);
                                break;
                            }
						    Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null,
	    				        getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", currentItem.uri);
				            startService(intent);
						}
					}
					break;

				default:
					// Unknown groups return the base class's answer directly, without setting
					// processed.
					return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	private void requestStoragePermissionAndSet(final int menuOption, final int trackIndex) {
		// Records the choice first, because the permission result arrives later in
		// onRequestPermissionsResult. Without the storage permission, a rationale dialog comes
		// first when the system asks for one. Either way, the request code is the sound menu id
		// (1, 2 or 3), which onRequestPermissionsResult maps back to a sound type. If the
		// permission is already granted, the sound is set at once and the choice is cleared.
		pendingRingtoneType = menuOption;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {

									case DialogInterface.BUTTON_POSITIVE:
										// Uses the recorded pendingRingtoneType as the request
										// code; it equals menuOption here.
										ActivityCompat.requestPermissions(Audio296362.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;

									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						menuOption);
			}

		} else {

			switch (menuOption) {

				case MENU_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ALARM_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the sound menu ids, and an empty grantResults means the request was
		// cancelled. The track comes from pendingTrackIndex. The pending choice is cleared in
		// every case, including codes passed to super.
		switch (requestCode) {

			case MENU_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void setAsRingtoneOrSound(int trackIndex, int type) {

		// The checks run in order: external storage mounted, a playlist, a valid index. Live
		// streams, and ringtones on non-phones, are refused with a toast. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
		// reports back to SetRingtoneReceiver through RINGTONE_SET or ERROR.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String soundType = getSoundTypeLabel(type);
						String phrase = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, phrase, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) { // device is not a phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
			String soundType = getSoundTypeLabel(type);
			String phrase = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, phrase, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeLabel(int type) {
		// Only the three RingtoneManager types passed in this class are accepted; any other type
		// throws IllegalArgumentException.
		String soundType;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundType;
	}

	/**
	 * Called when a track in the list is selected.
	 */
	@Override
	public void onTrackSelected(int trackIndex) {
		// Negative indices from the adapter are ignored.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Playlist utility methods
	/////////////////////////////////////////////////////////////////////////////////

	private void savePlaybackState() {

		if (layoutManager != null) {

			// NO_POSITION (no row fully visible, for example an empty list) is stored as 0. The
			// values go to this activity's private preferences, and commit writes them
			// synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences stateStore = getPreferences(MODE_PRIVATE);
			if (stateStore != null) {
				SharedPreferences.Editor stateEditor = stateStore.edit();
				if (stateEditor != null) {
					stateEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						stateEditor.putString("playerState", playlist.playbackState.name());
						stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					stateEditor.commit();
				}
			}
		}
	}

	private boolean isNewErrorHtml(final String html) {
		// True for any non-null html other than the stored lastErrorHtml; null never counts as
		// new.
		return html != null && !html.equals(lastErrorHtml);
	}

	private static String getAnalyticsEvent() {
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences userPrefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (userPrefs != null) {
			String shuffleSetting = userPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleSetting);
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

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences userPrefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (userPrefs != null) {
			String repeatSetting = userPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatSetting);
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

    void refreshPlaylistAdapter() {

		if (recyclerView != null) {

			// The adapter is created once, with this activity as context, selection listener and
			// menu listener, and given the cache service (null until bound). Later calls only swap
			// in the new playlist.
			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio296362));
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);

			} else {

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the saved list position
			SharedPreferences stateStore = getPreferences(MODE_PRIVATE);
			// Restores the list position saved by savePlaybackState, or 0 if none was saved.
			if (stateStore != null) {
				int listIndex = stateStore.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// On first start, play from the top unless the service is busy with our playlist
			if (needsInitialRefresh && playlist != null && audioService != null) {
				// The same fresh-start rule as in onServiceConnected. Whichever of the two first
				// sees both a playlist and a service consumes needsInitialRefresh.
				boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() ||
					(audioService.isPaused() && !playlistsEqual) ) {
					playTrackAt(0);
				}
				needsInitialRefresh = false;
			}
		}
    }

	private void expandPlaylist() {

        // The manager gets an empty playlist shell with this screen's id, modes and owner class
        // through a static setter, before the EXPAND intent. The intent names the four resource
        // arrays and the save file and asks for a save after expanding. The result returns as
        // PLAYLIST_EXPANDED, and the spinner starts right away.
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio296362_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio296362/playlist_778367_495624_296362";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio296362_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296362_track_files);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296362_track_titles);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296362_track_descriptions);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296362_track_types);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296362_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices
		// without telephony, returns false.
		TelephonyManager telecom = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telecom == null || telecom.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from Android 6.0 (M); on earlier versions this always
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int menuOption, final int trackIndex) {

		// Records the choice, then explains and opens the system write-settings screen for this
		// package with request code 50. OK is the only path that keeps the choice pending.
		pendingRingtoneType = menuOption;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:

								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(writeSettingsIntent, 50);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {

		// The same click listener serves both OK and Cancel. Callers switch on which, so
		// BUTTON_NEGATIVE falls into their default branch and clears the pending choice.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private TextView getCurrentTimeView() {
		// Looked up once and cached. stopBlinking and the blinker read the cached field directly,
		// so they act only after this method has run.
		return currentTimeView != null ? currentTimeView :
			(currentTimeView = (TextView) findViewById(R.id.time_current));
	}

	private void setCurrentTimeText(String text) {

		TextView currentTimeView = getCurrentTimeView();
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView getTotalTimeView() {
		return totalTimeView != null ? totalTimeView :
				(totalTimeView = (TextView) findViewById(R.id.time_total));
	}

	private void setTotalTimeText(String text) {

		TextView totalTimeView = getTotalTimeView();
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Playback helper methods
	/////////////////////////////////////////////////////////////////////////////////

	private void startRefreshAnimation() {

		// With the menu built, the refresh item shows a progress view. Otherwise refreshSpinning
		// is left set, and onCreateOptionsMenu starts the spinner later.
		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;

		} else {

			// The menu item isn't there yet; start the animation once it is.
			refreshSpinning = true;
		}
	}

	void stopRefreshAnimation() {

		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, null);
		}

		refreshSpinning = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time visible, since the blinker may have left it invisible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void playTrackAt(int trackIndex) {

		if (playlist != null) {
			// The local current index moves even when nothing can play, so the list reflects the
			// choice.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and a service is known.
		// The playlist is handed over first, then the PLAY intent carries TRACK_INDEX.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing trackTitleView makes updateSeekBar refresh the title from the service.
			trackTitleView = null;
			// When the service isn't bound yet, binding with the same intent lets
			// onServiceConnected update the UI. Otherwise the seek bar is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Brings the seek bar, times and title in line with the service.
	void updateSeekBar() {

		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Only show progress when the service is playing our playlist.
			if (audioService != null && isServiceOnCurrentPlaylist()) {

				// Max and progress come from the service in its own time units. A position or
				// duration of -1 means unknown and shows "0:00". The progress updater is scheduled
				// only while playing.
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service is still on this playlist. The
				// current time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service plays, so pause or stop ends the
	 * loop until updateSeekBar posts it again. A -1 position goes to setProgress unchanged, which
	 * clamps it to the bar's minimum.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", album "A", artist "B" and no composer give "Song (A, B)", and a web
	 * link adds " " and the URI. With an empty title the URI alone is used. A non-empty result is
	 * wrapped in R.string.listening_to, and an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		String textVerb;

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				textVerb = trackTitle;
				String mediaAlbumTitle = audioItem.album;
				String mediaArtist = audioItem.artist;
				// The third part comes from the item's year field, held in mediaComposer.
				String mediaComposer = audioItem.year;
				boolean hasMediaAlbum = mediaAlbumTitle != null && mediaAlbumTitle.length() > 0;
				boolean hasMediaArtist = mediaArtist != null && mediaArtist.length() > 0;
				boolean hasMediaComposers = mediaComposer != null && mediaComposer.length() > 0;
				// Example: album "A" and year "Y" with no artist give "Song (A, Y)". Artist "B"
				// alone gives "Song (B)". None of the three adds no parentheses.
				if (hasMediaAlbum || hasMediaArtist || hasMediaComposers) {
					textVerb += " (";
					if (hasMediaAlbum) {
						textVerb += mediaAlbumTitle;
						if (hasMediaArtist) {
							textVerb += ", " + mediaArtist;
						}
						if (hasMediaComposers) {
							textVerb += ", " + mediaComposer;
						}
					} else if (hasMediaArtist) {
						textVerb += mediaArtist;
						if (hasMediaComposers) {
							textVerb += ", " + mediaComposer;
						}
					} else if (hasMediaComposers) {
						textVerb += mediaComposer;
					}
					textVerb += ")";
				}
				if (audioItem.showsUri()) {
					if (textVerb.length() > 0) {
						textVerb += " ";
					}
					textVerb += audioItem.uri;
				}
			} else {
				// Without a title, the URI alone is used, or an empty string, which callers
				// replace with their own fallback.
				String trackName = audioItem.uri;
				if (trackName != null && trackName.length() > 0) {
					textVerb = audioItem.uri;
				} else {
					textVerb = "";
				}
			}
		} else {
			textVerb = "";
		}

		return textVerb.length() > 0 ? getString(R.string.listening_to, textVerb) : "";
	}

	private void setTrackTitleText(final String nowPlayingText) {

		// Every title change goes through here, so statusText stays in step for
		// onSaveInstanceState.
		statusText = nowPlayingText; // for state save/restore

		trackTitleView = trackTitleView != null ? trackTitleView :
			(trackTitleView = (TextView) findViewById(R.id.track_title));

		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Blink controller (current time text blinks while paused)
	/////////////////////////////////////////////////////////////////////////////////

	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick flips the current time between visible and invisible. Nothing happens before
		// getCurrentTimeView has cached the view.
		@Override
		public void run() {
	      if (currentTimeView != null) {
	          if (blinkVisible) {
	      	    currentTimeView.setVisibility(View.VISIBLE);
	          } else {
	      	    currentTimeView.setVisibility(View.INVISIBLE);
	          }
	          blinkVisible = !blinkVisible;
	      }
		}
	});

	private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        // Asks the manager to load Audio296362_playlist.json with the given age limit; the answer
        // comes back by broadcast.
        Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.LOAD",
				null, this, Audio296362_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296362_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void applyPlaylistToService(Playlist newPlaylist) {

		// Hands a freshly loaded or expanded playlist to the service. At both call sites the
		// playlist field already holds newPlaylist. If the service holds a list not equal to it by
		// isEqualTo, that list must be the same playlist by isSamePlaylist, or the service is left
		// untouched, and the current track then carries over. The playback state is copied from
		// the service before setPlaylist.
		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.ensureLoaded();

				if (!servicePlaylist.isEqualTo(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Carry the current track over to the new playlist.
					int currentTrackNumber = servicePlaylist.getCurrentIndex();
					// The service list's index is kept when it still points at the playing item.
					// Otherwise the playing item is searched for in the new list, first as an item
					// and then by URI. Example: the service list says index 3 but item X is
					// playing, and X is at 5 in the new list, so the new list's index becomes 5.
					// An index the new list rejects leaves its current index unchanged.
					if (currentTrackNumber == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrackNumber), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackNumber = newPlaylist.indexOf(currentItem);
							if (currentTrackNumber == -1) {
								currentTrackNumber = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackNumber = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackNumber)) {
						newPlaylist.setCurrentIndex(currentTrackNumber);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void savePlaylistToFile() {

		// The playlist reaches the manager through the static setter; the intent only names the
		// file.
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.SAVE",
				null, this, Audio296362_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296362_playlist.json");
		Audio296362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /////////////////////////////////////////////////////////////////////////////////
    // Track info
    /////////////////////////////////////////////////////////////////////////////////
	void showTrackInfo(final AudioItem audioItem,
									final TrackInfo2 result) {
		// Clears the task and pending item at once. The dialog work is posted to the main-thread
		// handler: it removes the progress dialog, then fills and shows the info dialog scrolled
		// to the top.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 result) {
		// TrackInfo2.empty() is compared by reference as the no-data marker. With data, the title
		// gets two line breaks and the stream's song title. The shoutcast section lists online
		// status (any non-zero status), listeners, peak, maximum and bitrate. Artist, album and
		// year are always emptied, so onPrepareDialog hides those sections. The description comes
		// from the item.
		if (result != null && result != TrackInfo2.empty()) {
			final String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			trackInfoShoutcast = result.status != 0
					? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners);
			trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners,
							result.peakListeners);
			trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners,
							result.maxListeners);
			trackInfoShoutcast += newline + getString(R.string.metadata_bitrate,
							result.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private boolean isCachedFileExisting(String uri) {
		// A file counts as cached only when the cache service is bound, the URI is non-empty and a
		// file exists at the cache service's path.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and only tints it active. The other modes reset
			// the plain shuffle icon with the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String label) {

		if (playlist != null) {
			// Shuffles the local list first, then the service's list only when its order differs
			// from ours. A service holding this very instance was already shuffled, so it is left
			// as it is. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences userPrefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (userPrefs != null) {
			final SharedPreferences.Editor prefsEditor = userPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
		// active tint; OFF and unknown modes end with the inactive tint.
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			switch (repeatMode) {

				case OFF:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String label) {

		// The service gets the mode through its setter, while the local playlist's field is
		// written directly. The stored REPEAT_MODE is what getRepeatMode returns later.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final SharedPreferences userPrefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (userPrefs != null) {
			final SharedPreferences.Editor prefsEditor = userPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}

	private void showToast(String text) {

		if (text != null && text.length() > 0) {
			// Empty text is ignored. The single Toast is created on first use, and its text is
			// replaced each time.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// -1 means: derive the control color from the toolbar theme.
	private void applyThemeColors(final int toolbarThemeColor) {

		// Color.WHITE equals -1, so white and the -1 default both take the theme path. That path
		// uses the toolbar theme's primary text color, or keeps the previous activeColor if the
		// theme attribute is missing. Any other color is used as it is. The inactive color comes
		// from the theme when possible, else equals the active color. All player controls are
		// tinted, and shuffle and repeat get the inactive tint until their icons are redrawn.
		if (toolbarThemeColor == Color.WHITE) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = toolbarThemeColor;
		}

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView play;
		play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause;
		pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTrackTitle;
		currentTrackTitle = (TextView) findViewById(R.id.track_title);
		if (currentTrackTitle != null) {
			currentTrackTitle.setTextColor(activeColor);
		}

		TextView time;
		time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}

		ImageView prev;
		prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next;
		next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator;
		shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator;
		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView maxTrackTime;
		maxTrackTime = (TextView) findViewById(R.id.time_total);
		if (maxTrackTime != null) {
			maxTrackTime.setTextColor(activeColor);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Broadcast receivers
	/////////////////////////////////////////////////////////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onStart for SetRingtoneService's two result actions.
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String playlistStatusAction = intent.getAction();

			if ("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistStatusAction)) {

				// Apply the new playlist to the service if it is on our playlist or has none.
				boolean applyToService = audioService == null
					? false : audioService.getPlaylist() == null
					? true : audioService.getPlaylist().isSamePlaylist(playlist);
				// applyToService is decided against the old playlist, before the field is
				// replaced. No service means false, a service with no playlist means true, and
				// otherwise the service's playlist must be the same playlist. The stored modes
				// overwrite whatever the loaded list carried, and the list is saved again
				// afterwards.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio296362_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylistToFile();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The seek bar and play state are refreshed after the handoff, and a paused
					// service on this playlist restarts the blinking time.
					updateSeekBar();

					if (audioService != null &&
					    isServiceOnCurrentPlaylist() &&
					    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// If the song is paused, make the time text blink.
						startBlinking();
					}
				}

			} else if ("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistStatusAction)) {

				// Nothing saved yet, so build it from the resources.
				expandPlaylist();

			} else if ("com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistStatusAction)) {

				// The same handoff as PLAYLIST_LOADED, without the extra save. The spinner stops
				// whether or not the manager produced a playlist.
				boolean applyToService = audioService == null
					? false : audioService.getPlaylist() == null
					? true : audioService.getPlaylist().isSamePlaylist(playlist);
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio296362_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();

			} else if (!"com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistStatusAction)
					&& "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.ERROR".equals(playlistStatusAction)) {

				// Only ERROR broadcasts reach this branch. The STATUS extra must hold a
				// PlaylistStatus name, and only ERROR_EXPANDING stops the spinner.
				String stringPlaylistStatus = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
				if (stringPlaylistStatus != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringPlaylistStatus);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any LOADED cache broadcast runs the cache sync again.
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

			// Rows show cache state, so every cache broadcast redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String serviceStatusAction = intent.getAction();

			// Broadcasts are ignored unless the service is on this playlist, so playback of
			// another playlist never changes this player.
			if (isServiceOnCurrentPlaylist()) {

				if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(serviceStatusAction)) {
					// The STATE extra must hold a PlaybackState name for valueOf to succeed.
					String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
					intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {

						// Preparing resets progress and shows Pause. Stopped resets and clears the
						// title unless it already reads no_track. Playing re-syncs through
						// updateSeekBar, which restarts the progress updater. Paused shows Play
						// and blinks the time.
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Row icons show the playback state, so refresh them.
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}

				} else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(serviceStatusAction)) {
					if (seekBar != null) {
						// Position jumps reported by the service move the bar and the time text
						// directly.
						int seekPos = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(serviceStatusAction)) {
					String nowPlayingText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other text is
					// blanked unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitleText(nowPlayingText);
				} else if (!"com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(serviceStatusAction)
						&& "com.pelverel.lagubaliunited.broadcast.ERROR".equals(serviceStatusAction)) {
					// Errors replace the title line with the service's message.
					String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

    /////////////////////////////////////////////////////////////////////////////////
    // Cache status task
    /////////////////////////////////////////////////////////////////////////////////

	// Brings the cache state of the playlist's tracks in line with the player.
    final class CacheStatusTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads playlist and audioService once at the start and uses these snapshots for the
			// whole pass. The loops check isCancelled before each item.
			boolean changed;
			final Playlist playlist = Audio296362.this.playlist;
			final AudioService audioService = Audio296362.this.audioService;
			if (playlist != null && cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem activeItem = onCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isActive = audioItem.isSameAs(activeItem);
							// For items the cache service knows: one marked available loses the
							// mark when caching is disabled or its file is gone. With
							// auto-download on, QUEUED entries start downloading. PLAYING or
							// STREAMING entries that aren't the active item are set to STOPPED.
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available && !(cacheEnabled && isCachedFileExisting(uri))) {
									cacheService.setAvailable(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!onCurrentPlaylist || !isActive)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Example: with three rows, row 1
							// active and the service streaming, and row 2 still marked PLAYING,
							// row 2 becomes STOPPED and row 1 STREAMING, so changed is true.
							if (onCurrentPlaylist && isActive) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the availability check runs.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).available
									&& !(cacheEnabled && isCachedFileExisting(uri))) {
								cacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The Boolean tells onPostExecute whether any state changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when a state changed and the task wasn't cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }
}

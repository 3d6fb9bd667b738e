/*
 * Runs one audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it intents, while AudioCacheService
 * tracks downloaded copies of tracks. onStart binds both services and registers four broadcast
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so service
 * updates reach the screen only between those two calls. Expandable playlists are loaded, expanded
 * and saved through Audio296331_PlaylistManager, whose broadcasts swap in the new playlist and
 * merge it with the one the service holds. Shuffle and repeat modes live in shared preferences and
 * are copied into both playlists, and each track's context menu offers playback, caching, sharing,
 * track info, and setting the track as a ringtone, notification or alarm sound once permissions
 * allow.
 */
package com.pelverel.lagubaliunited;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the adapter's track-selected and track-menu listener and as the click listener for the
 * control bar, so row taps, long-press menus and the play, pause, previous, next, shuffle and
 * repeat buttons all report back into this one activity.
 */
@SuppressWarnings("WeakerAccess")
public class Audio296331 extends com.pelverel.lagubaliunited.AndromoActivity
	implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener, View.OnClickListener {

	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getSourceId only while it is still -1.
	 * It is later passed to AppUtils.getAppName when share text has to fall back to the app name.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private String statusText;

	/**
	 * Set from Playlist.isExpandable over the track types and files arrays. When true, the
	 * playlist comes from the PlaylistManager service by loading, expanding and saving, instead of
	 * being built in onCreate, and onStop saves it. The value is kept in the saved instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * True only when onCreate ran without saved state. Whichever of onServiceConnected or
	 * refreshAdapter first has both a playlist and the service may auto-play track 0, and then
	 * clears this flag so that happens at most once.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * showRefreshIndicator sets it when refreshMenuItem is still null, and onCreateOptionsMenu
	 * acts on it once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) should be on screen. showTrackInfo sets it and the
	 * dialog's OK and cancel handlers clear it. It is saved with the trackInfo strings and scroll
	 * offset so onPrepareDialog can refill a recreated dialog.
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
	 * The item whose info is being fetched. It is set before the progress dialog opens, cleared
	 * when the fetch finishes, fails or is cancelled, and saved as a parcelable. If one is
	 * restored, onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream's URI by isNewBadHtml; a match makes onPrepareDialog skip the
	 * fetch and show empty info instead. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private Playlist playlist;
	private AudioCacheConnection loadTask;

	private static boolean sessionValid = true;

	/**
	 * One static helper shared by every instance of this screen, used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityMenuHelper sharedHelper = new AndromoActivity.ActivityMenuHelper();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Together with pendingTrackIndex, this carries the requested sound type (1 ringtone, 2
	 * notification, 3 alarm) and the track position across the settings screen and the storage
	 * permission prompt. -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyToolbarColors recomputes both tints. defaultTint colours the main controls and the
	 * shuffle or repeat indicator when that mode is on; activeTint, derived through
	 * ThemeUtils.getInactiveColor, colours an indicator whose mode is off.
	 */
	private int defaultTint = 0xDFFFFFFF;
	private int activeTint = 0xDFFFFFFF;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still waiting for its callback is
	 * released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Holds bindService's return value and becomes true again on connection, so a bind that failed
	 * is tried again at the next onStart.
	 */
	private boolean cacheBound;
	private Audio296331.CacheSyncTask syncTask;

	/**
	 * Created with the activity on the main thread. Dialog removal and toasts are posted through
	 * it from track info callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private boolean blinkVisible = false;
	private int lastRotation = -1;

	/**
	 * Receives the playback service. It syncs the seek bar and indicators and reconciles this
	 * screen's playlist with the one the service already holds, because the service can outlive
	 * the activity and may already be playing something else.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// ServiceBinder hands out the running service through serviceRef, and the cast assumes
			// the binder came from AudioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs now that audioService is set, so the seek bar, times and play/pause buttons
			// reflect the service's current state.
			updateSeekBar();

			// A service that is already paused when the screen attaches gets the blinking time
			// display at once, the same as a Paused broadcast would give.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				// A service with no playlist, or an empty one, is given this screen's playlist but
				// is not told to play it (autoplay off).
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(p)) {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so the current index and state match what is playing, and
					// passes that instance to the adapter.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}

				// Only a fresh launch, not a restore, plays the first track, and only once, when the
				// service is stopped or paused on a different playlist.
				if (needsInitialLoad) {
					// For example, on first launch with the service stopped, or paused on a
					// different playlist, track 0 starts. If the service is playing anything, or
					// is paused on this playlist, playback is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					needsInitialLoad = false;
				}
			}

			// Indicators are read from the preference-backed modes, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, names the cache file for this screen, gives the service to the
	 * adapter so rows can show download state, and starts a sync pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache data file is named per screen, so each playlist screen keeps its own cache
			// record.
			cacheService.setCacheFile("Audio296331_cache.dat");

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);

			// The sync can run only once cacheService is set, because CacheSyncTask reads it from
			// the activity.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Each tick shows the current time view if blinkVisible was true and hides it otherwise, then
	 * flips the flag, so the time flashes while playback is paused. It is started on Paused and
	 * stopped on Preparing, Playing and Stopped.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the current time text. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				// Reschedules itself every 1000 ms only while the service is playing, so the loop
				// ends by itself on pause or stop. updateSeekBar starts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	@SuppressLint("CommitPrefEdits")
	@SuppressWarnings({"ConstantConditions", "SpellCheckingInspection"})
	public void onCreate(Bundle savedInstanceState) {
		// The base class is expected to set the content view here, because the findViewById calls
		// below need the inflated layout.
		super.onCreate(savedInstanceState);

		setToolbarTitle(com.pelverel.lagubaliunited.R.string.Audio296331_activity_title);

		// Inflates the control bar into the stub. With the inflated id set to NO_ID the inflated
		// root keeps its own layout id, which setToolbarColor later looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(com.pelverel.lagubaliunited.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.pelverel.lagubaliunited.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons found earlier are kept. Each control gets this activity as click listener, and
		// onClick tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevBtn = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.prev);
		if (prevBtn != null)
			prevBtn.setOnClickListener(this);

		ImageButton nextBtn = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.next);
		if (nextBtn != null)
			nextBtn.setOnClickListener(this);

		ImageButton indicatorShuffle = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);

		ImageButton indicatorRepeat = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// recyclerView is used without a null check, so the layout must contain the recycler view.
		recyclerView = (RecyclerView) findViewById(com.pelverel.lagubaliunited.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppUtils.getSourceId(this);

		boolean haveTrackInfo = false;

		// Restores track info, refresh and status state. A restored status text is shown at once,
		// before any service connects.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch (no saved state) may auto-play; a recreated screen leaves playback
		// as it was.
		needsInitialLoad = savedInstanceState == null;

		// If the manager service is not already loading this playlist, this call starts the work;
		// otherwise the result will arrive by broadcast.
		if (!Audio296331_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.pelverel.lagubaliunited.R.array.Audio296331_track_types,
					com.pelverel.lagubaliunited.R.array.Audio296331_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age passed to the manager is 0 when a track info dialog is showing
				// or was being fetched, and 86400000 ms (24 hours) otherwise.
				loadPlaylist(showingTrackInfo || haveTrackInfo ? 0 : 86400000L);
			}
			else {
				// A non-expandable playlist is built right here from the resource arrays, under a
				// fixed id and with the shuffle and repeat modes taken from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio296331/playlist_778367_495624_296331";
				Playlist.PlaylistExpander tracks = expander
						.fromResources(this,
								com.pelverel.lagubaliunited.R.array.Audio296331_track_files,
								com.pelverel.lagubaliunited.R.array.Audio296331_track_titles,
								com.pelverel.lagubaliunited.R.array.Audio296331_track_descriptions,
								com.pelverel.lagubaliunited.R.array.Audio296331_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshAdapter();
			}
		}
		else {
			// While the manager is already loading, only a fresh launch recomputes expandability;
			// a restored screen keeps the saved value.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.pelverel.lagubaliunited.R.array.Audio296331_track_types,
						com.pelverel.lagubaliunited.R.array.Audio296331_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the spinner, which is deferred through
			// startProgressWhenReady if the menu is not built yet.
			if (Audio296331_PlaylistManager.isExpanding(this))
				showRefreshIndicator();
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(com.pelverel.lagubaliunited.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarColors to derive the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * With color -1, defaultTint comes from the toolbar theme's primary text colour, and stays as
	 * it was when no theme attribute exists; any other value is used as is. activeTint is then
	 * derived from defaultTint, and the controls and time texts are tinted with defaultTint while
	 * the shuffle and repeat indicators get activeTint.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, com.pelverel.lagubaliunited.R.attr.toolbar_theme);

			if (themeRes != 0)
				defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
		}
		else
			defaultTint = color;

		activeTint = defaultTint;
		int themeRes = ThemeUtils.getAttrResourceId(this, com.pelverel.lagubaliunited.R.attr.toolbar_theme);

		if (themeRes != 0)
			activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), defaultTint);

		ImageView playView = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.play);
		if (playView != null)
			playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(com.pelverel.lagubaliunited.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(defaultTint);

		TextView timeView = (TextView) findViewById(com.pelverel.lagubaliunited.R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(defaultTint);

		ImageView prevView = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.next);
		if (nextView != null)
			nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(com.pelverel.lagubaliunited.R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(defaultTint);
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it on later calls. It then
	 * scrolls to the row saved by savePosition and, on a fresh launch with the service bound, may
	 * auto-play track 0 under the same rule as onServiceConnected.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter =
						new PlaylistAdapter(this, this, this,
								playlist, com.pelverel.lagubaliunited.R.layout.audio_list_row_audio296331);
				// The cache service may still be null here; onServiceConnected hands it to the
				// adapter later.
				recyclerView.setAdapter(adapter);
				((PlaylistAdapter) adapter).setCache(cacheService);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// getPreferences(0) is this activity's private preference file, the same one
			// savePosition writes listIndex to.
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int firstPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstPosition);
			}

			// For example, a stopped service gives shouldAutostart true; a service paused on this
			// playlist gives false and keeps its paused track.
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean shouldAutostart = false;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
					shouldAutostart = true;
				else if (audioService.isPaused() && !isSamePlaylist)
					shouldAutostart = true;

				if (shouldAutostart)
					playTrack(0);

				needsInitialLoad = false;
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem info = playlist.getItem(position);

			if (info != null) {
				menu.setHeaderTitle(info.title);
				menu.add(6, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(com.pelverel.lagubaliunited.R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_share);

			// The cache entries, for a remote file the cache can download.
			if (info != null && info.isCacheable() && cacheService != null) {
				// A row counts as current only when the service holds this playlist and the row is
				// that playlist's current index.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				// For example, a row playing in the service gets Pause and Stop, a paused one gets
				// Resume and Stop, and any other row gets Play.
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, com.pelverel.lagubaliunited.R.string.pause);
					menu.add(17, position, 0, com.pelverel.lagubaliunited.R.string.stop);
				}
				else if (current && audioService.isPaused()) {
					menu.add(15, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_resume);
					menu.add(17, position, 0, com.pelverel.lagubaliunited.R.string.stop);
				}
				else
					menu.add(14, position, 0, com.pelverel.lagubaliunited.R.string.play);

				menu.add(18, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_rewind);

				// A download in progress offers cancel, a finished one offers delete, and
				// otherwise both download choices are offered.
				if (cacheService.getStatus(info.uri) == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_cancel_download);
				else if (cacheService.isDownloaded(info.uri))
					menu.add(19, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_delete_download);
				else {
					menu.add(11, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, com.pelverel.lagubaliunited.R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// For sound types, missing WRITE_SETTINGS access routes through the system
				// settings screen first (onActivityResult with code 50); with access, it goes
				// straight to the storage permission step.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (!canWriteSettings())
							requestWriteSettingsPermission(1, position);
						else
							requestStorageForRingtone(1, position);
					}
					return true;

				case 2: // Notification
					if (notificationEnabled) {
						if (!canWriteSettings())
							requestWriteSettingsPermission(2, position);
						else
							requestStorageForRingtone(2, position);
					}
					return true;

				case 3: // Alarm
					if (alarmEnabled) {
						if (!canWriteSettings())
							requestWriteSettingsPermission(3, position);
						else
							requestStorageForRingtone(3, position);
					}
					return true;

				// Builds the share text from this playlist's row, not from what the service is
				// playing. An empty text falls back to listening_to with the app name.
				case 4: // Share
					if (shareEnabled) {
						String text = "";
						Intent intent = null;

						if (playlist != null) {
							AudioItem itemToShare = playlist.getItem(position);

							if (itemToShare != null) {
								text = buildNowPlayingText(itemToShare);

								if (text.length() == 0)
									text = getString(com.pelverel.lagubaliunited.R.string.listening_to,
											AppUtils.getAppName(this, themeColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, com.pelverel.lagubaliunited.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, com.pelverel.lagubaliunited.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}

					break;

				// Stores the item and opens progress dialog 3; its onPrepareDialog starts the
				// fetch, and showTrackInfo later replaces it with dialog 2.
				case 6: // Track info
					if (playlist != null) {
						AudioItem info = playlist.getItem(position);
						if (info != null) {
							info.source.isLiveStream();

							pendingTrackItem = info;
							showDialog(3);
						}
					}

					break;

				// With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
				// intent with AUTOPLAY true starts the service, and AudioCacheServiceReceiver
				// plays the track when a broadcast carries that flag.
				case 11: // Download and play now
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, true);
							else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;

				// Same as the case above, but with autoplay off, so the track is only stored.
				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, false);
							else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;

				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}

					break;

				case 14: // Play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the row is the service's current track on this
				// playlist; any other row is ignored.
				case 16: { // Pause
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean selected = playlist.isSamePlaylist(audioPlaylist) &&
								playlist.isCurrentIndex(position);

						if (selected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}

					break;
				}

				case 17: { // Stop
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean selected = playlist.isSamePlaylist(audioPlaylist) &&
								playlist.isCurrentIndex(position);

						if (selected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}

					break;
				}

				// On the current track, this seeks the service to 0 and resets the cached resume
				// position. On any other row with the cache bound, only the stored position is
				// reset. The list is redrawn when something changed.
				case 18: { // Restart from beginning
					boolean changed = false;

					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean selected = playlist.isSamePlaylist(audioPlaylist) &&
								playlist.isCurrentIndex(position);

						if (selected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPosition(playlist.getUri(position), 0);
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				// Without a bound cache service the delete is sent to the service as a DELETE
				// intent naming the URI.
				case 19: { // Delete downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			// All handled groups end here as consumed; groups 1 to 3 return earlier, also with
			// true.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position, playback state and current index each time the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels a running track info fetch so it does not report into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * On return to an expandable playlist, the manager's status picks the action: EXPANDED
	 * re-expands, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio296331_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * With shareInMenu the share item is always shown as an action with its icon; otherwise it is
	 * removed. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.pelverel.lagubaliunited.R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(com.pelverel.lagubaliunited.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.pelverel.lagubaliunited.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.pelverel.lagubaliunited.R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.pelverel.lagubaliunited.R.id.refresh);

			if (startProgressWhenReady)
				showRefreshIndicator();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.pelverel.lagubaliunited.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(com.pelverel.lagubaliunited.R.id.shuffle_mode);

		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();

			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.pelverel.lagubaliunited.R.id.shuffle_mode_off : com.pelverel.lagubaliunited.R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		modeItem = menu.findItem(com.pelverel.lagubaliunited.R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();

			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						id = com.pelverel.lagubaliunited.R.id.repeat_mode_all;
						break;

					case OFF:
						id = com.pelverel.lagubaliunited.R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = com.pelverel.lagubaliunited.R.id.repeat_mode_single;
						break;

					default:
						id = com.pelverel.lagubaliunited.R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case com.pelverel.lagubaliunited.R.id.goto_current_track:
				Toast.makeText(this, com.pelverel.lagubaliunited.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position first, so the reloaded list returns to the same row.
			case com.pelverel.lagubaliunited.R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Prefers the service's now-playing text unless it is empty or equals no_track, and
			// appends the URI after a space when the item shows it; for example, Song with URI u
			// gives listening_to(Song) followed by a space and u. Without a service track it uses
			// this playlist's current item, and an empty result falls back to the app name.
			case com.pelverel.lagubaliunited.R.id.share:
				AudioItem audioItem;
				String nowPlayingText = "";
				String trackTitle;
				String uriPath;
				boolean needSpace;

				if (audioService != null && audioService.hasTrack()) {
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(com.pelverel.lagubaliunited.R.string.no_track)))
						nowPlayingText = getString(com.pelverel.lagubaliunited.R.string.listening_to, trackTitle);

					audioItem = audioService.getCurrentItem();
					uriPath = audioItem != null ? audioItem.uri : "";

					if (audioItem != null && audioItem.showsUri()) {
						needSpace = nowPlayingText.length() > 0;
						if (needSpace)
							nowPlayingText += " ";

						nowPlayingText += uriPath;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(com.pelverel.lagubaliunited.R.string.listening_to,
						AppUtils.getAppName(this, themeColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle entries leave handled false, so the superclass also receives them.
			case com.pelverel.lagubaliunited.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case com.pelverel.lagubaliunited.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat entries change the mode only when a playlist exists; without one they fall
			// through to the superclass.
			case com.pelverel.lagubaliunited.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case com.pelverel.lagubaliunited.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case com.pelverel.lagubaliunited.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case com.pelverel.lagubaliunited.R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Records that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service once, since bindRequested stops a second bind while the first is
	 * still pending, and registers each receiver once. onStop nulls the receivers, so every start
	 * registers them fresh.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
				// The START intent binds with player type 0 and auto-creates the service.
				intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (cacheReceiver == null) {
			// Cache broadcasts for status changes, finished downloads, items already cached,
			// deletions and a finished load all reach AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (serviceReceiver == null) {
			// Playback broadcasts for state, now-playing text, position, track change and errors
			// reach AudioServiceReceiver, which ignores them unless the service is on this
			// playlist.
			IntentFilter filter = new
					IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(
					serviceReceiver,
					filter
				);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new
					IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(
					ringtoneReceiver,
					filter
				);
		}

		// PlaylistManager results (loaded, not loaded, saved, expanded, error) reach
		// PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new
					IntentFilter("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(
					playlistReceiver,
					filter
				);
		}

		// Redraws the controls from whatever audioService the activity still holds; the connection
		// callback redraws them again on connect.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written back through the manager unless a save is already
		// running.
		if (playlistExpandable) {
			if (!Audio296331_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		// Stops the background cache pass, whose loop checks isCancelled on every item.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes the next updateSeekBar set the title again from the
		// service, because it only sets it when this field is null.
		trackTitleView = null;
		seekBar = null;

		// Also clears a pending spinner request, so it is not shown when the menu is rebuilt.
		hideRefreshIndicator();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Everything written here is read back in onCreate, not in onRestoreInstanceState.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	/**
	 * Asks the manager service to read Audio296331_playlist.json, passing the maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long playlistAgeUntilRefresh) {
		Intent intent = new Intent(
			"com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.LOAD", null,
			this, Audio296331_PlaylistManager.class);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
			"Audio296331_playlist.json"
		);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS",
			playlistAgeUntilRefresh
		);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.SAVE", null,
			this, Audio296331_PlaylistManager.class);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
			"Audio296331_playlist.json"
		);
		// The intent carries only the file name; the playlist itself is handed over through the
		// manager's static current playlist, which has to be set before the service starts.
		Audio296331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@SuppressWarnings("ConstantConditions")
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio296331_PlaylistManager.class);
		// The manager receives a playlist built from the expander with the fixed id, automatic
		// expand mode and the current modes, plus the resource array ids to expand from.
		// SAVE_AFTER_EXPANDING asks it to write the JSON file as well, and the answer is
		// PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio296331/playlist_778367_495624_296331";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio296331_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID",
				com.pelverel.lagubaliunited.R.array.Audio296331_track_files
		);
		intent.putExtra(
				"com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID",
				com.pelverel.lagubaliunited.R.array.Audio296331_track_titles
		);
		intent.putExtra(
				"com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.pelverel.lagubaliunited.R.array.Audio296331_track_descriptions
		);
		intent.putExtra(
				"com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.pelverel.lagubaliunited.R.array.Audio296331_track_types
		);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
			"Audio296331_playlist.json"
		);
		intent.putExtra(
			"com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshIndicator();
	}

	private void savePosition() {
		int pos = 0;

		if (layoutManager != null) {
			// -1 (no row fully visible, or an empty list) is stored as 0, so refreshAdapter
			// scrolls to the top.
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == -1)
				pos = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);

					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					edit.commit();
				}
			}
		}
	}

	/**
	 * Sets the playlist's current index, then looks the item up through the adapter. It needs both
	 * an item and the service to send the play intent with TRACK_INDEX; with no item or no
	 * service, only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem info = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			info = (AudioItem) adapter.getItem(index);

		if (info != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next updateSeekBar reads the new track's title from the service.
			trackTitleView = null;

			// If the service is not bound yet, it binds with the same play intent and the
			// connection callback updates the controls; otherwise they are updated now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True when the cached file for the given URI exists on disk
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 &&
			new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Returns audio_event, built by lower-casing Audio.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Also stores the text in statusText, which is saved across recreation and compared with
	 * no_track by the playback receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.pelverel.lagubaliunited.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(com.pelverel.lagubaliunited.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Records what to resume and asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, where onActivityResult continues. Any other button or a cancel
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(com.pelverel.lagubaliunited.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * the answer back to 1 ringtone, 2 notification or 3 alarm. With storage access already
	 * granted, the sound is set at once and the pending state cleared.
	 */
	private void requestStorageForRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the dialog is shown first and the request is made
			// only after OK; otherwise the request is made at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(getString(com.pelverel.lagubaliunited.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions;
								permissions = new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								ActivityCompat.requestPermissions(Audio296331.this,
										permissions, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			else
			{
				String[] permissions = new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1: // Ringtone
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Notification
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Alarm
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
											int[] grantResults) {
		switch (requestCode) {
			case 1: // Ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Notification
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Alarm
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument, so only
	 * BUTTON_POSITIVE proceeds.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		DialogInterface.OnClickListener listener = okListener;
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this))
				result = false;
		}

		return result;
	}

	@SuppressWarnings("ConstantConditions")
	void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.pelverel.lagubaliunited.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set only when onStop or playTrack dropped the view, so a status
					// or error text shown earlier is not overwritten on every refresh.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTime(TimeFormatter.format(totalTime));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by progressUpdater and
						// the receivers, so only drags seek. The time text follows the drag even
						// when the service has moved to another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(com.pelverel.lagubaliunited.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid row exist,
	 * that the track is not a live stream, and that a ringtone is not requested on a device
	 * without telephony. Only then does it start SetRingtoneService with the item, playlist folder
	 * and type; each failed check shows its own toast.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.source.isLiveStream())
						Toast.makeText(this, getString(com.pelverel.lagubaliunited.R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, com.pelverel.lagubaliunited.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, com.pelverel.lagubaliunited.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, com.pelverel.lagubaliunited.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(com.pelverel.lagubaliunited.R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Any type other than the three RingtoneManager types throws; the callers here pass only those
	 * three.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(com.pelverel.lagubaliunited.R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(com.pelverel.lagubaliunited.R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(com.pelverel.lagubaliunited.R.string.alarm_sound);
				break;

			default:
				throw new java.lang.IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Builds "title (artist, album, year)" and skips empty parts, then wraps it in listening_to.
	 * For example, title "A", artist "B" and year "1999" give "A (B, 1999)". Without a title the
	 * URI is used, and a null item, or one with no title and no URI, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		String text;

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else {
						if (hasAlbum) {
							text += album;
							if (hasYear)
								text += ", " + year;
						}
						else {
							if (hasYear)
								text += year;
						}
					}

					text += ")";
				}

				// The URI is appended after a space when the item shows it; for example, A (B,
				// 1999) with URI u becomes A (B, 1999) u before the listening_to wrapping.
				if (item.showsUri()) {
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
				else
					text = "";
			}

			nowPlayingText = text;
		}

		String rtn = nowPlayingText.length() > 0 ? getString(com.pelverel.lagubaliunited.R.string.listening_to,
				nowPlayingText) : "";
		return rtn;
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == com.pelverel.lagubaliunited.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == com.pelverel.lagubaliunited.R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == com.pelverel.lagubaliunited.R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == com.pelverel.lagubaliunited.R.id.prev) {
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.pelverel.lagubaliunited.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == com.pelverel.lagubaliunited.R.id.next) {
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.pelverel.lagubaliunited.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == com.pelverel.lagubaliunited.R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.pelverel.lagubaliunited.R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.pelverel.lagubaliunited.R.string.audio_shuffle_is_off));
			}
			else if (id == com.pelverel.lagubaliunited.R.id.indicator_repeat) {
				// Each tap cycles the repeat mode: ALL_TRACKS goes to OFF, OFF goes to ONE_TRACK,
				// and ONE_TRACK goes to ALL_TRACKS, with a toast naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.pelverel.lagubaliunited.R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.pelverel.lagubaliunited.R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.pelverel.lagubaliunited.R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null returns false.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null) {
			if (!html.equals(lastBadHtml))
				return true;
		}

		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: { // Track info
				trackInfoView = LayoutInflater.from(this).inflate(com.pelverel.lagubaliunited.R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.pelverel.lagubaliunited.R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case 3: { // Progress
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(com.pelverel.lagubaliunited.R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next info request creates a new one and starts a new fetch.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(com.pelverel.lagubaliunited.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.artist_text);
				// Each section's heading, divider and text appear only when their string is
				// non-empty and are hidden otherwise; album, year, trackInfoShoutcast and
				// description follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.pelverel.lagubaliunited.R.id.scrollview);
						if (scrollView != null) {
							// Restoring the scroll offset is posted so it runs after the new
							// description text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			AudioItem item = pendingTrackItem;

			if (item != null) {
				// Asset tracks are read through an AssetFileDescriptor. The playlist folder is
				// used as a prefix, so folder music with URI a.mp3 opens music/a.mp3; other tracks
				// are fetched by URI.
				if (!item.source.isLiveStream()) {
					pendingTrackItem = item;

					TrackInfoListener listener = new Audio296331TrackInfoLoadedListener(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;

						boolean opened = false;

						try {
							String assetUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
								assetUri = folder + "/" + assetUri;

							AssetFileDescriptor afd = getAssets().openFd(assetUri);
							task.execute(afd);

							opened = true;

						} catch (IOException e) {
							e.printStackTrace();
						}

						// When the asset cannot be opened, the state is cleared, and the dialog
						// removal and toast are posted so they run after this prepare call
						// returns.
						if (!opened) {
							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null)
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio296331.this,
												com.pelverel.lagubaliunited.R.string.error_could_not_get_podcast_info, Toast.LENGTH_LONG).show();
									}
								});
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
				else {
					// Live stream: fetch its metadata unless this URI was the last bad one
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;

						HtmlTrackInfoTask task = new HtmlTrackInfoTask(
								new Audio296331TrackInfoTaskListener(this, item));

						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
				}
			}
			else {
				// Without a pending item the progress dialog is left as is and only an error toast
				// is shown.
				if (uiHandler != null)
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio296331.this, com.pelverel.lagubaliunited.R.string.error_could_not_get_podcast_info,
									Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online and zero as offline.
						trackInfoShoutcast = (info.status != 0 ? getString(com.pelverel.lagubaliunited.R.string.metadata_status_online) :
								getString(com.pelverel.lagubaliunited.R.string.metadata_status_offline)) + newline +
								getString(com.pelverel.lagubaliunited.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(com.pelverel.lagubaliunited.R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(com.pelverel.lagubaliunited.R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(com.pelverel.lagubaliunited.R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause shows only while playing and while the
		// service holds this playlist.
		boolean visible = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.play);
		if (playButton != null) {
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.pause);
		if (pauseButton != null) {
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text instead of queuing a new toast each
	 * time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		Playlist serviceCurrentPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// If the current playing playlist is different, update it too
		if (audioService != null)
			serviceCurrentPlaylist = audioService.getPlaylist();

		if (serviceCurrentPlaylist != null) {
			serviceCurrentPlaylist.shuffleMode = mode;

			// Shuffle the service's playlist only if shuffle is on and its
			// contents differ from this playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ?
						!serviceCurrentPlaylist.hasSameOrder(playlist) : true))
				serviceCurrentPlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.pelverel.lagubaliunited.AudioActivity",
				MODE_PRIVATE
		);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Shuffle on tints the indicator with defaultTint; off restores the shuffle icon and uses
		// activeTint.
		ImageButton indicatorShuffle = (ImageButton) findViewById(com.pelverel.lagubaliunited.R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			switch (mode) {
				case SHUFFLE:
					indicatorShuffle.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(
							com.pelverel.lagubaliunited.R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// Sets the mode on the service and this playlist, redraws the indicator and stores it as
		// REPEAT_MODE in the shared preference file. The stored value is what getRepeatMode and
		// the menus read back.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.pelverel.lagubaliunited.AudioActivity",
				MODE_PRIVATE
		);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK use defaultTint,
		// while OFF and any other mode use activeTint with the plain repeat icon.
		ImageView view = (ImageView) findViewById(com.pelverel.lagubaliunited.R.id.indicator_repeat);

		if (view != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(
							com.pelverel.lagubaliunited.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, com.pelverel.lagubaliunited.R.attr.colorPrimary));
					view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					view.setImageDrawable(getResources().getDrawable(
							com.pelverel.lagubaliunited.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(
							com.pelverel.lagubaliunited.R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(
							com.pelverel.lagubaliunited.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preference file and defaults to SEQUENTIAL when nothing
	 * is stored. The stored name must match a ShuffleMode constant for valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.pelverel.lagubaliunited.AudioActivity",
				MODE_PRIVATE
		);

		if (prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);

		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when nothing is stored; the stored name must match a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.pelverel.lagubaliunited.AudioActivity",
				MODE_PRIVATE
		);

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);

		if (repeatMode == null) {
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
	 * Keeps the colour and paints the inflated control bar's background with it.
	 */
	private void setToolbarColor(int toolbarColor) {
		this.toolbarColor = toolbarColor;

		LinearLayout musicControls =
				(LinearLayout) findViewById(com.pelverel.lagubaliunited.R.id.music_controls);

		if (musicControls != null)
			musicControls.setBackgroundColor(toolbarColor);
	}

	@Override
	protected void onToolbarSwatchReady(int id, int color) {
		if (id != -1)
			setToolbarColor(id);
		applyToolbarColors(color);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise the phone type must not be
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean rtn;

		TelephonyManager tManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE
		);

		if (tManager == null)
			rtn = true;
		else {
			rtn = tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return rtn;
	}

	@Override
	protected void setContentView() {
		setContentView(com.pelverel.lagubaliunited.R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.pelverel.lagubaliunited.R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the static shared helper, passing this activity and the string material.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.pelverel.lagubaliunited.R.string.Audio296331_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) { // Write settings permission
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs one CacheSyncTask, after any still running.
	 */
	void startCacheSync() {
		// Cancelling the previous task leaves only the newest pass writing cache states. The task
		// copies playlist and audioService as they are at this moment.
		if (syncTask != null)
			syncTask.cancel(true);

		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.playlist = playlist;
		syncTask.audioService = audioService;
		syncTask.execute();
	}

	/**
	 * A background pass that reconciles cache entries with the playlist and the service. It marks
	 * missing files unavailable, starts queued downloads, resets stale playing states and records
	 * the service's current item's state; it returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio296331 activity;
		Playlist playlist;
		AudioService audioService;

		@SuppressWarnings("ConstantConditions")
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updated = false;

			// Nothing is done unless a playlist exists and the cache service is bound.
			if (playlist != null && activity.cacheService != null) {
				// With this setting off, every available entry is marked unavailable, whether or
				// not its file exists.
				boolean allowCleanup = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioItem currentItem;
				String uri;

				if (audioService != null) {
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// and isSamePlaylist is false for the checks below.
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = playlist.size();
					AudioItem item;

					// isCancelled is checked before each item, so a cancel from onStop or a newer
					// sync ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						item = playlist.getItem(i);

						if (item != null) {
							uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								// If the cached file is gone, mark the cache item unavailable
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// For example, an entry marked available whose file was deleted
								// from disk becomes unavailable and sets updated.
								if (cacheItem.available && (!allowCleanup || !activity.isCached(uri))) {
									activity.cacheService.setAvailable(uri, false);
									updated = true;
								}

								// If automatic downloading is enabled and this track's queued, start the download process
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only when auto-download is on
								// and the track is cacheable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream())
										activity.cacheService.startDownload(item.uri, false, false);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is reset to STOPPED.
									if (!isSamePlaylist || !isCurrentItem) {
										// Not the service's current item, so reset its state
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; a stopped service leaves its state
							// unchanged.
							if (isSamePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the availability check runs; playback states are
					// left as they are.
					int count = playlist.size();
					AudioItem item;

					for (int i = 0; i < count && !isCancelled(); i++) {
						item = playlist.getItem(i);

						if (item != null) {
							uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.available && (!allowCleanup || !activity.isCached(uri))) {
									activity.cacheService.setAvailable(uri, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updated);
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected final void onPostExecute(Object result) {
			Boolean done = (Boolean) result;

			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && done && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * With the refresh item present, its action view becomes the progress layout; otherwise the
	 * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.pelverel.lagubaliunited.R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	void hideRefreshIndicator() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Updates the controls from playback broadcasts, but only while the service holds this
	 * playlist, so another screen's playback does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
					intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the name of an AudioService.PlaybackState constant.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title, switches to the pause button and resets
						// the time to 0:00 before playback begins.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						// Stopped resets the bar and time and clears the title, unless the title
						// already reads no_track.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(com.pelverel.lagubaliunited.R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null &&
									!statusText.equals(getString(com.pelverel.lagubaliunited.R.string.no_track)))
								setTrackTitle("");
							break;

						// Paused shows the play button and starts the blinking time; the position
						// is left as it is.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
								blinkTimer.start();
							break;

						default:
							break;
					}

					// The list is redrawn after every state change so rows can show their playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekTo =
								intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.format(seekTo));
					}
				}
				else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track. While the service is stopped, other text is
					// blanked when the title already shows something other than no_track; for
					// example, after a stop, a late title broadcast leaves the title empty.
					String text = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");

					if (text == null || text.length() == 0)
						text = getString(com.pelverel.lagubaliunited.R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(com.pelverel.lagubaliunited.R.string.no_track)))
							text = "";

					setTrackTitle(text);
				}
				else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");

					if (message != null)
						setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Resyncs the cache after a LOADED broadcast, plays a track whose download was started with
	 * AUTOPLAY, and redraws the list for every cache broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();

			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
				// The URI is mapped back to a row of this playlist; a URI that is not in it (-1)
				// plays nothing.
				int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
				if (index != -1)
					playTrack(index);
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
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
	 * Applies PlaylistManager results: loaded or expanded playlists replace the current one, a
	 * failed load starts an expansion, and errors or finished expansions hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it asks whether the service had no
				// playlist or was on the old one; only then is the new playlist pushed to it.
				boolean playlistMatched =
						audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio296331_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// We received an updated playlist, use this one
					playlist = loadedPlaylist;
					// The loaded playlist takes the preference-backed modes, is merged with the
					// service's playlist, shown, and saved back to the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylistAndSync(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A service paused on this playlist starts the blinking time again, as in
					// onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so build a new one
				expandPlaylist();
			}
			else if ("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as for a load, without saving here, since the expansion was
				// started with SAVE_AFTER_EXPANDING; the spinner is hidden in every case.
				boolean playlistMatched =
						audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio296331_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// We received an updated playlist, use this one
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylistAndSync(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshIndicator();
			}
			else if ("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, hiding the spinner; a STATUS extra that does
				// not name a PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's position into the new playlist before handing it to the service.
		 * When the service holds a playlist that is not equal to this one but is the same
		 * playlist, its current item is located by identity and then by URI, and that index
		 * becomes current here.
		 */
		private void mergeWithServicePlaylistAndSync(Playlist playlist) {
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null) {
					Playlist.ensureLoaded();

					if (!servicePlaylist.isEqualTo(Audio296331.this.playlist)) {
						// A service on a different playlist keeps it, because this return also
						// skips setPlaylist below.
						if (!servicePlaylist.isSamePlaylist(playlist))
							return;

						// For example, if the service is on row 3 but row 3 of its playlist is no
						// longer its current item, the item is searched for in the new playlist,
						// first with indexOf and then with indexOfUri; a miss leaves the index
						// unchanged.
						int currentIndex = servicePlaylist.getCurrentIndex();

						// Find the service's current item in the new playlist
						if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
								audioService.getCurrentItem())) {
							AudioItem serviceItem = audioService.getCurrentItem();

							if (serviceItem != null) {
								currentIndex = playlist.indexOf(serviceItem);
								if (currentIndex == -1)
									currentIndex = playlist.indexOfUri(serviceItem.uri);
							}
							else
								currentIndex = -1;
						}

						if (playlist.isValidIndex(currentIndex))
							playlist.setCurrentIndex(currentIndex);
					}

					// The new playlist takes the service's playback state so rows and controls
					// match what is really playing.
					playlist.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}

	}

}

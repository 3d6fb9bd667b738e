/*
 * Shows one fixed playlist as a list and drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads. A plain playlist is built straight from resource arrays. An
 * expandable one is loaded, expanded and saved by the Audio296341_PlaylistManager service, whose
 * broadcasts PlaylistManagerReceiver turns into a new `playlist` that is then synced into the
 * audio service. Both services are bound and the four broadcast receivers registered in onStart,
 * and all of them are released in onStop, so the screen only gets updates while it is visible.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the activity's
 * playlist and the service's playlist. A per-track context menu sets tracks as system sounds after
 * write-settings and storage permission, shares them, fetches track info into dialogs, and drives
 * cache downloads.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * An activity that displays a playlist as a list.
 */
public class Audio296341 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Returned as the analytics activity type and lowercased by analyticsEvent, which gives
	 * "audio_event".
	 */
	private static final String ANALYTICS_CATEGORY = "Audio";

	/**
	 * Request code for the system write-settings screen; onActivityResult handles only this code,
	 * while the 1..3 codes below go to onRequestPermissionsResult.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	// permission request codes for the three kinds of sounds
	private static final int RC_RINGTONE = 1, RC_NOTIFICATION = 2, RC_ALARM = 3;

	// ringtone types passed to SetRingtoneService
	private static final int RT_RINGTONE = 1, RT_NOTIFICATION = 2, RT_ALARM = 4;

	/**
	 * Name of the shared-preferences file that holds the shuffle and repeat modes as enum names.
	 * The list scroll position is stored separately, through getPreferences.
	 */
	private static final String PREFS_AUDIO_ACTIVITY = "com.pelverel.lagubaliunited.AudioActivity";
	/**
	 * The value under this key is always written as ShuffleMode.name() by setShuffleMode, and
	 * loadShuffleMode parses it back with valueOf.
	 */
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Sent as MAX_AGE_MILLISECS when loading the
	 * saved playlist; onCreate sends 0 instead while track info is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	// request codes for callbacks from permission and write-settings requests
	private int pendingRequestCode = -1;
	/**
	 * Playlist row waiting on a permission step, paired with pendingRequestCode. -1 means nothing
	 * is pending. Both are set by the ensure* methods and reset on denial, cancel or completion;
	 * onActivityResult resumes only when both differ from -1.
	 */
	private int pendingPosition = -1;

	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can show it again after recreation.
	 */
	private String statusText;

	private static boolean initialized = true;

	// service that plays the audio
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * it only when the field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Holds the return value of bindService for the cache, so onStop unbinds only a binding that
	 * was actually made; a failed bind is tried again on the next onStart.
	 */
	private boolean cacheBound;
	// service that downloads and keeps the cached items
	private AudioCacheService audioCacheService;
	private AudioCacheConnection cacheBinding;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * At most one sync runs from here: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels the running one.
	 */
	private CacheSyncTask cacheSyncTask;

	// track info popup
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is read from the live dialog in
	 * onSaveInstanceState, reapplied in onPrepareDialog after layout, and reset to 0 for each new
	 * result.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog, filled by fillTrackInfo. A null or empty value hides that
	 * section's heading, line and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
	 trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
	 * so that a recreated activity's dialog 3 can start the lookup again. It is cleared on result,
	 * cancel, open failure or destroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup task, kept so that onDestroy and a cancel of the progress dialog can stop
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup gave no info. Asking again for the same URI skips
	 * the network lookup and shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * Starts at -1 and is filled once in onCreate. It names the app in share text when nothing
	 * else is available.
	 */
	int defaultSource = -1;

	/**
	 * Static, so one helper serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ActivityMenuHelper menuHelper = new AndromoActivity.ActivityMenuHelper();

	/**
	 * playlistExpandable decides whether the playlist goes through the manager service.
	 * initialLoad is true only after a fresh onCreate and is cleared once the first-track decision
	 * has been made.
	 */
	private boolean playlistExpandable, initialLoad, retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh entry, or null when refresh is hidden or the menu has not been created
	 * yet; startRefreshAnimation relies on this to decide whether to defer.
	 */
	private MenuItem refreshItem;
	/**
	 * showingTrackInfo means dialog 2 is open. startProgressOnReady records a refresh animation
	 * asked for before the menu existed. needRefreshAction keeps the refresh entry in the menu;
	 * all three are saved with the instance state.
	 */
	private boolean showingTrackInfo, startProgressOnReady, needRefreshAction;

	/**
	 * Null until built from resources or delivered by the manager. onServiceConnected may replace
	 * it with the service's own instance when both hold the same playlist, so the two share one
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Looked up again by each updateSeekBar call and set to null in onStop, which makes
	 * progressUpdater and POSITION_CHANGED handling stop touching it.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;

	private int toolbarColor;

	/**
	 * One Toast is reused through setText, so quick mode toggles replace the shown text instead of
	 * creating a new toast per message.
	 */
	private Toast toast = null;

	/**
	 * mainColor tints active controls and subColor tints inactive shuffle or repeat indicators.
	 * applyColors recomputes both; these are the values used until it runs.
	 */
	private int mainColor = 0xdfffffff;
	private int subColor = 0xdfffffff;

	/**
	 * serviceBound is set once the connection arrives, and bindRequested as soon as bindService is
	 * called. onStop unbinds when either is set, so a bind still waiting to connect is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates both the matching context-menu entry in onCreateTrackMenu and its handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
	    shareEnabled = true, shareMenuEnabled = true;

	/**
	 * Blink phase: it flips on every tick, so the current-time text alternates between hidden and
	 * shown.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; lookup callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	// toggles the current time text on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// A true phase means the text was hidden on the previous tick, so it is shown now.
				// Starting from false, the ticks go hidden, shown, hidden, and so on.
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected void setContentView()
	{
		// Supplies the layout for the base activity's content-view hook; setupMusicControls and
		// onCreate look up views inside it.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared menu helper whether a parent screen can be reached, using the "material"
		// key.
		return menuHelper.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio296341_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets up the list, restores saved state, then gets the playlist in one of three ways. If the
	 * manager is idle and the playlist is expandable, a load request is sent. If it is not
	 * expandable, the playlist is built from resources right away. If the manager is busy, no
	 * request is made and its result comes later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio296341_activity_title);

		setupMusicControls();

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Fetched only once per instance; -1 means it has not been resolved yet.
		if (defaultSource == -1)
			defaultSource = AppUtils.getSourceId(this);

		boolean restoringTrackInfo;
		// These keys must match the ones written in onSaveInstanceState. A missing key gives null,
		// false or the given default, so a partial bundle still restores safely.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a lookup was in flight or the info dialog was open; the load below then
			// asks for age 0 instead of one day.
			restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown only when one was saved, so otherwise the layout's default
			// text stays.
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// Only a fresh start may auto-play the first track; see updateAdapter and
		// onServiceConnected.
		initialLoad = savedInstanceState == null;

		if(!Audio296341_PlaylistManager.isLoading(this))
		{
			// first, determine whether the playlist is expandable,
			// which is used by load() and onCreateOptionsMenu()

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio296341_track_types, R.array.Audio296341_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start with no dialog gives 86,400,000 ms; while track info is
				// shown or restored it gives 0.
				long update_age_millis = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
				loadPlaylist(update_age_millis);
			}
			else
			{
				// playlist has no assets, so just generate it from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The resource playlist is built synchronously, so the adapter can be set at once
				// with no manager round trip.
				expander.id = "Audio296341/playlist_778367_495624_296341";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio296341_track_files, R.array.Audio296341_track_titles,
						R.array.Audio296341_track_descriptions, R.array.Audio296341_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.loadShuffleMode();
				resourceExpander.repeatMode = this.loadRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed; after recreation the restored values are
			// kept.
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio296341_track_types, R.array.Audio296341_track_files);
			
			// The menu does not exist yet at this point, so startRefreshAnimation only sets
			// startProgressOnReady, and onCreateOptionsMenu starts the spinner later.
			if(Audio296341_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();
        
        // -1 means colors come from the toolbar theme; onToolbarSwatchReady calls applyColors
        // again once the real header color is known.
        applyColors(-1);
	}
	
	/**
	 * Inflates the control bar once: after inflation the stub is gone from the tree, so later
	 * calls skip that block. It then wires every control present to onClick, which tells them
	 * apart by view id.
	 */
	private void setupMusicControls()
    {
	    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null)
	    {
		    stub.setLayoutResource(R.layout.music_controls);
		    // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
		    stub.setInflatedId(-1);
		    final View inflated = stub.inflate();
		    if (inflated == null)
			    stub.setVisibility(View.GONE);
	    }
		
		// The play and pause buttons are cached in fields because updatePlayPause toggles their
		// visibility often; the other buttons are only wired here.
		if (playButton == null)
		    playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
	}

	/** Called on application restart, after onStop() */
	@Override
	protected void onRestart()
	{
	    super.onRestart();
        
        // Only an expandable playlist reacts to a restart. The stored manager status decides the
        // action: EXPANDED expands again, SAVED loads with the one-day age, and any other status
        // does nothing.
        if (playlistExpandable)
        {
	        AdManager.refresh();
	        final PlaylistStatus status = Audio296341_PlaylistManager.getStoredStatus(this);

	        if (status == PlaylistStatus.EXPANDED)
	            expandPlaylist();
	        else  if (status == PlaylistStatus.SAVED)
	            loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Writes every key onCreate reads back. The scroll offset is taken from the open dialog only
	 * when dialog 2 is showing; otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Left out when no lookup is pending, so onCreate gets null and does not restart dialog
		// 3's lookup.
		if(gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any track-info lookup and forgets its item, then drops the audio service
		// reference; the service binding itself was already released in onStop.
		super.onDestroy();

		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so requests do not
		// overlap; an expand sent by expandPlaylist carries SAVE_AFTER_EXPANDING, so the manager
		// writes that result itself.
		if(playlistExpandable && !Audio296341_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested covers a bind that has not connected yet, so it is released as well.
		if(serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling the title view makes the next updateSeekBar look it up again and refresh the
		// title from the service.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressOnReady, so a pending spinner request does not carry over into
		// the next start.
		stopRefreshAnimation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and playback index before the screen may be stopped or
		// destroyed.
		savePosition();

		retaining = false;
	}

	/**
	 * Binds the playback service with the START action and player type 0, binds the cache service,
	 * and registers the four receivers. updateSeekBar runs right away, but the seek bar stays
	 * disabled until onServiceConnected calls it again with a service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Prevents a second bind while one is still waiting for its connection.
		if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (cacheReceiver == null)
		{
			// All five cache broadcasts go to AudioCacheServiceReceiver, which redraws the list
			// for each of them.
			final IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null)
		{
			// Playback state, title, position, track and error broadcasts; AudioServiceReceiver
			// ignores all of them while the service plays another playlist.
			final IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Results of the manager's load, save and expand requests for this playlist.
			final IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	private void savePlaylist()
	{
		// The manager gets the playlist through the static setCurrentPlaylist and not through the
		// intent, so that call must come before startService.
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.SAVE",
				null, this, Audio296341_PlaylistManager.class);

		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296341_playlist.json");

		Audio296341_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED makes
		// the receiver start an expand.
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.LOAD",
				null, this, Audio296341_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
				"Audio296341_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Share is shown as an action-bar icon whenever it is enabled. Refresh is kept only when
	 * needRefreshAction is set, and refreshItem is updated in both cases so the animation methods
	 * know whether the entry exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null)
		    {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		        if (shareItem != null)
		        {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
		}
		else
			menu.removeItem(R.id.share);

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// after a rotation, the menu is created after the refresh was requested,
			// so start the animation now that the menu item exists
			if(startProgressOnReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu on to the base activity's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio items from the stored preferences, not from the
	 * playlist. Example: a stored SHUFFLE checks shuffle_mode_on, and a stored ONE_TRACK checks
	 * repeat_mode_single.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffle_section = menu.findItem(R.id.shuffle_mode);
		if(shuffle_section != null)
		{
			final SubMenu shuffle_section_sub = shuffle_section.getSubMenu();
			if(shuffle_section_sub != null)
			{
				final MenuItem shuffle_mode_item = shuffle_section_sub.findItem(
						(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffle_mode_item != null)
					shuffle_mode_item.setChecked(true);
			}
		}

		MenuItem repeat_section = menu.findItem(R.id.repeat_mode);
		if(repeat_section != null)
		{
			SubMenu repeat_section_sub = repeat_section.getSubMenu();
			if(repeat_section_sub != null)
			{

				MenuItem repeat_mode_item;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case ALL_TRACKS:
						repeat_mode_item = repeat_section_sub.findItem(R.id.repeat_mode_all);
						break;

					case ONE_TRACK:
						repeat_mode_item = repeat_section_sub.findItem(R.id.repeat_mode_single);
						break;

					case OFF:
					default:
						repeat_mode_item = repeat_section_sub.findItem(R.id.repeat_mode_off);
						break;
				}

				if(repeat_mode_item != null)
					repeat_mode_item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions; any item not consumed here is passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// save the current position before the playlist is reloaded
				savePosition();
				expandPlaylist();
				analyticsEvent();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat choices count as handled only while a playlist exists.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.goto_current_track:
				// This entry always answers with the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				consumed = true;
				break;

			case R.id.share:
			{
				String share_text = "";

				// if the service has a track, share its status text
				if(audioService != null && audioService.hasTrack())
				{
					String status = audioService.getNowPlayingText();
					if(status != null && status.length() > 0 &&
							!status.equals(getString(R.string.no_track)))
					{
						share_text = getString(R.string.listening_to, status);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.showsUri())
					{
						if(share_text.length() > 0)
							share_text += " ";
						share_text += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					share_text = nowPlayingText(playlist.getCurrentItem());

				// With no usable track, the share text falls back to listening_to with the app's
				// name.
				if(share_text.length() == 0)
					share_text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSource));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);

				startActivity(shareIntent);

				consumed = true;

				break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/** Called when the user reloads the list */
	private void expandPlaylist()
	{
		// Builds a playlist from an expander with only the id, modes and owner set, hands it to
		// the manager through the static setter, and sends the resource array ids the manager
		// expands from. SAVE_AFTER_EXPANDING asks the manager to write the JSON file afterwards.
		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops
		// it.
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio296341_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio296341/playlist_778367_495624_296341";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

		Audio296341_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296341_track_files);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296341_track_titles);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296341_track_descriptions);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296341_track_types);

		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296341_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	// after the activity's data finishes loading asynchronously, call this
	private void updateAdapter()
	{
		// The first call creates the adapter and gives it the cache service, which may still be
		// null; cacheConnection passes it on later. Later calls only swap in the new playlist.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296341));
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}

			// scroll back to the position the user was at
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// on the first load, start at the top if playback has stopped,
			// or if another playlist is paused
			if(initialLoad && playlist != null && audioService != null)
			{
			    // The first-track decision runs here or in onServiceConnected, whichever first has
			    // both a playlist and a service. Example: a stopped service, or a service paused
			    // on another playlist, plays track 0.
			    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
			        playTrack(0);
				initialLoad = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playback state and current index when a playlist
	 * exists, to the activity's private preferences.
	 */
	private void savePosition()
	{
		// save the scroll position

		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, so 0 is stored instead.
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are in place before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * The stored name wins and defaults to SEQUENTIAL when missing. The playlist, the service and
	 * finally SEQUENTIAL are used only when no preferences object is returned. The stored text
	 * must be a ShuffleMode constant name, which setShuffleMode guarantees.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if(prefs != null)
			shuffle =
					Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));

		if(shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	/**
	 * Same lookup order as loadShuffleMode: the stored name (default OFF), then the playlist, then
	 * the service, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if(prefs != null)
			repeat =
					Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));

		if(repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}

		return repeat;
	}

	/**
	 * SHUFFLE keeps the current icon tinted with mainColor; SEQUENTIAL and any other mode reset
	 * the plain shuffle icon and tint it with subColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and to the
	 * service's playlist. The service's copy is reshuffled only when there is no activity playlist
	 * or hasSameOrder reports a different order. The mode is then shown, persisted and, when a
	 * message is given, toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist current;
		if (audioService != null)
			current = audioService.getPlaylist();
		else
			current = null;

		if (current != null)
		{
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !current.hasSameOrder(playlist)))
				current.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREFS_SHUFFLE_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain icon in subColor, ONE_TRACK the repeat-one icon in mainColor, and
	 * ALL_TRACKS the plain icon in mainColor, since the last setColorFilter call wins.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(subColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter, and the activity's playlist through its field;
	 * then the mode is shown, persisted and toasted as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREFS_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Empty or null messages are ignored; the single Toast is created lazily on first use.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with this one,
	 * whatever its playback state; false when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False when the cache is unbound or the URI is empty; otherwise checks that the cache's file
	 * for the URI exists on disk.
	 */
	private boolean isFileCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The group id encodes the action and the item id encodes the row, which onContextItemSelected
	 * decodes. For cacheable items with a bound cache, playback entries depend on whether this row
	 * is the service's current track and its state, and download entries depend on the cache
	 * state: DOWNLOADING offers cancel, a downloaded file offers delete, otherwise
	 * download-and-play and download.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
        {
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);


			// The ringtone entry is offered only when the device reports telephony.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

			// The cache entries, for a remote file the cache can download.
			if (item != null && item.isCacheable() && audioCacheService != null)
			{
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (current && audioService.isPlaying())
				{
					menu.add(16, position, 0, R.string.pause);
					menu.add(17, position, 0, R.string.stop);
				}
				else if (current && audioService.isPaused())
				{
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
					menu.add(17, position, 0, R.string.stop);
				}
				else
					menu.add(14, position, 0, R.string.play);

				menu.add(18, position, 0, R.string.audio_context_menu_rewind);

				if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				else if (audioCacheService.isDownloaded(item.uri))
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				else
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
        }
	}

	// Runs one CacheSyncTask, after any still running.
	void startCacheSync()
	{
		// cancel(true) only flags the old task; its loop checks isCancelled for each item, and a
		// cancelled task skips onPostExecute.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Dispatches on the group id set in onCreateTrackMenu, with the item id as the row. A row id
	 * of -1 or an unknown group falls through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean consumed = false;

		boolean cancel = false;

		int position = item.getItemId();
		if(position != -1)
		{
			switch(item.getGroupId())
			{
				case 1:
					if(ringtoneEnabled)
					{
						// The system write-settings grant comes first, then storage permission,
						// then setAsSound. Without write access the request is stored as pending
						// and resumed from onActivityResult.
						if(canWriteSettings())
							ensureStoragePermission(RC_RINGTONE, position);
						else
							ensureWriteSettingsPermission(RC_RINGTONE, position);
					}
					break;

				case 2:
					if(notificationEnabled)
					{
						if(canWriteSettings())
							ensureStoragePermission(RC_NOTIFICATION, position);
						else
							ensureWriteSettingsPermission(RC_NOTIFICATION, position);
					}
					break;

				case 3:
					if(alarmEnabled)
					{
						if(canWriteSettings())
							ensureStoragePermission(RC_ALARM, position);
						else
							ensureWriteSettingsPermission(RC_ALARM, position);
					}
					break;

				case 4:
				    if (shareEnabled)
				    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem itemData = playlist.getItem(position);
                            if (itemData != null)
                            {
                                // The same composed text as the toolbar share, with the app-name
                                // fallback when the item yields nothing.
                                String share_text = nowPlayingText(itemData);
                                if (share_text.length() == 0)
                                    share_text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSource));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);

                    }
					break;
					
				case 6:
				{
					if(playlist != null)
					{
						final AudioItem itemData = playlist.getItem(position);
						if(itemData != null)
						{
							if(itemData.source.isLiveStream())
							{
								// Shows progress dialog 3; its onPrepareDialog reads
								// gettingTrackInfo and starts the lookup.
								gettingTrackInfo = itemData;
								showDialog(3);
							}
							else
							{
								gettingTrackInfo = itemData;
								showDialog(3);
							}
						}
					}
					break;
				}

				case 11: // cache and play
				{
					if (playlist != null)
					{
						final AudioItem itemData = playlist.getItem(position);
						if (itemData != null && itemData.isCacheable() && !itemData.source.isLiveStream())
						{
							// With the cache bound, the download starts directly; the last
							// argument matches the AUTOPLAY extra sent in the fallback intent
							// below.
							if (audioCacheService != null)
								audioCacheService.startDownload(itemData.uri, false, true);
							else
							{
								// Without a binding, the service is started with a DOWNLOAD
								// intent. Its broadcasts echo AUTOPLAY, and
								// AudioCacheServiceReceiver then plays the track.
								Intent i = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", itemData.uri);
								i.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
								startService(i);
							}

							analyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12: // cache
				{
					if (playlist != null)
					{
						final AudioItem itemData = playlist.getItem(position);
						if (itemData != null && itemData.isCacheable() && !itemData.source.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(itemData.uri, false, false);
							else
							{
								Intent i = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", itemData.uri);
								i.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				}

				case 13: // cancel caching
				{
					// Cancelling needs both a playlist and a bound cache; otherwise the entry does
					// nothing.
					if (playlist == null || audioCacheService == null)
						break;

					final AudioItem itemData = playlist.getItem(position);
					if (itemData != null)
						audioCacheService.cancelDownload(itemData.uri);
					break;
				}

				case 14: // play now
				{
					// Play and resume both restart the row through playTrack.
					playTrack(position);
					analyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: // play and cache
				{
					playTrack(position);
					analyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}


				case 16: // pause
				{
					// Acts only when this row is the service's current track. startIndex and
					// auto-play are reset before the pause action is sent.
					if(audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				}

				case 17: // stop
				{
					if(audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				}

				case 18: // reset
				{
					// Needs the audio service and a playlist. When nothing can be reset, changed
					// stays false and the list is not redrawn.
					if(audioService != null && playlist != null)
					{
						boolean changed;

						// if the track in question is current, rewind the player too;
						// the cache service resets its stored position
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if(audioCacheService != null)
								audioCacheService.setPosition(playlist.getUri(position), 0);

							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(position), 0);

							changed = true;
						}
						else
							changed = false;

						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: // delete
				{
					if(playlist == null)
						break;

					final AudioItem itemData = playlist.getItem(position);
					if(itemData != null)
					{
						// Deletes through the bound cache, or else sends a DELETE intent carrying
						// the item's URI.
						if (audioCacheService != null)
							audioCacheService.deleteItem(itemData.uri);
						else
						{
							Intent i = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", itemData.uri);
							startService(i);
						}
					}
					break;
				}

				default:
					cancel = true;
			}
		}
		else
			cancel = true;

		// Anything that reached a known group counts as handled, even when its guard conditions
		// skipped the work.
		consumed = !cancel;

		return consumed || super.onContextItemSelected(item);
	}

	/**
	 * Moves the activity playlist to the row first, then reads the item from the adapter at the
	 * same position. Without an item or a service nothing is sent, and only the index has changed.
	 * Otherwise the playlist goes to the service and a PLAY intent carries TRACK_INDEX. When not
	 * yet bound, the same intent is used to bind, so updateSeekBar runs on connect instead.
	 */
	private void playTrack(int position)
	{
	    if (playlist != null)
		    playlist.setCurrentIndex(position);
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem itemData = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if(itemData != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the title view makes updateSeekBar fetch the new track's title.
			trackTitleView = null;
			
			if(!serviceBound)
            {
                bindRequested = true;
			    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
			else
				updateSeekBar();
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions from the adapter are ignored.
		if(position >= 0)
		{
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
	{
		// The system screen returns no useful result code, so canWriteSettings is checked again.
		// If access was granted, the pending sound request moves on to the storage step; otherwise
		// it is dropped.
		switch (requestCode)
		{
			case RC_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingPosition != -1)
						ensureStoragePermission(pendingRequestCode, pendingPosition);
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// does nothing as of yet
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private static String analyticsEvent()
	{
		// "Audio" lowercased plus the suffix gives "audio_event".
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

    /**
     * -1 means the main color comes from the primary text color of the toolbar theme; if there is
     * no such theme the previous mainColor stays. subColor is the theme's inactive variant of
     * mainColor, or mainColor itself without a theme. The colors are then applied to each control
     * that exists.
     */
    private void applyColors(int color)
    {
        if (color == -1)
        {
	        final int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (toolbar_theme != 0)
		        this.mainColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
        }
        else
	        this.mainColor = color;
        
	    this.subColor = this.mainColor;
	    
	    final int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    if (toolbar_theme != 0)
		    this.subColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), this.mainColor);
        
        
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.mainColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.mainColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.subColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.subColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.mainColor);

    }

	@Override
	protected void onToolbarSwatchReady(int toolbarBkColor, int headerTextColor)
	{
	    // -1 means no background color was found, so the control bar keeps its background; the
	    // header color is applied in any case, with -1 again falling back to the theme.
	    if (toolbarBkColor != -1)
        {
	        this.toolbarColor = toolbarBkColor;

            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        
        applyColors(headerTextColor);
	}

	// hand a newly loaded playlist to the audio service, keeping the current track if possible
    private void syncPlaylist(Playlist p)
    {
        // When the service already holds the same playlist under a different instance, the playing
        // track's place is found in the new list. The current index is kept if it still points at
        // the playing item; otherwise the item is searched for, then its URI. Example: the item
        // playing at index 3 that now sits at index 5 makes 5 current. A service holding another
        // playlist keeps it and gets nothing.
        if (audioService != null && p != null)
        {
	        final Playlist current = audioService.getPlaylist();
	        if (current != null)
	        {
		        Playlist.ensureLoaded();

		        if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(p))
                        return;

                    int position = current.getCurrentIndex();
                    // if the current position no longer matches the playing track,
                    // search the new list for it
                    if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            position = p.indexOf(item);
                            if (position == -1)
                                position = p.indexOfUri(item.uri);
                        }
                        else
                            position = -1;
                    }

                    if (p.isValidIndex(position))
                        p.setCurrentIndex(position);
                }
		        // The new list takes over the service's playback state so the adapter shows the
		        // right state.
		        p.playbackState = audioService.getPlaybackState();
	        }

            audioService.setPlaylist(p);
	        audioService.startIndex = 0;
        }
    }

	/** Called in all cases when playlist has changed (loaded, saved, expanded) */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// changeAutomatically is computed before the field is replaced, so it compares the
			// service with the old playlist. Stored modes override the ones in the loaded file.
			// The playlist is synced, shown and saved back through the manager; if paused on this
			// playlist, the time starts blinking.
			if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean changeAutomatically = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio296341_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					updateAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();

					if (changeAutomatically)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so a fresh expand is started.
				expandPlaylist();
			}
			else if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except the manager has already saved the expanded list and
				// the seek bar is not refreshed. The spinner stops even when no playlist came
				// back.
				boolean changeAutomatically = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio296341_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

	                syncPlaylist(playlist);

					updateAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if(changeAutomatically)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// For the ERROR broadcast, only an ERROR_EXPANDING status has an effect, stopping
				// the spinner. The status must be a PlaylistStatus constant name for valueOf.
				String status = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * three are empty, then appends the URI if the item shows it. Example: title "Song", artist
	 * "Artist", album "Album" gives "Song (Artist, Album)". A missing title falls back to the URI
	 * alone. The result is wrapped in listening_to, or is "" when there is nothing.
	 */
	private String nowPlayingText(AudioItem currentItem)
	{
		String output = "";

		if(currentItem != null)
		{
			String trackTitle = currentItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				output = trackTitle;

				if (hasArtist || hasAlbum || hasYear)
				{
					output += " (";
					if (hasArtist)
					{
						output += artist;
						if (hasAlbum)
							output += ", " + album;
						if (hasYear)
							output += ", " + year;
					}
					else if (hasAlbum)
					{
						output += album;
						if (hasYear)
							output += ", " + year;
					}
					else if (hasYear)
						output += year;
					output += ")";
				}

				if (currentItem.showsUri())
					output += ((output.length() > 0 ? " " : "") + currentItem.uri);
			}
			else
			{
				String trackUrl = currentItem.uri;
				if (trackUrl != null && trackUrl.length() > 0)
					output = currentItem.uri;
			}
		}

		return output.length() > 0 ? getString(R.string.listening_to, output) : "";
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent dataIntent)
		{
			String action = dataIntent.getAction();
			if (!"com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * A LOADED broadcast starts a cache sync. Any broadcast carrying AUTOPLAY plays the
		 * matching track, looked up by URI. The list is redrawn every time, so rows show the new
		 * cache states.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();

			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null)
			{
				int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
				if (index != -1)
					playTrack(index);
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist, or arriving with no bound service, are ignored.
			if (!isCurrentPlaylistPlaying())
				return;
			
			if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must be a PlaybackState constant name for valueOf.
				String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
				intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// A new track is loading: its title is shown, the pause button too, blinking
					// stops with the time visible, and progress goes back to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPause(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// The seek bar may have been nulled in onStop, so it is looked up again
						// before it is reset.
						if (seekBar == null)
							seekBar = (SeekBar) Audio296341.this.findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPause(false);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stopped player clears the title unless it already shows the no_track
						// text.
						if(statusText != null &&
								!statusText.equals(Audio296341.this.getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updateSeekBar();
						
						updatePlayPause(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and makes the time blink until another state
					// stops it.
					case Paused:
						updatePlayPause(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				// Rows show playback state, so the list is redrawn after every state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra updates both the bar and the elapsed time, and only while
					// the seek bar is present.
					int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track. While stopped, any other text is blanked unless
				// the title already reads no_track.
				String status = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0)
					status = Audio296341.this.getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null &&
							!statusText.equals(Audio296341.this.getString(R.string.no_track)))
						status = "";
				}

				setTrackTitle(status);
			}
			else if (!"com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelverel.lagubaliunited.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title.
				String message = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
	    // Takes the service, refreshes the seek bar and starts the blink when paused. An empty
	    // service playlist receives ours. A service holding the same playlist lends us its
	    // instance, so both sides share one object and the adapter shows it. A different playlist
	    // is left alone. The first-track decision follows, and finally the mode indicators are
	    // refreshed.
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder)
	    {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
	        updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if(blinker != null)
					blinker.start();

			if(playlist != null && audioService != null)
			{
				// sync the playlist held by the audio service with the one in this activity
				Playlist current = audioService.getPlaylist();
				if(current == null || current.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(current))
				{
					// From here on, index changes made by the service are visible through this
					// field.
					playlist = current;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(current);
				}

				// On a fresh start the first track is played at most once, here or in updateAdapter,
				// whichever runs with the service available.
				if(initialLoad)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					initialLoad = false;
				}
			}
			
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
	        // Only the flag is cleared; the service reference stays until onDestroy.
	        serviceBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Names this playlist's cache file, gives the service to an existing adapter
        // (updateAdapter does it for one created later), and starts a sync.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("Audio296341_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
	        cacheBinding = null;
        }
    };
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Called every time a dialog is shown. Dialog 2 is filled from the trackInfo fields;
		// dialog 3 starts a lookup for gettingTrackInfo, including after recreation, where that
		// item came back from the saved state.
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Nothing to fill unless the info dialog is meant to be open and its view has been
				// inflated.
				if(!showingTrackInfo || trackInfoView == null)
					break;

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// A missing title shows the track_has_no_title text instead of an empty line.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				final View artist_line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artist_heading != null)
						artist_heading.setVisibility(View.VISIBLE);
					if(artist_line != null)
						artist_line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artist_heading != null)
						artist_heading.setVisibility(View.GONE);
					if(artist_line != null)
						artist_line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				final View album_heading = trackInfoView.findViewById(R.id.album_heading);
				final View album_line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(album_heading != null)
						album_heading.setVisibility(View.VISIBLE);
					if(album_line != null)
						album_line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(album_heading != null)
						album_heading.setVisibility(View.GONE);
					if(album_line != null)
						album_line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				final View year_heading = trackInfoView.findViewById(R.id.year_heading);
				final View year_line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(year_heading != null)
						year_heading.setVisibility(View.VISIBLE);
					if(year_line != null)
						year_line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(year_heading != null)
						year_heading.setVisibility(View.GONE);
					if(year_line != null)
						year_line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				final View sc_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View sc_line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(sc_heading != null)
						sc_heading.setVisibility(View.VISIBLE);
					if(sc_line != null)
						sc_line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(sc_heading != null)
						sc_heading.setVisibility(View.GONE);
					if(sc_line != null)
						sc_line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				final View description_heading = trackInfoView.findViewById(R.id.description_heading);
				final View description_line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(description_heading != null)
						description_heading.setVisibility(View.VISIBLE);
					if(description_line != null)
						description_line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Scrolling must wait until the text is laid out, so it is posted to the
						// view.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(description_heading != null)
						description_heading.setVisibility(View.GONE);
					if(description_line != null)
						description_line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				break;
			}

			case 3:
			{
				final AudioItem item = gettingTrackInfo;
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed through the handler.
				if(item != null)
				{
					if(item.source.isLiveStream())
					{
						// A live stream whose URI last returned nothing gets empty info at once,
						// with no new lookup.
						if (differsFromLastHtml(item.uri))
						{
							gettingTrackInfo = item;
							HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new LookupCallbacks.LookupListener()
							{
								@Override
								public void onLookupResult(TrackInfo2 info)
								{
									showTrackInfo(item, info);
								}

								// A page that could not be had is shown as no result.
								@Override
								public void onLookupError(String html, int code)
								{
									showTrackInfo(item, null);
								}
							});
							trackInfoTask = htmlTask;
							htmlTask.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackInfo2.empty());
					}
					else
					{
						gettingTrackInfo = item;

						final TrackInfoListener callbacks = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, info instanceof TrackInfo2 ? (TrackInfo2) info : null);
							}
						};

						// Assets are opened from the playlist folder when one is set. Example:
						// folder "audio" and URI "a.mp3" open "audio/a.mp3"; other items are
						// looked up remotely by URI.
						if(item.isAsset())
						{
							// asset
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
							trackInfoTask = assetTask;
							try
							{
								String url = item.uri;
								String dir = playlist != null ? playlist.folder : null;
								if (dir != null && !"".equals(dir))
									url = dir + "/" + url;

								assetTask.execute(getAssets().openFd(url));
							}
							catch(IOException ex)
							{
								// If the asset can't be opened, the pending state is cleared and
								// the progress dialog is removed after the current preparation
								// finishes.
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if(handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
							}
						}
						else
						{
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callbacks);
							trackInfoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				}
				else if(handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				break;
			}
		}
	}

	private boolean differsFromLastHtml(String url)
	{
		// A null URI counts as not different, so the caller shows empty info.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Dialog 2 is the track-info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the lookup. Other ids go to the base
	 * class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case 2:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is replaced on each creation, and onPrepareDialog fills this
				// instance.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info).setView(trackInfoView)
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
				}).create();

				break;
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Removing the dialog makes the next request create a fresh one. This
						// happens only when a task exists; otherwise the dialog closes normally.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							// clear the selected item so the dialog isn't shown again
							gettingTrackInfo = null;

							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// Only the shared TrackInfo2.empty() instance counts as "no result". Any other result,
		// even one with blank fields, fills the stream section.
		if(trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			// Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
			String lineSep = System.getProperty("line.separator");
			if(trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A non-zero status reads as online. It is followed by current and unique listeners,
			// then peak, max and bitrate, one per line.
			trackInfoShoutcast = ((trackInfo.status != 0) ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + lineSep +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always blanked here, so those sections stay hidden; the
		// description comes from the item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Called from the lookup callbacks. Pending state is cleared at once, and the dialog swap
		// runs on the handler's thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Example: a live stream returning null stores its URI, so the next request
					// for it skips the lookup and shows empty info.
					if (info == null && item.source.isLiveStream())
						lastBadHtml = item.uri;
				}
			});
	}

	private void startRefreshAnimation()
	{
		// Swaps the refresh entry for a progress layout when the menu exists, otherwise defers
		// until onCreateOptionsMenu.
		if(refreshItem != null)
		{
		    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		    startProgressOnReady = false;
		}
		else
			// no menu item yet; start once the menu is created
			startProgressOnReady = true;
	}

	private void stopRefreshAnimation()
	{
		// Restores the normal refresh icon and cancels any deferred start.
		if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		startProgressOnReady = false;
	}

    private void updatePlayPause(final boolean isPlaying)
    {
        // Exactly one of the two buttons is visible: pause only when playing this screen's
        // playlist, play in every other case.
        final boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        
        if (playButton == null)
            playButton = (ImageButton)Audio296341.this.findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) Audio296341.this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	private void updateSeekBar()
	{
		// the seek bar is only enabled while this activity's playlist is the one playing

		seekBar = (SeekBar) Audio296341.this.findViewById(R.id.seekbar);
		// When another playlist is playing, the bar is only disabled, and its listener and the
		// buttons are left as they are.
		if (seekBar != null)
		{
			boolean isCurrent = (audioService != null && isCurrentPlaylistPlaying());
			
			if (!isCurrent)
				seekBar.setEnabled(false);
			else
            {
                seekBar.setEnabled(true);
                // With a track, the bar's range is the duration. A position or duration of -1 is
                // shown as 0:00.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

	                // The title is fetched only when the view was dropped, such as after onStop or
	                // playTrack.
	                if (trackTitleView == null)
		                setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
	                    seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // progressUpdater keeps posting itself while playback continues.
                    if (audioService.isPlaying())
                        // keep updating the elapsed time every second
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                }
                else
	                seekBar.setProgress(0);
				
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the updater's own setProgress calls don't move
                        // playback.
                        if(fromUser && audioService != null)
                        {
	                        if (isCurrentPlaylistPlaying())
		                        audioService.seekTo(progress);
	                        setCurrentTime(TimeFormatter.format(progress));
                        }
		            }

		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar)
		            {}

		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar)
		            {}
		        });
		        
		        updatePlayPause(audioService.isPlaying());

		    }
        }
	}

	/**
	 * Refresh period of the elapsed time, in milliseconds.
	 */
	private static final long PROGRESS_UPDATE_INTERVAL = 1000L;
	
	/**
	 * Stops on its own when the service or seek bar is gone, or when playback is no longer
	 * running.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
				
			if (seekBar == null)
				return;
			
			int position = audioService.getPosition();
			if (position != -1)
            {
            	seekBar.setProgress(position);
            	setCurrentTime(TimeFormatter.format(position));
            }
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
		}
	};

	private void setTrackTitle(String title)
    {
	    // statusText is kept even when the view is missing, so it can be saved and restored.
	    statusText = title;
	    
        if (trackTitleView == null)
            trackTitleView = (TextView)Audio296341.this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        // Views are looked up lazily and cached; a missing view just skips the update.
        if (currentTimeView == null)
            currentTimeView = (TextView)Audio296341.this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)Audio296341.this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

	@Override
	public void onClick(View v)
	{
		if(v == null)
			return;

		// Dispatches control-bar clicks by view id.
		int viewID = v.getId();

		if (viewID == R.id.play)
        {
			if (audioService != null)
            {
                // Play hands the service this playlist and plays its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                analyticsEvent();
                getActivityTitleForAnalytics();
			}
        }
        else if (viewID == R.id.pause)
        {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        }
		else if (viewID == R.id.stop)
        {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
        }
		else if (viewID == R.id.prev)
		{
			// With this playlist playing, prev and next go to the service; otherwise only the
			// activity playlist's index moves and the list is redrawn.
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
			else
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewID == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
			else
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewID == R.id.indicator_shuffle) {

			// Toggles between SEQUENTIAL and SHUFFLE with a toast saying which is on.
			if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewID == R.id.indicator_repeat) {

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				default:
					break;
			}

		}
	}

	private void setAsSound(int position, int notificationType)
	{
		// External storage must be mounted, the row valid, the item not a live stream, and a
		// ringtone needs telephony; each failure shows its own toast. Otherwise SetRingtoneService
		// gets the item, the playlist folder and the RT_ type.
		final String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName(notificationType)),
					Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			final AudioItem itemData = (playlist.isValidIndex(position)) ?
					playlist.getItem(position) : null;
			if (itemData != null)
			{
				if (itemData.source.isLiveStream())
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, typeName(notificationType)),
							Toast.LENGTH_LONG).show();
				else if (!hasTelephony() && (notificationType == RT_RINGTONE))
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else
				{
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", itemData);
					i.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

					i.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", notificationType);
					startService(i);
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private boolean hasTelephony()
	{
		// A phone type of NONE means no telephony; a missing manager is treated as having it.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String typeName(int type)
	{
		String name;
		// Only the three RT_ values have names; any other value throws.
		switch (type)
		{
			case RT_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RT_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RT_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) no grant is needed; from then on the system setting decides.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	private void ensureWriteSettingsPermission(int requestCode, int position)
	{
		// The request is stored before the dialog so that onActivityResult can resume it;
		// declining or cancelling clears it.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system write-settings screen for this app's package; its
							// return is handled under RC_WRITE_SETTINGS.
							final Intent getPermissionIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.pelverel.lagubaliunited");
							getPermissionIntent.setData(uri);
							Audio296341.this.startActivityForResult(getPermissionIntent,
									RC_WRITE_SETTINGS);
							break;
						}

						default:
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}

	private void ensureStoragePermission(int requestCode, int position)
	{
		// The row is stored because onRequestPermissionsResult only gets the request code back.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Not yet granted: show the rationale dialog when the system asks for one, otherwise
		// request at once, using the RC_ value as the request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio296341.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio296341.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(Audio296341.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Already granted: act right away and clear the pending request.
			switch (requestCode)
			{
				case RC_RINGTONE:
					setAsSound(position, RT_RINGTONE);
					break;

				case RC_NOTIFICATION:
					setAsSound(position, RT_NOTIFICATION);
					break;

				case RC_ALARM:
					setAsSound(position, RT_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Maps the RC_ code back to its sound type and uses the stored row. Example: RC_ALARM (3)
		// granted with pending row 4 calls setAsSound(4, RT_ALARM), where RT_ALARM is 4.
		switch (requestCode)
		{
			case RC_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setAsSound(pendingPosition, RT_RINGTONE);
				break;

			case RC_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setAsSound(pendingPosition, RT_NOTIFICATION);
				break;

			case RC_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setAsSound(pendingPosition, RT_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whether or not the permission was granted.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread. Entries not backed by a
	 * local file, or all entries when caching is off, are marked unavailable. With auto-download
	 * on, queued items start downloading. Stale PLAYING or STREAMING marks become STOPPED, and the
	 * service's current track is marked STREAMING, PLAYING or PAUSED. It returns whether anything
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio296341 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService player = activity.audioService;

			if (playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
			else
			{
				// With caching off, storeLocally is false, so every available entry is marked
				// unavailable.
				boolean storeLocally = CachePreferences.isCacheEnabled();
				boolean cacheAndPlay = CachePreferences.isAutoDownloadEnabled();

				if(player != null)
				{
					boolean current = playlist.isSamePlaylist(player.getPlaylist());
					AudioItem currentItem;
					// When the service plays another playlist, current is false, so the
					// current-track branch below never runs and every PLAYING or STREAMING entry
					// is stopped.
					if(current)
						currentItem = player.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int trackCount = playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean thisItem = item.isSameAs(currentItem);

							// Only items the cache already tracks are checked for availability and
							// state.
							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.available &&
										!(storeLocally && activity.isFileCached(uri)))
								{
									activity.audioCacheService.setAvailable(uri, false);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, a queued item starts downloading unless
								// it is a live stream or not cacheable.
								if (cacheAndPlay && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.source.isLiveStream())
										activity.audioCacheService.startDownload(item.uri, false, false);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										(!current || !thisItem))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing track's entry shows how it plays; a track in any other
							// state is not marked here.
							if (current && thisItem)
							{
								if(player.isPlaying())
								{
									if (player.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if(player.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, only the availability pass runs.
					int trackCount = playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).available
									&& !(storeLocally && activity.isFileCached(uri)))
							{
								activity.audioCacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object obj)
		{
		    // The list is redrawn only after a change and only if this task was not cancelled.
		    Boolean changed = (Boolean) obj;
		    if(!isCancelled() && changed && activity.recyclerView != null)
		    {
		        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        if (adapter != null)
		            adapter.notifyDataSetChanged();
		    }
		}
	}

}

/*
 * Plays and manages one fixed playlist of audio tracks: it shows the tracks in a RecyclerView
 * above a control bar with play, pause, previous, next, a seek bar and shuffle and repeat
 * indicators. It binds to AudioService for playback and to AudioCacheService for downloaded
 * copies. It follows broadcasts from both services and from Audio296369_PlaylistManager, which
 * loads, expands and saves the playlist in the background and passes it back through its static
 * current playlist. The playlist field is the state every part shares: receivers replace it,
 * syncServicePlaylist pushes it into the service, refreshAdapter shows it, and CacheRefreshTask
 * reconciles each row's cache state on a background thread. Shuffle and repeat modes persist in a
 * named preferences file, and the list scroll position in the activity's own preferences.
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
 * Audio activity class.
 */
public class Audio296369 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
	//----------------------------------------------------------------------------------------------
	// CONSTANTS
	//----------------------------------------------------------------------------------------------
	// Dialog ids.
	private static final int GET_INFO = 2;
	/**
	 * GETTING_INFO is the indeterminate progress dialog; its onPrepareDialog starts the lookup for
	 * trackInfoItem. GET_INFO is the result dialog, which showTrackInfo opens once a lookup
	 * finishes or fails.
	 */
	private static final int GETTING_INFO = 3;

	// Request code for the write settings screen.
	private static final int REQUESTCODE_WRITE_SETTINGS = 50;

	// Ringtone types passed to SetRingtoneService.
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Permission request codes 1, 2 and 3 map onto these types in order, both in
	 * requestStorageAndSetAudio and in onRequestPermissionsResult: 1 gives RINGTONE, 2 gives
	 * NOTIFICATION and 3 gives ALARM. getTypeName throws IllegalArgumentException for any other
	 * type value.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Context menu groups.
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * Each context menu entry built in onCreateTrackMenu uses one of these as its group id and the
	 * track's playlist index as its item id. onContextItemSelected switches on the group and reads
	 * the index back from the item id.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_CURRENT = 11;
	private static final int GROUP_DOWNLOAD_CURRENT_PLAY_LATER = 12;
	private static final int GROUP_STOP_PLAYING_FILE = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NEXT = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_START_PLAYING_AT_TIME = 18;
	private static final int GROUP_DELETE_TRACK = 19;

	//----------------------------------------------------------------------------------------------
	// PRIVATE STATIC MEMBER VARIABLES
	//----------------------------------------------------------------------------------------------
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ActivityMenuHelper sParentChecker = new AndromoActivity.ActivityMenuHelper();


	//----------------------------------------------------------------------------------------------
	// MEMBER VARIABLES
	//----------------------------------------------------------------------------------------------
	// Toolbar colors.
	private int toolbarSwatchColor;
	
	// Status Text.
	private String statusText;
	
	// Audio Service.
	private AudioService audioService;
	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop, so a
	 * non-null value means the receiver is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Audio Cache Service.
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects. The disconnect callback clears only cacheServiceBound,
	 * so this reference outlives a disconnect and code below tests it for null rather than testing
	 * the flag.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Receivers.
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Like the other receivers, non-null only between onStart and onStop, when it is registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Refresh playlist.
	private CacheRefreshTask refreshTask;

	// Track info.
	private View trackInfoView;
	/**
	 * The track info fields hold the text of the GET_INFO dialog. onSaveInstanceState writes them
	 * to the bundle and onCreate reads them back, so an open dialog keeps its content and scroll
	 * offset across recreation.
	 */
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
	 * The URI of a live stream whose info lookup is recorded as having failed; isNewTrackInfo
	 * compares against it so the same stream is not looked up again. It is volatile, so a write
	 * from another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	// Action Bar Refresh
	private boolean playlistExpandable;
	/**
	 * True only on a fresh creation, when there is no saved state. Whichever of the service
	 * connection or refreshAdapter first sees both a playlist and a bound service may start track
	 * 0 and then clears it, so the automatic start happens at most once per creation.
	 */
	private boolean initialLoadPending;
	
	// Recycler.
	private boolean retainingInstance;
	/**
	 * Set in onCreate from R.id.recycler. Several methods call recyclerView.getAdapter() without a
	 * null check, so the layout must contain that view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh action.
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu reads it and shows the spinner once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;

	// Options.
	private boolean needRefreshAction;
	
	// Listening style.
	int listeningStyle = -1;
	
	// Pending permission.
	private int pendingPermissionRequestCode = -1;
	/**
	 * Holds the request code (1 to 3) and the playlist index of a ringtone action waiting for a
	 * permission grant. Both are -1 when nothing is pending. They are always set together and
	 * reset together.
	 */
	private int pendingPermissionAction = -1;

	// Showing track info?
	boolean showingTrackInfo;

	// Playlist.
	private Playlist playlist;
	private AudioCacheConnection playlistManagerBinding;

	// Controls.
	private SeekBar seekBar;
	/**
	 * Control views are looked up lazily and cached. onStop sets trackTitleView and seekBar back
	 * to null, and playTrackAt clears trackTitleView, so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Default to streaming player.
	private PlayerType playerType = PlayerType.STREAM;

	// Toast.
	private Toast toastMessage = null;

	// Toolbar text and icon colors.
	private int toolbarIconColor = -536870913;
	/**
	 * Icon and accent colors start at the same fixed value until applyToolbarColors, called at the
	 * end of onCreate and from onToolbarSwatchReady, replaces them.
	 */
	private int toolbarAccentColor = -536870913;

	// Services.
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives. It stops
	 * onStart or playTrackAt from binding a second time. onStop unbinds when either this flag or
	 * audioServiceBound is set.
	 */
	private boolean serviceStartRequested = false;
	
	// Options menu.
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which entries onCreateTrackMenu adds. onContextItemSelected checks them
	 * again before acting on a selection.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// Blinker.
	private boolean blinkVisible = false;
	
	// Handler.
	private final Handler uiHandler = new Handler();

	// Track changes.
	private int lastRotation = -1;

	//----------------------------------------------------------------------------------------------
	// CLASSES
	//----------------------------------------------------------------------------------------------

	private BlinkController blinkHelper = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					// Each tick applies the current blinkVisible value and then flips it, so
					// successive ticks alternate between VISIBLE and INVISIBLE. Callers that stop
					// the blinker set VISIBLE afterwards, because the last tick may have left the
					// time hidden.
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	
	//----------------------------------------------------------------------------------------------
	// Class:		AudioServiceConnection
	// Purpose:		Service connection.
	//----------------------------------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes its service through serviceRef. The cast requires the
			// AudioService binder to be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// Brings the seek bar, times and title in line with whatever the already running
			// service is doing, before the playlist reconciliation below.
			updateSeekBar();

			// A service found paused at bind time starts the blinking current time, matching the
			// Paused broadcast handling.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Reconciles this activity's playlist with the service's: an empty service takes ours,
			// and a service already on the same playlist gives us its instance so both share one
			// object. A service playing a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// No playlist - set to previous state.
					audioService.setPlaylist(playlist);
					// The playlist is handed over with start index 0 and auto play off, so binding
					// alone does not trigger a track change here.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Same playlist but newly expanded or refreshed.
					playlist = currentPlaylist;
					// Adopting the service's instance also repoints the adapter, so the rows show
					// the current index and state the service is using.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// On a fresh creation, the first track starts once both the service and a playlist
				// exist, if the service is stopped or paused on a different playlist. Clearing the
				// flag stops refreshAdapter from starting it a second time.
				if (initialLoadPending) {
					// Trace: after a fresh start with the service stopped, track 0 plays. With the
					// service paused on another playlist, match is false and track 0 plays. With
					// it paused on this playlist, nothing starts and the paused track is kept.
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !match)) {
						playTrackAt(0);
					}
					initialLoadPending = false;
				}
			}
            // Indicators are redrawn from stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	//----------------------------------------------------------------------------------------------
	// Class:		CacheServiceConnection
	// Purpose:		Cache service connection.
	//----------------------------------------------------------------------------------------------
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same cast as for the audio service: the binder must be a ServiceBinder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Names the cache file this activity's cache entries are kept in.
			audioCacheService.setCacheFile("Audio296369_cache.dat");

			// The adapter may not exist yet if the playlist is still loading; in that case
			// refreshAdapter passes the cache when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// With the cache now bound, a cache refresh can check each track's availability. The
			// refresh task does nothing while audioCacheService is null.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag so the next onStart binds again.
			cacheServiceBound = false;
			playlistManagerBinding = null;
		}
	};

	//----------------------------------------------------------------------------------------------
	// Class:		AudioServiceReceiver
	// Purpose:		Receives state changes from the service.
	//----------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's activity sharing the service cannot change these controls.
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
					// PlaybackState.valueOf throws IllegalArgumentException for a name outside the
					// enum, and NullPointerException if the extra is missing.
					String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
					intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Playing: reloads the duration and position, shows the pause button and
						// stops the paused blink with the time left visible.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true /*playing*/);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused: shows the play button and starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false /*playing*/);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;

						// Stopped: the seek bar is looked up again if needed, since onStop clears
						// it. Progress and time reset to zero.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false /*playing*/);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The title is cleared on stop unless it currently shows the no-track
							// message.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Preparing: the new track's now-playing text is shown at once, and the
						// position resets to zero before playback starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true /*playing*/);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						default:
							break;
					}
					// Every state change redraws the rows, so the playing, paused or stopped
					// marker moves with the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while seekBar is null, such as after onStop and
					// before the next updateSeekBar.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Trace: empty text becomes the no_track string. Non-empty text while the
					// service is stopped becomes blank when the title shows something other than
					// no_track. Otherwise it is shown as received.
					String titleText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							titleText = "";
						}
					}
					setTrackTitle(titleText);
				} else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
					// A service error replaces the title with its message; a missing message
					// leaves the title unchanged.
					String error = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Class:		AudioCacheServiceReceiver
	// Purpose:		Receives cache service updates.
	//----------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED means the cache index is ready, so a cache refresh is started. Every other
			// action in the filter only redraws the rows below.
			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}

			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
				// indexOfUri gives -1 when the downloaded URI is not in this playlist, and then
				// nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}

			// Any cache broadcast, such as a status change, download or delete, redraws the rows
			// so their cache markers update.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Class:		SetRingtoneReceiver
	// Purpose:		Set ringtone receiver.
	//----------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Class:		PlaylistManagerReceiver
	// Purpose:		Receives playlist updates.
	//----------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or plays the one being replaced, and only then does the service take
                // the newly loaded one below.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences rather than from the loaded file, so the user's
				// current shuffle and repeat settings carry over to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static current playlist rather than
				// through the intent.
				Playlist loadedPlaylist = Audio296369_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced first, keeping its current track index on the new
					// instance, and then the adapter shows that instance.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back to file with the current modes applied.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The seek bar is refreshed after the service switch so isPlayingPlaylist sees
					// the new instance. A paused service restarts the blinking time.
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, it is rebuilt from the resource arrays.
				startPlaylistExpand();
			} else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but nothing is saved here, since the expand
                // request already asks the manager to save after expanding. The seek bar is not
                // refreshed.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio296369_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for a name outside the enum. Only ERROR_EXPANDING
				// has an effect: it hides the spinner so it does not keep spinning after a failed
				// refresh.
				String status = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Class:		CacheRefreshTask
	// Purpose:		Refreshes the cache state of the playlist items.
	//----------------------------------------------------------------------------------------------
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute. doInBackground reads the activity's fields from
		 * the background thread through this reference.
		 */
		Audio296369 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshRequired = false;
			// The playlist and service are copied into locals once, so a receiver replacing the
			// fields mid-run does not change which list this pass walks.
			final Playlist playlist = activity.playlist;
			final AudioService service = activity.audioService;

			if (playlist != null && activity.audioCacheService != null) {
				// Read once per pass. With caching disabled, every entry marked available is
				// marked unavailable below.
				boolean keepCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With the service bound, the pass reconciles both file availability and play
				// state. Without it, only availability, in the loop further down.
				if (service != null) {
					// Find the current audio item.
					boolean playingPlaylist = playlist.isSamePlaylist(service.getPlaylist());
					// When the service plays a different playlist, the current item is
					// AudioItem.empty(). playingPlaylist is also false, so the status branches
					// below never mark a row as the current one.
					AudioItem currentItem = playingPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// Cancellation is checked before every track, so a task cancelled by a newer
					// startCacheSync or by onStop stops early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							// Only tracks the cache already knows are checked for availability and
							// queued state; unknown tracks get only the current-track status
							// below.
							if (activity.audioCacheService.hasItem(audioUri)) {
								// If cache deleted, update the available, status, etc.
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								// An entry marked available is kept only while caching is enabled
								// and its file still exists at the cache service's path. Otherwise
								// it is marked unavailable and the rows are redrawn.
								if (cacheItem.available) {
									boolean deleted = false;
									if (keepCache) {
										// Double-check with file too.
										if (!activity.isCachedFileAvailable(audioUri)) {
											deleted = true;
										}
									} else {
										deleted = true;
									}
									if (deleted) {
										activity.audioCacheService.setAvailable(audioUri, false);
										refreshRequired = true;
									}
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto download on, a QUEUED entry starts downloading, as
								// long as the track is cacheable and not a live stream.
								if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri, false, false);
									}
								} else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track is reset to STOPPED, so at most the
									// current track shows an active marker.
									if (!playingPlaylist || !sameTrack) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										refreshRequired = true;
									}
								}
							}
							// The current track's marker follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// the marker as set above.
							if (playingPlaylist && sameTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
										refreshRequired = true;
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
										refreshRequired = true;
									}
								} else if (service.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									refreshRequired = true;
								}
							}
						}
					}
				} else {
					// If cache deleted, show the item as not Available.
					int trackCount = playlist.size();
					// Without the service bound, play states cannot be checked, so only file
					// availability is reconciled here.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								// If Cache Item is Available, make sure it still exists,
								// and if not then update Available to false.
								if (cacheItem.available) {
									boolean deleted = false;
									if (keepCache) {
										// Double-check with file too.
										if (!activity.isCachedFileAvailable(audioUri)) {
											deleted = true;
										}
									} else {
										// Caching disabled - treat file as deleted.
										deleted = true;
									}
									if (deleted) {
										activity.audioCacheService.setAvailable(audioUri, false);
										refreshRequired = true;
									}
								}
							}
						}
					}
				}
			}

			// Returned boxed, since this raw AsyncTask passes results as Object.
			return new Boolean(refreshRequired);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the UI thread. A task cancelled after its work finished does not redraw, and
			// the rows are redrawn only when some entry changed.
			Boolean refreshRequired = (Boolean)o;
			if (!isCancelled()) {
				if (refreshRequired && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Runs one CacheRefreshTask, after any still running.
	 */
	void startCacheSync() {
		// cancel(true) may interrupt the running pass. Its onPostExecute is then skipped, so only
		// the newest task redraws the rows.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}

		refreshTask = new CacheRefreshTask();
		refreshTask.activity = this;
		refreshTask.execute();
	}

	// Now-playing text.
	private String buildNowPlayingText(AudioItem item) {
		// Trace: title "Song" with album "Alb" and artist "Band" gives "Song (Alb, Band)"; title
		// "Song" with only an artist gives "Song (Band)". A URI is appended after a space when
		// showsUri is true. The result is wrapped by listening_to.
		String nowPlayingText;
		String title = "";
		if (item != null) {
			title = item.title;
			// A track with no title falls back to its URI, or to empty. In that case no album,
			// artist or year block is added.
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null  && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}

		// The result goes through the listening_to format string unless the title is empty.
		nowPlayingText = title.length() > 0 ? getString(R.string.listening_to, title) : "";

		return nowPlayingText;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		setCurrentTimeText
	// Purpose:		Set the current time text.
	//----------------------------------------------------------------------------------------------
	private void setCurrentTimeText(String timeText) {
		// Looked up lazily because this can run from broadcasts before the view has been cached. A
		// missing view makes the call do nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		setTotalTimeText
	// Purpose:		Set the total time text.
	//----------------------------------------------------------------------------------------------
	private void setTotalTimeText(String timeText) {
		// Same lazy lookup as the current time.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		setTrackTitle
	// Purpose:		Set the track title text.
	//----------------------------------------------------------------------------------------------
	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing. The Stopped and NOW_PLAYING_TEXT
		// handlers compare against it, and onSaveInstanceState saves it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		isPlayingPlaylist
	// Purpose:		Is current playlist playing?
	//----------------------------------------------------------------------------------------------
	private boolean isPlayingPlaylist() {
		// False when either the service or the playlist is missing. Otherwise it is true when
		// isSamePlaylist matches the service's playlist.
		boolean playingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playingPlaylist;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		isCachedFileAvailable
	// Purpose:		Does the cached file for the uri exist?
	//----------------------------------------------------------------------------------------------
	private boolean isCachedFileAvailable(String audioUri) {
		// False for a null or empty URI or an unbound cache. Otherwise it checks the file at the
		// cache service's path for that URI.
		return audioCacheService != null && audioUri != null && audioUri.length() > 0 && new File(audioCacheService.getPath(audioUri)).exists();
	}

	//----------------------------------------------------------------------------------------------
	// Method:		syncServicePlaylist
	// Purpose:		Hand a loaded or expanded playlist to the audio service, keeping the current track.
	//----------------------------------------------------------------------------------------------
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service and keeps the service's current track. If the service
		// holds the same playlist and its current index no longer points at its current item, the
		// index is found again in newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A service playing a different playlist keeps it, and this method returns
					// without touching the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Trace: the service index is 3, but the item at 3 is not the playing item.
					// The item is looked up in newPlaylist, then by URI. If both give -1,
					// newPlaylist's own current index is left unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state onto the new playlist, so savePreferences
				// and the rows see the service's real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service has no playlist, or after the index fix above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		updateSeekBar
	// Purpose:		Update the seek bar.
	//----------------------------------------------------------------------------------------------
	void updateSeekBar() {
		// Looked up on every call, since onStop clears the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// The bar's maximum is the track duration, so progress values are positions in the
				// same unit.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is set only when its view is not cached, which is the case after
					// onStop or playTrackAt.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 means the service has no position, and the bar and time show zero.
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

					// Starts progressUpdater only while playing; it keeps rescheduling itself
					// while that holds.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on every call. Dragging seeks only when this
				// activity's playlist is playing, and the time label still follows the thumb.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
							}
						}
				);

				// Reached only when the service is bound and plays this playlist, so isPlaying
				// decides which button shows.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled while the service is unbound or plays a different playlist,
				// so it cannot seek another playlist's track.
				seekBar.setEnabled(false);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		getEventPrefix
	// Purpose:		Get the event prefix.
	//----------------------------------------------------------------------------------------------
	private static String getEventPrefix() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//----------------------------------------------------------------------------------------------
	// Method:		startPlaylistLoad
	// Purpose:		Start playlist load.
	//----------------------------------------------------------------------------------------------
	private void startPlaylistLoad(long maxAgeMillisecs) {
		// Asks the manager to load the saved JSON playlist, passing the maximum age its caller
		// chose: 24 hours normally, 0 from onCreate when track info is pending. The result arrives
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadPlaylist = new Intent("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.LOAD", null, this, Audio296369_PlaylistManager.class);
		loadPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296369_playlist.json");
		loadPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadPlaylist);
	}

	//----------------------------------------------------------------------------------------------
	// Method:		startPlaylistExpand
	// Purpose:		Start playlist expand.
	//----------------------------------------------------------------------------------------------
	private void startPlaylistExpand() {
		// Builds a playlist description with the fixed id, current modes and owner class. It is
		// placed in the manager's static slot before the EXPAND intent is sent. The intent carries
		// the resource arrays of files, titles, descriptions and types, plus the file to save to
		// afterwards.
		Intent expandPlaylist = new Intent("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio296369_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio296369/playlist_778367_495624_296369";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio296369_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296369_track_files);
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296369_track_titles);
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296369_track_descriptions);
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296369_track_types);
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296369_playlist.json");
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);

		// The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	//----------------------------------------------------------------------------------------------
	// Method:		showRefreshAction
	// Purpose:		Show the playlist refresh action.
	//----------------------------------------------------------------------------------------------
	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		hideRefreshAction
	// Purpose:		Hide the playlist refresh action.
	//----------------------------------------------------------------------------------------------
	void hideRefreshAction() {
		// The pending flag is cleared either way, so a later menu creation does not restart the
		// spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		setShuffleMode
	// Purpose:		Set Shuffle mode, also saving in preferences.
	//----------------------------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Update playlist shuffleMode.
		Playlist shufflePlaylist = null;
		// The activity playlist is updated and shuffled first. The service's playlist is
		// reshuffled only when there is no activity playlist or hasSameOrder reports a different
		// order.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			shufflePlaylist = audioService.getPlaylist();
		}
		if (shufflePlaylist != null) {
			shufflePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !shufflePlaylist.hasSameOrder(playlist)) {
					shufflePlaylist.shuffle();
				}
			}
		}
		// Update indicator image.
		updateShuffleIndicator(shuffleMode);
		// Save Shuffle mode in preferences.
		SharedPreferences preferences = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		// Shuffle and repeat modes share this named preferences file with getShuffleMode and
		// getRepeatMode. The enum name is stored, and commit writes synchronously.
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		// Menu selections pass null, so only indicator taps show a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		setRepeatMode
	// Purpose:		Set Repeat mode, also saving in preferences.
	//----------------------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Update audio service repeat mode.
		if (audioService != null) {
			// Repeat reaches the service through setRepeatMode, whereas shuffle writes the mode
			// directly onto the service's playlist.
			audioService.setRepeatMode(repeatMode);
		}
		// Update playlist repeat mode.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Update indicator image.
		updateRepeatIndicator(repeatMode);
		// Save Repeat mode in preferences.
		SharedPreferences preferences = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				// Stored under REPEAT_MODE by enum name. getRepeatMode parses it back with
				// valueOf.
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		getShuffleMode
	// Purpose:		Get Shuffle mode.
	//----------------------------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (preferences != null) {
			// Without a stored value the mode is SEQUENTIAL. A stored name outside the enum makes
			// valueOf throw IllegalArgumentException.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	//----------------------------------------------------------------------------------------------
	// Method:		getRepeatMode
	// Purpose:		Get Repeat mode.
	//----------------------------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", 0);
		if (preferences != null) {
			// Without a stored value the mode is OFF. A stored name outside the enum makes valueOf
			// throw.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	//----------------------------------------------------------------------------------------------
	// Method:		refreshAdapter
	// Purpose:		Refresh adapter.
	//----------------------------------------------------------------------------------------------
	void refreshAdapter() {
		// The adapter is created once, with the row layout and the cache, which may still be null
		// until the cache service connects. Later calls only swap its playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296369);
				recyclerView.setAdapter(adapter);
				adapter.setCache(audioCacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position savePreferences wrote to the activity preferences; 0
			// when none is stored.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing a track, if required.
			if (initialLoadPending && playlist != null && audioService != null) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrackAt(0);
				}
				initialLoadPending = false;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		updatePlayPauseButtons
	// Purpose:		Update play and pause buttons.
	//----------------------------------------------------------------------------------------------
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Trace: the service plays another playlist, so canPlay is false and the play button
		// shows. It plays this playlist, so canPlay is true and the pause button shows.
		boolean canPlay = false;

		if (isPlaying && isPlayingPlaylist()) {
			canPlay = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		playTrackAt
	// Purpose:		Play track at index.
	//----------------------------------------------------------------------------------------------
	private void playTrackAt(int index) {
		// Sets the index on the activity playlist, then reads the item through the adapter, so
		// nothing is sent when there is no adapter or the index has no item.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The service is told which track to play through the TRACK_INDEX extra of its own
			// play action.
			Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrack.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", index);
			startService(playTrack);

			// Clearing the cached title view makes the next updateSeekBar fetch the new
			// now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent binds it, and the connection
			// callback refreshes the seek bar. Otherwise the seek bar is refreshed now.
			if (!audioServiceBound) {
				serviceStartRequested = true;
				bindService(playTrack, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		savePreferences
	// Purpose:		Save Activity state to shared preferences.
	//----------------------------------------------------------------------------------------------
	private void savePreferences() {
		// The first fully visible row is saved; -1, when no row is fully visible, becomes 0. The
		// playlist's playback state and current index are saved with it.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0; // Go back to start of the list.
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		savePlaylist
	// Purpose:		Save the playlist.
	//----------------------------------------------------------------------------------------------
	private void savePlaylist() {
		// Save the current playlist to file.
		Intent expandPlaylist = new Intent("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.SAVE", null, this, Audio296369_PlaylistManager.class);
		expandPlaylist.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296369_playlist.json");
		// The manager saves whatever sits in its static slot, so the slot is set before the SAVE
		// intent is sent.
		Audio296369_PlaylistManager.setCurrentPlaylist(playlist);
		startService(expandPlaylist);
	}

	//----------------------------------------------------------------------------------------------
	// Method:		showToast
	// Purpose:		Show a toast message.
	//----------------------------------------------------------------------------------------------
	private void showToast(String messageText) {
		// One Toast is reused, so a new message replaces the text of one still showing instead of
		// queuing behind it.
		if (messageText != null && messageText.length() > 0) {
			if (toastMessage == null) {
				toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toastMessage != null) {
				toastMessage.setText(messageText);
				toastMessage.show();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		updateShuffleIndicator
	// Purpose:		Update the shuffle indicator when the shuffle mode changes.
	//----------------------------------------------------------------------------------------------
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and tints it with the icon color. SEQUENTIAL and
			// any other mode set the shuffle drawable in the dimmer accent color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		updateRepeatIndicator
	// Purpose:		Update the repeat indicator when the repeat mode changes.
	//----------------------------------------------------------------------------------------------
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF and unknown modes use the accent color; ONE_TRACK, with its single-track
			// drawable, and ALL_TRACKS use the icon color. The last color filter set wins.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		applyToolbarColors
	// Purpose:		Apply toolbar icon, text and accent colors.
	//----------------------------------------------------------------------------------------------
	private void applyToolbarColors(int toolbarColor) {
		// -1 means no color was supplied: the icon color comes from the toolbar theme's primary
		// text. Without a theme it keeps its previous value.
		if (toolbarColor == -1) {
			// No color given - take it from the toolbar theme.
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			toolbarIconColor = toolbarColor;
		}
		// The accent starts equal to the icon color and becomes the theme's inactive variant of it
		// when a toolbar theme exists. Shuffle and repeat indicators use it.
		toolbarAccentColor = toolbarIconColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarIconColor);
		}
		// Every control in the bar is tinted with the icon color, except the two mode indicators,
		// which take the accent.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarIconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarIconColor);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		isParentReachable
	// Purpose:		Is parent activity reachable?
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isParentReachable() {
		// Checked through the shared static helper with the "material" argument.
		return sParentChecker.isReachable(this, "material");
	}

	//----------------------------------------------------------------------------------------------
	// Method:		isToolbarEnabled
	// Purpose:		Is the toolbar enabled?
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		getParentClassNamesArray
	// Purpose:		Get parent class names.
	//----------------------------------------------------------------------------------------------
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onCreate
	// Purpose:			Called when the activity is first created.
	//					This is where you should do all of your normal static set up to create views,
	//					bind data to lists, and so on. This method is passed a Bundle object
	//					containing the previous state of the activity, if the state was captured.
	//					Always followed by onStart().
	// Parameters:		Bundle with activity state data, if applicable.
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Pass the Bundle in the superclass onCreate() method.
		super.onCreate(savedInstanceState);

		// The toolbar title comes from the same string getActivityTitleForAnalytics returns.
		setToolbarTitle(R.string.Audio296369_activity_title);

		// Inflates the music controls into the stub. NO_ID lets the inflated view keep the id from
		// its own layout, which later findViewById calls use.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(ViewStub.GONE);
			}
		}

		// Every control in the bar routes clicks to onClick, which dispatches on the view id.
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

		// Setup the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when item content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; it picks which app name the share text uses when nothing is playing.
		if (listeningStyle == -1) {
			listeningStyle = AppUtils.getSourceId(this);
		}

		boolean trackInfoPending;
		// Restores the track info dialog text, the status line and the refresh action flags that
		// onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending when the dialog was showing or a lookup was under way
			// for a saved item.
			trackInfoPending = showingTrackInfo || (trackInfoItem != null);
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Only a fresh creation may start track 0 automatically; a recreation keeps what the
		// service is doing.
		initialLoadPending = savedInstanceState == null;

		// Load or build the playlist, unless the playlist manager is already loading or expanding it.
		if (!Audio296369_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded from its saved file in the background. A
			// non-expandable one is built synchronously from the resource arrays and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio296369_track_types, R.array.Audio296369_track_files);
			if (playlistExpandable) {
				// Reload the playlist if it's more than 24 hours old,
				// unless track info is being shown or fetched.
				boolean refreshPlaylist = !showingTrackInfo && !trackInfoPending;
				// Trace: no track info pending gives 86400000 ms, which is 24 × 60 × 60 × 1000.
				// Pending info gives 0, passed as the maximum age.
				long maxAgeMillisecs = refreshPlaylist ? 86400000L /*24 hours*/ : 0L;
				needRefreshAction = true;
				startPlaylistLoad(maxAgeMillisecs);
			} else {
				// Built from the resource arrays with the same id and modes as an expanded
				// playlist, then shown through refreshAdapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio296369/playlist_778367_495624_296369";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio296369_track_files, R.array.Audio296369_track_titles, R.array.Audio296369_track_descriptions, R.array.Audio296369_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();

				refreshAdapter();
			}
		} else {
			// The manager is already loading or expanding, so its result comes later through the
			// playlist receiver registered in onStart. Only the flags are set here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio296369_track_types, R.array.Audio296369_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion under way shows the refresh spinner, deferred until the menu exists.
			if (Audio296369_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set volume control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a banner ad into the content ad layout.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onStart
	// Purpose:			Called just before the activity becomes visible to user.
	//					Followed by onResume() if activity invoked or onStop() if hidden.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		// Read again on each start, so a change made elsewhere in preferences applies when the
		// user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!audioServiceBound) {
			if (!serviceStartRequested) {
				serviceStartRequested = true;
				// Binds with a START action and player type 0. BIND_AUTO_CREATE creates the
				// service if it is not running, and the connection callback then reconciles the
				// playlist.
				Intent startIntent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound) {
			// The flag records whether bindService accepted the request; the connection callback
			// sets it again once connected.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register for broadcasts.
		if (audioCacheServiceReceiver == null) {
			// Each receiver is registered once per start, and onStop unregisters it, so events are
			// handled only while the activity is visible.
			IntentFilter cacheFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Shows the last known seek state at once, before any service connection or broadcast
		// arrives.
		updateSeekBar();
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onResume
	// Purpose:			Called just before the activity starts interacting with the user.
	//					At this point the activity is at the top of the activity stack,
	//					with user input going to the activity.
	//					Always followed by onPause().
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onCreateOptionsMenu
	// Purpose:			Called to display the activity menu options.
	// Parameters:		The options menu in which you place your items.
	// Returns:			You must return true for the menu to be displayed;
	//					if you return false it will not be shown.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		
		// The share and refresh items come from the menu resource and are removed here when not
		// wanted.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// From parent class.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onPrepareOptionsMenu
	// Purpose:			Called whenever the menu is about to be shown.
	// Parameters:		The options menu in its last state.
	// Returns:			You must return true for the menu to be displayed;
	//					if you return false it will not be shown.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Update "shuffle" mode item.
		int shuffleMenuItemId = 0;
		// The checked shuffle entry reflects stored preferences: SEQUENTIAL checks the off item
		// and any other mode the on item.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMenuItemId = R.id.shuffle_mode_off;
				} else {
					shuffleMenuItemId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleSubMenu.findItem(shuffleMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// Update "repeat" mode item.
		int repeatMenuItemId = 0;
		// Unknown repeat modes check the off entry, as OFF does.
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(repeatMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// From parent class.
		return super.onPrepareOptionsMenu(menu);
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onOptionsItemSelected
	// Purpose:			Called whenever a menu item is selected.
	// Parameters:		The menu item that was selected
	// Returns:			Return false to allow normal menu processing to proceed,
	//					true to consume it here.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didSomething = false;

		// Handle item selection
		switch (item.getItemId()) {
			// Saves the scroll position and rebuilds the playlist from resources, and the spinner
			// runs until the expansion finishes.
			case R.id.refresh:
				savePreferences();
				startPlaylistExpand();
				getEventPrefix();
				getActivityTitleForAnalytics();
				didSomething = true;
				break;

			case R.id.share:
                // Trace: with a track loaded, the service's now-playing text becomes listening_to,
                // plus a space and the URI when the item shows its URI. Without a track, the
                // playlist's current item is used. If both give nothing, listening_to wraps the
                // app name.
                String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText already applies listening_to, so the text is not wrapped
					// twice.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, listeningStyle));
                }

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				didSomething = true;
				break;

			case R.id.goto_current_track:
				// This entry shows the no-current-track message and does nothing else.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				didSomething = true;
				break;

			// didSomething stays false for the shuffle entries, so the parent handler also
			// receives these selections.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			// Repeat entries take effect only once a playlist exists; otherwise the parent handler
			// gets the selection.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					didSomething = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					didSomething = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					didSomething = true;
				}
				break;
			
			// Sends the service its stop action; the Stopped broadcast then resets the controls.
			case R.id.stop:
				if (audioService != null) {
					Intent stopTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrack);
				}
				didSomething = true;
				break;

			default:
				break;
		}

		// From parent class.
		return didSomething || super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------------------------------
	// Method:		onStop
	// Purpose:		Called when the activity is no longer visible to the user.
	//				Followed by onRestart() or onDestroy().
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving or expanding, so two
		// writes do not overlap.
		if (playlistExpandable && !Audio296369_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancels a running cache refresh so it does not redraw a stopped activity.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinds even when only the request had been made, since bindService was called in either
		// case.
		if (audioServiceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceStartRequested = false;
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

		// Cached views are dropped, so after a restart they are looked up again in the re-created
		// layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	//----------------------------------------------------------------------------------------------
	// Method:		onSaveInstanceState
	// Purpose:		Called to retrieve per-instance state from an activity before being killed
	//				so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
	//				(the Bundle populated by this method will be passed to both).
	//----------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		super.onSaveInstanceState(bundle);

		// A lookup under way is saved by its item; onCreate reads it back to mark track info as
		// pending.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is open. Otherwise the last stored
		// trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	//----------------------------------------------------------------------------------------------
	// Method:		onRestoreInstanceState
	// Purpose:		Called to restore the per-instance state saved in onSaveInstanceState.
	//
	//				Always called between onStart() and onPostCreate(Bundle).
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onPause
	// Purpose:			Called when the system is about to start another activity.
	//					Should be used to commit unsaved changes, stop animation, or some resources
	//					that might consume CPU.
	//					Must be fast since next activity is not resumed until it returns.
	//					Always followed by onResume() or onStop().
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause, the step most sure to run
		// before the activity is killed.
		savePreferences();
		retainingInstance = false;
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onDestroy
	// Purpose:			Called before the activity is destroyed.
	//					The final call received before the activity is destroyed.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// An unfinished lookup is cancelled, and the service reference is dropped with the
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onRestart
	// Purpose:			Called when activity restarts after having been stopped
	//					(i.e. when user returns to activity but before activity shown again).
	//					Always followed by onStart().
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart. An expansion that finished but was
		// never saved is redone, and a saved one is reloaded if it is over 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus expandStatus = Audio296369_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED) {
				// Expanded but not saved - expand the playlist again.
				startPlaylistExpand();
			} else if (expandStatus == PlaylistStatus.SAVED) {
				// Saved - reload it if it's more than 24 hours old.
				startPlaylistLoad(86400000L /*24 hours*/);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		onRetainCustomNonConfigurationInstance
	// Purpose:		Called to retain state across configuration changes.
	//----------------------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onBackPressed
	// Purpose:			Called when the back key is pressed.
	//----------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//----------------------------------------------------------------------------------------------
	// Method:		requestStorageAndSetAudio
	// Purpose:		Request storage permission and then set ringtone audio item.
	//----------------------------------------------------------------------------------------------
	private void requestStorageAndSetAudio(final int requestCode, final int audioItemId) {
		// The request code and index are stored first, since the dialog listener and the
		// permission callback read them later.
		pendingPermissionRequestCode = requestCode;
		pendingPermissionAction = audioItemId;
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio296369.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel.
								pendingPermissionRequestCode = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				};

		// Cancel is same as Negative.
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionAction = -1;
					}
				};

		// Three paths: a rationale dialog whose OK sends the request, a direct request, or, with
		// permission already granted, setting the sound at once and clearing the pending pair.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Storage permission has already been granted, so proceed.
			switch (pendingPermissionRequestCode) {
				case 1:
					setAudioAsType(pendingPermissionAction, RINGTONE_TYPE_RINGTONE);
					break;
				case 2:
					setAudioAsType(pendingPermissionAction, RINGTONE_TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAsType(pendingPermissionAction, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after the synchronous path. The asynchronous paths are cleared by the dialog
			// listeners or by onRequestPermissionsResult.
			pendingPermissionRequestCode = -1;
			pendingPermissionAction = -1;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		canWriteSettings
	// Purpose:		Can we write settings?
	//----------------------------------------------------------------------------------------------
	private boolean canWriteSettings() {
		// Below Android 6 writing system settings needs no runtime grant, so this is true there.
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWrite;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		requestWriteSettingsAndSetAudio
	// Purpose:		Request permission and then set ringtone audio item.
	//----------------------------------------------------------------------------------------------
	private void requestWriteSettingsAndSetAudio(final int requestCode, final int audioItemId) {
		// Stored so onActivityResult can resume the same action after the settings screen returns.
		pendingPermissionRequestCode = requestCode;
		pendingPermissionAction = audioItemId;
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package's write-settings grant;
								// onActivityResult receives the result under
								// REQUESTCODE_WRITE_SETTINGS.
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
								startActivityForResult(i, REQUESTCODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel.
								pendingPermissionRequestCode = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				};

		// Cancel is same as Negative.
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionAction = -1;
					}
				};

		// The explanation dialog is shown each time. Only its OK button opens the settings screen.
		showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onActivityResult
	// Purpose:			Handle when a child activity returns.
	// Parameters:		requestCode - The request code you passed to startActivity
	//					resultCode - The result code set by the child.
	//					data - Data returned by the child.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUESTCODE_WRITE_SETTINGS:
				// The grant is checked again rather than trusting the result code. If it was
				// granted, the storage permission step comes next with the same pending action;
				// otherwise the pending pair is cleared.
				if (canWriteSettings()) {
					if (pendingPermissionRequestCode != -1 && pendingPermissionAction != -1) {
						requestStorageAndSetAudio(pendingPermissionRequestCode, pendingPermissionAction);
					}
				} else {
					pendingPermissionRequestCode = -1;
					pendingPermissionAction = -1;
				}
				break;
			default:
				break;
		}

		// From parent class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	//----------------------------------------------------------------------------------------------
	// Method:		onRequestPermissionsResult
	// Purpose:		Handle the permissions request response.
	//----------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				// If the request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setAudioAsType(pendingPermissionAction, RINGTONE_TYPE_RINGTONE);
							break;
						case 2:
							setAudioAsType(pendingPermissionAction, RINGTONE_TYPE_NOTIFICATION);
							break;
						case 3:
							setAudioAsType(pendingPermissionAction, RINGTONE_TYPE_ALARM);
							break;
					}
				}
				break;
			}

			default:
				// From parent class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, granted or not, so a later unrelated request does not reuse
		// a stale action.
		pendingPermissionRequestCode = -1;
		pendingPermissionAction = -1;
	}

	//----------------------------------------------------------------------------------------------
	// Method:				onCreateTrackMenu
	// Purpose:				Create the context menu for a track.
	// Parameters:			The context menu and the index of the track in the playlist.
	//----------------------------------------------------------------------------------------------
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
		// Menu entries are built only for a valid index. Every entry carries the index as its item
		// id.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				// Audio item not available.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs isPhoneIdle, which is true when the telephony service is
			// missing or reports a phone type.
			if (ringtoneEnabled && isPhoneIdle()) {
				menu.add(GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GROUP_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}

			// The cache entries, for a remote file the cache can download.
			if (audioItem != null && audioItem.isCacheable() && audioCacheService != null) {
				// current is true only when the service plays this playlist and the row is its
				// current index; it picks pause, resume or play.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

				// Trace: the current row while playing gets Pause and Stop; while paused, Resume
				// and Stop; any other row gets Play.
				if (current && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE, itemIndex, 0, R.string.pause);
					menu.add(GROUP_STOP, itemIndex, 0, R.string.stop);
				} else if (current && audioService.isPaused()) {
					menu.add(GROUP_PLAY_NEXT, itemIndex, 0, R.string.audio_context_menu_resume);
					menu.add(GROUP_STOP, itemIndex, 0, R.string.stop);
				} else {
					menu.add(GROUP_PLAY, itemIndex, 0, R.string.play);
				}

				menu.add(GROUP_START_PLAYING_AT_TIME, itemIndex, 0, R.string.audio_context_menu_rewind);

				// A downloading track can be cancelled and a downloaded one deleted. Any other
				// offers download-and-play and download-only.
				if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(GROUP_STOP_PLAYING_FILE, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				} else if (audioCacheService.isDownloaded(audioItem.uri)) {
					menu.add(GROUP_DELETE_TRACK, itemIndex, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(GROUP_DOWNLOAD_CURRENT, itemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(GROUP_DOWNLOAD_CURRENT_PLAY_LATER, itemIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onContextItemSelected
	// Purpose:			React to a context menu selection. See also onCreateTrackMenu.
	// Parameters:		Menu item that was selected.
	// Returns:			True if the context menu item selection was handled.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		// The item id is the playlist index set in onCreateTrackMenu. -1 goes straight to the
		// parent handler.
		final int audioItemId = item.getItemId();
		if (audioItemId != -1) {
			switch (item.getGroupId()) {
				// Each sound type checks the write-settings grant first and asks for it when
				// missing; the storage permission step follows once it is granted.
				case GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetAudio(1, audioItemId);
						} else {
							requestWriteSettingsAndSetAudio(1, audioItemId);
						}
					}
					break;

				case GROUP_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetAudio(2, audioItemId);
						} else {
							requestWriteSettingsAndSetAudio(2, audioItemId);
						}
					}
					break;

				case GROUP_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetAudio(3, audioItemId);
						} else {
							requestWriteSettingsAndSetAudio(3, audioItemId);
						}
					}
					break;

				// Shares the row's text, or listening_to with the app name when the track has no
				// title or URI text. A missing playlist or item shows an error toast.
				case GROUP_SHARE:
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(audioItemId);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, listeningStyle));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio296369.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio296369.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;

				case GROUP_PLAY:
					// Plays the row through playTrackAt, the same path a tap uses.
					playTrackAt(audioItemId);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PLAY_NEXT:
					// Resume restarts the selected row through playTrackAt.
					playTrackAt(audioItemId);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PAUSE:
					// Pause and Stop act only when the row is the service's current track of this
					// playlist; otherwise the selection does nothing.
					if (audioService != null && playlist != null) {
						boolean playlistTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemId);
						if (playlistTrackSelected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseTrack = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseTrack);
						}
					}
					break;

				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean playlistTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemId);
						if (playlistTrackSelected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopTrack);
						}
					}
					break;

				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(audioItemId);
						if (audioItem != null) {
							boolean isLiveStreamUri = audioItem.source.isLiveStream();
							if (true || !isLiveStreamUri) {
								// trackInfoItem must be set before showDialog, since
								// onPrepareDialog for GETTING_INFO reads it to choose and start
								// the lookup.
								trackInfoItem = audioItem;
								showDialog(GETTING_INFO);
							}
						}
					}
					break;

				case GROUP_START_PLAYING_AT_TIME:
					if (audioService != null && playlist != null) {
						// Resets the saved position to 0. The playing track also seeks to 0. Rows
						// are redrawn when either happened.
						boolean playlistTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemId);
						boolean playlistPosChanged = false;
						if (playlistTrackSelected) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(audioItemId), 0);
							}
							playlistPosChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(audioItemId), 0);
							playlistPosChanged = true;
						}
						if (playlistPosChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes through the bound cache service, or sends a DELETE intent to the service
				// when unbound.
				case GROUP_DELETE_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(audioItemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteTrack = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteTrack.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								startService(deleteTrack);
							}
						}
					}
					break;

				case GROUP_DOWNLOAD_CURRENT:
					// Download-and-play passes true where download-only passes false, matching the
					// AUTOPLAY extra sent when the cache is unbound. AudioCacheServiceReceiver
					// plays the track when a broadcast carrying AUTOPLAY arrives.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(audioItemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent downloadTrack = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadTrack.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								downloadTrack.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
								startService(downloadTrack);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case GROUP_DOWNLOAD_CURRENT_PLAY_LATER:
					// Same as download-and-play but with autoplay false, so the finished download
					// is only marked in the rows.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(audioItemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent downloadTrack = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadTrack.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								downloadTrack.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
								startService(downloadTrack);
							}
						}
					}
					break;

				case GROUP_STOP_PLAYING_FILE:
					// Cancels a download under way; this needs the bound cache service.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(audioItemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				default:
					// Unknown groups return the parent's answer directly, skipping the handled =
					// true below.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onClick
	// Purpose:			The onClick() callback method.
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Plays the playlist's current index, or 0 when there is no playlist, after handing
			// the playlist to the service.
			if (id == R.id.play) {
				// Play.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playTrack.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playTrack.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					startService(playTrack);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause.
				if (audioService != null) {
					// Pause and stop send the service's own actions; broadcasts then update the
					// buttons.
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				// Stop.
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				// Previous.
				boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					// Just move to the previous item.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast toastMessage = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toastMessage.show();
					}
				}
			} else if (id == R.id.next) {
				// Next.
				boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					// Just move to the next item.
					if (playlist != null) {
						// Advances the selection with a manual reason; nothing plays until the
						// user presses play.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast toastMessage = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toastMessage.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onTrackSelected
	// Purpose:			Play the selected track.
	//----------------------------------------------------------------------------------------------
	@Override
	public final void onTrackSelected(int listIndex) {
		// Negative indices are ignored.
		if (listIndex >= 0) {
			// Play the selected track.
			playTrackAt(listIndex);

			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onCreateDialog
	// Purpose:			Show a dialog box for the id.
	// Returns:			A new Dialog of the given id.
	//----------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogInfo;
		switch (id) {
			// The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it each
			// time it is shown and onSaveInstanceState can read its scroll offset.
			case GET_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialogInfo = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a recreation does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				).create();
				break;

			case GETTING_INFO:
				// Cancelling the progress dialog cancels a lookup under way and removes the
				// dialog, so the next request builds a new one. With no task the cancel does
				// nothing more.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialogInfo = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(GETTING_INFO);
								}
							}
						}
				);
				break;

			default:
				dialogInfo = super.onCreateDialog(id);
				break;
		}

		return dialogInfo;
	}

	//----------------------------------------------------------------------------------------------
	// Method:			onPrepareDialog
	// Purpose:			Prepare a dialog box for display. Called every time the dialog is shown.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Compared against the playlist folder when building an asset path.
		String EMPTY = "";

		switch (id) {
			case GET_INFO:
				// The title always shows, with a fallback string when empty. Artist, album, year,
				// stream data and description each show their heading, line and text only when
				// non-empty, and are hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a post, after layout, since
							// scrolling before layout has no content height to scroll. It runs
							// only when a description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_INFO:
				// Picks the lookup by source: live streams use the HTML lookup, assets read their
				// file descriptor, and anything else uses the remote lookup. Each task reports
				// through a listener that ends in showTrackInfo.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					boolean isLiveStreamUri = audioItem.source.isLiveStream();
					if (isLiveStreamUri) {
						// A stream whose URI equals lastBadHtml skips the lookup and shows the
						// empty info at once.
						boolean newInfo = isNewTrackInfo(audioItem.uri);
						if (newInfo) {
							trackInfoItem = audioItem;
							LookupCallbacks.LookupListener trackInfoListener =
									new Audio296369TrackInfoTaskListener(this, audioItem);

							HtmlTrackInfoTask task = new HtmlTrackInfoTask(trackInfoListener);
							trackInfoTask = task;
							task.execute(new String[]{ audioItem.uri });
						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = audioItem;
						TrackInfoListener trackInfoListener =
								new Audio296369TrackInfoLoadedListener(this, audioItem);

						if (audioItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
							trackInfoTask = assetTask;
							try {
								String assetFileName = audioItem.uri;
								// Trace: folder "music" and URI "a.mp3" open "music/a.mp3". A null
								// or empty folder opens the URI as it stands.
								String assetFolderName = playlist != null ? playlist.folder : null;
								if (assetFolderName != null && !EMPTY.equals(assetFolderName)) {
									assetFileName = assetFolderName + "/" + assetFileName;
								}
								// When the asset cannot be opened, the lookup is dropped and the
								// dialog shows the empty info through a post on the UI thread.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
								assetTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{ audioItem.uri });
						}
					}
				} else {
					// No track info item - just close the progress dialog.
					if (uiHandler != null) {
						// With no item the progress dialog is removed in a post, so the removal
						// runs after onPrepareDialog returns.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_INFO);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		isNewTrackInfo
	// Purpose:		Is this a new track info request?
	//----------------------------------------------------------------------------------------------
	private boolean isNewTrackInfo(String uri) {
		// False for a null URI or one equal to lastBadHtml.
		boolean isNew = (uri != null && !uri.equals(lastBadHtml));
		return isNew;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		showTrackInfo
	// Purpose:		Show the track info dialog.
	//----------------------------------------------------------------------------------------------
	void showTrackInfo(final AudioItem audioInfo, final TrackInfo2 trackInfo) {
		// The task references are cleared at once; the dialog work is posted to the UI thread,
		// since callers may report from other threads.
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_INFO);

							// The line separator joins the dialog's lines.
							String nl = System.getProperty("line.separator");

							// Compared by identity with TrackInfo2.empty(). Null and that value
							// both count as no data and show only the item's title.
							if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
								// Got nothing (not necessarily an error).
								trackInfoTitle = audioInfo.title;
								trackInfoShoutcast = "";
							} else {
								// Got something.
								if (trackInfo.getSongTitle().length() > 0) {
									// Trace: item title "Radio" and song "Tune" give "Radio", two
									// line breaks, then "Tune". An empty song title leaves only
									// "Radio".
									trackInfoTitle = audioInfo.title + nl + nl + trackInfo.getSongTitle();
								} else {
									trackInfoTitle = audioInfo.title;
								}
								// A non-zero status reads as online. The listener counts and
								// bitrate follow on separate lines, each through its format
								// string.
								trackInfoShoutcast =
										(trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
												getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
												getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
												getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
												getString(R.string.metadata_bitrate, trackInfo.bitrate);
							}

							// Artist, album and year are cleared on every result, so those
							// sections stay hidden; the description comes from the playlist item.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = audioInfo.description;

							trackInfoScrollY = 0;
							// The flag is set before showDialog, because onPrepareDialog fills the
							// view only while it is true.
							showingTrackInfo = true;
							showDialog(GET_INFO);

							isNewTrackInfo(audioInfo.uri);
						}
					}
			);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Method:		showPermissionDialog
	// Purpose:		Show the alert dialog giving the reason for the permission request.
	//----------------------------------------------------------------------------------------------
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button code; dismissing
		// the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	//----------------------------------------------------------------------------------------------
	// Method:		setAudioAsType
	// Purpose:		Set the selected audio item and the audio type.
	//----------------------------------------------------------------------------------------------
	private void setAudioAsType(int audioItemId, int audioType) {
		// Checks in order: mounted external storage, a playlist, a valid item, then not a live
		// stream. Each failure shows a toast naming the cause.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(audioItemId)? playlist.getItem(audioItemId) : null;
				if (audioItem != null) {
					boolean isLiveStreamUri = audioItem.source.isLiveStream();
					if (isLiveStreamUri) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeName(audioType));
						Toast toastMessage = Toast.makeText(Audio296369.this, message, Toast.LENGTH_LONG);
						toastMessage.show();
					} else if (!isPhoneIdle() && audioType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder for asset
						// paths and the type code; SetRingtoneReceiver listens for its result.
						Intent setRingtone = new Intent(Audio296369.this, SetRingtoneService.class);
						setRingtone.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtone.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(setRingtone);
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast toastMessage = Toast.makeText(Audio296369.this, message, Toast.LENGTH_LONG);
					toastMessage.show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast toastMessage = Toast.makeText(Audio296369.this, message, Toast.LENGTH_LONG);
				toastMessage.show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(audioType));
			Toast toastMessage = Toast.makeText(Audio296369.this, message, Toast.LENGTH_LONG);
			toastMessage.show();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Method:		getTypeName
	// Purpose:		Get user friendly name of audio type.
	//----------------------------------------------------------------------------------------------
	private String getTypeName(int audioType) {
		String typeName;

		// Maps the type code to the display name used in the failure toasts.
		switch (audioType) {
			case RINGTONE_TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
		
			case RINGTONE_TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
		
			case RINGTONE_TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(audioType));
		}

		return typeName;
	}

	//----------------------------------------------------------------------------------------------
	// Method:		isPhoneIdle
	// Purpose:		Does the device have a phone radio?
	//----------------------------------------------------------------------------------------------
	private boolean isPhoneIdle() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True if the telephony service is unavailable or the device reports a phone type.
		boolean phoneIdle = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return phoneIdle;
	}

	//----------------------------------------------------------------------------------------------
	// Method:				onToolbarSwatchReady
	// Purpose:				Called when the toolbar swatch colors are ready.
	// Parameters:			The color of the swatch and the toolbar text color.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
		// -1 means no swatch color: the control bar keeps its background, but text and icon colors
		// are still applied.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		// Passing the toolbar text color makes the controls match the toolbar; -1 falls back to
		// the theme inside applyToolbarColors.
		applyToolbarColors(toolbarTextColor);
	}

	//----------------------------------------------------------------------------------------------
	// Method:				isDetailActivity
	// Purpose:				Is this a detail activity?
	// Returns:				True if this is a detail activity.
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	//----------------------------------------------------------------------------------------------
	// Method:				getHandleCustomWindowColor
	// Purpose:				Get custom window color handling.
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//----------------------------------------------------------------------------------------------
	// Method:				getActivityTypeForAnalytics
	// Purpose:				Get the activity type as a string.
	// Returns:				The activity type.
	//----------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed activity type reported to the parent's analytics.
		return "Audio";
	}

	//----------------------------------------------------------------------------------------------
	// Method:				getActivityTitleForAnalytics
	// Purpose:				Get the activity title as a string.
	// Returns:				The activity title.
	//----------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title string the toolbar shows.
		return getString(R.string.Audio296369_activity_title);
	}

	//----------------------------------------------------------------------------------------------
	// Method:				onUserLeaveHint
	// Purpose:				When app is backgrounded by user action.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint() {
	}

	//----------------------------------------------------------------------------------------------
	// Method:				this.progressUpdater
	// Purpose:				Runnable used to refresh Play Progress
	//----------------------------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once a second while the service plays, then stops rescheduling. updateSeekBar
			// starts it again on the next play.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						// setProgress clamps -1 into the bar's range, so the bar shows the start
						// while the time reads 0:00.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000/*millisecs*/);
					}
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	// Method:				setContentView
	// Purpose:				Set the activity content from a layout resource.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void setContentView() {
		// Set the user interface layout for this Activity (res/layout/audio_main.xml).
		setContentView(R.layout.audio_main);
	}
}

/*
 * Shows one audio playlist and drives its playback by talking to a bound AudioService for playback
 * and a bound AudioCacheService for downloads. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio296330_PlaylistManager, whose broadcasts hand the finished
 * playlist back to the activity. onStart binds both services and registers four broadcast
 * receivers, and onStop undoes all of that, so the receivers only run between those two calls.
 * Shuffle and repeat modes are kept in a shared preferences file and are read again whenever a
 * playlist is installed.
 */
package com.pelverel.lagubaliunited;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * The activity is also the adapter's selection and context-menu listener, so a tap on a row
 * arrives as onTrackSelected and a long-press as onCreateTrackMenu, each with the row index. The
 * playback controls, the list and the dialogs all go through the shared playlist and audioService
 * fields.
 */
public class Audio296330 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance shares one helper; it only backs isParentReachable.
	 */
	private static AndromoActivity.ActivityMenuHelper menuHelper = new AndromoActivity.ActivityMenuHelper();
	/**
	 * -1 means not resolved yet; onCreate fills it once from AppUtils.getSourceId, and the share
	 * actions pass it to AppUtils.getAppName for their fallback text.
	 */
	int defaultAccent = -1;
	/**
	 * Together with pendingIndex, remembers which sound action (1 ringtone, 2 notification, 3
	 * alarm) is waiting on a permission answer, and for which track. -1 means nothing is pending,
	 * and both are reset after every answer, cancel or finished action.
	 */
	private int pendingRequestType = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Kept and reused by showToast, so quick repeated toggles replace the text of one toast
	 * instead of queuing several.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors during onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	private String statusText;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
	 * as bindService is called, so onStart does not bind twice while the connection is still
	 * pending, and onStop still unbinds a bind that never connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private AudioCacheConnection pendingCacheLoader;
	/**
	 * Holds the return value of bindService, so a failed bind leaves it false and onStop skips the
	 * unbind.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All menu switches start enabled. onCreateTrackMenu reads them to decide which entries to
	 * add, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped by the blinker on each tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so posted
	 * runnables run on the main thread. The track info code uses it to defer dialog changes.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo fills
	 * them, onPrepareDialog copies them into the views, and they are saved and restored across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; it is non-null while the loading dialog (id 3) is in
	 * use and is saved as "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch. The loading dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream uri equal to this value skips the HTML fetch and shows empty info at once (see
	 * isNewHtml). It is volatile so that writes from other threads are seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager (load or expand) rather than being
	 * built from resources. It also gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh creation, not a restore. It allows one automatic start of track 0,
	 * either in setupRecyclerView or in onServiceConnected, whichever first sees both a playlist
	 * and a bound service.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;
	/**
	 * Whether the track info dialog is up. It is saved so that a restored activity reloads the
	 * playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * At most one sync task is kept; startCacheSync and onStop cancel the previous one.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem stays null until the options menu keeps a refresh entry. refreshAnimating
	 * records a spinner request made before that entry existed, and onCreateOptionsMenu replays
	 * it. needRefreshAction decides whether the entry is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * This screen's playlist. onServiceConnected can swap in the service's instance when both
	 * describe the same playlist, so that the two share one current index.
	 */
	private Playlist playlist;

	/**
	 * The view fields are looked up lazily with findViewById. onStop drops seekBar and
	 * trackTitleView, and playTrackAt drops trackTitleView, so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
	 * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR carrying
	 * ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;

				// Despite its name, isPlaying is true when the service has no playlist or holds
				// the same playlist. It means the service should take the new instance, not that
				// audio is playing, and it can only be true while audioService is non-null.
				if (Audio296330.this.audioService != null) {
					if (Audio296330.this.audioService.getPlaylist() == null || Audio296330.this.audioService.getPlaylist().isSamePlaylist(Audio296330.this.playlist)) {
						isPlaying = true;
					}
				}

				// The modes are read from preferences before the playlist is installed, so the
				// freshly loaded playlist takes the user's saved modes rather than whatever was
				// stored with it.
				Playlist.RepeatMode repeatMode = Audio296330.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio296330.this.loadShuffleMode();
				Playlist playlist = Audio296330_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio296330.this.playlist = playlist;
					Audio296330.this.playlist.repeatMode = repeatMode;
					Audio296330.this.playlist.shuffleMode = shuffleMode;

					// The sync runs before the adapter is set up, so the list opens with the
					// current index copied from the service.
					Audio296330.this.syncWithServicePlaylist(Audio296330.this.playlist);
					Audio296330.this.setupRecyclerView();
					Audio296330.this.updateShuffleIndicator(Audio296330.this.loadShuffleMode());
					Audio296330.this.updateRepeatIndicator(Audio296330.this.loadRepeatMode());
					// Saves again through the manager: savePlaylist sets the manager's current
					// playlist to this one and starts the SAVE action.
					Audio296330.this.savePlaylist();

					if (isPlaying) {
						Audio296330.this.audioService.setPlaylist(Audio296330.this.playlist);
						Audio296330.this.audioService.startIndex = 0;
					}

					Audio296330.this.updateSeekBar();

					// If the service is paused on this playlist, the time view starts blinking
					// again to show the paused state.
					if (Audio296330.this.audioService != null) {
						if (Audio296330.this.isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = Audio296330.this.audioService.getPlaybackState();

							if (state == AudioService.PlaybackState.Paused) {
								if (Audio296330.this.blinker != null) {
									Audio296330.this.blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file, or one older than the requested max age, so the playlist is
				// rebuilt from the resource arrays.
				Audio296330.this.expandPlaylist();
			} else if ("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;

				if (Audio296330.this.audioService != null) {
					if (Audio296330.this.audioService.getPlaylist() == null || Audio296330.this.audioService.getPlaylist().isSamePlaylist(Audio296330.this.playlist)) {
						isPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = Audio296330.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio296330.this.loadShuffleMode();
				Playlist playlist = Audio296330_PlaylistManager.getCurrentPlaylist();

				// The steps match the LOADED branch, except that no save is requested here:
				// expandPlaylist already asks the manager to save after expanding.
				if (playlist != null) {
					Audio296330.this.playlist = playlist;
					Audio296330.this.playlist.repeatMode = repeatMode;
					Audio296330.this.playlist.shuffleMode = shuffleMode;

					Audio296330.this.syncWithServicePlaylist(Audio296330.this.playlist);
					Audio296330.this.setupRecyclerView();
					Audio296330.this.updateShuffleIndicator(Audio296330.this.loadShuffleMode());
					Audio296330.this.updateRepeatIndicator(Audio296330.this.loadRepeatMode());

					if (isPlaying) {
						Audio296330.this.audioService.setPlaylist(Audio296330.this.playlist);
						Audio296330.this.audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				Audio296330.this.stopRefreshAnimation();
			} else if ("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");

				if (value != null) {
					// valueOf throws IllegalArgumentException for any name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio296330.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
	 * action changes any state of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every cache broadcast redraws the list rows so that download and availability marks follow
	 * the cache. LOADED additionally means the cache index is ready, so the sync runs again
	 * against it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				Audio296330.this.startCacheSync();
			}

			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && Audio296330.this.playlist != null) {
				// indexOfUri gives -1 when the downloaded uri is not in this playlist, for example
				// a download started from another playlist, and then nothing plays.
				int index = Audio296330.this.playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));

				if (index != -1) {
					Audio296330.this.playTrackAt(index);
				}
			}

			// recyclerView is set in onCreate before onStart registers this receiver, so it is
			// non-null here.
			RecyclerView.Adapter adapter = Audio296330.this.recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Turns the audio service's broadcasts into control updates: state, seek position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist (it also
			// needs a bound service and a playlist). This keeps another playlist's progress off
			// this screen.
			if (Audio296330.this.isPlayingCurrentPlaylist() == false)
				return;

			if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
				intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException if the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					// A new track is starting. The title comes from the service, the pause button
					// is shown, and blinking stops with the time view forced visible, because the
					// blinker may have left it hidden. The progress then restarts at 0:00.
					case Preparing:
						if (Audio296330.this.audioService != null) {
							Audio296330.this.setTrackTitle(Audio296330.this.audioService.getNowPlayingText());
						}

						Audio296330.this.updatePlayPauseButtons(true);

						if (Audio296330.this.blinker != null) {
							if (Audio296330.this.currentTimeView != null) {
								Audio296330.this.blinker.stop();
								Audio296330.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (Audio296330.this.seekBar != null) {
							Audio296330.this.seekBar.setProgress(0);
						}

						Audio296330.this.setCurrentTimeText("0:00");

						break;
					case Playing:
						Audio296330.this.updateSeekBar();
						Audio296330.this.updatePlayPauseButtons(true);

						if (Audio296330.this.blinker != null) {
							if (Audio296330.this.currentTimeView != null) {
								Audio296330.this.blinker.stop();
								Audio296330.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					// Paused shows the play button and starts the blinker, which keeps alternating
					// the time view until another state stops it.
					case Paused:
						Audio296330.this.updatePlayPauseButtons(false);

						if (Audio296330.this.blinker != null) {
							Audio296330.this.blinker.start();
						}

						break;
					case Stopped:
						// The seekBar field may have been dropped by onStop, so it is looked up
						// again before it is reset.
						if (Audio296330.this.seekBar == null) {
							Audio296330.this.seekBar = (SeekBar) Audio296330.this.findViewById(R.id.seekbar);
						}

						if (Audio296330.this.seekBar != null) {
							Audio296330.this.seekBar.setProgress(0);
						}
						Audio296330.this.setCurrentTimeText("0:00");
						Audio296330.this.updatePlayPauseButtons(false);

						if (Audio296330.this.blinker != null) {
							if (Audio296330.this.currentTimeView != null) {
								Audio296330.this.blinker.stop();
								Audio296330.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop, the title is cleared unless it already shows the "no track"
						// text. That keeps the message visible after the playlist ends.
						if (Audio296330.this.statusText != null) {
							if (!Audio296330.this.statusText.equals(Audio296330.this.getString(R.string.no_track))) {
								Audio296330.this.setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}

				// Rows are redrawn so the playing or paused mark on the current row follows the
				// new state.
				RecyclerView.Adapter adapter = Audio296330.this.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {

				if (Audio296330.this.seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updateSeekBar sets from getDuration, and TimeFormatter turns it into the
					// "m:ss" text.
					int value = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);

					Audio296330.this.seekBar.setProgress(value);
					Audio296330.this.setCurrentTimeText(TimeFormatter.format(value));
				}
			} else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");

				if (value != null) {
					// A null or empty text becomes the "no track" string. While stopped, any other
					// text is blanked unless the title already shows "no track". Example: stopped,
					// title "Song", incoming "Song" gives an empty title.
					if (value.length() == 0) {
						value = Audio296330.this.getString(R.string.no_track);
					} else if (Audio296330.this.audioService != null) {
						if (Audio296330.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio296330.this.statusText != null) {
								if (!Audio296330.this.statusText.equals(Audio296330.this.getString(R.string.no_track))) {
									value = "";
								}
							}
						}
					}
				} else {
					value = Audio296330.this.getString(R.string.no_track);
				}

				Audio296330.this.setTrackTitle(value);
			} else if ("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");

				// Error text from the service replaces the title, and statusText then holds it
				// too.
				if (message != null) {
					Audio296330.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with this playlist on a background thread. It clears
	 * availability flags, starts queued downloads when auto-download is on, and rewrites the
	 * PLAYING, STREAMING or PAUSED status of the service's current item. The result is true when
	 * anything changed, and onPostExecute then redraws the list. startCacheSync must set the
	 * activity field before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio296330 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean deleted = false;
			// The playlist and service references are read once, so a swap on the main thread
			// mid-loop does not mix two playlists in one pass.
			final Playlist playlist = activity.playlist;
			final AudioService service = activity.audioService;

			if (playlist != null && activity.cacheService != null) {
				// autoDelete holds the cache-enabled setting; it decides, together with the file
				// check, whether an available entry stays available.
				boolean autoDelete = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (service != null) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
					// When another playlist is playing, the checks below are decided by
					// playingCurrentPlaylist alone, whatever isSameAs gives for the empty item.
					AudioItem currentItem = playingCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int i = 0; i < count; ++i) {
						// Checked once per track, so cancel(true) from startCacheSync or onStop
						// ends the loop at the next track.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean currentPlayingItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Marked as available but the cached file is not there
								if (cacheItem.available && !(autoDelete && activity.hasCachedFile(uri))) {
									// Example: with caching disabled, autoDelete is false, so
									// every entry marked available is cleared even if its file
									// exists. With caching enabled, only entries whose file is
									// gone are cleared.
									activity.cacheService.setAvailable(uri, false);
									deleted = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Any item that's queued should probably be downloaded
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Only cacheable, non-live items start downloading. The false
									// third argument means no autoplay, the same as the plain
									// "Download" menu entry.
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set back to
									// STOPPED.
									if (!playingCurrentPlaylist || !currentPlayingItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										deleted = true;
									}
								}
							}

							// The current item's status is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it as it is. Here "deleted" only means that something changed and
							// the list needs a redraw.
							if (playingCurrentPlaylist && currentPlayingItem) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										deleted = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										deleted = true;
									}
								} else if (service.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									deleted = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service there is no current item, so only the
					// availability flags are reconciled.
					int count = playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.available && !(autoDelete && activity.hasCachedFile(uri))) {
									activity.cacheService.setAvailable(uri, false);
									deleted = true;
								}
							}
						}
					}
				}
			} else {
				// With no cache service there is nothing to reconcile, and the task returns false.
				if (playlist != null) {
					@SuppressWarnings("unused")
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return new Boolean(deleted);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread. A cancelled task does not redraw the list,
			// since a newer task or onStop has taken over.
			boolean deleted = result.booleanValue();

			if (isCancelled()) {
				return;
			}

			if (deleted && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs one CacheSyncTask, after any still running.
	 */
	void startCacheSync() {
		// An AsyncTask instance can execute only once, so each sync cancels the old task, with
		// interruption, and makes a new one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads the activity field at its first
		// step.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Connection to AudioService. On connect it refreshes the controls, then reconciles playlists:
	 * an empty service gets ours, and a service already holding the same playlist has its instance
	 * adopted here. On the first launch it may start playback.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio296330.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			Audio296330.this.serviceBound = true;

			// The seek bar and buttons are updated before the playlist work, so they already show
			// the service's state.
			Audio296330.this.updateSeekBar();

			if (Audio296330.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio296330.this.blinker != null) {
					Audio296330.this.blinker.start();
				}
			}

			if (Audio296330.this.playlist != null && Audio296330.this.audioService != null) {
				Playlist playlist = Audio296330.this.audioService.getPlaylist();

				// The service has no playlist yet, so it takes ours with autoplay off, and nothing
				// plays until a track is chosen.
				if (playlist == null || playlist.size() == 0) {
					Audio296330.this.audioService.setPlaylist(Audio296330.this.playlist);
					Audio296330.this.audioService.startIndex = 0;
					Audio296330.this.audioService.setAutoPlay(false);
				} else if (Audio296330.this.playlist.isSamePlaylist(playlist)) {
					Audio296330.this.playlist = playlist;
					Audio296330.this.audioService.startIndex = 0;
					Audio296330.this.audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) Audio296330.this.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// First launch only: once both service and playlist exist, playback starts at
				// track 0 when the service is stopped, or paused on another playlist. The flag is
				// then cleared so setupRecyclerView does not start playback a second time.
				if (Audio296330.this.initialLoad) {
					if (Audio296330.this.audioService.isStopped() || (Audio296330.this.audioService.isPaused() && !Audio296330.this.playlist.isSamePlaylist(Audio296330.this.audioService.getPlaylist()))) {
						Audio296330.this.playTrackAt(0);
					}
					Audio296330.this.initialLoad = false;
				}
			}

			// The indicators are reread from preferences, the same source the playlist modes come
			// from.
			Audio296330.this.updateShuffleIndicator(Audio296330.this.loadShuffleMode());
			Audio296330.this.updateRepeatIndicator(Audio296330.this.loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio296330.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It names this activity's cache index file, hands the
	 * service to the adapter and starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio296330.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			Audio296330.this.cacheBound = true;
			Audio296330.this.cacheService.setCacheFile("Audio296330_cache.dat");

			// The adapter can still be null if the playlist is not set up yet; setupRecyclerView
			// passes cacheService to a new adapter as well.
			PlaylistAdapter adapter = (PlaylistAdapter) Audio296330.this.recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCache(Audio296330.this.cacheService);
			}

			Audio296330.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio296330.this.cacheBound = false;
			// A pending cache loader has no service left to use, so it is dropped.
			Audio296330.this.pendingCacheLoader = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time view if blinkOn is set, otherwise hides it, then flips
			// blinkOn, so the view alternates from tick to tick.
			if (Audio296330.this.currentTimeView != null) {
				if (Audio296330.this.blinkOn) {
					Audio296330.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {

					Audio296330.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio296330.this.blinkOn = !Audio296330.this.blinkOn ? true : false;
			}
		}
	});

	/**
	 * Moves the seek bar and the current-time text to the service's position, then posts itself
	 * again 1000 ms later for as long as the service is playing. Once playback pauses or stops the
	 * chain ends, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio296330.this.audioService != null) {
				if (Audio296330.this.seekBar != null) {

					int current = Audio296330.this.audioService.getPosition();

					// A position of -1 shows "0:00".
					if (current != -1) {
						Audio296330.this.seekBar.setProgress(current);
						Audio296330.this.setCurrentTimeText(TimeFormatter.format(current));
					} else {
						Audio296330.this.seekBar.setProgress(current);
						Audio296330.this.setCurrentTimeText("0:00");
					}

					// set up to refresh again if still playing
					if (Audio296330.this.audioService.isPlaying()) {
						// Posted on the seek bar view, so it needs that view; a null seekBar (for
						// example after onStop) ends the chain at the next run.
						Audio296330.this.seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A shareable item then gets " " plus its uri. Without a title the uri
	 * alone is used, and with neither the result is the empty string.
	 */
	private String buildListeningText(AudioItem item) {
		// The result stays empty when there is nothing to say, so callers can substitute their own
		// fallback text.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if (title == null || title.length() == 0) {
				String uri = item.uri;

				if (uri == null || uri.length() == 0) {
					nowPlaying = "";
				} else {
					nowPlaying = item.uri;
				}
			} else {
				nowPlaying = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example without an artist: title "Song", album "B", year "2001" gives "Song (B,
				// 2001)". With only a year it gives "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";

					if (hasArtist) {
						nowPlaying += artist;

						if (hasAlbum) {
							nowPlaying += ", " + album;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasAlbum) {
							nowPlaying += album;

							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += year;
						}
					}

					nowPlaying += ")";
				}

				// showsUri decides whether the uri is appended; for a title-only item that gives
				// "Song " followed by the uri.
				if (item.showsUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string; empty text stays empty.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Names the sound kinds 1, 2 and 4 that setAsSound receives; startTypedAction and
	 * onRequestPermissionsResult turn menu code 3 into 4. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";

		switch (type) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE, so only a
	 * device that reports no phone counts as lacking telephony. It hides the ringtone entry and
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From API 23 on, writing system settings needs the user's grant, given in a system screen,
	 * and Settings.System.canWrite reports it. Earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * cache service gives for that uri.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Both buttons report to okListener, which tells them apart by its which argument. Back or an
	 * outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending action, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues from there; any
	 * other button or a cancel clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestType = type;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));

								startActivityForResult(intent, 50);

								break;
							default:
								pendingRequestType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * The second step of a sound action, after write-settings access. It needs
	 * WRITE_EXTERNAL_STORAGE. The permission request uses the menu type (1-3) as its request code,
	 * so onRequestPermissionsResult can tell which action to finish. If permission is already
	 * held, the action runs at once.
	 */
	private void startTypedAction(int type, int index) {
		pendingRequestType = type;
		pendingIndex = index;

		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= 0) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {

				// The system says an explanation should come first, so a confirm dialog runs
				// before the request; declining clears the pending action.
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio296330.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Audio296330.this.pendingRequestType);

										break;
									default:
										pendingRequestType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			// Menu codes map to sound kinds: 1 to 1, 2 to 2, and 3 to 4. Example: the alarm entry
			// (group 3) calls setAsSound(index, 4).
			switch (type) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingIndex = -1;
		}
	}

	private void setAsSound(int index, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so external storage must be usable.
		// Every failed check ends in a long toast naming the problem.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(Audio296330.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == 1) {
						// Only ringtones need telephony; notification and alarm sounds are set on
						// any device.
						Toast.makeText(Audio296330.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The actual work is left to SetRingtoneService, which gets the item, the
						// playlist's asset folder and the sound kind.
						Intent intent = new Intent(Audio296330.this, SetRingtoneService.class);

						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(Audio296330.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio296330.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio296330.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A negative index is ignored. Otherwise the track plays through playTrackAt.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			if (getBroadcastEventName() != null)
				getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry selects the action and the item id carries the track index;
	 * onContextItemSelected reads both back. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 resume, 16 pause,
	 * 17 stop, 18 rewind, 19 delete download.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both its switch and telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			// The cache entries, for a remote file the cache can download.
			if (item != null && item.isCacheable() && cacheService != null) {
				// Current means that the service holds this playlist and that this row is its
				// current index. Only then are pause, resume or stop offered; every other row gets
				// play.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

				if (current && audioService.isPlaying()) {
					menu.add(16, index, 0, R.string.pause);
					menu.add(17, index, 0, R.string.stop);
				} else if (current && audioService.isPaused()) {
					menu.add(15, index, 0, R.string.audio_context_menu_resume);
					menu.add(17, index, 0, R.string.stop);
				} else {
					menu.add(14, index, 0, R.string.play);
				}

				menu.add(18, index, 0, R.string.audio_context_menu_rewind);

				// Download entries exclude each other: cancel while downloading, delete once
				// downloaded, otherwise download-and-play plus download.
				if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService.isDownloaded(item.uri)) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Marks the track as current in the activity's playlist, so the row highlight moves even
	 * without a service. With a service, it hands the playlist to the service and sends the play
	 * action with TRACK_INDEX.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// The intent carries the service's own play action and class, and TRACK_INDEX
				// tells the service which track to start.
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio296330.this, audioService.getClass());
				intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the view reference makes the next updateSeekBar set the title from the
				// service again.
				trackTitleView = null;

				// If the service is not bound, the same intent also binds it, and
				// onServiceConnected then refreshes the controls; otherwise the controls are
				// refreshed now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					Audio296330.this.updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track it is playing. If the
	 * service holds a different playlist, the method returns without touching the service. If it
	 * holds a different instance of the same playlist, the current index is carried over; the
	 * playback state is then copied and the service switches to the new instance.
	 */
	private void syncWithServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only if its item is the service's current
					// item. Otherwise the item is searched in the new playlist, first as an item
					// and then by uri. Example: service index 3 no longer holding the current item
					// leads to a search.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = playlist.indexOf(currentItem);

							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// -1 or an index out of range leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				playlist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, so the service always ends up holding
			// the given one.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = this.getResources();
		String[] values = resources.getStringArray(R.array.activity_000_classes);
		return values;
	}

	@Override
	protected boolean isParentReachable() {
		return menuHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		boolean retValue = false;

		return retValue;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean retValue = false;

		return retValue;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Request 50 comes back from the system write-settings screen. resultCode is not used;
	 * canWriteSettings is checked directly. On a grant, the pending action enters
	 * startTypedAction, which next checks storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingIndex != -1) {
					startTypedAction(pendingRequestType, pendingIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop go to the service if bound. Prev and next move
	 * the service when it holds this playlist; otherwise they only move the activity's current
	 * index and redraw, without starting playback. The shuffle and repeat buttons cycle their
	 * modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio296330.this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					startService(intent);

					getBroadcastEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio296330.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio296330.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio296330.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio296330.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio296330.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio296330.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast each
				// time.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast.
				Playlist.RepeatMode mode = loadRepeatMode();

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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches the entries built in onCreateTrackMenu by group id, with the item id as track
	 * index. Every known group reports handled even when its switch is off or a check fails, so
	 * super sees only unknown groups or a -1 index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				// The sound entries first need write-settings access (canWriteSettings or the
				// system screen), then storage permission in startTypedAction.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							startTypedAction(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}

					handled = true;
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							startTypedAction(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}

					handled = true;
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							startTypedAction(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}

					handled = true;
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String shareMessage = buildListeningText(audioItem);

								// Fallback share text names the app when the item gives no title
								// or uri.
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccent));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(Audio296330.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio296330.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					handled = true;
					break;
				// Live and other items alike store the item and show the loading dialog (id 3);
				// onPrepareDialog then starts the fetch that suits the item.
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);

						if (item2 != null) {
							if (item2.source.isLiveStream()) {
								// SHOW A DIALOG, FIRST, TO SAY WE'RE SEARCHING

								pendingTrackInfoItem = item2;
								showDialog(3);
							} else {
								pendingTrackInfoItem = item2;
								showDialog(3);
							}
						}
					}

					handled = true;
					break;
				// Download and play. With a bound cache service it calls startDownload directly
				// with autoplay; otherwise it sends a DOWNLOAD intent with AUTOPLAY true, whose
				// broadcast AudioCacheServiceReceiver turns into playback.
				case 11:
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(index);

						if (item3 != null) {
							if (item3.isCacheable() && !item3.source.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(item3.uri, false, true);
								} else {
									Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item3.uri);
									intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
									startService(intent);
								}

								getBroadcastEventName();
								getActivityTitleForAnalytics();
							}
						}
					}

					handled = true;
					break;
				// Same as download-and-play, but with autoplay off, so the track is only cached.
				case 12:
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(index);

						if (item3 != null) {
							if (item3.isCacheable() && !item3.source.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(item3.uri, false, false);
								} else {
									Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item3.uri);
									intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}

					handled = true;
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem2 = playlist.getItem(index);

						if (audioItem2 != null) {
							cacheService.cancelDownload(audioItem2.uri);
						}
					}

					handled = true;
					break;
				// Play and resume both go through playTrackAt, which sends the play action with
				// this track index.
				case 14:
					playTrackAt(index);
					if (getBroadcastEventName() != null)
						getActivityTitleForAnalytics();

					handled = true;
					break;
				case 15:
					playTrackAt(index);
					if (getBroadcastEventName() != null)
						getActivityTitleForAnalytics();

					handled = true;
					break;
				// Pause and stop act only when this row is the service's current track of this
				// playlist, matching when onCreateTrackMenu offers them.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(index);

						if (isPlaylist && isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, Audio296330.this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(index);

						if (isPlaylist && isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, Audio296330.this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;
				// Rewind. For the service's current track it seeks to 0 and resets the cached
				// position. For any other track it only resets the cached position, which needs
				// the cache service. Rows redraw only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(index);

						boolean needUpdate = false;

						if (isPlaylist && isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							needUpdate = true;

							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(index), 0);
							}
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
							needUpdate = true;
						}

						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				// Delete goes to the cache service directly, or through a DELETE intent when the
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem3 = playlist.getItem(index);

						if (audioItem3 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem3.uri);
							} else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem3.uri);
								startService(intent);
							}
						}
					}

					handled = true;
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
	 * Inflates the controls, wires their clicks, sets up the list, restores saved state and then
	 * picks how the playlist arrives. A load already running in the manager is left to finish; an
	 * expandable playlist is loaded through the manager; any other playlist is built from
	 * resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio296330_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultAccent == -1) {
			defaultAccent = AppUtils.getSourceId(this);
		}

		boolean needReloadPlaylist = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog at save time forces the playlist to be
			// reloaded with a zero max age below.
			needReloadPlaylist = pendingTrackInfoItem != null || showingTrackInfo;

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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh creation may auto-start playback.
		initialLoad = savedInstanceState == null;

		// While the manager is still loading from an earlier instance, no new load starts; the
		// result arrives through PlaylistManagerReceiver, and the spinner shows if it is
		// expanding.
		if (!Audio296330_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio296330_track_types,
					R.array.Audio296330_track_files);

			if (playlistExpandable) {
				needRefreshAction = playlistExpandable;

				// 1000*60*60*24 = 86,400,000 ms, one day: a saved playlist file younger than that
				// is accepted. A restored info dialog forces 0.
				long maxAge = showingTrackInfo || needReloadPlaylist ? 0 : (1000 * 60 * 60 * 24);

				startPlaylistLoad(maxAge);
			} else {
				// Not expandable: the playlist is built at once from four parallel resource arrays
				// (files, titles, descriptions, types), with the saved modes and this class as
				// owner.
				Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);

				expand.id = "Audio296330/playlist_778367_495624_296330";

				Playlist.PlaylistExpander loaded = expand.fromResources(this, R.array.Audio296330_track_files, R.array.Audio296330_track_titles, R.array.Audio296330_track_descriptions, R.array.Audio296330_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();

				setupRecyclerView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio296330_track_types,
						R.array.Audio296330_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio296330_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// -1 means no swatch yet, so colours come from the toolbar theme until
		// onToolbarSwatchReady runs.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate "getting track info" progress dialog; dialog 2 shows the track
	 * info, with its inflated view kept in trackInfoView for onPrepareDialog. Dismissing dialog 2
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:

				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling kills the fetch and removes the dialog, so the next
						// showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = builder
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
		}

		return dialog;
	}

	/**
	 * Runs on each showDialog. For id 2 it copies the trackInfo fields into the views; each of
	 * artist, album, year, stream stats and description hides its heading, line and text when
	 * empty. For id 3 it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;

				// An empty title shows the "no title" text instead of a blank line.
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out, bringing
						// back the offset saved in onSaveInstanceState.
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrackInfoItem != null) {

				final AudioItem audioItem = pendingTrackInfoItem;

				// Live streams fetch HTML unless their uri equals lastBadHtml, in which case empty
				// info is shown at once. Assets are read from an asset file descriptor. Anything
				// else is fetched remotely. Each task keeps its reference in trackInfoTask for
				// cancellation.
				if (audioItem.source.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						// Fetch and parse html and display TRACK_INFO

						pendingTrackInfoItem = audioItem;

						final Audio296330TrackInfoTaskListener callback = new Audio296330TrackInfoTaskListener(Audio296330.this, audioItem);

						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;

					final Audio296330TrackInfoLoadedListener callback = new Audio296330TrackInfoLoadedListener(Audio296330.this, audioItem);

					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;

						try {
							String filePath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
							// folder opens the uri as it is.
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}

							AssetFileDescriptor fd = Audio296330.this.getAssets().openFd(filePath);

							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// When the asset can't be opened, the fetch state is cleared and null
							// info is shown, so the dialog holds only the item's title and
							// description.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							TrackInfo2 trackInfo = null;

							if (handler != null) {
								final AudioItem audioItem2 = audioItem;
								final TrackInfo2 trackInfo2 = trackInfo;

								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem2, trackInfo2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// No pending item (for example restored after the fetch had finished): the loading
				// dialog is removed on the next main-loop pass instead of from inside its own
				// preparation.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	private boolean isNewHtml(String listenText) {
		// A null uri never counts as new.
		return listenText != null && !listenText.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the main thread replaces the loading dialog with the
	 * info dialog (id 2). A null or empty TrackInfo2 gives only the item title and no stream
	 * block. Otherwise the song title follows after a blank line, and five stat lines are added.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			final Audio296330 audioActivity = Audio296330.this;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					audioActivity.removeDialog(3);

					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							// Example: item "Radio X" with song "Tune" gives "Radio X", a blank
							// line, then "Tune".
							trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status reads as online and zero as offline, followed by
						// current/unique listeners, peak, maximum and bitrate on their own lines.
						trackInfoShoutcast = (trackInfo.status != 0 ? audioActivity.getString(R.string.metadata_status_online) : audioActivity.getString(R.string.metadata_status_offline)) + eol +
								audioActivity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
								audioActivity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
								audioActivity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
								audioActivity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Artist, album and year are emptied so onPrepareDialog hides those rows; the
					// description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					audioActivity.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The share entry is shown as an action with its icon when enabled, and removed otherwise. The
	 * refresh entry is kept only for expandable playlists, and a spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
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

		// The fetch is cancelled and the service reference dropped; unbinding already happened in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Repeat items need a playlist to count as handled. The shuffle items change the mode but
	 * still fall through to super. goto_current_track only shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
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
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio296330.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio296330.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Shares what the service is playing when it has a track, appending the uri if the
			// item allows it; otherwise the activity playlist's current item. Empty text falls
			// back to the app name.
			case R.id.share: {
				String currentTrack = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						currentTrack = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null) {
						if (item2.showsUri()) {
							if (currentTrack.length() > 0) {
								currentTrack += " ";
							}

							currentTrack += item2.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						currentTrack = buildListeningText(playlist.getCurrentItem());
					}
				}

				if (currentTrack.length() == 0) {
					currentTrack = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccent));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);

				startActivity(shareIntent);
			}

			handled = true;
			break;
			case R.id.refresh:
				// Saves list position and state first, then forces a fresh expansion with the
				// spinner, whatever the saved file's age.
				savePlaybackPreferences();

				expandPlaylist();

				if (getBroadcastEventName() != null)
					getActivityTitleForAnalytics();

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state whenever the screen leaves the foreground.
		savePlaybackPreferences();

		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Radio items are checked from the saved modes on each menu showing, so they match
				// changes made with the control bar buttons.
				MenuItem subMenuItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(subItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu type (1-3) from startTypedAction, and a grant result of 0 is
	 * PERMISSION_GRANTED. Type 3 becomes sound kind 4, as in startTypedAction. The pending action
	 * is cleared in every case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on restart. EXPANDED triggers a new expansion; SAVED
		// reloads the file if it is under 86,400,000 ms (one day) old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio296330_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read while the info dialog is showing, because trackInfoView
		// exists only then.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start, so changed preferences apply on return.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither a connection nor a pending bind exists. The START intent selects
		// the audio service, and BIND_AUTO_CREATE creates it if needed.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;

				Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls them, so every start registers each one exactly once.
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
			IntentFilter filter = new IntentFilter("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Also, set up the SeekBar
		this.updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is saving already, cancels the cache sync, unbinds
	 * both services, unregisters all receivers and drops the cached views, so nothing touches the
	 * activity while it is not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio296330_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was requested but never connected still has to be unbound, which is why
		// serviceBindRequested alone also triggers the unbind.
		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorAccent) {
		// -1 means no swatch; otherwise the control bar takes the toolbar colour. The colours are
		// applied again either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter once, with the activity as context and both row listeners; later calls
	 * only swap the playlist. The scroll position saved in preferences is restored. On a fresh
	 * creation with a bound service, track 0 starts if the service is stopped or paused on another
	 * playlist.
	 */
	void setupRecyclerView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296330));
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				// Sync existing items
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (initialLoad) {
				boolean isPlaylist = true;

				// Without a bound service initialLoad stays true, so onServiceConnected makes the
				// same decision once the service arrives.
				if (playlist != null && audioService != null) {
					isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
						playTrackAt(0);
					}

					initialLoad = false;
				}
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf never returns null (it throws for an unknown stored name), so the fallbacks
			// below apply only when no preferences object was returned.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = this.getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same scheme as loadRepeatMode, with SEQUENTIAL as the default under key
			// "PLAYLIST_MODE".
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever icon is shown and only tints it with the active colour.
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's, shuffling each when switching
	 * to SHUFFLE. The service's copy is shuffled only when its order differs from ours. The mode
	 * is then saved and the indicator updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes at once, so loadShuffleMode rereads the new value straight away.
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

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK gets the repeat-one icon; ALL_TRACKS keeps the normal repeat icon.
				// Both are tinted with the active colour, while OFF uses the inactive one.
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The repeat mode goes to the service and the activity playlist, then to preferences and the
	 * indicator, with an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds this playlist, whether or not it is actually playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void savePlaybackPreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example an empty list, so the saved position
			// falls back to the top.
			if (listIndex == -1) {
				listIndex = 0;
			}

			// getPreferences is private to this activity; setupRecyclerView reads listIndex back
			// from it.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.action.SAVE", null, this, Audio296330_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296330_playlist.json");

		// The manager reads the static current playlist, so it must be set before the SAVE action
		// starts.
		Audio296330_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Starts an expansion in the manager: an empty playlist with this id and the saved modes
	 * becomes its current one, and the intent carries the four resource array ids, the file name
	 * and a request to save afterwards. The result comes back as EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio296330_PlaylistManager.class);

		Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);

		expand.id = "Audio296330/playlist_778367_495624_296330";
		expand.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expand.shuffleMode = loadShuffleMode();
		expand.repeatMode = loadRepeatMode();
		expand.ownerClassName = getClass().getName();

		Audio296330_PlaylistManager.setCurrentPlaylist(expand.build());

		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio296330_track_files);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio296330_track_titles);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio296330_track_descriptions);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio296330_track_types);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
				"Audio296330_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshAnimation();
	}

	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.pelverel.lagubaliunited.Audio296330.PlaylistManager.action.LOAD",
				null,
				this,
				Audio296330_PlaylistManager.class);

		loadIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
				"Audio296330_playlist.json");
		// Files older than maxAge are rejected, which the manager reports as PLAYLIST_NOT_LOADED,
		// leading to an expansion.
		loadIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	/**
	 * With the refresh entry present, its view becomes a progress spinner; otherwise the request
	 * is remembered in refreshAnimating until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshAnimating = false;
	}

	/**
	 * Rebinds the seek bar on each call. It is enabled only while the service holds this playlist;
	 * its maximum is then the track duration, the times are filled in and the progress updater
	 * starts if playing. Otherwise the bar is disabled.
	 */
	void updateSeekBar() {
		// If this playlist is the one playing, enable the controls, set the
		// track title, and start the progress updater

		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is set only after its view reference was dropped (onStop or
					// playTrackAt), so routine calls do not overwrite text set by broadcasts.
					if (trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int current = this.audioService.getPosition();

					if (current != -1) {
						this.seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = this.audioService.getDuration();

					// A duration of -1 shows "0:00" as total time.
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					// As long as we're playing, we'll update the progress

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Allow the seekbar to be draggable

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist; the
						// time text follows the thumb in either case.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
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

				// The buttons follow the service's actual playing state.
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and while the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean setPlayingView = playing && this.isPlayingCurrentPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (setPlayingView) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (setPlayingView) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText keeps the text for saving and for the Stopped checks in AudioServiceReceiver.
	 */
	private void setTrackTitle(String value) {
		statusText = value;

		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio296330_activity_title);
	}

	private static String getBroadcastEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// The toast is created once with empty text; later calls only change its text and show
			// it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Without a swatch (-1) the active colour is the primary text colour of the toolbar theme,
	 * else the swatch. The inactive colour comes from it through ThemeUtils.getInactiveColor, or
	 * equals it without a toolbar theme. Buttons and times take the active colour, the shuffle and
	 * repeat indicators the inactive one.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = swatchColor;
		}

		inactiveColor = activeColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);

		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator
		// switch them to the active colour when their mode is on.
		view = (ImageView) findViewById(R.id.indicator_shuffle);

		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
}

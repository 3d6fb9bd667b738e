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

public class Audio296355 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Mirrors player broadcasts onto the controls, but only while isPlayingPlaylist() is true, so
	 * a service playing some other playlist never moves this screen's seek bar, title or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action below is dropped when the service is unbound, this activity has no
			// playlist, or the service holds a different playlist.
			if (isPlayingPlaylist()) {
				if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
					intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws NullPointerException when the STATE extra is missing and
					// IllegalArgumentException when it is not a PlaybackState constant name, so
					// the service must send the exact name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state) {
						// Preparing shows the pause button and resets the displayed time to 0:00
						// before the new track reports any position.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Stopped clears the title, but a title that already shows the no_track
						// text is kept, so that placeholder stays visible.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();

							if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
								setTrackTitle("");
							}
							break;

						// updateSeekBar reads the duration and position again and posts
						// progressUpdater, which keeps polling once a second while the player
						// plays.
						case Playing:
							isSeekBarRefreshEnabled();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;

						// A paused player makes the current time blink; any other state stops the
						// blink and forces the text visible.
						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;

						default:
							break;
					}

					// Each state change redraws all rows so each row's playing or paused marker
					// follows the player; recyclerView is set in onCreate, so it is non-null here.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is used both as seek bar progress and as formatted time, so
						// it must be in the same unit as the duration updateSeekBar uses for the
						// bar's maximum.
						final int seekPos = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(formatTime(seekPos));
					} else {
						isDebugLoggingEnabled();
					}
				} else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
					String trackTitle = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");

					// A non-empty title is shown, except when the player is stopped and the title
					// is not the no_track text, in which case it is blanked; a missing or empty
					// title becomes the no_track text.
					if ((trackTitle != null) && (trackTitle.length() != 0)) {
						// A stopped player keeps the title cleared.
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					} else {
						trackTitle = getString(R.string.no_track);
					}
					setTrackTitle(trackTitle);
				} else if (!"com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED".equals(action)
						&& "com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this body, and its message replaces the title;
					// TRACK_CHANGED and any other action fall through without effect.
					String errorMsg = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts whether or not the player is on this playlist, because
	 * cache state belongs to the rows of this list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();

			// LOADED means the cache has read its entries, so the cache entries are reconciled
			// with files on disk and with the player.
			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}

			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
				// The AUTOPLAY echo carries the downloaded URI; indexOfUri gives -1 when the URI
				// is not in the current playlist, and then nothing is played.
				int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));

				if (index != -1) {
					playTrackAt(index);
				}
			}

			// Every cache broadcast redraws the rows so download and availability markers stay
			// current.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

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
	 * Applies the playlist manager's results; the loaded or expanded playlist is read from
	 * Audio296355_PlaylistManager.getCurrentPlaylist(), not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist yet or holds the same playlist as the old local one, which decides
				// whether the service is switched to the new data.
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// The persisted user choices override whatever shuffle and repeat modes the loaded
				// playlist carries.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// A null result leaves the current playlist, adapter and service untouched.
				Playlist newPlaylist = Audio296355_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first copies the service's current track index and playback state
					// into the new list, so the adapter then shows the right row as current.
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Writes the list, now carrying the persisted modes, back through the manager.
					savePlaylistToService();

					// Set service to use the new playlist data.
					if (wasPlaying) {
						// startIndex is reset to 0 at each place the service is handed a playlist
						// in this class.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isSeekBarRefreshEnabled();
					updateSeekBar();
					isDebugLoggingEnabled();

					// After a reload the blink is restarted when the player is paused on this
					// list, since updateSeekBar does not start it.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}

					isAutoPlayEnabled();
				}
			} else
			if ("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist came back, so the playlist is rebuilt from the resource
				// arrays; expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else
			if ("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without saving, because expandPlaylist asks
				// the manager to save after expanding.
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio296355_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateModeIndicators();

					// Set service to use the new playlist data.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isAutoPlayEnabled();
				}

				// The spinner started by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshIndicator();
			} else
			if (!"com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus constant name; only ERROR_EXPANDING has an effect,
				// hiding the spinner so it does not spin forever after a failed expansion.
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
	}

	/**
	 * Background pass that reconciles the cache service's entries for each playlist item with the
	 * files on disk and with the player's state, returning Boolean.TRUE when any entry changed so
	 * onPostExecute redraws the rows; the activity field must be set before execute, as
	 * startCacheSync does.
	 */
	final class PlaylistCacheUpdateTask extends AsyncTask {
		Audio296355 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheUpdated = false;
			// References are read once at the start, so the pass keeps working on the playlist and
			// player it began with even if the fields change meanwhile.
			final Playlist cachePlaylist = activity.playlist;
			final AudioService player = activity.audioService;

			if ((cachePlaylist == null) || (activity.audioCacheService == null)) {
				return new Boolean(cacheUpdated);
			}

			// cacheIsPersistent decides whether an available entry may stay available;
			// resumeCaching decides whether queued entries are started again.
			boolean cacheIsPersistent = CachePreferences.isCacheEnabled();
			boolean resumeCaching = CachePreferences.isAutoDownloadEnabled();

			if (player != null) {
				// The player's current item only counts when the player holds this same playlist;
				// otherwise activeItem is the empty item passed to isSameAs.
				boolean inSync = cachePlaylist.isSamePlaylist(player.getPlaylist());

				AudioItem activeItem = (inSync) ? player.getCurrentItem() : AudioItem.empty();

				int nItems = cachePlaylist.size();
				for (int n = 0; n < nItems; n++) {
					if (isCancelled() == true) {
						break;
					}

					AudioItem item = cachePlaylist.getItem(n);
					if (item == null) {
						continue;
					}

					String uri = item.uri;

					boolean isActive = item.isSameAs(activeItem);

					// Make sure cached item is still available.
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);

						// An entry marked available loses that mark when caching is disabled or
						// its file is gone; for example, with caching off every available entry is
						// set unavailable in one pass.
						if (cacheItem.available && !(cacheIsPersistent && activity.isCachedFileAvailable(uri))) {
							activity.audioCacheService.setAvailable(uri, false);
							cacheUpdated = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued items are restarted with the same flags as the Start Caching menu
						// entry, and only for cacheable items that are not live streams.
						if (resumeCaching && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (item.isCacheable() && !item.source.isLiveStream()) {
								activity.audioCacheService.startDownload(item.uri, false, false);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
							// A PLAYING or STREAMING mark left on an item the player is no longer
							// on is turned into STOPPED.
							if (!inSync || !isActive) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheUpdated = true;
							}
						}
					}

					// The item the player is on gets STREAMING, PLAYING or PAUSED to match the
					// player; a stopped player leaves its state as set above.
					if (inSync && isActive) {
						if (player.isPlaying()) {
							if (player.isStreaming()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								cacheUpdated = true;
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								cacheUpdated = true;
							}
						} else if (player.isPaused()) {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							cacheUpdated = true;
						}
					}
				}
			} else {
				// With no player bound only the availability check runs; a cancel request returns
				// the changes made so far.
				int nItems = cachePlaylist.size();
				for (int n = 0; n < nItems; n++) {
					if (isCancelled() == true) {
						return new Boolean(cacheUpdated);
					}

					AudioItem item = cachePlaylist.getItem(n);
					if (item == null) {
						continue;
					}

					String uri = item.uri;

					if (activity.audioCacheService.hasItem(uri)
							&& activity.audioCacheService.getItem(uri).available
							&& !(cacheIsPersistent && activity.isCachedFileAvailable(uri))) {
						activity.audioCacheService.setAvailable(uri, false);
						cacheUpdated = true;
					}
				}
			}

			return new Boolean(cacheUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object data) {
			Boolean nData = (Boolean) data;
			// A cancelled task, or a pass that changed nothing, skips the redraw.
			if ((isCancelled() == false) && (nData == true) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** The primary toolbar color. */
	private int toolbarColor;

	/** The current playlist data. */
	private Playlist playlist;

	/** The RecyclerView. */
	protected RecyclerView recyclerView;

	/** The layout manager for the RecyclerView. */
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getSourceId, and it is later
	 * passed to AppUtils.getAppName for share texts.
	 */
	int themeId = -1;

	/** True if the activity is being recreated for a configuration change. */
	private boolean configurationChanging;

	/** The track whose info is being fetched. */
	AudioItem gettingTrackInfo;

	/** Task fetching track info. */
	TrackInfoTask trackInfoTask;

	/** A stream URI for which no stream metadata is fetched. */
	volatile String lastBadHtml;

	/** The refresh action bar menu item. */
	private MenuItem refreshMenuItem;

	/** True if the playlist can be expanded (refreshed). */
	private boolean playlistExpandable;

	/** True only when the activity was created without saved state, until the first track is started. */
	private boolean initialLoad;

	/** True if the refresh action bar button should be visible. */
	private boolean needRefreshAction;

	/** True if the progress icon should be shown in the refresh action bar button when the button appears. */
	private boolean progressWhenReady;

	/** Request code used when returning from the WRITE_SETTINGS screen. */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/** The request ID we're waiting for permission to be granted to handle. */
	private int pendingRequestCode = -1;

	/** The track index we're waiting for permission to be granted to handle. */
	private int pendingItemIndex = -1;

	/** The type of player currently being used. */
	private PlayerType playerType = PlayerType.STREAM;

	/** The last string shown in the track title text view. */
	private String statusText;

	/** The toast used for displaying short-duration text messages. */
	private Toast toast = null;

	/** Color of the music control icons and texts. */
	private int primaryColor = -536870913;

	/** Color of the shuffle and repeat indicators when they are off. */
	private int secondaryColor = -536870913;

	/** The last rotation value. */
	private int lastRotation = -1;

	/** True while the track info dialog is showing. */
	boolean showingTrackInfo;

	/** The track info dialog view. */
	private View trackInfoView;

	/** The track info title. */
	String trackInfoTitle;

	/** The track info album name. */
	String trackInfoAlbum;

	/** The track info artist. */
	String trackInfoArtist;

	/** The track info publication year. */
	String trackInfoYear;

	/** The track info shoutcast metadata. */
	String trackInfoShoutcast;

	/** The track info description string. */
	String trackInfoDescription;

	/** The last scroll position of the scroll view in the track info dialog view. */
	int trackInfoScrollY;

	/** True if the context menu item for setting the notification sound is shown. */
	private boolean showNotificationMenu = true;

	/** True if the context menu item for setting the alarm sound is shown. */
	private boolean showAlarmMenu = true;

	/** True if the context menu item for sharing is shown. */
	private boolean showShareMenu = true;

	/** True if the action bar button for sharing is shown. */
	private boolean showShareAction = true;

	/** True if the context menu item for setting the ringtone is shown. */
	private boolean showRingtoneMenu = true;

	/** True if show now playing text is enabled, false otherwise. */
	private static boolean showNowPlayingEnabled = true;

	/** The activity menu helper. */
	private static AndromoActivity.ActivityMenuHelper menuHelper = new AndromoActivity.ActivityMenuHelper();

	/**
	 * Looked up lazily by id and cached; onStop drops seekBar and trackTitleView so the next
	 * lookups find the views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Toggles the visibility of the current time text while it blinks. */
	private boolean blinkVisible = false;

	/**
	 * Named preferences file shared by loadShuffleMode, setShuffleMode, loadRepeatMode and
	 * setRepeatMode, separate from the activity's own preferences that hold the scroll position.
	 */
	private static final String PREFS_NAME = "com.pelverel.lagubaliunited.AudioActivity";

	/**
	 * Key for the persisted ShuffleMode constant name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Key for the persisted RepeatMode constant name.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Return from the system write-settings screen: if permission was granted and a ringtone
		// request is pending, the chain continues with the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings() == true) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			// Play hands the service this playlist and asks it to play the playlist's current
			// index, or index 0 when there is no playlist.
			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (i == R.id.prev) {
				// When the service is on this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, with
				// nothing played.
				if (isPlayingPlaylist()) {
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
			} else if (i == R.id.next) {
				if (isPlayingPlaylist()) {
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
			} else if (i == R.id.indicator_shuffle) {
				// The toggle starts from the persisted mode, not the playlist field, so the button
				// and the options menu agree.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// onCreateTrackMenu adds each entry with the track index as item id and the action as
		// group id, so the index and action are read back here.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int groupId = item.getGroupId();

			// Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11
			// download and play, 12 download, 13 cancel download, 14 play, 15 resume, 16 pause, 17
			// stop, 18 rewind, 19 delete download.
			switch (groupId) {
				case 1:
					// Set Ringtone.
					if (showRingtoneMenu == true) {
						// Setting a sound needs the write-settings permission first and then the
						// storage permission; each step stores the request code and index in the
						// pending fields until the chain ends.
						boolean canWrite = canWriteSettings();
						if (canWrite == false) {
							requestWriteSettingsPermission(1, itemIndex);
						} else {
							requestStoragePermissionThenSet(1, itemIndex);
						}
					}
					break;

				case 2:
					// Set Notification Sound.
					if (showNotificationMenu == true) {
						boolean canWrite = canWriteSettings();
						if (canWrite == false) {
							requestWriteSettingsPermission(2, itemIndex);
						} else {
							requestStoragePermissionThenSet(2, itemIndex);
						}
					}
					break;

				case 3:
					// Set Alarm Sound.
					if (showAlarmMenu == true) {
						boolean canWrite = canWriteSettings();
						if (canWrite == false) {
							requestWriteSettingsPermission(3, itemIndex);
						} else {
							requestStoragePermissionThenSet(3, itemIndex);
						}
					}
					break;

				case 4:
					// Share.
					if (showShareMenu == true) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								// describeItem already wraps a non-empty result in the
								// listening_to text; only an empty result falls back to the app
								// name.
								String finalText = describeItem(audioItem);
								// If nothing else, at least mention the app by name.
								if (finalText.length() == 0) {
									String appTitle = AppUtils.getAppName(this, themeId);
									finalText = getString(R.string.listening_to, appTitle);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, finalText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case 6:
					// Get Track Info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.source.isLiveStream();

							// Set when a download task is started and cleared when the task is done processing.
							gettingTrackInfo = audioItem;

							// The progress dialog drives the fetch: onPrepareDialog starts the
							// info task for gettingTrackInfo each time the dialog is shown.
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;

				case 11:
					// Start Downloading.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						// Download entries only apply to cacheable items that are not live
						// streams; other items do nothing here.
						if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.source.isLiveStream() == false)) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent, and its AUTOPLAY echo
							// makes AudioCacheServiceReceiver play the track once downloaded.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Start Caching.
					if (playlist != null) {
						// Same as download and play, but with autoplay off, so the file is only
						// cached.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ((audioItem != null) && (audioItem.isCacheable()) && (audioItem.source.isLiveStream() == false)) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Pause Downloading.
					if ((playlist != null) && (audioCacheService != null)) {
						// Cancelling needs a bound cache service; without one the entry does
						// nothing.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
					// Play and resume both restart playback through playTrackAt, which hands the
					// service this playlist and the chosen index.
					playTrackAt(itemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(itemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause the current track.
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track; other rows do nothing.
						boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameAsCurrent && playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop the current track.
					if ((audioService != null) && (playlist != null)) {
						boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameAsCurrent && playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					// Restart Track.
					if ((audioService != null) && (playlist != null)) {
						// Rewinding the current track seeks the player to 0 and resets its stored
						// cache position; for any other track only the cache position is reset,
						// which needs a bound cache service.
						boolean row3Refresh = false;
						boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameAsCurrent && playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
							}
							row3Refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
							row3Refresh = true;
						}
						if (row3Refresh == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete the cached file.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// An unknown group returns the base result at once, skipping handled = true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio296355_activity_title);

		// The music controls live in a ViewStub; inflating it adds the control views found by id
		// below.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already have been found by updatePlayPauseButtons, so they are only
		// looked up when still null.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The adapter is attached later, in refreshAdapter, once a playlist exists.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.themeId == -1) {
			this.themeId = AppUtils.getSourceId(this);
		}

		// True if track info was showing or being fetched before the activity was recreated.
		boolean trackInfoPending;

		// Saved state restores the track info dialog data and the refresh menu flags; a shown
		// status text is written back to the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as pending, as does a dialog that was
			// showing.
			trackInfoPending = (gettingTrackInfo != null) ? true : showingTrackInfo;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Only set this when the activity is created.
		initialLoad = (savedInstanceState == null) ? true : false;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON file, and
		// any other playlist is built at once from the resource arrays.
		if (Audio296355_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio296355_track_types, R.array.Audio296355_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				// With no track info pending the saved file may be up to 24 * 60 * 60 * 1000 =
				// 86,400,000 ms old; otherwise the limit is 0.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? (24L * 60 * 60 * 1000L) : 0L;
				refreshPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built here with the same id, modes and owner class
				// that expandPlaylist gives the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio296355/playlist_778367_495624_296355";
				playlistExpander = playlistExpander.fromResources(this,
						R.array.Audio296355_track_files,
						R.array.Audio296355_track_titles,
						R.array.Audio296355_track_descriptions,
						R.array.Audio296355_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				playlistExpander.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				playlistExpander.repeatMode = repeatMode;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();

				refreshAdapter();
			}
		} else
		// Playlist is loading or expanding.
		{
			// While the manager is busy, a recreated activity keeps its saved flags and only a
			// fresh start computes them; an expansion in progress shows the spinner again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio296355_track_types, R.array.Audio296355_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio296355_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Volume keys then change the music stream volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the control colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag so the dialog is not shown again after
						// the activity is recreated.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running lookup and removes the dialog, so the next
						// showDialog builds it anew and starts a fresh lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;

							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed when the share
		// action is off.
		if (this.showShareAction == true) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so showRefreshIndicator can swap in the spinner; a spinner
		// asked for before the menu existed is shown now.
		if (this.needRefreshAction == true) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady == true) {
				showRefreshIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// An info task still running after destruction is cancelled, and the fields that point at
		// it and at the service are cleared.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Yields "audio_event": the literal "Audio" lowercased plus "_event".
	 */
	private static String getEventKey() {
		String keyString = "Audio";
		keyString = keyString.toLowerCase();
		return (keyString + "_event");
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// The scroll position and playback state are saved before the playlist is rebuilt from
			// resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.share: {
				// The share text is chosen in order: the service's now-playing text plus the item
				// URI when it shows one, else the local current item, else the app name.
				String finalText = "";

				// If the user is currently listening to a track, just share that.
				if ((audioService != null) && audioService.hasTrack()) {
					// The no_track placeholder is not shared as a title.
					String serviceTitle = audioService.getNowPlayingText();
					if ((serviceTitle != null) && (serviceTitle.length() > 0) && serviceTitle.equals(getString(R.string.no_track)) == false) {
						finalText = getString(R.string.listening_to, serviceTitle);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if ((selectedItem != null) && selectedItem.showsUri()) {
						if (finalText.length() > 0) {
							finalText += " ";
						}
						finalText += selectedItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// describeItem returns an empty string for a null item, which then falls back
					// to the app name below.
					finalText = describeItem(playlist.getCurrentItem());
				}

				// If nothing else, at least mention the app by name.
				if (finalText.length() == 0) {
					String appTitle = AppUtils.getAppName(this, themeId);
					finalText = getString(R.string.listening_to, appTitle);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, finalText);
				startActivity(sendIntent);
				itemHandled = true;
				break;
			}

			// Both shuffle items leave itemHandled false, so the base class also gets the item
			// after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;

			default:
				break;
		}

		if (itemHandled == false) {
			itemHandled = super.onOptionsItemSelected(item);
		}

		return itemHandled;
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Pausing stores the scroll position and playback state that refreshAdapter reads when the
		// list is filled again.
		savePlaybackState();
		configurationChanging = false;
	}

	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == TRACK_INFO_DIALOG) {
			// The dialog is filled from the trackInfo fields, which survive recreation through the
			// saved state.
			if ((this.showingTrackInfo == true) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						String noTitle = getString(R.string.track_has_no_title);
						titleText.setText(noTitle);
					}
				}

				// Each section (artist, album, year, stream metadata, description) shows its
				// heading, line and text only for a non-empty value and hides all three otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the layout is done.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would use the old height.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == PROGRESS_DIALOG) {
			// The dialog's preparation starts one of three lookups for the track in
			// gettingTrackInfo: stream metadata for a live stream, the file itself for an asset,
			// or a remote fetch.
			final AudioItem trackItem = gettingTrackInfo;
			if (trackItem != null) {
				if (trackItem.source.isLiveStream()) {
					// A live stream whose URI last failed the metadata lookup is not fetched
					// again; it gets empty info at once.
					if (isDifferentFromLastBad(trackItem.uri) == true) {
						// Live stream - read the stream metadata.
						this.gettingTrackInfo = trackItem;

						LookupCallbacks.LookupListener trackInfoListener = new LookupCallbacks.LookupListener() {
							@Override
							public void onLookupResult(TrackInfo2 info) {
								showTrackInfo(trackItem, info);
							}

							// A status page that could not be had shows as no metadata.
							@Override
							public void onLookupError(String html, int code) {
								showTrackInfo(trackItem, null);
							}
						};
						// The task is kept in trackInfoTask so cancelling the dialog or destroying
						// the activity can stop it.
						HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(trackInfoListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					this.gettingTrackInfo = trackItem;

					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Results that are not TrackInfo2 become null, which fillTrackInfo
							// treats as no metadata.
							showTrackInfo(trackItem, info instanceof TrackInfo2 ? (TrackInfo2) info : null);
						}
					};

					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
						this.trackInfoTask = assetTask;
						try {
							String trackUri = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; for example folder
							// "audio" and URI "a.mp3" open "audio/a.mp3", and a null or empty
							// folder uses the URI as it is.
							if ((folder != null) && ("".equals(folder) == false)) {
								trackUri = folder + "/" + trackUri;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(trackUri);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							// The removal is posted so it runs after onPrepareDialog has returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{trackItem.uri});
					}
				}
			} else if (handler != null) {
				// With no track to look up, the progress dialog is dismissed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				// The radio items are checked from the persisted modes each time the menu opens.
				MenuItem itemToCheck = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				switch (repeatMode) {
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
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem itemToCheck = repeatSubMenu.findItem(menuItemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 match the context menu groups for ringtone, notification sound
		// and alarm sound, and the stored index names the track.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request ends here whether permission was granted or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on restart: an already expanded one is expanded
		// again, and a saved one is reloaded if its file is under 24 hours old.
		if (playlistExpandable == true) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio296355_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				final long twentyFourHours = 24 * 60 * 60 * 1000L;
				refreshPlaylist(twentyFourHours);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Do nothing - this is handled inside onCreate.
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being recreated for a configuration change; onPause clears it
		// again.
		this.configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The track being looked up is saved so a recreated activity knows a fetch was pending.
		if (this.gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is read from the live dialog only while it shows; otherwise the last
		// stored value is saved.
		if ((this.showingTrackInfo == true) && (this.trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first is still pending; playTrackAt
		// can also start one.
		if ((serviceBound == false) && (serviceBindRequested == false)) {
			serviceBindRequested = true;
			// Binding with the START action and BIND_AUTO_CREATE creates the player service if it
			// is not running.
			Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheServiceBound == false) {
			// Holds the result of bindService; onServiceConnected sets it again once the service
			// is reached.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// clears it, so each is registered at most once.
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
			// The filters ask for the default category as well as the actions.
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, broadcastFilter);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// Fills the seek bar right away if the service was already bound.
		updateSeekBar();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only save the playlist if it is expandable and not already being saved.
		if ((playlistExpandable == true) && (Audio296355_PlaylistManager.isSaving(this) == false)) {
			// The expandable playlist, with any changes made on this screen, is written back
			// through the manager, unless a save is already running.
			savePlaylistToService();
		}

		// The cache sync task is cancelled so it stops touching the cache service after unbinding.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds when bound or binding, and resets both flags so the next onStart binds again.
		if ((serviceBound == true) || (serviceBindRequested == true)) {
			// Unbinds when bound or binding, and resets both flags so the next onStart binds
			// again.
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (cacheServiceBound == true) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Unregister receivers.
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

		// The cached views are dropped so they are found again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;

		// The spinner is hidden and progressWhenReady cleared, so it is not shown again for an old
		// request.
		hideRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
		// -1 means no swatch color was found, and the controls keep their background; the
		// secondary swatch color is passed on either way.
		if (primarySwatchColor != -1) {
			this.toolbarColor = primarySwatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(secondarySwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * @see com.pelverel.lagubaliunited.PlaylistAdapter.OnTrackSelectedListener#onTrackSelected(int)
	 */
	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * @see com.pelverel.lagubaliunited.PlaylistAdapter.OnTrackMenuListener#onCreateTrackContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int folderIndex) {
		// Each entry gets the action as group id and the track index as item id, the pair
		// onContextItemSelected reads back.
		if ((playlist != null) && playlist.isValidIndex(folderIndex)) {
			AudioItem folder = playlist.getItem(folderIndex);
			if (folder != null) {
				menu.setHeaderTitle(folder.title);
				menu.add(6, folderIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Don't show this option on devices without telephony.
			if ((showRingtoneMenu == true) && hasTelephony()) {
				// The ringtone entry is offered only where hasTelephony() is true.
				menu.add(1, folderIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu == true) {
				menu.add(2, folderIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu == true) {
				menu.add(3, folderIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu == true) {
				menu.add(4, folderIndex, 0, R.string.audio_context_menu_share);
			}

			// The cache entries, for a remote file the cache can download.
			if (folder != null && folder.isCacheable() && audioCacheService != null) {
				// current is true only when the service holds this playlist and this row is its
				// current track.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(folderIndex);

				// A playing current track offers pause and stop, a paused one resume and stop, and
				// any other row play.
				if (current && audioService.isPlaying()) {
					menu.add(16, folderIndex, 0, R.string.pause);
					menu.add(17, folderIndex, 0, R.string.stop);
				} else if (current && audioService.isPaused()) {
					menu.add(15, folderIndex, 0, R.string.audio_context_menu_resume);
					menu.add(17, folderIndex, 0, R.string.stop);
				} else {
					menu.add(14, folderIndex, 0, R.string.play);
				}

				menu.add(18, folderIndex, 0, R.string.audio_context_menu_rewind);

				// A download in progress can be cancelled, a downloaded file deleted, and anything
				// else downloaded with or without playing.
				if (audioCacheService.getStatus(folder.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, folderIndex, 0, R.string.audio_context_menu_cancel_download);
				} else if (audioCacheService.isDownloaded(folder.uri)) {
					menu.add(19, folderIndex, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, folderIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, folderIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Runs one PlaylistCacheUpdateTask, after any still running.
	 */
	void startCacheSync() {
		// cancel(true) makes the old task's loop stop at its next isCancelled check, and a
		// cancelled task does not run onPostExecute, so it never redraws the rows.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
		}

		// The activity is set before execute because doInBackground reads the playlist and both
		// services through it.
		cacheUpdateTask = new PlaylistCacheUpdateTask();
		cacheUpdateTask.activity = this;
		cacheUpdateTask.execute();
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return PANEL_ACTIVITY_TYPE;
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio296355_activity_title);
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only as decided by menuHelper for the "material" value.
		return menuHelper.isReachable(this, "material");
	}

	/**
	 * @see com.pelverel.lagubaliunited.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int PROGRESS_DIALOG = 3;

	protected final static String PANEL_ACTIVITY_TYPE = "Audio";

	/**
	 * At most one sync task is referenced; startCacheSync replaces it and onStop cancels it.
	 */
	private PlaylistCacheUpdateTask cacheUpdateTask;

	private AudioCacheConnection legacyCacheHolder;

	/**
	 * Set in playerConnection when the bind succeeds and cleared in onDestroy; most calls check it
	 * for null first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once connected; serviceBindRequested is true from the bind request
	 * until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Set in cacheConnection; null until the cache service is connected.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Created on the thread that builds the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Non-null exactly while registered; onStart and onStop use that to register and unregister
	 * once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Polls the player once a second while it plays: the bar gets the position and the time text
	 * its formatted value, and rescheduling stops as soon as the player is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					// A position of -1 is passed to the seek bar, which clamps it to its minimum,
					// and the text shows 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(formatTime(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isDebugLoggingEnabled();
				}
			}
		}
	};

	// Fixed switches checked at several points of the player updates.
	private static boolean isSeekBarRefreshEnabled() {
		return true;
	}

	private static boolean isDebugLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Positions and durations are formatted by TimeFormatter, the same as elsewhere in this class.
	 */
	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Builds the share text. Example: title "Song", artist "Band" and album "Live" give "Song
	 * (Band, Live)"; a remote item then gets a space and its URI. An item without a title uses its
	 * URI, and a null item uses an empty string. A non-empty result is wrapped in listening_to, and
	 * an empty one is returned as it is.
	 */
	private String describeItem(AudioItem audioItem) {
		// More examples: a title with only a year gives "Song (1999)", and artist plus year gives
		// "Song (Band, 1999)".
		String itemTitle;

		if (audioItem != null) {
			itemTitle = audioItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Include the artist, album and year when they are known.
				boolean startedParens = false;
				// The parentheses are only added when at least one of artist, album or year is
				// non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					startedParens = true;
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
				}
				if (startedParens == true) {
					itemTitle += ")";
				}

				// Also add the item's URI.
				if (audioItem.showsUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += audioItem.uri;
				}
			}
			// If the item has no title, then at least return its URI.
			else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				itemTitle = audioItem.uri;
			} else {
				itemTitle = "";
			}
		} else {
			itemTitle = "";
		}

		// Example: a titled item with no details gives listening_to with "Song".
		return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * @return true if the phone supports telephony.
	 */
	private boolean hasTelephony() {
		// A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE
		// counts as absent.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// The pending fields carry the request across the settings screen; onActivityResult reads
		// them back.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the system write-settings page for this package, which returns
						// to onActivityResult with request code 50; the negative button or
						// cancelling drops the request.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Sets the sound at once when storage permission is held; otherwise asks for it, and
	 * onRequestPermissionsResult finishes the job with the same request code.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// When the system suggests a rationale, a confirm dialog explains the request first;
		// declining it clears the pending request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is sent as the permission request code,
								// so the result arrives with 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio296355.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
			// code sets nothing.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelListener
	 * handles back or tap-outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hands the manager a playlist shell carrying the id, modes and owner class, then asks it to
	 * expand the resource arrays into tracks.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296355_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio296355/playlist_778367_495624_296355";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		playlistExpander.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		playlistExpander.repeatMode = repeatMode;
		playlistExpander.ownerClassName = getClass().getName();

		// The manager reads this shell back through its static accessor and fills it.
		Audio296355_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		int filesArrayId = R.array.Audio296355_track_files;
		int titleArrayId = R.array.Audio296355_track_titles;
		int descriptionArrayId = R.array.Audio296355_track_descriptions;
		int typesArrayId = R.array.Audio296355_track_types;

		// Resource array ids for files, titles, descriptions and types are sent rather than their
		// contents.
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", filesArrayId);
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", titleArrayId);
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionArrayId);
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesArrayId);

		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296355_playlist.json");
		// The manager saves after expanding, which is why PLAYLIST_EXPANDED does not save again.
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		showRefreshIndicator();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than ageDiffLimit
	 * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void refreshPlaylist(long ageDiffLimit) {
		Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.LOAD", null, this, Audio296355_PlaylistManager.class);
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296355_playlist.json");
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", ageDiffLimit);
		startService(serviceIntent);
	}

	private void refreshAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter and gives it the cache service, which may still
			// be null until cacheConnection sets it; later calls only swap the playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296355));
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
			if (pref != null) {
				// Scrolls back to the first fully visible row stored by savePlaybackState, or row
				// 0 when none is stored.
				int restoreKey = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(restoreKey);
				}
			}

			// The first fill on a fresh start plays track 0 when the player is stopped, or paused
			// on another playlist; paused on this list, or playing, leaves it alone, and the flag
			// is cleared either way.
			if ((initialLoad == true) && (playlist != null) && (audioService != null)) {
				boolean sameKey = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (sameKey == false))) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The local index moves even when nothing can be played.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter item or a bound service nothing is
		// played.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the view makes the next updateSeekBar set the title from the service's
			// now-playing text.
			trackTitleView = null;

			// An unbound service is bound with the play intent; a bound one only needs the seek
			// bar refreshed.
			if (serviceBound == false) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setter; the intent only carries the file
	 * name.
	 */
	private void savePlaylistToService() {
		Intent serviceIntent = new Intent("com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.SAVE", null, this, Audio296355_PlaylistManager.class);
		serviceIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296355_playlist.json");
		Audio296355_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The playback state is stored by name along with the current index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes at once, before the activity may be killed after pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Copies the service's position into a new playlist and hands the service that list, so
	 * loading or expanding does not lose the track being played.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Both callers assign the new list to playlist before calling, so this compares
				// the service's list with newPlaylist.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A different playlist in the service is left alone: neither the index nor the
					// playback state is copied, and the service is not switched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used when it points at the service's current item;
					// otherwise the item is searched in the new list, first as an item and then by
					// URI.
					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's index as it is.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Runs whenever the service has a playlist and this method has not returned above.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache path for it
	 * names an existing file.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		// All three sound types need mounted external storage, and each failure is shown as a
		// toast.
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isMounted == true) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex) == true) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream() == true) {
						Toast.makeText(Audio296355.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// A device without telephony cannot take a ringtone, but can still take
						// notification and alarm sounds.
						Toast.makeText(Audio296355.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio296355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio296355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String messageString = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
			Toast.makeText(Audio296355.this, messageString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String typeString;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeString;
	}

	private void setTrackTitle(String status) {
		// statusText is saved with the instance state and compared with the no_track text by the
		// broadcast handling.
		this.statusText = status;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(status);
		}
	}

	private void setCurrentTimeText(String durationString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(durationString);
		}
	}

	private void setTotalTimeText(String durationString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(durationString);
		}
	}

	/**
	 * Finds the seek bar if needed, then sets progress 0 and the time text 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Does nothing until the current time view has been found; otherwise stops the blink and makes
	 * the text visible, since the blink may have left it hidden.
	 */
	private void stopTimeBlink() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The play button shows unless the service is playing this playlist, so exactly one of the
		// two buttons is visible when both are found.
		isPlaying = (isPlaying) && isPlayingPlaylist();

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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			// With no stored value the default is SEQUENTIAL; a stored name that is not a constant
			// makes valueOf throw.
			String valueString = pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(valueString);
		}

		// The playlist, then the service, then SEQUENTIAL are only asked when no preferences
		// object exists.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String infoString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders the local list; turning it off only changes the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service's list is reshuffled only when its order differs from the local list, or
			// when there is no local list.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? (servicePlaylist.hasSameOrder(playlist) == false) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// The mode is stored by constant name, the form loadShuffleMode reads back.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((infoString != null) && (infoString.length() > 0)) {
			showToast(infoString);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode runMode = null;

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			// With no stored value the default is OFF; the fallbacks below only apply when no
			// preferences object exists.
			String valueString = pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			runMode = Playlist.RepeatMode.valueOf(valueString);
		}

		if (runMode == null) {
			if (playlist != null) {
				runMode = playlist.repeatMode;
			} else if (audioService != null) {
				runMode = audioService.getRepeatMode();
			} else {
				runMode = Playlist.RepeatMode.OFF;
			}
		}

		return runMode;
	}

	/**
	 * Sets the mode on the service and the local list, updates the indicator, stores the choice
	 * and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String infoString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((infoString != null) && (infoString.length() > 0)) {
			showToast(infoString);
		}
	}

	/**
	 * Called after a service connects or a playlist is replaced, so the indicators match the
	 * persisted modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Set the colors of the music controls.
	 *
	 * @param primaryColor The color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(int primaryColor) {
		// -1 takes the primary text color of the toolbar theme; when there is no toolbar theme the
		// previous primaryColor stays.
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// Change the secondary color to the secondary text color of the toolbar theme.
		this.secondaryColor = this.primaryColor;
		// The secondary color starts as the primary color and becomes the theme's inactive color
		// when a toolbar theme exists; it tints the shuffle and repeat indicators when they are
		// off.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		// The play, pause, previous and next buttons and the title and time texts get the primary
		// color.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * True only when the service is bound, a local playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDifferentFromLastBad(String trackUrl) {
		// A null URL counts as not different, so its metadata is never fetched.
		boolean isDifferent = ((trackUrl != null) && (trackUrl.equals(this.lastBadHtml) == false));
		return isDifferent;
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
		// Empty info is compared by reference with TrackInfo2.empty() and treated like null: the
		// title alone and no stream metadata.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String NEW_LINE = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				// With a current song the title reads item title, a blank line, then the song
				// title.
				trackInfoTitle = audioItem.title + NEW_LINE + NEW_LINE + info.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Five lines: online when status is non-zero and offline when it is 0, then current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
					NEW_LINE +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					NEW_LINE +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					NEW_LINE +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					NEW_LINE +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared, so the dialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
		// May be called from a lookup callback; the task fields are cleared at once and the dialog
		// work is posted to the main thread.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;

		if (handler != null) {
			// The progress dialog is removed, the info filled, the scroll reset to the top, then
			// the info dialog shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A failed live lookup (null info) records its URI in lastBadHtml, so the next
					// request for that stream skips the fetch and shows empty info.
					if ((info == null) && audioItem.source.isLiveStream() && isDifferentFromLastBad(audioItem.uri)) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE keeps the current icon and only switches to the primary color.
					shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode2) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode2) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon,
					// both in the primary color; OFF uses the plain icon in the secondary color.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Before the options menu exists the request is kept in progressWhenReady, and
	 * onCreateOptionsMenu shows the spinner then.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the action view and any pending spinner request.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on each call, since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and left as it is.
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, the same unit as the positions.
					seekBar.setMax(audioService.getDuration());

					// The title is set from the service only when the view is not cached, as after
					// playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progressUpdater loop while playing.
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// the time text follows the drag either way.
						if ((fromUser == true) && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the player's state each time the bar is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void showToast(String infoString) {
		if ((infoString != null) && (infoString.length() > 0)) {
			// One Toast is reused, so quick taps on shuffle or repeat replace its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(infoString);
				toast.show();
			}
		}
	}

	/**
	 * Connection to the audio player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the service is established.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, read through serviceRef.get().
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			isDebugLoggingEnabled();

			// A player paused before this screen connected gets the blinking time.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// The rest needs a local playlist; without one only the mode indicators are updated.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// When the service holds the same playlist the local list is replaced by the
					// service's object, so both share one current index and order.
					boolean wasPlaying = playlist.isSamePlaylist(servicePlaylist);
					if (wasPlaying) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						// The playlist was replaced with the service's, so update the playlist adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service doesn't yet have a playlist, so set its playlist to the current local one.
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist is replaced with the local one.
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}

				isAutoPlayEnabled();

				// A fresh start plays the first track once, when the player is stopped or paused
				// on another playlist.
				if (initialLoad) {
					// Same first-start rule as refreshAdapter: whichever runs first with both a
					// playlist and a service plays track 0 if needed and clears initialLoad.
					boolean sameKey = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (sameKey == false))) {
						playTrackAt(0);
					}

					initialLoad = false;
				}
			}

			// Runs whether or not a playlist exists.
			updateModeIndicators();
		}

		// Called when the connection with the service disconnects unexpectedly.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is given this screen's cache file name before the adapter and the
			// sync use it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCacheFile("Audio296355_cache.dat");
			isAutoPlayEnabled();

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// Once connected, cache entries are reconciled with files on disk and with the player.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// A lost connection clears the bound flag; audioCacheService keeps its reference.
			cacheServiceBound = false;
			legacyCacheHolder = null;
			isAutoPlayEnabled();
		}
	};

	// Blinks the current time text.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the current time text between visible and invisible; BlinkController
			// decides when it runs.
			if (currentTimeView != null) {
				if (blinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (blinkVisible == false) ? true : false;
			}
		}
	});

}

/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending action intents to AudioService while also
 * binding to it for direct calls. onStart binds the audio and cache services and registers four
 * broadcast receivers, and onStop unbinds and unregisters them again; between those calls the
 * receivers keep the title, seek bar, play/pause buttons and list rows in step with service and
 * cache state. Expandable playlists are loaded or expanded by Audio296361_PlaylistManager, whose
 * broadcasts replace the playlist and re-sync it with the service, while fixed playlists are built
 * from resource arrays in onCreate. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the activity's playlist and the service's. Track context menus route by group
 * id to tone setting, sharing, track info lookups and cache actions, and permission requests are
 * parked in two fields until the user answers.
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
import android.content.res.Resources;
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

public class Audio296361 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
	// Members
	private static boolean loggingEnabled = true;
	/**
	 * Static, so every instance shares one helper; it is consulted only by isParentReachable,
	 * which asks it about the "material" key.
	 */
	private static AndromoActivity.ActivityMenuHelper menuHelper = new AndromoActivity.ActivityMenuHelper();
	
	// 1. Data
	int stationId = -1;
	/**
	 * Null until onCreate builds a fixed list or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
	 * delivers one, so most uses check for null first. onServiceConnected may swap it for the
	 * service's own object when both hold the same playlist, after which changes to one are seen
	 * by the other.
	 */
	private Playlist playlist; // Our current playlist
	private AudioCacheConnection cacheLink;
	
	// 2. Toolbar
	private ImageButton playButton; // [>]
	/**
	 * playButton and pauseButton are looked up lazily and cached; updatePlayPauseButtons keeps
	 * exactly one of the two visible.
	 */
	private ImageButton pauseButton; // [||]
	/**
	 * Set from onToolbarSwatchReady when a swatch colour arrives and painted onto the music
	 * controls background there.
	 */
	private int toolbarColor; // Main color of the music control bar
	/**
	 * Replaced by applyToolbarColors, from the toolbar theme's primary text colour in onCreate or
	 * from the swatch text colour later; it marks active controls such as play, pause, titles,
	 * times and an enabled shuffle or repeat mode.
	 */
	private int textColor = -536870913; // Color of the text in the music control bar
	/**
	 * applyToolbarColors derives it from textColor through ThemeUtils.getInactiveColor when a
	 * toolbar theme exists, otherwise it equals textColor; it marks the off state of shuffle and
	 * repeat.
	 */
	private int tintColor = -536870913; // Color for the shuffle/repeat indicators
	
	// 3. Audio service
	private int permissionRequestCode = -1; // The requestCode we send to the runtime write permission requester
	/**
	 * Pairs with permissionRequestCode, which holds the tone type (1 ringtone, 2 notification, 3
	 * alarm). Both at -1 means nothing is pending; every answer, decline or cancel path puts both
	 * back to -1, so a late result cannot apply a stale row.
	 */
	private int permissionItemIndex = -1; // Track list index of the context-menu target, kept while asking for permission
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
	 * unbinds the reference is still held; serviceBound is the flag that tracks the live
	 * connection.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * onStart also sets it from bindService's return value, so it is true from the moment the bind
	 * is accepted; onStop relies on that to decide whether to unbind.
	 */
	private boolean cacheBound; // Set true once we're connected to the cache service
	/**
	 * Null until the cache service connects. The download and delete menu actions fall back to
	 * starting AudioCacheService with DOWNLOAD or DELETE intents while it is null, whereas cancel
	 * and rewind need it bound.
	 */
	private AudioCacheService cacheService;
	/**
	 * Created once by showToast and then only retargeted, so rapid shuffle or repeat taps replace
	 * the visible text instead of queueing new toasts.
	 */
	private Toast toast = null; // Reused for short feedback messages
	private boolean serviceBound = false; // Set true once we're connected to audio service
	/**
	 * bindRequested stops onStart from binding a second time while a connection is still pending;
	 * onStop unbinds when either flag is set and clears both.
	 */
	private boolean bindRequested = false; // Set true once a bind to the audio service was requested
	
	// 4. Broadcast receivers registered by activity
	private AudioServiceReceiver audioServiceReceiver; // Hears broadcasts from audio service
	private AudioCacheServiceReceiver cacheReceiver; // Hears broadcasts from cache service
	private SetRingtoneReceiver ringtoneReceiver; // Hears broadcasts from set ringtone service
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Playlist action config
	private boolean ringtoneEnabled = true;
	/**
	 * These enable flags gate both which entries onCreateTrackMenu adds and whether the matching
	 * group handlers in onContextItemSelected act; all start true and no shown code changes them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with a share icon; when
	 * false it removes the item from the menu.
	 */
	private boolean shareInActionBar = true;
	
	// Current UI state
	private boolean startProgressWhenReady; // If refresh is started before the menu item exists, start progress when it appears
	private boolean needRefreshAction; // Show the refresh menu item
	private boolean playlistExpandable; // Can we expand a playlist? If so, show the refresh menu item
	/**
	 * Checked in both onServiceConnected and setupList because either the list or the service can
	 * be ready first; whichever runs with both present plays track 0 when appropriate and clears
	 * the flag, so it fires at most once per fresh start.
	 */
	private boolean needsInitialSetup; // Fresh start: start playing once list and service are ready
	/**
	 * Cleared by the dialog's OK and cancel handlers; onPrepareDialog refills the dialog only
	 * while it is set, and onSaveInstanceState measures the scroll offset only while it is set.
	 */
	boolean showingTrackInfo; // Is the track info dialog visible?
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings are written together by setTrackInfo, saved in onSaveInstanceState and
	 * read back in onCreate, so an open info dialog can be refilled after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The lookup currently running for pendingItem; cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose status page lookup failed; isNewHtml compares
	 * against it so the same stream is not queried again. It is saved under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * Null whenever the menu has no refresh item; startRefreshSpinner then only records the
	 * request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem; // For animating refresh progress
	/**
	 * Saved as a parcelable under "GettingTrackInfo" while set; finding it on restore means a
	 * lookup was interrupted, which onCreate treats like an open info dialog.
	 */
	AudioItem pendingItem; // Item whose track info is being fetched
	
	// UI
	protected RecyclerView recyclerView; // The list
	protected LinearLayoutManager layoutManager; // Layout for the list
	private SeekBar seekBar; // Progress bar for playing
	private TextView currentTimeView; // Current play time
	private TextView totalTimeView; // Total play time string
	private TextView titleView; // Title text
	/**
	 * Kept apart from the view so the title survives a recreation and so the Stopped and
	 * now-playing handlers can tell the no_track text from a real title.
	 */
	private String statusText; // Status text shown in the title view
	
	/**
	 * Flipped on every blink tick; its value decides whether the next tick shows or hides the
	 * current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the UI thread; used to move dialog removal
	 * and display out of lookup callbacks and dialog preparation.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private boolean retainingInstance;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Marks the link up and refreshes the controls before the playlist is reconciled, so
			// the seek bar and buttons reflect whatever the service is already doing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			onSeekBarUnavailable();
			// A service that is already paused gets the blinking clock straight away, since no
			// Paused broadcast will arrive for a pause that happened earlier.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			// When the service holds a non-empty list of the same playlist, its copy is adopted so
			// activity and service share one object and the adapter shows the service's current
			// track. An empty or missing service list is given ours instead. A non-empty list of a
			// different playlist is left alone, so playback started elsewhere keeps going.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(syncCacheState());
						syncCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(syncCacheState());
				}
				syncCacheState();
				// On a fresh start this plays track 0 when the service is stopped, or paused on a
				// different list; a service paused on this same list is left for the user to
				// resume. The flag is cleared either way.
				if (needsInitialSetup) {
					boolean listSync = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !listSync)
						playTrack(0);
					needsInitialSetup = false;
				}
			}
			// Mode icons are refreshed last so they read the modes after any playlist swap above.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the cache service at this screen's own cache file before any state is read
			// from it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCacheFile("Audio296361_cache.dat");
			syncCacheState();

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);

			// A sync runs on each connect, so statuses and availability left stale while
			// disconnected are brought back in line with the current playlist and player.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping cacheBound here means onStop will not try to unbind a connection that is
			// already gone.
			cacheBound = false;
			cacheLink = null;
			syncCacheState();
		}
	};
	
	// Toggles the current time view while paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the view if blinkVisible was true and hides it otherwise, then
			// inverts the flag; when ticks happen is up to BlinkController.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// getPosition returns -1 when there is no position; the clock then reads 0:00
					// instead of a formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					// The runnable re-posts itself one second later only while the service is
					// playing, so the loop ends on its own after a pause or stop; updatePlayerUi
					// starts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio296361.this.progressUpdater, 1000L);
				} else
					onSeekBarUnavailable();
			}
		}
	};
	
	// Analytics
	private static String analyticsEvent() {
		// Lower-cases the activity type and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettingsPermission uses for the system write-settings screen.
		// On return the permission is checked again instead of trusting resultCode: if granted,
		// the parked request moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Apply the tone we had queued
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					applyToneWithPermission(permissionRequestCode, permissionItemIndex);
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// Click handler for toolbar/music controls
	@Override
	public void onClick(View v) {
		if (v == null) 
			return;
		
		int viewId = v.getId();
		// Hands our playlist to the service first so the intent's TRACK_INDEX (the playlist's
		// current index, or 0 without a playlist) refers to the list just set. Nothing happens
		// before the service is bound.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			// Pause and stop go through startService with the service's own action strings and
			// class, and are ignored until the service is bound.
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// Previous track for playlist
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else {
				// Update UI only
				if (playlist != null) {
					// When the service is playing another list, only our cursor moves back and the
					// rows redraw; nothing starts playing until the user presses play.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			// Next track for playlist
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else {
				// Update UI only
				if (playlist != null) {
					// Same as previous: without our list playing, only the cursor advances, with
					// MANUAL as the reason.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
 		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap always toggles between
			// SEQUENTIAL and SHUFFLE.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap steps the mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the
			// toast names the new mode.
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
	
	// Menu handler for track item
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get item from playlist
	    int i = item.getItemId();
		// onCreateTrackMenu adds every entry with the row position as item id and the action as
		// group id, so i is the row and the group picks the action; an item id of -1 or an unknown
		// group goes to the superclass.
		if (i != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Ringtone
				{
					// Groups 1 to 3 share one path: with write-settings already allowed,
					// applyToneWithPermission moves on to the storage permission; otherwise the
					// type and row are parked and the user is asked to open the system settings
					// screen first.
					if (ringtoneEnabled) {
						if (canWriteSettings())
							applyToneWithPermission(1, i);
						else
							requestWriteSettingsPermission(1, i);
					}
				}
				break;
				
			case 2:
				// Notification sound
				{
					if (notificationEnabled) {
						if (canWriteSettings())
							applyToneWithPermission(2, i);
						else
							requestWriteSettingsPermission(2, i);
					}
				}
				break;
				
			case 3:
				// Alarm
        		{
        			if (alarmEnabled) {
        				if (canWriteSettings())
        					applyToneWithPermission(3, i);
        				else
        					requestWriteSettingsPermission(3, i);
        			}
        		}
				break;
				
			case 4:
				// Share
        		{
        			if (shareEnabled) {
        				// Share this track via external application
        				Intent intent = null;
        				// Shares the long-pressed row rather than the playing track. An item with
        				// no title and no URI gives empty text, which falls back to the
        				// listening_to string with the app name for stationId.
        				if (playlist != null) {
        					AudioItem audioItem = playlist.getItem(i);
        					if (audioItem != null) {
        						String nowPlayingText = this.buildNowPlayingText(audioItem);
        						if (nowPlayingText.length() == 0) {
        							String activityTitle = AppUtils.getAppName(this, stationId);
        							nowPlayingText = this.getString(R.string.listening_to, activityTitle);
        						}
        						intent = new Intent(android.content.Intent.ACTION_SEND);
        						intent.setType("text/plain");
        						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        					} else
        						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				} else
        					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				
        				if (intent != null)
        					startActivity(intent);
        			}
        		}
				break;
			
			case 6:
				// Show track info
	        	{
	        		// The item is parked in pendingItem and the progress dialog (3) is shown;
	        		// onPrepareDialog for 3 starts the lookup, and showTrackInfo later replaces it
	        		// with the info dialog (2).
	        		if (playlist != null) {
	        			AudioItem item2 = playlist.getItem(i);
	        		    if (item2 != null) {
	        		    	item2.source.isLiveStream();
	        		    	pendingItem = item2;
	        		    	showDialog(3);
	        		    }
	        		}
	        	}
				break;
				
			case 11:
				// Download and autoplay
        		{
        			if (playlist != null) {
        				AudioItem item2 = playlist.getItem(i);
        			    // Live streams and items that are not cacheable get no download. With the
        			    // cache service bound the download starts directly; otherwise a DOWNLOAD
        			    // intent starts the service with the URI and the AUTOPLAY flag, which
        			    // AudioCacheServiceReceiver reads back from broadcasts to play the track.
        			    if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
        			    	if (cacheService != null)
        			    		cacheService.startDownload(item2.uri, false, true);
        			    	else {
        			    		// Start download (plus autoplay) via AudioCacheService
        			    		Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			    		intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item2.uri);
        			    		intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", true);
        			    		startService(intent);
        			    	}
        			    	
        			    	analyticsEvent();
        			    	getActivityTitleForAnalytics();
        			    }
        			}
        		}
				break;
				
			case 12:
				// Download without autoplay
        		{
        			if (playlist != null) {
        				AudioItem item2 = playlist.getItem(i);
        			    if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
        			    	if (cacheService != null)
        			    		cacheService.startDownload(item2.uri, false, false);
        			    	else
        			    	{
        			    		// Start download via AudioCacheService
        			    		Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			    		intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item2.uri);
        			    		intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
        			    		startService(intent);
        			    	}
        			    }
        			}
        		}
				break;
				
			case 13:
				// Cancel queued or in-progress download
        		{
        			// Cancelling needs the bound cache service; unlike download and delete there
        			// is no intent fallback, so the tap does nothing before it connects.
        			if (playlist != null && cacheService != null) {
        				AudioItem item2 = playlist.getItem(i);
        				if (item2 != null) {
        					cacheService.cancelDownload(item2.uri);
        				}
        			}
        		}
				break;
				
			case 14:
				// Play track
        		{
        			// Groups 14 and 15 both call playTrack; the menu offers 15 as resume for the
        			// paused current row and 14 as play for every other row.
        			this.playTrack(i);
        			analyticsEvent();
        			getActivityTitleForAnalytics();
        		}
				break;
				
			case 15:
				// Switch to track
				{
					this.playTrack(i);
					analyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
				
			case 16:
				// Pause track -- but only the currently playing one
				{
					if (audioService != null && playlist != null) {
						// Acts only on the row that is the current track of the list the service
						// is playing; autoplay is switched off first so the pause is not followed
						// by the next track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
			case 17:
				// Stop track
				{
					if (audioService != null && playlist != null) {
						// Same guard as pause, with the service's stop action instead.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
			case 18:
				// Set position to beginning
				{
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						// For the current row of the playing list the service seeks to 0 and the
						// cached position resets; for any other row only the cached position
						// resets, and only while the cache service is bound. Rows redraw only when
						// one of these happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							// Set position in cache
							if (cacheService != null)
								cacheService.setPosition(playlist.getUri(i), 0);
							needRefresh = true;
						} else {
							// Just set position in cache
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(i), 0);
								needRefresh = true;
							}
						}
						
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete cache item
        		{
        			if (playlist != null) {
        				AudioItem item2 = playlist.getItem(i);
        				if (item2 != null) {
        					// With the cache service bound the item is deleted directly; otherwise
        					// a DELETE intent with the URI starts the service to do it.
        					if (cacheService != null)
        						cacheService.deleteItem(item2.uri);
        					else {
        						// Start delete via AudioCacheService
        						Intent intent = new Intent("com.pelverel.lagubaliunited.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        						intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", item2.uri);
        						startService(intent);
        					}
        				}
        			}
        		}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);
		
		// Reached for every known group, so each handled group reports true even when its enabling
		// flag or a null check made it do nothing.
		return true;
	}
	
	// Create -- create UI and restore instance state if available
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio296361_activity_title);
		
		// Set up view controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls come from a ViewStub; with NO_ID as inflated id, the inflated root
        // keeps the id from its own layout. A null result hides the stub.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	View view = stub.inflate();
        	if (view == null)
        		stub.setVisibility(View.GONE);
        }
		// The buttons may already be cached by updatePlayPauseButtons, so they are looked up only
		// when null; every control routes its clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	    	pauseButton.setOnClickListener(this);
	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	    if (prevButton != null)
	    	prevButton.setOnClickListener(this);
	    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null)
	    	nextButton.setOnClickListener(this);
	    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null)
	    	shuffleButton.setOnClickListener(this);
	    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (repeatButton != null)
	    	repeatButton.setOnClickListener(this);
	    	
		// Set up recycler view for list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row count changes do not resize the list view, which setHasFixedSize allows RecyclerView
		// to rely on.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If no station, use current
		if (stationId == -1)
			stationId = AppUtils.getSourceId(this);
		
		// Restore state, then create playlist from saved playlist or resources
		boolean needsTrackInfoDownloaded = false;
		// Restores the track info and UI flags saved by onSaveInstanceState.
		// needsTrackInfoDownloaded is true when a lookup was in flight or the info dialog was
		// open.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needsTrackInfoDownloaded = this.pendingItem != null ? true : this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);
	        
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			needsTrackInfoDownloaded = false;
		
		// If we have no instance state, we're fresh, so playback starts once the list and the service are up
		needsInitialSetup = savedInstanceState == null;
		// When the manager is not already loading, the resource arrays decide the path: expandable
		// playlists are loaded by the manager from the saved JSON file, and fixed ones are built
		// here and shown at once.
		if (!Audio296361_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio296361_track_types, R.array.Audio296361_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms, that is 24 hours, for a normal start; with the
				// info dialog open or a lookup pending it is 0 instead.
				startPlaylistLoad(!this.showingTrackInfo && !needsTrackInfoDownloaded ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id and expander settings as expandPlaylist, with the current
				// shuffle and repeat modes, so a list built here matches one built by a refresh.
				expander.id = "Audio296361/playlist_778367_495624_296361";
				expander = expander.fromResources(this, R.array.Audio296361_track_files, R.array.Audio296361_track_titles, R.array.Audio296361_track_descriptions, R.array.Audio296361_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				setupList();
			}
		} else {
			// A load is already running, so nothing new is started and the manager's broadcast
			// will deliver the list; on a fresh start the refresh flags come from the resource
			// arrays because no saved state holds them.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio296361_track_types, R.array.Audio296361_track_files);
			
			// If the running job is an expansion, the spinner is requested now; before the menu
			// exists it is deferred through startProgressWhenReady.
			if (Audio296361_PlaylistManager.isExpanding(this))
				this.startRefreshSpinner();
		}
		
		// Volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Passing -1 makes the controls take their colours from the toolbar theme until a swatch
		// arrives through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}
	
	// Dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
		LayoutInflater factory;
		// Dialog ids: 2 is the track info dialog and 3 the progress dialog shown while a lookup
		// runs; any other id goes to the superclass.
		switch(id) {
		case 2:
        	// Track info
        	factory = LayoutInflater.from(this);
        	// Inflated without a parent because AlertDialog hosts it; the field keeps it for
        	// onPrepareDialog and onSaveInstanceState.
        	this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
	        	.setView(this.trackInfoView)
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			// Closing the dialog either way clears showingTrackInfo, which stops a
	        			// recreated activity from refilling it and stops the scroll offset from
	        			// being saved.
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

        case 3:
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog = pd;
        	pd.setMessage(getString(R.string.getting_track_info));
        	pd.setIndeterminate(true);
        	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			// Cancelling stops the lookup and forgets the item, then removes the managed
        			// dialog so the next showDialog(3) builds a new one.
        			if (trackInfoTask != null) {
        				trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				pendingItem = null;
        				removeDialog(3);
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
	
	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Pins the share item only when it exists in the inflated menu; when sharing in the action
		// bar is off the item is removed.
		if (this.shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
			
		// The refresh item is kept for the spinner; a spinner requested before the menu existed
		// starts now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	// Destroy -- stop track info
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}

	// Menu handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		// Always answers with the no_current_track toast and reports the item handled.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// Refresh playlist
			savePosition();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.repeat_mode_all:
			// The three repeat options report handled only when a playlist exists; otherwise the
			// item goes on to the superclass.
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
		    {
				String nowPlayingText = "";
				// Prefers the service's now-playing text whenever it has a track, ignoring the
				// placeholder no_track text, and appends the item URI when the item shows it.
				// Without that, our playlist's current row is described; with no text at all, the
				// app name fills the listening_to string.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUri()) {
						int length = nowPlayingText.length();
						if (length > 0)
							nowPlayingText += " ";
						nowPlayingText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				
				String shareText;
				if (nowPlayingText.length() == 0) {
					String activityTitle = AppUtils.getAppName(this, stationId);
					shareText = this.getString(R.string.listening_to, activityTitle);
				}
				else
					shareText = nowPlayingText;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
		    }
			break;

		case R.id.shuffle_mode_off:
			// Turn off shuffle mode
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the item also goes on to the superclass after the mode
			// changes.
			handled = false;
			break;
			
		case R.id.shuffle_mode_on:
			// Turn on shuffle mode
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		// Stops through the service's stop action when bound, and reports handled either way.
		case R.id.stop:
			// Stop
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		}

		// Propagate menu option to parent class
		return handled || super.onOptionsItemSelected(item);
	}

	// On pause -- save list position
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state on every pause so setupList can restore the
		// scroll position later.
		savePosition();
		this.retainingInstance = false;
	}
	
	// On prepare dialog -- fill in track info dynamic data
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		// Fills each section of the info dialog; a null or empty field hides its heading, rule and
		// text, so only known details show.
		case 2:
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing title shows track_has_no_title instead of an empty line.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						titleText.setText(this.trackInfoTitle);
					else
						titleText.setText(this.getString(R.string.track_has_no_title));
				}
				
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the description is laid out;
							// scrolling at once could be limited by the old content height.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
			
		case 3:
			// The item is captured in a final local so the callbacks below keep it even after
			// pendingItem is cleared.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// A live stream's status page is fetched by HtmlTrackInfoTask unless the same URI
				// failed last time, in which case the dialog opens straight away with an empty
				// result.
				if (item.source.isLiveStream())
				{
					// Live stream: read the server's status page unless it was bad last time
					if (this.isNewHtml(item.uri))
					{
						this.pendingItem = item;
						LookupCallbacks.LookupListener htmlCallback = new LookupCallbacks.LookupListener() {
							@Override
							public void onLookupResult(TrackInfo2 result) {
								showTrackInfo(item, result);
							}

							// A status page that could not be had shows as no result.
							@Override
							public void onLookupError(String html, int code) {
								// A failed page records its URI, so the next lookup for this
								// stream skips the fetch, and the dialog still opens with item
								// fields only.
								lastBadHtml = item.uri;
								showTrackInfo(item, null);
							}
						};
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(htmlCallback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
				}
				else
				{
					// Other tracks are read from the file: assets through a file descriptor,
					// anything else by URI through RemoteTrackInfoTask.
					this.pendingItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							// Only a TrackInfo2 result carries stream statistics; any other result
							// passes null, so setTrackInfo uses the item's own fields.
							showTrackInfo(item, result instanceof TrackInfo2 ? (TrackInfo2) result : null);
						}
					};
					
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try
						{
							// Asset names are resolved under the playlist's folder when it has
							// one; for example folder "music" and URI "a.mp3" open "music/a.mp3".
							String name = item.uri;
	                        String folder = playlist != null ? playlist.folder : null;
	                        if (!(folder == null || "".equals(folder)))
	                        	name = folder + "/" + name;
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(afd);
						}
						catch (IOException e)
						{
	    					// An unreadable asset drops the lookup state and posts the dialog
	    					// removal and error toast, so they run after onPrepareDialog has
	    					// finished with the dialog.
	    					e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							
							if (this.handler != null)
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio296361.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
	    						});
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (this.handler != null)
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			break;

		default:
			break;
		}
	}
	
	// Prepare options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the playlist mode that's set
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the radio item for the current shuffle mode, where anything but SEQUENTIAL counts
		// as on.
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		// Check the repeat mode that's set
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Maps the repeat mode to its radio item, with off as the default.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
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
					break;
				}
				
				item = submenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the tone type because applyToneWithPermission passes ringtoneType as
		// its code; a granted storage permission applies the parked row as that kind of sound.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
		}
		
		// Regardless, clear flags
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}
	
	// On restart -- reload or re-expand the playlist
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: if the manager last expanded, the list is expanded
		// again; if it last saved, the file is reloaded with a 24 hour maximum age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio296361_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the mark again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	// Store UI state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while set, so its absence restores as null in onCreate.
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live only while the info dialog is shown; otherwise the key is
		// left out and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}
	
	// On start -- bind to the audio service and register receivers
	@Override
	protected void onStart() {
		super.onStart();
		
		// Update player type if changed
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to audio service
		if (!serviceBound && !bindRequested)
		{
			// The flag is set before binding so a second onStart cannot bind again while this
			// connection is pending.
			bindRequested = true;
			Intent intent = new Intent("com.pelverel.lagubaliunited.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls each field
		// after unregistering, so repeated start and stop cycles never register one twice.
		if (this.cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}
		
		// Listen for broadcasts from service
		if (this.audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.pelverel.lagubaliunited.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.pelverel.lagubaliunited.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
		}
		
		if (this.ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelverel.lagubaliunited.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (this.playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		// Refreshes the controls now, before the service connection, in case the service is
		// already bound.
		this.updatePlayerUi();
	}
	
	// On stop -- save playlist, unbind and unregister receivers
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist, if we can
		if (this.playlistExpandable && !Audio296361_PlaylistManager.isSaving(this))
			savePlaylistToManager();
		
		// Cancel any current cache sync
		if (this.cacheSyncTask != null)
		{
			// A running sync is cancelled because it reads activity fields and touches the cache
			// service after the screen has stopped.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Disconnect from audio service
		if (serviceBound || bindRequested) {
			// bindRequested counts too, so a bind still waiting for its connection is also undone.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Disconnect from cache service
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (this.cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Stop listening for broadcasts from service
		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Both views are looked up again later; a null titleView also lets updatePlayerUi rewrite
		// the title from the service.
		this.titleView = null;
		this.seekBar = null;
		
		// Disable progress spinner
		stopRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		// An rgb of -1 leaves the control background as it is, but the text colour is still
		// applied to every control.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Group ids double as action codes for onContextItemSelected, and the row position is the
		// item id of every entry; a missing item still gets the tone and share entries under a
		// generic header.
		if (this.playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// "Set as ringtone"
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			// "Set as notification sound"
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			// "Set as alarm"
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
			// "Share"
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// The cache entries, for a remote file the cache can download.
			if (item != null && item.isCacheable() && cacheService != null) {
				// current means the service plays this same list and the row is its current track:
				// playing offers pause and stop, paused offers resume and stop, and any other row
				// offers play.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.pause);
					menu.add(17, position, 0, R.string.stop);
				} else if (current && audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
					menu.add(17, position, 0, R.string.stop);
				} else
					menu.add(14, position, 0, R.string.play);

				menu.add(18, position, 0, R.string.audio_context_menu_rewind);

				// A row being downloaded offers cancel, a downloaded one offers delete, and any
				// other offers download-and-play or download only.
				if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheService.isDownloaded(item.uri))
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	// Runs one CacheSyncTask, after any still running
	void startCacheSync() {
		// Cancelling first keeps one sync at a time; the task reads the activity fields through
		// the activity reference set here.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as no selection, are ignored.
		if (position >= 0) {
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}
	
	// Get title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio296361_activity_title);
	}
	
	// Get type for analytics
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
		// Reads the parent class names from the activity_000_classes string array resource.
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return menuHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast redraws the rows at the end; LOADED also starts a fresh sync
			// of statuses against the playlist.
			syncCacheState();

			if ("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();

			// "Download and play": the download's AUTOPLAY echo plays the track.
			if (intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false) && playlist != null) {
				// An AUTOPLAY broadcast whose URI is not in our playlist, which gives an index of
				// -1, plays nothing.
				int index = playlist.indexOfUri(intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI"));
				if (index != -1)
					playTrack(index);
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while the service plays another playlist, so this screen
			// never shows another list's progress or state.
			String action = intent.getAction();
			
			// Only respond to audio service broadcasts if this playlist is currently playing
			if (!isPlayingPlaylist())
				return;
			
			if ("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pelverel.lagubaliunited.extra.STATE");
				intent.getIntExtra("com.pelverel.lagubaliunited.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the pause button, stops blinking and resets the seek bar and
					// clock to zero for the new track.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// A stop blanks the title unless it already shows no_track.
					case Stopped:
						// Reset seekbar / time slider
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					// A start refreshes the whole player UI, which also restarts the once-a-second
					// progress updates.
					case Playing:
						onPlaybackStarted();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// A pause shows play again and blinks the clock until playing or stopping
					// stops it.
					case Paused:
						// Blink the current time while paused
						updatePlayPauseButtons(false);
						startBlinking();
						break;
						
			    	default:
			    		break;
				}

				// Notify adapter of change in playlist -- e.g., to update icons
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    // Rows redraw after every state change so their per-track icons follow the
			    // service.
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
			} else if ("com.pelverel.lagubaliunited.broadcast.POSITION_CHANGED".equals(action)) {
				// Seeks are reported as positions in the same units as the seek bar's progress.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelverel.lagubaliunited.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else
					onSeekBarUnavailable();
			} else if ("com.pelverel.lagubaliunited.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text shows no_track. A real text is blanked instead when the
				// service is stopped and the title currently shows something other than no_track.
				onNowPlayingTextChanged();
				String nowPlayingText = intent.getStringExtra("com.pelverel.lagubaliunited.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				} else
					nowPlayingText = getString(R.string.no_track);
				
				setTrackTitle(nowPlayingText);
			} else if ("com.pelverel.lagubaliunited.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.pelverel.lagubaliunited.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean listSync;
			String action = intent.getAction();
			// listSync is taken before the list is replaced: true when the service has no list or
			// holds one matching the current one, and only then is the new list pushed to it. A
			// PLAYLIST_NOT_LOADED result starts an expansion instead.
			if ("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Make sure we're in sync with audio service
				listSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// On success, rebuild and reload list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The loaded list takes the modes from preferences so a file saved under other
				// modes does not override the user's current choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio296361_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried over into the new list before the
					// adapter shows it.
					syncServicePlaylist(playlist);
					setupList();
					updateModeIndicators();
					// The loaded list is saved back right away, with the modes just applied.
					savePlaylistToManager();
					if (listSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					onPlaybackStarted();
					updatePlayerUi();
					onSeekBarUnavailable();
					// A service already paused on this list blinks the clock now, since no Paused
					// broadcast will come.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
					syncCacheState();
				}
			} else if ("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// On failure, expand the playlist again
				expandPlaylist();
			} else if ("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Make sure we're in sync with audio service
				listSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// On success, rebuild and reload list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio296361_PlaylistManager.getCurrentPlaylist();
				// Same swap as for a loaded list, but without saving or refreshing the player UI;
				// the spinner stops even when no list arrived.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateModeIndicators();
					if (listSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCacheState();
				}
				
				stopRefreshSpinner();
			} else if ("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; other statuses and a missing
				// extra change nothing.
				String statusString = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop progress icon
						stopRefreshSpinner();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	// Play track
	private void playTrack(int i) {
		// Set current track
		if (playlist != null) {
			// The cursor moves even when nothing plays below, so the list shows the chosen row.
			playlist.setCurrentIndex(i);
		}
		
		// Load track from playlist
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist; without an adapter or a bound
		// service nothing plays.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
		if (item != null && audioService != null) {
			// Set playlist and index
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Autoplay is switched off, and the service plays the index given in TRACK_INDEX.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelverel.lagubaliunited.extra.TRACK_INDEX", i);
			startService(intent);

			// Force redraw of status
			titleView = null;
			
			// If not yet bound to the service, bind
			if (!serviceBound) {
				// When not yet bound, the same play intent is used to bind, so the controls are
				// refreshed once the connection arrives.
				bindRequested = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Otherwise refresh player UI directly
				updatePlayerUi();
			}
		}
	}
	
	// Set current position (active during playing)
	private void setCurrentTime(String currentTime) {
		// The view is looked up lazily and cached, so calls before the controls exist are ignored
		// without error.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	
	private void setTotalTime(String durationString) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(durationString);
	}
	
	// Set title
	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so the title can be shown or saved
		// later.
		this.statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Update the indicator
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			// Repeating one or all tracks tints the icon with textColor as active, while OFF uses
			// the inactive tintColor; only ONE_TRACK has its own drawable.
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		// The mode goes to the service, our playlist, the icon and preferences in turn; commit
		// writes the preference before returning.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		// Update UI
		updateRepeatIcon(mode);
		
		// Save repeat mode in preferences
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show toast if feedback
		if (feedback != null && feedback.length() > 0)
			showToast(feedback);
	}
	
	// Ask the playlist manager to load the saved playlist
	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager reads the JSON file with the given maximum age and answers with a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.LOAD", null, this, Audio296361_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296361_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	// Refresh playlist
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio296361_PlaylistManager.class);
		// The manager is handed a playlist built from an expander with this screen's id and modes
		// but no resource arrays; the intent carries the array ids and asks for a save to the JSON
		// file once expanded.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio296361/playlist_778367_495624_296361";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio296361_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296361_track_files);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296361_track_titles);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296361_track_descriptions);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296361_track_types);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296361_playlist.json");
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshSpinner();
	}
	
	private void setupList() {
		// Set new playlist, or rebuild current one
		if (this.recyclerView != null) {
			// The adapter is created once, with this activity as both listeners, and later calls
			// only swap its playlist so the list keeps its view state.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, // Activity
						this, // listener
						this, // listener
						this.playlist,
						R.layout.audio_list_row_audio296361)); // row layout
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}
            
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    		if (pref != null) {
    			// Scrolls to the row savePosition stored, or to the top when none was saved.
    			int index = pref.getInt("listIndex", 0);
                if (layoutManager != null)
                	layoutManager.scrollToPosition(index);
    		}
            
    		// Start playback once we have the audio service
            if (this.needsInitialSetup && this.playlist != null && audioService != null) {
				// Same rule as onServiceConnected: play track 0 when the service is stopped, or
				// paused on a different list, then clear the flag.
				boolean listSync = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !listSync)
					playTrack(0);
				this.needsInitialSetup = false;
			}
		}
	}
	
	// Get repeat mode from shared preferences, playlist, or audio service
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// First see if repeat mode is saved in preferences
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        // A missing key reads as OFF, so the playlist and service are consulted only when no
	        // preferences object comes back.
	        String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	        repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
		
		// If not, get from playlist or audio service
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
	
	// Get shuffle mode from shared preferences, playlist, or audio service
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// First see if shuffle mode is saved in preferences
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        // The shuffle mode is stored under PLAYLIST_MODE, and a missing key reads as
	        // SEQUENTIAL.
	        String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	        shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
		
		// If not, get from playlist or audio service
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	// Save list position and player state
	private void savePosition() {
		if (this.layoutManager != null) {
			// NO_POSITION, for example on an empty list, is stored as 0 so restoring never scrolls
			// to an invalid row.
			int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
				firstVisibleItemPosition = 0;
			
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						// The playback state name and current index are saved with the list
						// position.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	// Apply colors from toolbar to music controls; -1 means use the toolbar theme
	private void applyToolbarColors(int rgb) {
		// -1 takes the primary text colour of the toolbar theme, any other value is used as given;
		// when no toolbar theme resolves, textColor keeps its previous value.
		if (rgb == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
		} else
			textColor = rgb;
		// tintColor starts equal to textColor and is softened through getInactiveColor when a
		// toolbar theme exists.
		tintColor = textColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), textColor);

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(textColor);
	}

	// Can we write a ringtone, notification tone, or alarm tone?
	private boolean canWriteSettings() {
		boolean result = true;
		
		// Before API 23 writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}

	// Save playlist
	private void savePlaylistToManager() {
		// The list travels to the manager through its static current playlist, set just before the
		// service starts.
		Intent intent = new Intent("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.SAVE", null, this, Audio296361_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", "Audio296361_playlist.json");
		Audio296361_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
		if (playlist != null) {
			// Turning shuffle on reshuffles our list at once; turning it off changes only the
			// mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service playlist only if its order differs from ours
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Update UI
		updateShuffleIcon(mode);
		
		// Save shuffle mode in preferences
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show toast if feedback
		if (feedback != null && feedback.length() > 0)
			showToast(feedback);
	}

	private void applyToneWithPermission(int ringtoneType, int itemIndex) {
		// Saving the file needs the external storage permission
		this.permissionRequestCode = ringtoneType;
		this.permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains first; OK requests
			// the permission with the parked tone type as request code, and cancel or dismiss
			// drops the parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show explanation
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						        switch (which) {
					            case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio296361.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
					                break;
					
					            case DialogInterface.BUTTON_NEGATIVE:
					            default:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
					                break;
						        }
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
            }
		} else {
			// Apply the tone we had queued
			switch (ringtoneType)
			{
			case 1:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			
			// Clear flags and we're done
			this.permissionRequestCode = -1;
			this.permissionItemIndex = -1;
		}
	}

	// Request permission to write settings
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		// Save what we're trying to do
		this.permissionRequestCode = ringtoneType;
		this.permissionItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
			            case DialogInterface.BUTTON_POSITIVE:
							// Opens the write-settings screen for this package only.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelverel.lagubaliunited"));
							startActivityForResult(intent, 50);
			                break;
			
			            case DialogInterface.BUTTON_NEGATIVE:
			            default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
			                break;
				        }
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
	}

	// Hand the selected track to the ringtone service
	private void setItemAsSound(int itemIndex, int soundType) {
		// Needs mounted external storage, a valid row and a non-live item; a ringtone also needs a
		// phone radio. Each failure gets its own toast, and success hands the item, folder and
		// type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				else
					item = null;
				if (item != null) {
					if (item.source.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelverel.lagubaliunited.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType) {
		String name;
		// Only the three RingtoneManager types used here have names; any other type throws
		// IllegalArgumentException.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	// Show a reusable toast
	private void showToast(String feedback) {
		// Null or empty feedback shows nothing, which is how the menu paths pass null to change a
		// mode silently.
		if (feedback != null && feedback.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	// Show a confirm dialog to the user
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which; the cancel listener
		// covers back-press dismissal.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	// Set shuffle state
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Update the indicator
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE only re-tints the current drawable with textColor, while the other modes
			// reset the shuffle drawable and use tintColor.
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The result is wrapped in the "listening to" string. For example, title "Song", album
	 * "A" and year "1999" give "Song (A, 1999)". A missing title falls back to the URI, and a null
	 * item, or one with no title and no URI, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
	        boolean hasAlbum = item.album != null && item.album.length() > 0,
	        	    hasArtist = item.artist != null && item.artist.length() > 0,
	        	    hasYear = item.year != null && item.year.length() > 0;
	        
	        // Put together the Now Playing description, with the most detail we have
	        nowPlayingText += item.title;
	        if (hasAlbum || hasArtist || hasYear) {
	        	nowPlayingText += " (";
	        	if (hasAlbum) {
	        		nowPlayingText += item.album;
	        		// Album, artist and year are joined with commas in that order; for example
	        		// album "A", artist "B" and year "1999" give "Song (A, B, 1999)".
	        		if (hasArtist) {
		        		nowPlayingText += ", " + item.artist;
	        			if (hasYear)
			        		nowPlayingText += ", " + item.year;
		        	}
	        		else if (hasYear)
		        		nowPlayingText += ", " + item.year;
	        	} else if (hasArtist) {
	        		// With no album, artist "B" and year "1999" give "Song (B, 1999)", and a year
	        		// alone gives "Song (1999)".
	        		nowPlayingText += item.artist;
        			if (hasYear)
		        		nowPlayingText += ", " + item.year;
	        	}
	        	else if (hasYear)
	        		nowPlayingText += item.year;
	        	
	        	nowPlayingText += ")";
	        }

        	// Items that show their URI get it appended after a space.
        	if (item.showsUri()) {
	        	if (nowPlayingText.length() > 0)
	        		nowPlayingText += " ";
		        nowPlayingText += item.uri;
        	}
        } else if (item != null && item.uri != null && item.uri.length() > 0)
        	nowPlayingText += item.uri;
        
        if (nowPlayingText.length() == 0)
        	return nowPlayingText;
        return this.getString(R.string.listening_to, nowPlayingText);
	}

	// Fill the track info fields from the item and any stream metadata
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// Any real result, meaning not null and not the TrackInfo2.empty() instance, adds the song
		// title below the item title after a blank line, and fills the stream section with online
		// status, listeners, peak, maximum and bitrate.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so the dialog hides those sections; the
		// description always comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Replace the progress dialog with the track info dialog
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Lookup state is cleared at once so a cancel cannot act on a finished task; the dialog
		// swap is posted to the handler and runs on the UI thread.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					// The scroll offset starts at 0 for each new result, so onPrepareDialog shows
					// the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Show pause while playing this playlist, play otherwise
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays our list, so another list's
		// playback leaves play visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	// Refresh the seek bar, times and buttons from the audio service
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is enabled only while the service plays our list; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
	                int progress = audioService.getPosition();
	                if (progress != -1) {
	                    seekBar.setProgress(progress);
	                	setCurrentTime(TimeFormatter.format(progress));
	                } else {
	                    seekBar.setProgress(0);
	                	setCurrentTime("0:00");
	                }
	                
                	// A duration of -1, meaning unknown, shows 0:00 as the total time.
                	int duration = audioService.getDuration();
                	if (duration != -1)
                		setTotalTime(TimeFormatter.format(duration));
                	else
                		setTotalTime("0:00");
                	
	        		// Starts the once-a-second progress loop, which stops itself when playback
	        		// stops.
	        		if (audioService.isPlaying())
	        			seekBar.postDelayed(progressUpdater, 1000L);
				} else
			        seekBar.setProgress(0);
		        
				// A new listener replaces the old one on each call, so only one ever reacts.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags count; the service seeks only while our list plays, but
						// the clock follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							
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
				
				// Update play/pause button state
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	private void resetSeekBar() {
		// Lazily finds the seek bar, then zeros the bar and the clock.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkController != null)
			blinkController.start();
	}

	private void stopBlinking() {
		// Blinking stops only once the time view is known, and the view is left visible so a stop
		// mid-blink never hides the clock.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Is the audio service playing our playlist?
	private boolean isPlayingPlaylist() {
		// The guard used throughout: the service must be bound in code and hold a list that is the
		// same playlist as ours.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Devices without a phone radio can't take a ringtone
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone, so only a reported PHONE_TYPE_NONE hides
		// the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpinner() {
		// Without the menu item the request is recorded, and onCreateOptionsMenu starts the
		// spinner when the item appears.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void stopRefreshSpinner() {
		// Clears any deferred request too, so a menu created later shows no spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	// Hand the playlist to the audio service, keeping its current track if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service list equals ours only the state is copied. When it is a different
		// playlist entirely the method returns without touching the service. Otherwise the
		// service's current item is looked up in the new list, by item and then by URI, and
		// becomes its current index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only if the item there is the
					// service's current item; for example index 3 holding another track forces the
					// search in the new list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state, then replaces the service list
				// with the start index reset.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileAvailable(String uri) {
		// Needs a bound cache service and a non-empty URI; the file at the cache path must exist
		// on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private static boolean onPlaybackStarted() {
		return true;
	}

	private static boolean onSeekBarUnavailable() {
		return false;
	}

	private static boolean onNowPlayingTextChanged() {
		return true;
	}

	private static boolean syncCacheState() {
		return false;
	}

	// Was this status page not already found bad?
	private boolean isNewHtml(String html) {
		// A null URI counts as not new, so no lookup is started for it.
		return html != null && !html.equals(this.lastBadHtml);
	}
	
	/**
	 * Runs off the UI thread and reaches the activity only through its activity field, so it reads
	 * the playlist and service references once at the start.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio296361 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsNotify;
			Playlist list = activity.playlist;
			AudioService player = activity.audioService;

			if (list != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (player != null) {
					boolean sync = list.isSamePlaylist(player.getPlaylist());
					// When the player is on another list, current is an empty item so no row
					// counts as current.
					AudioItem current = sync ? player.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					needsNotify = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.isSameAs(current);
							
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Mark items whose cached file is gone as unavailable
								if (cacheItem.available && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setAvailable(uri, false);
									needsNotify = true;
								}
								
								// Start queued downloads, stop items no longer playing
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, a queued entry starts downloading, unless
								// it is a live stream or not cacheable.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sync || !currentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needsNotify = true;
								}
							}
							
							// Now if this is the currently playing item, set its status
							if (sync && currentItem) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsNotify = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsNotify = true;
									}
								} else if (player.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsNotify = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only availability is synced
					int count = list.size();
					needsNotify = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).available
									&& !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setAvailable(uri, false);
								needsNotify = true;
							}
						}
					}
				}
			} else {
				// Without a playlist or cache service there is nothing to sync, so no redraw is
				// requested.
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				needsNotify = false;
			}
			
			return new Boolean(needsNotify);
		}

		@Override
	 	protected final void onCancelled() {
	 	}

		@Override
		protected final void onPostExecute(Object result) { 
			// Rows redraw only when the task was not cancelled and something changed, and only
			// while the list view still exists.
			Boolean needsUpdate = (Boolean)result;
			
			// If we updated anything, notify adapter
			if (!this.isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}

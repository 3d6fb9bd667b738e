/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcast intents. onHandleIntent picks a path by action:
 * LOAD goes through loadPlaylist, EXPAND builds a new playlist from string-array resources with a
 * PlaylistExpander and may then call savePlaylist, and SAVE writes the static current playlist.
 * Every status change goes through setStatus, which mirrors it into shared preferences so the
 * static readStatus helpers can query progress from other components. A CANCEL intent is caught in
 * onStartCommand, which flags the loader and expander in use and stops the service. Apart from
 * setCurrentPlaylist, the shared current playlist is replaced only after a successful load or
 * expansion.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelverel.lagubaliunited.Playlist.PlaylistExpander;
import com.pelverel.lagubaliunited.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle operations that could take a long time (loading, expanding and saving
 * playlists) asynchronously.
 */
public class Audio296335_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private PlaylistLoader loader;
	volatile private PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand.
	 */
	volatile private boolean cancelled;
	
public Audio296335_PlaylistManager()
	{
		super("Audio296335_PlaylistManager");
	}		
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or aborted. A cancel
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file doesn't count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is now minus the loader's timestamp; e.g. a timestamp two hours old
					// gives 7,200,000, within the default 86,400,000, so the playlist is read and
					// marked FRESH.
					long playlistAge = now - loader.timestamp;
					// A max age of zero or less turns the check off; a negative age, meaning a
					// timestamp later than now, counts as stale.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences preferences = null;
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		// Same preferences file and STATUS key that setStatus writes; with no stored key the
		// result stays UNKNOWN.
		preferences = contextWrapper.getSharedPreferences("com.pelverel.lagubaliunited.Audio296335.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws if the stored string names no PlaylistStatus constant.
			currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
	
		return currentStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}		
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty name skips to ERROR_SAVING below, whose error
		// broadcast carries the filename when there is one.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is persisted before broadcasting, so the stored status already reads SAVED
				// when listeners are notified.
				setStatus(PlaylistStatus.SAVED);
				
				Intent notification = new Intent();
				notification.setAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notification);
				
				return;	// returns with status SAVED only if successful
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		

		// Reached on bad arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field serves this instance; the preference copy, written with the synchronous
		// commit, serves readStatus callers in other contexts.
		this.status = newStatus;
		SharedPreferences preferences = 
			getSharedPreferences("com.pelverel.lagubaliunited.Audio296335.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was last set, so every caller sets an error status before
		// calling this.
		errorBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorBroadcast);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a pending load or expansion, but never an ongoing save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to 86,400,000 ms, one day; zero or less accepts any
				// age.
				long maxAge = intent.getLongExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result, so a playlist that finished loading is
					// dropped and CANCELLED_LOADING is reported instead.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent loadBroadcast = new Intent();
							loadBroadcast.setAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = newPlaylist;
							loadBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadBroadcast);
						}
					} else { // playlist not found, stale or some error occurred
						Intent notFoundBroadcast = new Intent();
						notFoundBroadcast.setAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notFoundBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						notFoundBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
						notFoundBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notFoundBroadcast);
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy of the static playlist, so a later setCurrentPlaylist doesn't change
				// the source during this expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist newPlaylist = null;
					String playlistId = sourcePlaylist.id;
					// Resource ids missing from the intent default to 0.
					int itemFilesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0);
					int itemTitlesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0);
					int itemDescriptionsResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int itemTypesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a name other than empty; a
					// null name passes here and is then turned away by savePlaylist with
					// ERROR_SAVING.
					boolean save = (! "".equals(fileName) && intent.getBooleanExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source id and title, then its version, track
							// type and description, and expand receives the four arrays in the
							// order files, titles, descriptions, track types.
							expander = new PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] itemFiles = resources.getStringArray(itemFilesResId); 
								String[] itemTitles = resources.getStringArray(itemTitlesResId);
								String[] itemDescriptions = resources.getStringArray(itemDescriptionsResId);
								String[] itemTrackTypes = resources.getStringArray(itemTypesResId);
								expander.title = sourcePlaylist.title;
								expander.version = sourcePlaylist.version;
								expander.trackType = sourcePlaylist.trackType;
								expander.description = sourcePlaylist.description;
								newPlaylist = expander.expand(itemFiles,
									itemTitles, itemDescriptions, itemTrackTypes)
									.build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Update new playlist if expansion was not cancelled.
						if (newPlaylist != null) {
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandBroadcast.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expandBroadcast);
						}
						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends at SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, fileName);
						}
					} else { // playlist is null, expansion error or some other error occurred
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist or no filename, the call ends in ERROR_SAVING and an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME"));			} else if ("com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches the loader or expander while the worker
		// thread is still busy with an earlier intent.
		if (intent != null && "com.pelverel.lagubaliunited.Audio296335.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super passes every intent, CANCEL included, on to the worker queue.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

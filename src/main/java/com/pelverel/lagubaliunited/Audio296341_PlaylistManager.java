package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Main playlist manager.
 * 
 * Responsible for loading, creating and saving playlists. 
 *
 * All operations are asynchronous. The caller must communicate with this service using Intents.
 *
 * After each operation, the service broadcasts back its result together with
 * an operation status indicator.
 */
public class Audio296341_PlaylistManager extends IntentService {

	// the currently active playlist
	private static Playlist currentPlaylist;
	
	// used when creating or loading playlists
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// internal state
	private volatile boolean cancelled;
	/**
	 * Kept in step with the stored preference by setStatus. onDestroy reads it to leave a save
	 * running, and broadcastError sends its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Default constructor.
	 */
	public Audio296341_PlaylistManager() {
		// The name labels the worker thread. Intents are handled one at a time on it, in arrival
		// order.
		super("Audio296341_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Attempts to load a Playlist from the file system.
	 *
	 * Checks whether the playlist file has expired or not. 
	 *
	 * @return the loaded playlist or null if it wasn't possible.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxFileAge) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from when loading began, not from when the read finished.
				long start = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				// If the loader was cancelled, pl stays null and no status is set here, so the
				// caller's LOADING remains.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// check if playlist file is fresh or not
					long playlistFileAge = start - playlistLoader.timestamp;
					// Example: maxFileAge 86400000 and a file modified 3600000 ms before start
					// gives age 3600000, so FRESH. maxFileAge <= 0 accepts any age. A negative age
					// (file newer than start) is STALE.
					if ((maxFileAge <= 0) || ((playlistFileAge >= 0) && (playlistFileAge<=maxFileAge))) {
						pl = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is an expected outcome. No stack trace is printed, and the result
				// is null.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Retrieves the last stored Status for this service
	 * @return The Status
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences("com.pelverel.lagubaliunited.Audio296341.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, as setStatus writes it;
			// any other value makes valueOf throw IllegalArgumentException.
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	/**
	 * Sets the playlist that is currently playing.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Static, so it is shared across the process and is not tied to one service instance.
		currentPlaylist = pl;
	}
	
	/**
	 * Attempts to save a playlist file to the file system.
	 *
	 * Broadcasts the saved playlist file name on success, an error otherwise.
	 */
	private void savePlaylist(Playlist pl, String playlistFileName) {
		// Null or empty name: ERROR_SAVING, and the error broadcast carries the name only when it
		// is non-null.
		if ((pl == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
			// should not really happen
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			// broadcast saving status
			setStatus(PlaylistStatus.SAVING);				
			// save playlist
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					// SAVED is stored before the broadcast, so receivers calling getStoredStatus
					// see it.
					setStatus(PlaylistStatus.SAVED);
					// broadcast successful saving
					Intent bcIntentSaved = new Intent();
					bcIntentSaved.setAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcIntentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntentSaved.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", playlistFileName);
					sendBroadcast(bcIntentSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	/**
	 * Stores the current PlaylistManager status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so getStoredStatus in this process returns the new value
		// once this returns.
		status = newStatus;
		// save status in shared preferences file
		SharedPreferences prefs =
			getSharedPreferences("com.pelverel.lagubaliunited.Audio296341.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor save = prefs.edit();
			if (save != null) {
				save.putString("STATUS", newStatus.name());
				save.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error status.
	 * 
	 * @param playlistFileName PlaylistFileName which caused the error
	 * @param playlistId ID of the Playlist that caused the error
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		// prepare broadcast Intent
		Intent bcIntent = new Intent();
		bcIntent.setAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must call setStatus before this.
		bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// broadcast it
		sendBroadcast(bcIntent);
	}
	
	/**
	 * Returns true when a Playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// These read the persisted status, not the field, so they work without a live service. The
		// value stays at whatever was last committed.
		return (getStoredStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true when a Playlist is being loaded or expanded. 
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true when a playlist is being saved or expanded. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * onDestroy. 
	 */
	@Override
	public void onDestroy() {
		// unless currently saving data, cancel the loader
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish. Otherwise the loader is cancelled only while
			// running or pending.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		// always cancel a running expansion
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * onHandleIntent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// get Intent information
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.LOAD".equals(action)) {
				// broadcast loading status
				setStatus(PlaylistStatus.LOADING);
				// get Intent extras
				String playlistFileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// Default 86400000 ms is 24 hours. Zero or less accepts a file of any age.
				long maxAge = intent.getLongExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// pre-validation
				if ((playlistFileName == null) || ("".equals(playlistFileName))) {
					// should not really happen
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					// attempt to load Playlist
					Playlist pl = loadPlaylist(playlistFileName, maxAge);
					// cancelled?
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Any cancellation overrides the load result, even if pl was loaded, and
						// currentPlaylist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						// broadcast result
						if (pl == null) {
							// Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells
							// receivers which.
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
							bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(bcIntent);
						} else {
							if (pl != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = pl;
								// set needed Intent extras
								bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(bcIntent);
							}
						}
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.EXPAND".equals(action)) {
				// broadcast expanding status
				setStatus(PlaylistStatus.EXPANDING);
				// get current Playlist
				Playlist pl = currentPlaylist;
				String playlistId = null;
				Playlist expandedPl = null;
				boolean success = false;
				boolean doSave = false;
				String playlistFileName = null;
				if (pl != null) {
					playlistId = pl.id;
					// get Intent extras
					int filesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
					// A null name passes this check. doSave can then be true, and savePlaylist
					// reports ERROR_SAVING.
					if (!"".equals(playlistFileName) && 
							intent.getBooleanExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) { 
						doSave = true;
					}
					// attempt to expand Playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);						
					} else if (pl != null) {
						Resources rsrcs = getResources();
						if (rsrcs != null) {
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								String[] files = rsrcs.getStringArray(filesResId);
								String[] titles = rsrcs.getStringArray(titlesResId);
								String[] descriptions = rsrcs.getStringArray(descriptionsResId);
								String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// copy the source playlist's details into the expander
								expander.version = pl.version;
								expander.description = pl.description;
								expander.trackType = pl.trackType;
								expander.title = pl.title;
								// Success means build() returned non-null. The result is kept in
								// expandedPl.
								success = 
										((expandedPl =
											expander.expand(files, titles, descriptions, trackTypes).build()) != null);
							}
						}
					}
					
					// cancelled?
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancellation already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Checked after expansion, so a cancel overrides a successful result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// broadcast result
						if (!success) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPl != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on an uncancelled, successful expansion, and
								// before the broadcast.
								currentPlaylist = expandedPl;
								// set needed Intent extras
								bcIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
								sendBroadcast(bcIntent);
							}
							// try to save the already expanded playlist to a file?
							if (doSave) {
								// Runs after the expanded broadcast. The stored status then moves
								// on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPl, playlistFileName);
							}
						}
					}
				} else {
					// No current playlist: the error carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.SAVE".equals(action)) {
				// broadcast saving status
				setStatus(PlaylistStatus.SAVING);				
				// get Intent extras
				savePlaylist(
					currentPlaylist, intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME"));
			} else if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.CANCEL".equals(action)) {
				//
				// the rest is done by onStartCommand()!
				//
			}
		}
	}

	/**
	 * onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.pelverel.lagubaliunited.Audio296341.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Handled here on the main thread so it takes effect at once. onHandleIntent would
				// only see CANCEL after the running intent ends. The flag is never reset, so later
				// intents in this instance also report cancellation.
				cancelled = true;
				// cancel pending operations (hurry up!)
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Ends the service. Intents still queued behind the current one are not handled.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}

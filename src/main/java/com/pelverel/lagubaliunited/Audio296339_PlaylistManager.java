/*
 * Runs playlist load, expand and save requests for the app one at a time on the IntentService
 * worker thread, and reports each outcome by broadcast. A static current playlist is shared by all
 * three operations: LOAD fills it from a file, EXPAND replaces it with one built from four
 * string-array resources, and SAVE writes it to a file. Every status change goes through
 * setStatus, which keeps it in a volatile field and commits it to shared preferences, so other
 * components can read it through getStatus and the isX helpers. A CANCEL request is caught in
 * onStartCommand, which flags the live loader and expander and then stops the service.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves the playlist as asynchronous operations
 * and records the status of the current operation.
 */
public class Audio296339_PlaylistManager extends IntentService {

	/** The status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The currently loaded playlist */
	private static Playlist currentPlaylist;
	
	/** The playlist loader object */
	private volatile Playlist.PlaylistLoader loader;

	/** The playlist expander object */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Set true to stop operation */
	private volatile boolean cancelled;
	
	
	/**
	 * IntentService takes the worker thread name through super, and the system creates the service
	 * through this public no-argument constructor.
	 */
	public Audio296339_PlaylistManager() {
		super("Audio296339_PlaylistManager");
	}

	
	/**
	 * Sets the status.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is written first, so broadcastError, which reads the field, reports the new
		// status even when the preferences write is skipped.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.pelverel.lagubaliunited.Audio296339.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Gets the status. This looks up the saved status.
	 *
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status was ever saved; valueOf throws
		// IllegalArgumentException if the stored text matches no constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.pelverel.lagubaliunited.Audio296339.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = Enum.valueOf(PlaylistStatus.class, settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	
	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives each service instance, which stops once
		// its queue of requests is empty.
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Gets the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Loads a playlist.
	 *
	 * @param filename the filename of the playlist
	 * @param maxAgeMilliseconds the max age (in milliseconds) of the playlist. If the playlist
	 * is found to be too old then it is not returned and status is set to PlaylistStatus.STALE
	 * @return the loaded playlist; null if not found or error occurs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from when the request
				// began rather than from when reading ended.
				long currentMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read leaves the status unchanged and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentMilliseconds - loader.timestamp;
					// A max age of zero or less turns the check off, and a negative age (a
					// timestamp in the future) counts as stale. Example: with a max of 86400000
					// ms, a timestamp 3600000 ms old gives FRESH and one 90000000 ms old gives
					// STALE.
					if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
						// The playlist is read only after the age check passes, so a stale file is
						// never parsed.
						result = loader.read(this);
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
		return result;
	}

	
	/**
	 * Saves a playlist.
	 *
	 * @param playlist the playlist to save; null reports a save error.
	 * @param filename the filename to save as
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails early with ERROR_SAVING, and the error broadcast carries the
		// filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A new loader wraps the playlist and replaces any earlier one, so CANCEL acts on this
		// save.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Success is reported with the filename only. Receivers can get the playlist
				// itself through getCurrentPlaylist.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * Broadcasts an error.
	 *
	 * @param filename the filename (if the operation was load or save)
	 * @param playlistId the playlist id (if the operation was expand)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, so callers set the failure status
		// before calling this method.
		broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Checks if expanding.
	 *
	 * @param context the context
	 * @return true, if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks if loading.
	 *
	 * @param context the context
	 * @return true, if loading
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also returns true here, so a caller waiting for a load also waits through an
		// expand.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks if saving.
	 *
	 * @param context the context
	 * @return true, if saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING returns true as well, because an expand can be followed by a save when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any other load or save on the loader has its
		// cancel state set.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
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
			if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.LOAD".equals(action)) {
				// Status is set before the extras are read, so isLoading reports true for the
				// whole request, including a request whose filename is rejected.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// The max age defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the
				// extra is missing.
				long maxAgeMilliseconds = intent.getLongExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist that finished
					// loading while a CANCEL arrived is dropped instead of broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed or
							// stale load keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS holds the reason nothing was loaded, as set by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist. When none is loaded, the request
				// fails with ERROR_EXPANDING and no playlist id.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					String playlistId = expandingPlaylist.id;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// All four ids are needed: a missing extra yields 0, which names no resource,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
					// A save afterwards is honoured only when the filename is not empty. A null
					// filename still passes this test and is rejected later by savePlaylist.
					boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so that CANCEL and onDestroy can
							// stop it while expand runs.
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expander gets the source playlist's id, title, description,
								// track type and version before expand and build produce the new
								// playlist.
								expander.description = expandingPlaylist.description;
								expander.title = expandingPlaylist.title;
								expander.trackType = expandingPlaylist.trackType;
								expander.version = expandingPlaylist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that read getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, and its SAVING, SAVED or
						// ERROR_SAVING status overwrites EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever the static playlist holds. If it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist expandedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				savePlaylist(expandedPlaylist, filename);
			} else if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent is delivered, while
			// onHandleIntent waits for its turn on the worker, so this is where a running
			// operation can be interrupted.
			if ("com.pelverel.lagubaliunited.Audio296339.PlaylistManager.action.CANCEL".equals(action)) { 
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent itself is still queued by super.onStartCommand, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * without blocking the UI. A CANCEL action stops the running task.
 */
public class Audio296366_PlaylistManager extends IntentService {

	// -- Defines.

	// Shared preferences used to persist the status.
	static private final String RECALCULATE_HINTS_SHARED_PREFERENCES_FILE = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name and read back with valueOf, so renaming a
	 * PlaylistStatus constant makes an already stored value throw IllegalArgumentException in
	 * getStatus.
	 */
	static private final String RECALCULATE_HINTS_SHARED_PREFERENCES_STATUS_KEY = "STATUS";

	// Action names.
	static private final String ACTION_LOAD = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.action.CANCEL";
	
	// Intent extras.
	// Used for loading, expanding and saving.
	static private final String EXTRA_FILENAME = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
	
	// Used for expanding.
	static private final String EXTRA_PLAYLIST_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_FILES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Used for loading.
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Used for status reports.
	static private final String EXTRA_STATUS = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";

	// Broadcast notifications.
	static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.pelverel.lagubaliunited.Audio296366.PlaylistManager.broadcast.ERROR";

	// -- Data.
	
	// THE playlist. 
	static private Playlist currentPlaylist;
	
	// The current playlist status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used for cancellation.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// -- Methods.

	// -- Constructor.
	
	// Required by Android.
	public Audio296366_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio296366_PlaylistManager");
	}

	// -- Accessors.

	/**
	 * Returns the current playlist (the only one available to the application
	 * for the time being).
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned until setStatus has stored a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
			RECALCULATE_HINTS_SHARED_PREFERENCES_FILE, 0);
		if (settings != null) {
			if (settings.contains(RECALCULATE_HINTS_SHARED_PREFERENCES_STATUS_KEY)) {
				String statusStr = settings.getString(
					RECALCULATE_HINTS_SHARED_PREFERENCES_STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand can end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		// Call the superclass.
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// If we are not saving and the loader is busy, cancel the loader.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist also stores its saver in loader, so skipping the SAVING case lets a
			// save run to completion.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		
		// If the expander is busy, cancel it.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		// Call the superclass.
		super.onDestroy();
	}

	/**
	 * Loads a playlist.
	 * @param filename The name of the file.
	 * @param maxAgeMillisecs The maximum age of the stored playlist, or 0 or
	 *        less for no limit.
	 * @return The playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Initialize the return value.
		Playlist playlist = null;
		
		// Load and return the playlist.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not add to the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = (currentTimeMillis - loader.timestamp);
					// The age must fall between 0 and the maximum. For example, a playlist stored
					// 2 hours ago has an age of 7200000, which is within the 86400000 default, so
					// the status is FRESH. A stored timestamp in the future gives a negative age,
					// which is STALE unless there is no limit.
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}  
		}
		
		// Return the result.
		return playlist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the specified filename.
	 * @param playlist the playlist to save.
	 * @param filename the name of the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// If there is no playlist or filename, report an error.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			// Set the status to "saving."
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				// Set the status to "saved."
				setStatus(PlaylistStatus.SAVED);
				
				// Emit broadcast that the playlist has been saved, if no exceptions occur.
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				// Returning here skips the error status and error broadcast below.
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		
		// Not saved.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// This is also reached for a null playlist or a null or empty filename. A null filename is
		// omitted from the broadcast.
		broadcastError(filename, null);
	}

	/**
	 * Stores the current status in a shared preference file so that UI elements
	 * that may get killed can retrieve it on restart.
	 * @param newStatus the status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// Set the status.
		status = newStatus;
		
		// Store the status in persisted storage.
		SharedPreferences settings = getSharedPreferences(
			RECALCULATE_HINTS_SHARED_PREFERENCES_FILE, 0);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(RECALCULATE_HINTS_SHARED_PREFERENCES_STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so a receiver calling getStatus after any later
				// broadcast reads the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an ERROR message.
	 * @param filename the filename associated with the message, or null if no
	 *        filename.
	 * @param id the playlist ID associated with the message, or null if no id.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status the caller set just before, which tells receivers which
		// kind of failure occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);			
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// This is a load.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The maximum age defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				
					// Get the playlist, then send a broadcast of operation
					// completion with it.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(localIntent);
					} else {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers see it
							// through getCurrentPlaylist. The status stays FRESH from
							// loadPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
				}
			} else if ((ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					// Get the playlist ID to prepare for potential early termination.
					String playlistId = basePlaylist.id;
					// A missing extra yields 0, so callers must pass all four array resource ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here. A null filename still requests a
					// save, which savePlaylist rejects with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					
					// Has it been cancelled yet?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expanding so that a
							// CANCEL arriving in onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carry the base playlist's properties over.
								expander.title = basePlaylist.title;
								expander.version = basePlaylist.version;
								expander.description = basePlaylist.description;
								expander.trackType = basePlaylist.trackType;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Has it been cancelled? If not, send a broadcast with it when finished.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers see the
							// expanded playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(localIntent);
						}
						
						// Save the playlist, if requested.
						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast, so the status then moves on
							// to SAVED, or to ERROR_SAVING with an ERROR broadcast.
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If the intent is a "cancel," cancel any running loader or
		// expander and then stop the service now.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent handles one intent at a time, so a queued CANCEL would wait
				// behind the running task. Setting the flags here on the main thread reaches that
				// task while it runs.
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
    			// stopSelf() without a start id does not wait for other queued requests.
    			stopSelf();
			}
		}

		// Defer to the superclass.
		return super.onStartCommand(intent, flags, startId);
	}
}

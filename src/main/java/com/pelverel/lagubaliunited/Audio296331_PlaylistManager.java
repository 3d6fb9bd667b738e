/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a broadcast. The static currentPlaylist carries the playlist between requests: a
 * successful load sets it, an expansion reads it and replaces it, and a save writes it to a file.
 * Each step of progress goes into the volatile status field and is also written to shared
 * preferences, so the static getters can read it from any ContextWrapper without a service
 * instance. Cancel requests are handled in onStartCommand, which sets the flag and stops the
 * running tasks. An expansion works only after a load or an earlier expansion has left a playlist
 * in currentPlaylist.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296331_PlaylistManager extends IntentService {

    public Audio296331_PlaylistManager() {
        super("Audio296331_PlaylistManager");
    }

    public static final String ACTION_LOAD_PLAYLIST = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL_PLAYLIST_OP = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PREFS_NAME = "com.pelverel.lagubaliunited.Audio296331.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Used for both loading and saving, which is why onDestroy checks the status before it cancels
     * this task.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;    
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is shared with every request and
     * with callers of the accessors.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
    
	/**
	 * Reads the copy persisted by setStatus and returns UNKNOWN when the key has never been
	 * written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			String workingStatus = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(workingStatus);
		}
		return result;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

		// Persist a copy of the status to preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
            	e.putString(PREFS_KEY_STATUS, newStatus.name());
            	e.commit();
            }
        }		
	}
	
	static boolean isExpanding(ContextWrapper cw) {		
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {		
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here because an expansion can end with savePlaylist when autosave is
	 * requested.
	 */
	static boolean isSaving(ContextWrapper cw) {		
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader that is saving is left to finish, while a load or expansion still in flight is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {		
		if (status != PlaylistStatus.SAVING) {		
			if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
				fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs before the intent is queued, so a cancel reaches the tasks even while onHandleIntent is
	 * busy with another request. The cancel intent is still passed to super and queued. The flag
	 * stays set for the life of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL_PLAYLIST_OP.equals(intent.getAction())) {				
				cancelled = true;
				if (fileTask != null) {
					fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Returns a playlist only when the load succeeded and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
    	Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
	        try {
	        	// The time is taken before loading, so the time spent loading does not count
	        	// toward the file's age.
	        	long now = System.currentTimeMillis();
	        	fileTask.load(this, playlistFilename);
	        	// A cancelled load that did not fail leaves the status as LOADING, and
	        	// onHandleIntent then reports the cancellation.
	        	if (fileTask.isCancelled() || fileTask.hasFailed()) {
	        		// Abort
	        		if (fileTask.hasFailed()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        	} else {
	        		long finishedLoadingTime = fileTask.timestamp;
	        		long age = now - finishedLoadingTime;
	        		// A maxAge of zero or less turns the check off. With the default 86,400,000
	        		// and a timestamp 90,000,000 ms old, the age exceeds maxAge and the result is
	        		// STALE with no playlist. A timestamp in the future gives a negative age,
	        		// which is also STALE.
	        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	        			// Read the playlist file(s)
	        			result = fileTask.read(this);
	        			setStatus(PlaylistStatus.FRESH);
	        		}
	        	}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }
    
    /**
     * Sends the current status field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String parentPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (parentPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, parentPlaylistId);
		}
		sendBroadcast(broadcast);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// An empty or null filename or a missing playlist fails at once, with ERROR_SAVING and an
    	// error broadcast.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
        // Setting SAVING first keeps onDestroy from cancelling the loader created next.
        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask != null) {
	        try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					// Abort if no playlist filename was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and would otherwise be reported as NOT_LOADED.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; a failed load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}                    	
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the playlist left by an earlier load or expansion.
				final Playlist playlist = currentPlaylist;
				Playlist result = null;
				String parentPlaylistId = null;
				String expandedPlaylistFilename = null;
				if (playlist != null) {
					parentPlaylistId = playlist.id;
					// A missing resource ID extra comes back as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Autosave needs the extra set to true. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean autosave = !"".equals(expandedPlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
			        		Resources res = getResources();
			        		if (res != null) {
			        			String[] files = null;
			        			String[] titles = null;
			        			String[] descriptions = null;
			        			String[] trackTypes = null;
			        			// The expander gets the parent's ID and title, and the parent's
			        			// other metadata is copied onto it before expanding.
			        			expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        			if (expandTask != null) {
					        		// Four string arrays are read from resources, one for each
					        		// resource ID extra, and passed to expand together.
					        		files = res.getStringArray(filesResId);
					        		titles = res.getStringArray(titlesResId);
					        		descriptions = res.getStringArray(descriptionsResId);
					        		trackTypes = res.getStringArray(trackTypesResId);
					        		expandTask.title = playlist.title;
					        		expandTask.trackType = playlist.trackType;
					        		expandTask.description = playlist.description;
					        		expandTask.version = playlist.version;
					        		result = expandTask.expand(files, titles, descriptions, trackTypes).build();
			        			}
			        		}			
					}
					// Catches an expansion cancelled while it ran. The status test stops a second
					// error broadcast when the early cancelled branch has already sent one.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);					
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the parent as currentPlaylist, so a
							// later save or expansion works on it.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(broadcast);
						}						
		        		// The save runs after the EXPANDED broadcast, so receivers see that first
		        		// and then SAVED or an error.
		        		if (autosave) {
		        			savePlaylist(result, expandedPlaylistFilename);
		        		}
		        	} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, parentPlaylistId);
		        	}		
				} else {
        			// With no current playlist there is nothing to expand and no parent ID to
        			// report.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {				
				// savePlaylist sets SAVING again after it validates its input, or ERROR_SAVING
				// when the input is invalid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If for some reason current playlist is null, we'll handle it in savePlaylist()
				savePlaylist(currentPlaylist, filename);								
			} else if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
			}
		}		
	}
}

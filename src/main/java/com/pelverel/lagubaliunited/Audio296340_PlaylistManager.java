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
 * A service for managing playlists.
 * 
 * <p>Operations are supplied through intents. To load a playlist, the loading intent must
 * reference a playlist file.
 * 
 * <p>The manager holds a single current Playlist instance in memory. It moves
 * Playlist information between memory and files and also manages the "expansion" of
 * partially specified Playlist instances into complete Playlist instances.
 */
public class Audio296340_PlaylistManager extends IntentService {

	/** VOLATILE, the current manager status. **/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The current (most recently loaded or expanded) playlist. **/
	private static Playlist currentPlaylist = null;
	
	/** VOLATILE, for interrupting Playlist operations and/or callbacks. **/
	private volatile boolean cancelled;
	
	/** VOLATILE, for stopping a load or save. **/
	private volatile Playlist.PlaylistLoader loader; 
	
	/** VOLATILE, for stopping an expansion. **/
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Create an Playlist Management Service
	 */
	public Audio296340_PlaylistManager() {
		// IntentService uses this name for its worker thread. Intents are handled one at a time,
		// in arrival order.
		super("Audio296340_PlaylistManager");
	}
	
	/**
	 * Get the current (most recently loaded or expanded) playlist.
	 */
	static Playlist getCurrentPlaylist() { return Audio296340_PlaylistManager.currentPlaylist; }

	/**
	 * Set the current (most recently loaded or expanded) playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) { Audio296340_PlaylistManager.currentPlaylist = pl; }
	
	/**
	 * Get the currently published manager status.
	 * @param ctx ctx to use to obtain a SharedPreferences instance
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
	    // Stays UNKNOWN when no status has been published yet.
	    PlaylistStatus pbs = PlaylistStatus.UNKNOWN;
	    SharedPreferences sp = ctx.getSharedPreferences(
	    		"com.pelverel.lagubaliunited.Audio296340.PlaylistManager", Context.MODE_PRIVATE);
	    if (null != sp && sp.contains("STATUS")) {
	    	// The stored value must be a PlaylistStatus name as written by setStatus; valueOf
	    	// throws IllegalArgumentException otherwise.
	    	pbs = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return pbs;
	}
	
	/**
	 * Returns true if a load or an expansion is in progress.
	 * @param ctx ctx to use to obtain a SharedPreferences instance
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Reads the published status, not the in-memory field, so callers need no reference to the
		// running service.
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if an expansion is in progress.
	 * @param ctx ctx to use to obtain a SharedPreferences instance
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a save or an expansion is in progress.
	 * @param ctx ctx to use to obtain a SharedPreferences instance
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create the Service
	 */
	@Override
    public void onCreate() {
        super.onCreate();
    }
    
	 
	/**
	 * If a load or expansion operation is in progress, 
	 * indicate that it is cancelled before stopping the service.
	 */
    @Override
    public void onDestroy() {
    	// cancels the load or expansion process if it is still running.
    	// the save operation is not cancelled
    	if(status == PlaylistStatus.SAVING) {
    		// can't cancel a save operation
    	}
    	else if(null != loader && (loader.isLoading() 
    			|| loader.isSaving())) {
    		// Loaders are cancelled through their cancelState field; expanders through cancel().
    		loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
    	if(null != expander && (expander.isPending() 
			|| expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
	 * Handle a load, expand or save request.
	 */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.LOAD".equals(action)) {
				// read a playlist from a file and return that playlist if it exists
				// and fetching it did not raise an error
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile =
						intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours. A value of 0 or less turns
				// the age check off (see loadPlaylist).
				final long maxAge =
						intent.getLongExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty file name skips the load and reports ERROR_LOADING, possibly
				// without a FILENAME extra.
				if(null != playlistFile && ! "".equals(playlistFile)) {
					Playlist newPlaylist =
							loadPlaylist(playlistFile, maxAge);
					// A cancel from any of the three sources during the load discards its result
					// and reports CANCELLED_LOADING instead.
					if(! cancelled && (null == loader || ! loader.isCancelled())
							&& (null == expander || ! expander.isCancelled())) {
						if(null != newPlaylist) {
							// the playlist was read and is fresh
							if(null != newPlaylist) { 
								Intent completeIntent = new Intent();
						    	completeIntent.setAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    	completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The current playlist is replaced before the broadcast, so
						    	// receivers already see it through getCurrentPlaylist.
						    	Audio296340_PlaylistManager.this.currentPlaylist = newPlaylist;
								completeIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
										playlistFile);
								Audio296340_PlaylistManager.this.sendBroadcast(completeIntent);
							}
						}
						else {
							// report that the playlist was not loaded
							Intent completeIntent = new Intent();
							completeIntent.setAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							completeIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS",
									status.name());
							completeIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
									playlistFile);
							Audio296340_PlaylistManager.this.sendBroadcast(completeIntent);
						}
					}
					else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(playlistFile, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(playlistFile, null);
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on the playlist that is current when this intent is handled,
				// not when it was sent.
				final Playlist pl = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean savePlaylist = false;
				String playlistFile = null;
				if(null != pl) {
					final String playlistId = pl.id;
					// All four array ids must be supplied. The default 0 is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it.
					final int fileResId =
							intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titleResId =
							intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descrResId =
							intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int typeResId =
							intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					playlistFile = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
					// An empty name disables saving. A null name with the flag set still reaches
					// savePlaylist, which reports ERROR_SAVING.
					savePlaylist = ! "".equals(playlistFile) &&
					intent.getBooleanExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					
					// Set from onStartCommand on the main thread, so a CANCEL can arrive while
					// this worker thread runs.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, pl.id);
					}
					else if(null != pl) {
						final Resources res = getResources();
						if(null != res) {
							// Kept in a field so that onDestroy and CANCEL can reach the running
							// expansion.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if(null != expander) {
								final String[] audioFiles = res.getStringArray(fileResId);
								final String[] trackNames = res.getStringArray(titleResId);
								final String[] descriptions = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(typeResId); 
								expander.version = pl.version;
								expander.title = pl.title;
								expander.description = pl.description;
								expander.trackType = pl.trackType;
									
								expandedPlaylist = expander.expand(audioFiles, trackNames, descriptions, 
										trackTypes).build();
							}
						}
					}
					
					// A cancelled expansion is reported as cancelled even if it produced a
					// playlist.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					}
					else if(null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
					}
					else if(null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(null != expandedPlaylist) {
							Intent completeIntent = new Intent();
					    	completeIntent.setAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	Audio296340_PlaylistManager.this.currentPlaylist = expandedPlaylist;
							completeIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							Audio296340_PlaylistManager.this.sendBroadcast(completeIntent);
						}
						// save the expanded playlist if requested
						if(savePlaylist) {
							// Runs after the EXPANDED broadcast. The status then moves from
							// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFile);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand; the error carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.SAVE".equals(action)) {
				// save the current playlist to the given file
				setStatus(PlaylistStatus.SAVING);
				final String playlistFile =
						intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current now. When there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFile);
			}
			else if ("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.CANCEL".equals(action)) {
				// Important: Do not handle the CANCEL action here, it's piped to onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When receiving a cancel action, try to cancel any in progress 
		// loading or expanding operation.
		if( null != intent
				&& "com.pelverel.lagubaliunited.Audio296340.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
    		cancelled = true;
    		if(null != loader) {
    			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        	}
			if(null != expander) {
    			expander.cancel();
        	}
    		
	    	stopSelf();
	    }
	    // The CANCEL intent is still queued by super and reaches onHandleIntent, where it is
	    // ignored.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist to the given file
	 */
	private void savePlaylist(Playlist pl, String playlistFile) {
		// signal failure if the input params are null
		if(null == pl || null == playlistFile || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field for onDestroy, which deliberately leaves a save running while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if(null!= loader) {
			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
						
				Intent completeIntent = new Intent();
				completeIntent.setAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.PLAYLIST_SAVED");
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completeIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
						playlistFile);
				Audio296340_PlaylistManager.this.sendBroadcast(completeIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile,null);
			}
		}	
	}

	/**
	 * Load the playlist from the given file; returns null if it is stale or could not be read
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
		Playlist freshPl = null;
		loader = new Playlist.PlaylistLoader();
		if(null!= loader) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				// A cancel reported by the loader leaves the status unchanged and returns null.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long age = now - loader.timestamp;
					// A future timestamp (negative age) counts as stale. Example: with the default
					// limit, a file saved 90000000 ms ago is STALE, and one saved 3600000 ms ago
					// is FRESH.
					if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						freshPl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
			    setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return freshPl;
	}
	
	/**
	 * Keep the status and publish it to the shared preferences
	 */
	private void setStatus(PlaylistStatus prs) {
		// The field comes first because broadcastError reads it for the STATUS extra. commit()
		// writes synchronously, so readStatus sees the new value once this returns.
		status = prs;
		SharedPreferences p = getSharedPreferences(
				"com.pelverel.lagubaliunited.Audio296340.PlaylistManager", Context.MODE_PRIVATE);
		if(null != p){
			final SharedPreferences.Editor ed = p.edit();
			if(null != ed) {
				ed.putString("STATUS", prs.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message to the caller
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		final Intent errIntent = new Intent();
		errIntent.setAction("com.pelverel.lagubaliunited.Audio296340.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the last status set, so callers must set the status before broadcasting.
		errIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS",
				status.name());
		if(null!= playlistFile) { 
			errIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
					playlistFile);
		}
		if(null != playlistId) {
			errIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		Audio296340_PlaylistManager.this.sendBroadcast(errIntent);
	}
}

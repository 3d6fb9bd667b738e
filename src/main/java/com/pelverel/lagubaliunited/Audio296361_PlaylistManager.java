/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a full playlist from the current one plus four string-array resources, and SAVE writes
 * the current playlist to a file. Each step records its status in a volatile field and, through
 * setStatus, in private shared preferences under "STATUS", so the static isLoading, isSaving and
 * isExpanding helpers can poll it from any context. Results go out as broadcasts (loaded, not
 * loaded, expanded, saved, or error), and the error broadcasts carry the status name. The playlist
 * that is produced is kept in a static field: EXPAND reads it as its template and SAVE writes it
 * out. CANCEL is acted on in onStartCommand, on the main thread, because queued intents reach
 * onHandleIntent one at a time and would wait behind the running job.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio296361_PlaylistManager extends IntentService {
	
    /**
     * Mirrored to preferences by setStatus and read back for error broadcasts, for the cancel
     * check after expanding, and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Nothing here
	 * resets it, so once it is set, every later LOAD or EXPAND handled by this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader or expander so that onStartCommand and onDestroy can signal it
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The one and only playlist
	private static Playlist currentPlaylist;	
    
	/**
	 * The name given to super becomes the name of the worker thread.
	 */
	public Audio296361_PlaylistManager() {
		super("Audio296361_PlaylistManager");
	}


	/**
	 * Null until a load, an expand or setCurrentPlaylist assigns it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The status name is always attached; filename and playlist id are attached only when
	 * non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String pid) {
		Intent nIntent = new Intent();
		nIntent.setAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.ERROR");
		nIntent.addCategory(Intent.CATEGORY_DEFAULT);
		nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) 
			nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
		if (pid != null)
			nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", pid);
		Audio296361_PlaylistManager.this.sendBroadcast(nIntent);				
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * load leaves the status at its previous value. A maxAge of 0 or less skips the age
	 * check. A timestamp in the future also counts as stale. Example: with maxAge 86,400,000 and a
	 * file saved 25 hours ago, age is 90,000,000, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Taken before loading, so time spent reading the file does not add to the computed age.
		long now = System.currentTimeMillis();
		Playlist playlist = null;
		// Published to the field before load() so a concurrent cancel can reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() == false && 
				playlistLoader.hasFailed() == false) {
				long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					this.setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// The playlist is only read out of the loader once the age check has passed.
					playlist = playlistLoader.read(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistLoader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast carrying the filename, which may itself be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING); 
			// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
			// uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
			
				// Broadcast the completion
				Intent nIntent = new Intent();
				nIntent.setAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_SAVED");
				nIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(nIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		else
		{
			success = false;
		}
		if (success == false)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted value, so it answers without the service running; it gives UNKNOWN when
	 * no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = cw.getSharedPreferences("com.pelverel.lagubaliunited.Audio296361.PlaylistManager", MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS"))
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
    /**
     * The field is set before the preference write, and commit() writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

    	// and note the status in preferences
    	SharedPreferences settings = this.getSharedPreferences("com.pelverel.lagubaliunited.Audio296361.PlaylistManager", MODE_PRIVATE);
    	if (settings == null) return;
    	SharedPreferences.Editor editor = settings.edit();
    	if (editor == null) return;
    	editor.putString("STATUS", status.name());
    	editor.commit();
    }

	static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus s = getStatus(cw);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts here, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus s = getStatus(cw);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone.
		if (this.status != PlaylistStatus.SAVING) {
			// Copied to a local variable because the worker thread may replace the field between
			// the null check and its use.
			final Playlist.PlaylistLoader pl = playlistLoader;
			if (pl != null) {
				if (pl.isLoading() || pl.isRunning()) {
					// only cancel if Loading or Unpacking
					pl.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		final Playlist.PlaylistExpander pe = playlistExpander;
		// The expander is cancelled whatever the status is, as long as it is pending or running.
		if (pe != null && (pe.isPending() || pe.isRunning())) {
			pe.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an empty or missing name moves
				// the status from LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to DAYS (86,400,000 ms) when the extra is absent; a value of 0 or less
				// turns off the staleness check.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, DAYS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxage);
					// Cancellation takes precedence over a loaded result: a playlist read despite
					// a late cancel is discarded, and currentPlaylist keeps its old value. The
					// expander checked here may be left over from an earlier EXPAND.
					if (this.cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent nIntent = new Intent();
							nIntent.setAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_LOADED");
							nIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(nIntent);
						}
					} else {
						// The status carried here is whatever loadPlaylist left, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent nIntent = new Intent();
						nIntent.setAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						nIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", this.status.name());
						nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(nIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				boolean shouldSave = false;
				Playlist playlist = null;
				// The current playlist is the template: its id, title, description, version and
				// track type are copied into the expander.
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null) {
					// Captured up front so the error broadcasts can name the playlist even when
					// expansion produces nothing.
					String requestedPlaylistId = rawPlaylist.id;
					// Each extra defaults to 0, which is not a valid resource id, so the caller
					// must supply all four string-array ids.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the save flag set, savePlaylist
					// receives null and ends in ERROR_SAVING.
					shouldSave = !"".equals(saveFilename) &&
								 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										 									false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, rawPlaylist.id);
					} else if (rawPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								playlistExpander.description = rawPlaylist.description;
								playlistExpander.version = rawPlaylist.version;
								playlistExpander.title = rawPlaylist.title;
								playlistExpander.trackType = rawPlaylist.trackType;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen before expanding has already been broadcast, and this branch
					// keeps a second error broadcast from being sent.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancel was seen before expanding
					} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, requestedPlaylistId);

					} else if (playlist != null) {
						// The expanded broadcast goes out before the optional save, so the status
						// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent nIntent = new Intent();
							nIntent.setAction("com.pelverel.lagubaliunited.Audio296361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							nIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							nIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(nIntent);
						}
						if (shouldSave)
						{
							this.savePlaylist(playlist, saveFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, requestedPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save reads currentPlaylist at the moment this intent is handled, so any LOAD
				// or EXPAND queued before it decides what is written.
				this.setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(
        				EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
	
    /**
     * Things we'll respond to
     */
	final static String ACTION_LOAD
	= "com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND
	= "com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE
	= "com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand; onHandleIntent receives it later and does nothing with it.
	 */
	final static String ACTION_CANCEL 
	= "com.pelverel.lagubaliunited.Audio296361.PlaylistManager.action.CANCEL";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, ahead of whatever is running
			// on the worker.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Requests a stop; onDestroy then repeats the cancel on whichever loader or
				// expander is active at that point.
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
    // Parameters we'll need 
	final static String EXTRA_FILENAME = 
		"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The same key strings that the broadcasts write literally, so receivers can read those extras
	 * with these constants.
	 */
	final static String EXTRA_PLAYLIST_ID =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS =
		"com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 hours in milliseconds 
	 */
	private static final long DAYS = 24*60*60*1000;
	
}

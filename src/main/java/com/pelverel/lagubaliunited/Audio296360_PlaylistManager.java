/*
 * Runs playlist requests one at a time on the IntentService worker thread. It loads a playlist
 * from a file subject to an age limit, expands the current playlist from string-array resources,
 * and saves it. Each outcome is announced by broadcast. Status is kept both in a volatile field
 * and in private shared preferences, so other components read progress through the static helpers
 * instead of the service instance. The loaded or expanded playlist lives in a static field shared
 * with callers. Cancel requests are handled in onStartCommand on the main thread, where they flag
 * the running loader or expander; onHandleIntent checks those flags after the work returns.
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

public class Audio296360_PlaylistManager extends IntentService {

    //
    // Action constants
    //

    public static final String ACTION_LOAD = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.action.EXPAND";

    /**
     * Result broadcasts all carry CATEGORY_DEFAULT; failures and cancellations go out as
     * BROADCAST_ERROR with EXTRA_STATUS naming the status at that moment.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = "com.pelverel.lagubaliunited.Audio296360.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent it defaults to 86400000 ms (one day), and zero or a negative
     * value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras default to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //
    // Default constructor.
    //

    public Audio296360_PlaylistManager() {
	// Names the worker thread that IntentService uses for onHandleIntent.
	super ("Audio296360_PlaylistManager");
    }

    //
    // Current status.
    //

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status name, so it works without a running service instance; gives
     * UNKNOWN when the key is absent, and PlaylistStatus.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

	PlaylistStatus result = PlaylistStatus.UNKNOWN;

	SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelverel.lagubaliunited.Audio296360.PlaylistManager",
	    Context.MODE_PRIVATE);
	if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
	    result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

	return result;

    }

    /**
     * EXPANDING counts as both loading and saving, so callers see an expand as busy for either
     * check.
     */
    static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so a
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences sharedPreferences = getSharedPreferences("com.pelverel.lagubaliunited.Audio296360.PlaylistManager",
	    Context.MODE_PRIVATE);
	if (sharedPreferences != null) {
	    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
	    if (sharedPreferencesEditor != null) {
		sharedPreferencesEditor.putString("STATUS", status.name());
		sharedPreferencesEditor.commit();
	    }

	}
    }

    //
    // Playlist loader and expander objects.
    //

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    //
    // Has the service been cancelled?
    //

    private volatile boolean cancelled;

    //
    // Current playlist.
    //

    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives the service instance; ACTION_SAVE and ACTION_EXPAND read
     * it, and successful loads and expands replace it.
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    //
    // Create the service.
    //

    @Override
    public void onCreate() {
	super.onCreate();
    }

    //
    // Handle cancellation before the request is queued.
    //

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

	if (intent != null) {
	    String action = intent.getAction();

	    // The cancel intent is still passed to super and queued, and onHandleIntent does nothing
	    // with it; the work here runs immediately, while an earlier request may still be running.
	    if (ACTION_CANCEL.equals(action)) {
		cancelled = true;
		if (loader != null) loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		if (expander != null) expander.cancel();
		stopSelf();
	    }
	}

	return super.onStartCommand(intent, flags, startId);
    }

    //
    // Manage incoming messages.
    //

    @Override
    protected void onHandleIntent(Intent intent) {

	//
	// Process the incoming request.
	//

	if (intent != null) {
	    String action = intent.getAction();

	    //
	    // Load playlist.
	    //

	    if (ACTION_LOAD.equals(action)) {

		setStatus(PlaylistStatus.LOADING);

		//
		// Read input parameters.
		//

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// For example, a file stamped 90000000 ms ago fails the default one-day limit and ends as
		// STALE.
		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    86400000L);

		//
		// Try to load the playlist file.
		//

		if (filename != null && !"".equals(filename)) {

		    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

		    // Cancellation is checked only after loadPlaylist returns, so a load that finished
		    // before the cancel still reports CANCELLED_LOADING.
		    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

			setStatus(PlaylistStatus.CANCELLED_LOADING);

			broadcastError(filename, null);

		    } else if (playlist != null) {

			//
			// Broadcast that the playlist has been loaded.
			//

			if (playlist != null) {

			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The shared playlist is replaced only on success; the status stays FRESH as set
			    // by loadPlaylist.
			    currentPlaylist = playlist;
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			    sendBroadcast(broadcastIntent);
			}

		    } else {

			//
			// Broadcast that the playlist has not been loaded.
			//

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Here status is STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(broadcastIntent);

		    }

		} else {

		    // A null or empty filename skips loading and reports ERROR_LOADING.
		    setStatus(PlaylistStatus.ERROR_LOADING);

		    broadcastError(filename, null);

		}

	    }

	    //
	    // Expand playlist.
	    //

	    else if (ACTION_EXPAND.equals(action)) {

		setStatus(PlaylistStatus.EXPANDING);

		// Takes one copy of the static field, so a concurrent setCurrentPlaylist cannot change
		// which playlist is expanded part-way through.
		Playlist playlist = null, currentPlaylistCopy = currentPlaylist;

		if (currentPlaylistCopy != null) {

		    //
		    // Read input parameters.
		    //

		    String playlistId = currentPlaylistCopy.id;

		    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename passes this check; savePlaylist then rejects it and ends in
		    // ERROR_SAVING.
		    boolean saveAfterExpanding = !"".equals(filename)
			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    //
		    // Expand the current playlist using the passed in resources.
		    //

		    if (cancelled) {

			playlist = null;

			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, currentPlaylistCopy.id);

		    } else {

			if (currentPlaylistCopy != null) {

			    //
			    // Get resources for the application.
			    //

			    Resources resources = getResources();
			    if (resources != null) {

				expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
				if (expander != null) {

				    //
				    // Read the resources.
				    //

				    String[] files = resources.getStringArray(filesResourceId);
				    String[] titles = resources.getStringArray(titlesResourceId);
				    String[] descriptions = resources.getStringArray(descriptionsResourceId);
				    String[] trackTypes = resources.getStringArray(trackTypesResourceId);

				    // Title, description, version and track type come from the current playlist, not from the intent.
				    expander.version = currentPlaylistCopy.version;
				    expander.title = currentPlaylistCopy.title;
				    expander.description = currentPlaylistCopy.description;
				    expander.trackType = currentPlaylistCopy.trackType;

				    // build yields the new playlist, which keeps the current playlist's id, title,
				    // description, version and track type.
				    playlist = expander.expand(files, titles, descriptions, trackTypes).build();

				}
			    }
			}

		    }

		    // The early cancelled branch has already set CANCELLED_EXPANDING and broadcast the
		    // error, so nothing more is sent.
		    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		    } else if (expander != null && expander.isCancelled()) {

			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, playlistId);

		    } else if (playlist != null) {

			// If saveAfterExpanding is set, the status then moves on to SAVING and finally to
			// SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);

			//
			// Broadcast that the playlist has been expanded.
			//

			if (playlist != null) {

			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = playlist;
			    // Receivers get only the id and must call getCurrentPlaylist for the content.
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			    sendBroadcast(broadcastIntent);
			}

			//
			// Save the expanded playlist if needed.
			//

			if (saveAfterExpanding) savePlaylist(playlist, filename);

		    } else {

			setStatus(PlaylistStatus.ERROR_EXPANDING);

			broadcastError(null, playlistId);
		    }

		} else {

		    // With no current playlist there is nothing to expand, and the error carries neither a
		    // filename nor an id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);

		    broadcastError(null, null);
		}

	    }

	    //
	    // Save playlist.
	    //

	    else if (ACTION_SAVE.equals(action)) {

		// savePlaylist sets SAVING again; a null current playlist or a null or empty filename ends
		// as ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);

		//
		// Read input parameters.
		//

		String filename = intent.getStringExtra(EXTRA_FILENAME);

		//
		// Write the current playlist to the file.
		//

		savePlaylist(currentPlaylist, filename);

	    }

	    //
	    // Cancel loading or saving playlist? This is handled in onStartCommand.
	    //

	    else if (ACTION_CANCEL.equals(action)) {
	    }

	}

    }

    //
    // onDestroy method.
    //

    @Override
    public void onDestroy() {

	//
	// Cancel any ongoing load or expand process.
	//

	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader
	    .cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
	// The loader is left alone while SAVING so an in-progress save is not cut short; a pending or
	// running expander is always cancelled.
	if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

	super.onDestroy();
    }

    //
    // Load the playlist from a file.
    //

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

	Playlist playlist = null;

	// Stored in the field before loading so a cancel arriving in onStartCommand can reach it.
	loader = new Playlist.PlaylistLoader();
	if (loader != null)
	    try {
		// Taken before the load, so age is measured from when the request started; a timestamp
		// later than this gives a negative elapsed, which counts as stale unless the limit is zero
		// or negative.
		long currentDateTime = System.currentTimeMillis();
		loader.load(this, filename);
		// A cancel without failure leaves the status at LOADING and returns null; onHandleIntent
		// then sees the cancel flags.
		if (loader.isCancelled() || loader.hasFailed()) {
		    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		} else {

		    long elapsed = currentDateTime - loader.timestamp;
		    if (maxAgeMilliseconds <= 0 || (elapsed >= 0 && elapsed <= maxAgeMilliseconds)) {

			// The file is read only when fresh; a stale file returns null, which leads to
			// BROADCAST_PLAYLIST_NOT_LOADED with STALE.
			playlist = loader.read(this);

			setStatus(PlaylistStatus.FRESH);
		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		}
	    } catch (FileNotFoundException e) {

		// FileNotFoundException is a subclass of IOException, so it must be caught before the
		// broader clause to map to NOT_FOUND.
		setStatus(PlaylistStatus.NOT_FOUND);

	    } catch (IOException e) {

		e.printStackTrace();

		setStatus(PlaylistStatus.ERROR_LOADING);

	    }

	return playlist;
    }

    //
    // Save the playlist to a file.
    //

    private void savePlaylist(Playlist playlist, String filename) {

	boolean saved = false;

	// A null playlist or a null or empty filename skips the write and falls through to
	// ERROR_SAVING.
	if (playlist != null && filename != null && !"".equals(filename)) {

	    setStatus(PlaylistStatus.SAVING);

	    // Replaces the loader field; onDestroy skips cancelling it while the status is SAVING.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) return;

	    // Set before the write and cleared on IOException, so only a save that completes counts as
	    // SAVED.
	    saved = true;
	    try {
		loader.save(this, filename);
	    } catch (IOException e) {
		e.printStackTrace();
		saved = false;
	    }

	}

	if (saved) {
	    setStatus(PlaylistStatus.SAVED);

	    //
	    // Broadcast that the playlist has been saved.
	    //

	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

	    sendBroadcast(broadcastIntent);

	} else {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

    }

    //
    // Broadcast an error.
    //

    private void broadcastError(String filename, String playlistId) {

	// EXTRA_STATUS comes from the field, so callers set the failure status before calling; the
	// filename and playlist id are added only when non-null.
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	sendBroadcast(broadcastIntent);

    }

}

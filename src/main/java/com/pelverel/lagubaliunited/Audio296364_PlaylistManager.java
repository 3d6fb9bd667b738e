/*
 * Runs playlist work on the IntentService worker thread and reports each outcome through broadcast
 * intents. LOAD reads a playlist file and checks its age, EXPAND builds a new playlist from the
 * static current playlist plus four string-array resources and can then save it, and SAVE writes
 * the current playlist to a file. Each step records a status in a volatile field and also commits
 * it to shared preferences, so the static helpers can query progress without holding the service
 * instance. CANCEL is handled in onStartCommand on the main thread: it raises flags that
 * onHandleIntent checks after loading or expanding.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296364_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each service instance; it is replaced after a successful
	 * LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
	 * status. On cancellation the status stays as the caller left it, and the caller reports it.
	 */
	private Playlist loadPlaylist(String fname, long ttl) {
		Playlist pls = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before loading, so age is measured from the request rather
				// than from the end of a slow read.
				long currentTime = System.currentTimeMillis();
				fileTask.load(this, fname);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// check if the file is still current (age < ttl)
					long age = currentTime - fileTask.timestamp;
					// A ttl of zero or less turns the check off, and a timestamp in the future
					// counts as stale. Example: ttl 86400000 and a file stamped 90000000 ms before
					// now give age > ttl, so the status is STALE and null is returned.
					if (ttl > 0 && (age < 0 || age > ttl)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pls = fileTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!fileTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pls;
	}

	/**
	 * Works from any context and returns UNKNOWN if no status was ever written; valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelverel.lagubaliunited.Audio296364.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty name, yields ERROR_SAVING and an error broadcast
	 * carrying the name.
	 */
	private void savePlaylist(Playlist playlist, String fname) {
		if (playlist == null || fname == null || "".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null)
			return;

		try {
			fileTask.save(this, fname);
			setStatus(PlaylistStatus.SAVED);
			// broadcast result, playlist saved
			Intent resultIntent = new Intent();
			resultIntent.setAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_SAVED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", fname);
			sendBroadcast(resultIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns the static readers in other components see
	 * the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		// save status to shared preferences
		SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.Audio296364.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must run before this is called.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		// broadcast status (error)
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null)
			resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(resultIntent);
	}

	/**
	 * These helpers read the persisted status, not the field, because callers have only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio296364_PlaylistManager() {
		super("Audio296364_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish; otherwise a loading or saving loader is
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
				fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist pl = null;
				final String fileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// If the caller gives no maximum age, it defaults to 86400000 ms (one day).
				final long ttl = intent.getLongExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					pl = loadPlaylist(fileName, ttl);
					// Cancellation is checked after the load returns, because a CANCEL may have
					// arrived on the main thread during the load.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast error...
						broadcastError(fileName, null);
						return;
					}
					if (pl != null) {
						if (pl != null) {
							// broadcast loaded...
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = pl;
							resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(resultIntent);
						}
					}
					else {
						// broadcast not-loaded...
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(resultIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast error...
					broadcastError(fileName, null);
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				String playlistId = null;
				// expand current playlist
				Playlist base = currentPlaylist;
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = base.id;
				// The resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four ids.
				int listResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// A null file name passes this check. With the flag set, savePlaylist then gets
				// null and reports ERROR_SAVING after EXPANDED.
				boolean saveAfterExpanded = (!"".equals(fileName) && intent.getBooleanExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast error...
					broadcastError(null, playlistId);
					return;
				}
				else if (base != null) {
					// get files
					Resources res = getResources();
					if (res != null) {
						// The expander starts with the base id and title and copies the base
						// metadata. The four arrays are passed in as parallel lists.
						expandTask = new Playlist.PlaylistExpander(base.id, base.title);
						if (expandTask != null) {
							String[] flist = res.getStringArray(listResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descResId);
							String[] trtypes = res.getStringArray(typesResId);
							expandTask.version = base.version;
							expandTask.description = base.description;
							expandTask.title = base.title;
							expandTask.trackType = base.trackType;
							pl = expandTask.expand(flist, titles, descrs, trtypes).build();
						}
					}
				}
				// A CANCEL on the main thread calls expandTask.cancel(), which can interrupt the
				// expansion while it is running.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast error...
					broadcastError(null, playlistId);
					return;
				}
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						// broadcast expanded...
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						resultIntent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						sendBroadcast(resultIntent);
					}

					if (saveAfterExpanded) {
						savePlaylist(pl, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error...
					broadcastError(null, playlistId);
				}
			}
			else if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING for missing
				// input.
				setStatus(PlaylistStatus.SAVING);
				// save current playlist
				String fileName = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents and handles them one at a time, so cancelling must happen here;
	 * a CANCEL handled in onHandleIntent would run only after the current work had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296364.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or expander still
				// active.
				stopSelf();
			}
		}
		// The super call still queues this intent, so CANCEL also reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

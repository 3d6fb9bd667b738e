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
 * IntentService that handles load, expand and save intents one at a time on a worker thread. Each
 * status change is written to shared preferences, so the static helpers can read it without a
 * service instance.
 */
public class Audio296363_PlaylistManager extends IntentService {

	/* Action constants */
	private static final String ACTION_BASE = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.action.";

	/**
	 * Instruct the playlist manager to load a playlist in the background.
	 * This should be called with com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME included as a string extra.
	 * It may also receive the com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS
	 * long extra. This determines the amount of time that has to have expired before the playlist
	 * considers its data "stale".
	 * May be broadcast with an intent with the action set to
	 * "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.ERROR" if there is a problem loading
	 * the playlist.
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND_CURRENT_PLAYLIST = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE_CURRENT_PLAYLIST = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/* Extras */
	public static final String EXTRA_FILENAME = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Used to indicate an error or a cancellation while loading, expanding or saving a playlist.
	 * It carries the "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS" extra and may also set
	 * the "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME" extra or the
	 * "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID" extra to hold the file or the
	 * ID of the playlist concerned.
	 * NOTE: This MAY be received while expanding if there was NO current playlist to expand; in that
	 * case no playlist ID is set.
	 */
	public static final String BROADCAST_ERROR = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast indicating that we're finished loading a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast indicating completion of saving playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast indicating that the current playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a cancel intent and never cleared, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	
	/**
	 * @return the current playlist if available, otherwise null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist l) {
		currentPlaylist = l;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expansion can be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);	
	}
	
	private static final String PREF_NAME = "com.pelverel.lagubaliunited.Audio296363.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio296363_PlaylistManager() {
		super("Audio296363_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Expanders are always cancelled, but a loader is left running while saving.
		if (status != PlaylistStatus.SAVING) {
			/* Don't cancel the loader if we're saving.  That needs to be completed. */
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so cancelling here reaches a loader or expander
		// that is already running. The cancel intent is still passed to super, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			/* Kill the service, since we've sent up the cancel signal. */
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio296363_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked after loading finishes, so a cancelled load leaves
					// currentPlaylist unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						/* If the user cancelled, or the loader or expander was cancelled, report the
						 * cancellation and keep the current playlist.
						 */  
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							/* Broadcast the result here. */
							Intent broadcast = new Intent();
							broadcast.setAction(Audio296363_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers that call getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio296363_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					final String playlist_id = pl.id;
					// A missing extra gives 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int files_resarray_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_resarray_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int description_resarray_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypes_resarray_id = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								final String[] files = res.getStringArray(files_resarray_id);
								final String[] titles = res.getStringArray(titles_resarray_id);
								final String[] descriptions = res.getStringArray(description_resarray_id);
								final String[] tracktypes = res.getStringArray(tracktypes_resarray_id);
								expander.title = pl.title;
								expander.trackType = pl.trackType;
								expander.description = pl.description;
								expander.version = pl.version;
								expanded = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							/* Broadcast the result here. */
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting; the optional save below writes this
							// expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						if (save_after_expanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					// There is no current playlist, so the error carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when it is FRESH, otherwise null. A maxage of 0 or less turns off
	 * the staleness check. A negative age, meaning a timestamp in the future, counts as stale. For
	 * example, with maxage 86400000 a file stamped 25 hours ago has age 90000000 and is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled reads leave the status unchanged; failed reads set ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					if (maxage > 0 && (age < 0 || age > maxage)) {
						/* A playlist older than maxage is reported as stale and not returned. */
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				/* We can't load, since the file doesn't exist. */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return result;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from a load. Because the status is SAVING, onDestroy leaves this
			// writer running.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio296363_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then committed synchronously so getStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		/* This should NEVER be null.  Just check to avoid a crash. */
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

}

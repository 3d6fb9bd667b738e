/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a stored playlist and
 * checks its age, an expand intent builds a new playlist from the current one plus string-array
 * resources, and a save intent writes the current playlist to a file. Each outcome goes out as a
 * broadcast with the default category. Each status change is also committed to private shared
 * preferences, so the static helpers getStatus, isLoading, isSaving and isExpanding can read it
 * from any component. The loaded or expanded playlist is kept in a static field shared across
 * service instances in the process. A cancel intent is caught in onStartCommand before it is
 * queued, and sets flags that the load and expand paths check after their work.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelverel.lagubaliunited.Playlist.PlaylistExpander;
import com.pelverel.lagubaliunited.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296355_PlaylistManager extends IntentService {
	/**
	 * Preference file and key under which setStatus stores the status name; getStatus reads it
	 * back with PlaylistStatus.valueOf.
	 */
	private static final String PREFS_NAME = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD_PLAYLIST = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back to callers; the error and not-loaded broadcasts carry the status
	 * name under EXTENDED_DATA_STATUS so a receiver can tell which step ended the work.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.pelverel.lagubaliunited.Audio296355.PlaylistManager.broadcast.ERROR";

	private static final String EXTENDED_DATA_FILENAME = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
	private static final String EXTENDED_DATA_STATUS = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
	private static final String EXTENDED_DATA_PLAYLIST_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTENDED_DATA_MAXAGE_MS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTENDED_DATA_FILES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTENDED_DATA_TITLES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTENDED_DATA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTENDED_DATA_TRACKTYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTENDED_DATA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age for a load when the intent has no max-age extra: 86400000 ms is 86400
	 * seconds, or 24 hours.
	 */
	private static final long MAX_AGE_MS = 86400000L;

	/**
	 * Set after a successful load or expand and read by the expand and save actions; static so
	 * every service instance in the process sees the same playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand; onHandleIntent checks it after a load finishes and
	 * before an expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audio296355_PlaylistManager() {
		super("Audio296355_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or stopped. Every
	 * case except cancelled also sets the status.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMs) {
		Playlist result = null;
		this.storage = new PlaylistLoader();
		if (this.storage != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began rather than when it ended.
				long now = System.currentTimeMillis();
				this.storage.load(this, file);
				if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
					// a stored playlist older than maxAgeMs (or dated in the future) is reported as stale
					long age = now - this.storage.timestamp;
					// Example: with maxAgeMs 86400000 and a stored timestamp 90000000 ms before
					// now, the age exceeds the limit, the status becomes STALE and null is
					// returned; a maxAgeMs of zero or less skips this check entirely.
					if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!this.storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns the last status committed by setStatus, or UNKNOWN when none has been stored yet;
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves a playlist under the given filename and broadcasts the result.
	 * 
	 * @param p should NOT be null
	 * @param filename may not be null or ""
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// The loader wrapping the playlist is kept in the field so a cancel intent can
				// reach it; onDestroy leaves it alone while the status is SAVING.
				this.storage = new PlaylistLoader(p);
				if (this.storage != null) {
					try {
						this.storage.save(this, filename);
						
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
						
						// Success returns here; a null playlist, a null or empty filename, or an
						// IOException all fall through to the shared error report below.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory status is set first because broadcastError reads it, so callers must call this
	 * before broadcasting; commit writes synchronously, so getStatus elsewhere sees the value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTENDED_DATA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (PlaylistStatus.EXPANDING == getStatus(cw));
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as both loading and saving, so while an expand runs isLoading and
		// isSaving both return true.
		return ((PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish: only a pending or running loader is marked
		// cancelled, while the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.storage != null) {
				if ((this.storage.isPending()) || (this.storage.isRunning())) {
					this.storage.cancelState = PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if ((this.expander.isPending()) || (this.expander.isRunning())) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTENDED_DATA_FILENAME);
				// A missing max-age extra falls back to 24 hours; a caller can pass zero or less
				// to skip the staleness check.
				final long maxAgeMs = intent.getLongExtra(EXTENDED_DATA_MAXAGE_MS, MAX_AGE_MS);
				if ((file != null) && ("".equals(file) == false)) {
					Playlist p = loadPlaylist(file, maxAgeMs);
					// Cancellation takes precedence over the result: a service-level cancel, a
					// cancelled loader or a cancelled expander each turn the outcome into
					// CANCELLED_LOADING, even if a playlist was read.
					boolean loadCancelled = false;
					if (this.cancelled == true) {
						loadCancelled = true;
					} else {
						if ((this.storage != null) && (this.storage.isCancelled() == true)) {
							loadCancelled = true;
						} else {
							if ((this.expander != null) && (this.expander.isCancelled() == true)) {
								loadCancelled = true;
							}
						}
					}
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes the shared current playlist before the
							// broadcast goes out, so a receiver can fetch it at once with
							// getCurrentPlaylist.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, file);
							sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carried here is the one loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so a receiver can tell why nothing was
							// loaded.
							broadcastIntent.putExtra(EXTENDED_DATA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, file);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String currentPlaylistId = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					// Each id extra defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so all four ids must
					// be supplied.
					int filesId = intent.getIntExtra(EXTENDED_DATA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTENDED_DATA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTENDED_DATA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTENDED_DATA_TRACKTYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
					// A save after expanding needs the boolean extra and a filename other than the
					// empty string; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTENDED_DATA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id); 
					} else {
						if (currentPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.expander != null) {
									String[] files = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypes = null;
									files = r.getStringArray(filesId);
									titles = r.getStringArray(titlesId);
									descriptions = r.getStringArray(descriptionsId);
									trackTypes = r.getStringArray(trackTypesId);
									
									// Header fields are copied from the current playlist onto the
									// expander before expand is given the four resource arrays and
									// the result is built.
									this.expander.version = currentPlaylist.version;
									this.expander.title = currentPlaylist.title;
									this.expander.description = currentPlaylist.description;
									this.expander.trackType = currentPlaylist.trackType;
									newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							} else {
								///we can't get the resources
							}
						} else {
							///there's no playlist to expand
						}
					}
					// This separates a cancel seen before expanding, which has already been
					// broadcast, from one that reached the expander while it ran.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if ((this.expander != null) && (this.expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId); 
					} else {
						// newPlaylist is also null when getResources returned null, so that case
						// is reported as ERROR_EXPANDING.
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId); 
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before its
								// broadcast; an optional save follows and sends its own SAVED or
								// ERROR broadcast.
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, newPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever shared playlist exists; savePlaylist reports ERROR_SAVING if it
				// is null or if the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, before the intent joins the worker queue, so
		// it can reach a load or expand that onHandleIntent is still running; the intent is still
		// passed to super.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.cancelState = PlaylistLoader.CancelState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

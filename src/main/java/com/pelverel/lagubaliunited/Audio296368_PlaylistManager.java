/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast whose extras carry the file name, playlist id or status.
 * The playlist in memory lives in a static field, so other components read it through the static
 * accessors without holding the service. Every status change is also committed to a private
 * SharedPreferences file, which lets the static isLoading, isExpanding and isSaving checks answer
 * from any ContextWrapper. A CANCEL intent is seen in onStartCommand on the main thread before
 * queued work runs; it flags the running loader or expander, and onHandleIntent checks those flags
 * after the work returns.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296368_PlaylistManager extends IntentService {

	// Current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// A reference to the playlist that is currently in memory
	private static Playlist currentPlaylist;
	// Reads and writes playlist files
	private volatile Playlist.PlaylistLoader loader;
	// Expands the current playlist from resource arrays
	private volatile Playlist.PlaylistExpander builder;
	// Set once a cancel action has been received
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.pelverel.lagubaliunited.Audio296368.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio296368_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audio296368_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio296368_PlaylistManager");
	}

	/**
	 * Broadcast an error status along with filename or playlist id that caused
	 * the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			broadcast
					.putExtra(
							"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcast
					.putExtra(
							"com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Uses commit rather than apply, so the value is on disk before the next step runs and the
	 * static getStatus readers see it at once; this blocks the worker thread, not the UI.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.pelverel.lagubaliunited.Audio296368.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns null when the header read is cancelled or fails, or when the file is stale, missing
	 * or unreadable. Only a cancelled read records no status of its own.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist valueLoaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load so that the file's read time does not count toward
				// its age.
				long nowBeforeLoad = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled read sets no status, so the status stays LOADING until
				// onHandleIntent turns it into CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {

					long age = nowBeforeLoad - loader.timestamp;
					// A maxAge of zero or less turns the age check off. With maxAge 86400000, a
					// file stamped two hours ago has age 7200000 and is read. A timestamp in the
					// future gives a negative age and counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						valueLoaded = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						valueLoaded = null;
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
		return valueLoaded;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the shared field lets onStartCommand flag it. onDestroy does
			// not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
									fileName);
					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An active load is flagged as cancelled, but a save is left to finish so that the file is
		// written completely.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions and reports the outcome
	 * through broadcasts. The cancel action is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent
						.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// The default is one day of millisecs
				long maxAge = intent
						.getLongExtra(
								"com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS",
								1 * 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist loaded = loadPlaylist(fileName, maxAge);
				// The cancel flags are checked after the load, so a cancel that arrives during the
				// load wins even when a playlist was read, and the current playlist is then left
				// as it was.
				if (cancelled == true || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (loaded != null) {
						if (loaded != null) {
							// Loaded playlist from file
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, unexpired
							// load.
							setCurrentPlaylist(loaded);
							broadcast
									.putExtra(
											"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
											fileName);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra(
										"com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS",
										status.name());
						broadcast
								.putExtra(
										"com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME",
										fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is in memory. If none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					boolean saveAfterExpanding = false;
					String playlistId = playlist.id;
					String fileName = null;

					// Each of the four array IDs defaults to 0 when the extra is missing. The
					// callers must supply all four for getStringArray to find them.
					int strFilesId = intent
							.getIntExtra(
									"com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0);
					int strTitlesId = intent
							.getIntExtra(
									"com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0);
					int strDescriptionsId = intent
							.getIntExtra(
									"com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int strTrackTypesId = intent
							.getIntExtra(
									"com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					fileName = intent
							.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");

					// An empty file name switches the save off. A missing (null) file name still
					// allows it, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(fileName) ? false : intent
							.getBooleanExtra(
									"com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (builder != null) {
								String[] filesArray = r
									.getStringArray(strFilesId);
								String[] titlesArray = r
									.getStringArray(strTitlesId);
								String[] descriptionsArray = r
									.getStringArray(strDescriptionsId);
								String[] trackTypesArray = r
									.getStringArray(strTrackTypesId);
								// The expander takes its metadata from the current playlist, and
								// expand(...).build() returns a new Playlist instead of changing
								// the old one.
								Playlist.PlaylistExpander expander = builder;
								expander.title = playlist.title;
								expander.trackType = playlist.trackType;
								expander.description = playlist.description;
								expander.version = playlist.version;
								playlist = expander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// This test depends on the cancelled branch above having set
					// CANCELLED_EXPANDING, so that the error is not broadcast twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the one in memory only after a
							// successful expansion, before any save.
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											"com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(broadcast);
						}
						// The EXPANDED broadcast is sent before the save. A failed save then sends
						// its own error broadcast and changes the status to ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
		// while earlier work is still running. It is still passed to super, which queues it for
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296368.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a pending or running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

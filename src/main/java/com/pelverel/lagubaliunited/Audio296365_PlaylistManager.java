/*
 * Runs playlist work on the IntentService worker thread, handling LOAD, EXPAND and SAVE action
 * intents one at a time in onHandleIntent, while a CANCEL action is acted on in onStartCommand.
 * Each step records progress through setStatus, which updates the status field and also persists
 * the status name in shared preferences, so the static is...Expanding checks can read it from any
 * context. A successful load or expand replaces the static currentPlaylist and is announced by
 * broadcast; failures go through broadcastError, which carries the current status. An expand can
 * chain into a save of the new playlist.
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

//Our playlist manager as a service (a background process)
public class Audio296365_PlaylistManager extends IntentService {
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is read by
	 * other code through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * read or flag them while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so later LOAD and EXPAND intents handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;

	//-------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//-------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	PlaylistStatus tempStatus;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
		    	tempStatus = PlaylistStatus.UNKNOWN;
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off, and a negative age (file
					// timestamp in the future) counts as stale. Example: maxAge 86400000 and a
					// file saved 25 hours ago gives an age of 90000000, which is over the limit,
					// so the status is STALE, nothing is read and null is returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				    	tempStatus = PlaylistStatus.FRESH;
						playlist = loader.read(this);
					}
					else
						tempStatus = PlaylistStatus.STALE;
					// Status is set here only when the load was neither cancelled nor failed; a
					// cancelled load leaves it at LOADING for onHandleIntent to report.
					setStatus(tempStatus);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	//-------------------------------------------------------------------------
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored
		// string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences name and key that setStatus writes, so this reads the status the
		// service last recorded.
		SharedPreferences prefs = context.getSharedPreferences("com.pelverel.lagubaliunited.Audio296365.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	//-------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context); 
		return (storedStatus == PlaylistStatus.EXPANDING);
	}
	
	//-------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context); 
		return (storedStatus == PlaylistStatus.LOADING || 
				storedStatus == PlaylistStatus.EXPANDING);
	}
	
	//-------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context); 
		return (storedStatus == PlaylistStatus.SAVING || 
				storedStatus == PlaylistStatus.EXPANDING);
	}
	
	//-------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	//-------------------------------------------------------------------------
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			
			if(loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(i);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//-------------------------------------------------------------------------
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.pelverel.lagubaliunited.Audio296365.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString("STATUS", newStatus.name());
	    		// commit writes synchronously, so the stored status is current before the caller
	    		// broadcasts or moves to the next step.
	    		prefsEditor.commit();
	    	}
		}
	}

	//-------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the status before calling this.
		i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(i);		
	}

	//-------------------------------------------------------------------------
	public Audio296365_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio296365_PlaylistManager");
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// The loader is flagged as cancelled only when the recorded status is not SAVING, so a
		// save begun by savePlaylist is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	//-------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist temp = null;
				String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if(filename != null){
					if (!"".equals(filename)) {
						temp = loadPlaylist(filename, maxAge);
						// Cancellation is checked first and wins over any playlist that was read.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if(temp != null){
							if (temp != null) {
								Intent i = new Intent();
								i.setAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new one; the status
								// stays FRESH from loadPlaylist.
								currentPlaylist = temp;
								i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(i);
							}
						}
						else{
							Intent i = new Intent();
							i.setAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(i);
						}
					}
					else {
						// An empty filename is reported as a load error, the same as a missing
						// one.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding works on the playlist already held in currentPlaylist, so a LOAD must
				// have succeeded first.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if(oldPlaylist != null){
					// The id is captured up front so every later error broadcast names the
					// playlist being expanded.
					String oldPlaylistId = oldPlaylist.id;
					Resources resources = null;
					
					int filesResourceId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResourceId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResourceId = intent.getIntExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
					
					// "".equals(null) is false, so a null filename still sets saveFile;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveFile = (!"".equals(filename) && intent.getBooleanExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A cancel received earlier stops the expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if(oldPlaylist != null && (resources = getResources()) != null)
					{
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descs = resources.getStringArray(descResourceId);
							String[] types = resources.getStringArray(typesResourceId);
	
							// Copies the metadata so the expanded playlist keeps the original
							// title, track type, description and version.
							expander.title = oldPlaylist.title;
							expander.trackType = oldPlaylist.trackType;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							// The four resource arrays are passed to expand together, and build
							// produces the replacement playlist.
							newPlaylist = expander.expand(files, titles, descs, types).build();
						}
					}
					// This status means the cancellation was already broadcast above, so no second
					// error is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if(newPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers of PLAYLIST_EXPANDED find the
							// expanded playlist.
							currentPlaylist = newPlaylist;
							i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.sendBroadcast(i);
						}
						if (saveFile) {
							// Saving happens after the EXPANDED broadcast, and the status then
							// moves on to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}	
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else{
					// No current playlist to expand, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			
			else if ("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist temp = null;
				temp = currentPlaylist;
				savePlaylist(temp, intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME"));
			}
			
			else if("com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.CANCEL".equals(action)) {
				//handled in onStartCommand()
			}
		}
	}
	
	//-------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so CANCEL flags the
		// running loader and expander at once instead of waiting behind queued intents; super
		// still queues the intent, and onHandleIntent ignores it.
		if(intent != null && "com.pelverel.lagubaliunited.Audio296365.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any loader or expander still
			// running.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

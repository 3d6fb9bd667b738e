/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll progress through the static read
 * helpers without binding to the service. The playlist lives in a static field: a load stores it,
 * an expand reads it and replaces it, and a save writes it out. Expand and save therefore need an
 * earlier successful load. Cancel requests are acted on in onStartCommand on the main thread,
 * because a queued intent would not run until the current one finished.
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

public class Audio296336_PlaylistManager extends IntentService {
	
	static final public String TAG_EXTRA_FILENAME = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds a saved playlist may age before a load treats it as stale; zero or a negative
	 * value turns the age check off in loadPlaylist.
	 */
	static final public String TAG_EXTRA_MAX_AGE_MILLISECS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each resource id names a string array read in handleActionExpand; an absent extra yields 0,
	 * and getStringArray(0) throws Resources.NotFoundException, so a caller must supply all four.
	 */
	static final public String TAG_EXTRA_FILES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
	static final public String TAG_EXTRA_TITLES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
	static final public String TAG_EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String TAG_EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Carries PlaylistStatus.name() of the status field at broadcast time.
	 */
	static final public String TAG_EXTRA_STATUS = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
	static final public String TAG_EXTRA_PLAYLIST_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	static final public String TAG_EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final public String ACTION_LOAD = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.LOAD";
	static final public String ACTION_EXPAND = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.EXPAND";
	static final public String ACTION_SAVE = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.SAVE";
	static final public String ACTION_CANCEL = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.action.CANCEL";
	
	static final public String ACTION_BROADCAST_PLAYLIST_LOADED = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final public String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final public String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final public String ACTION_BROADCAST_PLAYLIST_SAVED = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final public String ACTION_BROADCAST_ERROR = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Evaluated in int arithmetic before widening to long: 86,400,000 fits, but a larger
	 * multiplier could overflow first.
	 */
	static public final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * setStatus writes the status name under this preferences file and key, and readStatus reads
	 * it back.
	 */
	static public final String PREFS_NAME = "com.pelverel.lagubaliunited.Audio296336.PlaylistManager";
	static public final String PREFS_TAG_STATUS = "STATUS";
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker thread; volatile makes each new task visible across those threads.
	 */
	volatile private Playlist.PlaylistLoader loadTask;
	volatile private Playlist.PlaylistExpander expandTask;
	
	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty,
	 * and is still there for a later expand or save intent.
	 */
	static private Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist( Playlist loadedPlaylist ) { Audio296336_PlaylistManager.loadedPlaylist = loadedPlaylist; }
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a string
	 * that is not a constant name, but setStatus only ever stores name().
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( PREFS_TAG_STATUS ) ) {
			String status = prefs.getString( PREFS_TAG_STATUS, PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( status );
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio296336_PlaylistManager() {
		super( "Audio296336_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Dispatch ignores a null intent or an unknown action.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				handleActionLoad( intent );
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				handleActionExpand( intent );
			}
			else if( ACTION_SAVE.equals( action ) ) {
				handleActionSave( intent );
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				handleActionCancel();
			}
		}
	}
	
	/**
	 * Sets LOADING, reads the file, then broadcasts one of three results: cancelled, loaded, or
	 * not loaded. For example, a file older than maxAge leaves status STALE and playlist null, so
	 * NOT_LOADED goes out with STATUS "STALE".
	 */
	private void handleActionLoad( Intent intent ) {
		setStatus( PlaylistStatus.LOADING );
		
		String filename = intent.getStringExtra( TAG_EXTRA_FILENAME );
		Playlist playlist = null;
		
		long maxAge = intent.getLongExtra( TAG_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
		
		if( filename != null && !"".equals( filename ) ) {
			playlist = loadPlaylist( filename, maxAge );
			
			// Cancellation is checked only after the load returns. The flag or either task's
			// cancelled state gives CANCELLED_LOADING, and any playlist that was read is dropped.
			if( cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
			else {
				if( playlist != null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					
					// Stored before sendBroadcast so a receiver calling getLoadedPlaylist sees the
					// new playlist.
					setLoadedPlaylist( playlist );
					
					broadcastIntent.putExtra( TAG_EXTRA_FILENAME, filename );
					sendBroadcast( broadcastIntent );
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					
					broadcastIntent.putExtra( TAG_EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( TAG_EXTRA_FILENAME, filename );
					sendBroadcast( broadcastIntent );
				}
			}
		}
		else {
			// A null or empty filename never reaches loadPlaylist.
			setStatus( PlaylistStatus.ERROR_LOADING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * Builds a new playlist from the loaded base plus four parallel string arrays from resources.
	 */
	private void handleActionExpand( Intent intent ) {
		setStatus( PlaylistStatus.EXPANDING );
		
		Playlist base = getLoadedPlaylist();
		
		// With no earlier load, the error broadcast carries neither a filename nor an id.
		if( base == null ) {
			setStatus( PlaylistStatus.ERROR_EXPANDING );
			broadcastError( null, null );
		}
		else {
			String baseId = base.id;
			
			int filesResId = intent.getIntExtra( TAG_EXTRA_FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( TAG_EXTRA_TITLES_RES_ID, 0 );
			int descriptionsResId = intent.getIntExtra( TAG_EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int trackTypesResId = intent.getIntExtra( TAG_EXTRA_TRACK_TYPES_RES_ID, 0 );
			
			String filename = intent.getStringExtra( TAG_EXTRA_FILENAME );
			// An empty filename turns saving off. A null filename still honors the extra, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals( filename ) ? false
					: intent.getBooleanExtra( TAG_EXTRA_SAVE_AFTER_EXPANDING, false );
			
			Playlist playlist = null;
			
			// A cancel already received skips the expansion entirely.
			if( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, base.id );
				return;
			}
			else if( base != null ) {
				Resources res = getResources();
				if( res != null ) {
					expandTask = new Playlist.PlaylistExpander( base.id, base.title );
					if( expandTask != null ) {
						String[] filenames = res.getStringArray( filesResId );
						String[] titles = res.getStringArray( titlesResId );
						String[] descriptions = res.getStringArray( descriptionsResId );
						String[] trackTypes = res.getStringArray( trackTypesResId );
						// Copied from the base so the expanded playlist keeps its title,
						// description, version and track type.
						expandTask.title = base.title;
						expandTask.description = base.description;
						expandTask.version = base.version;
						expandTask.trackType = base.trackType;
						playlist = expandTask.expand( filenames, titles, descriptions, trackTypes ).build();
					}
				}
			}
			
			// A cancelled expander wins over any result it produced.
			if( expandTask != null && expandTask.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, baseId );
			}
			else if( playlist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, baseId );
			}
			else {
				setStatus( PlaylistStatus.EXPANDED );
				
				if( playlist != null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					
					// Replaces the static playlist with the expanded one before broadcasting, so a
					// later save writes the expanded version.
					setLoadedPlaylist( playlist );
					
					broadcastIntent.putExtra( TAG_EXTRA_PLAYLIST_ID, playlist.id );
					sendBroadcast( broadcastIntent );
				}
				
				// Saving in the same intent moves status from EXPANDED to SAVING and then to SAVED
				// or ERROR_SAVING.
				if( saveAfterExpanding ) {
					savePlaylist( playlist, filename );
				}
			}
		}
	}
	
	/**
	 * Saves whatever playlist is currently loaded; a null playlist or filename ends in
	 * ERROR_SAVING inside savePlaylist.
	 */
	private void handleActionSave( Intent intent ) {
		setStatus( PlaylistStatus.SAVING );
		
		String filename = intent.getStringExtra( TAG_EXTRA_FILENAME );
		Playlist playlist = getLoadedPlaylist();
		
		savePlaylist( playlist, filename );
	}
	
	private void handleActionCancel() {
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
	 * that is still running on the worker thread. Every intent is still passed to super and
	 * queued.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String action = intent.getAction();
			
			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				
				// cancel operation
				
				if( loadTask != null ) {
					loadTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if( expandTask != null ) {
					expandTask.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any task still marked as running.
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * A save in progress is not interrupted. A loader is cancelled only while it is loading or
	 * saving, and an expander while it is running or pending.
	 */
	@Override
	public void onDestroy() {
		// force exits on unfinished operations
		
		if( status != PlaylistStatus.SAVING ) {
			if( loadTask != null && (loadTask.isLoading() || loadTask.isSaving()) ) {
				loadTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		
		if( expandTask != null && (expandTask.isRunning() || expandTask.isPending()) ) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The time is taken before load, so age is measured from the request. Example: maxAge
	 * 86,400,000 with a timestamp 100,000,000 ms before now gives STALE and a null result. A
	 * timestamp in the future counts as stale too. A cancelled load returns null and leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeInMillis ) {
		Playlist result = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if( loadTask != null ) {
			try {
				long now = System.currentTimeMillis();
				loadTask.load( this, filename );
				
				if( !loadTask.isCancelled() ) {
					if( !loadTask.hasFailed() ) {
						long lastModified = loadTask.timestamp;
						long ageInMillis = now - lastModified;
						if( maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis) ) {
							setStatus( PlaylistStatus.STALE );
						}
						else {
							result = loadTask.read( this );
							setStatus( PlaylistStatus.FRESH );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}
	
	/**
	 * The save runs through a new loader stored in loadTask, so onStartCommand and onDestroy can
	 * reach it. SAVED is broadcast only after save returns without an IOException.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else {
			setStatus( PlaylistStatus.SAVING );
			
			loadTask = new Playlist.PlaylistLoader( playlist );
			if( loadTask != null ) {
				try {
					loadTask.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent intent = new Intent();
					intent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( TAG_EXTRA_FILENAME, filename );
					sendBroadcast( intent );
					
				} catch ( IOException e ) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component after this returns
	 * sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( PREFS_TAG_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the status first; filename and id are added only when
	 * they are non-null.
	 */
	private void broadcastError( String filename, String id ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( TAG_EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( TAG_EXTRA_FILENAME, filename );
		}
		if( id != null ) {
			intent.putExtra( TAG_EXTRA_PLAYLIST_ID, id );
		}
		sendBroadcast( intent );
	}
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread.
	 */
	volatile private boolean cancelled;
}

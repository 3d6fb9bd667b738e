/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. A loaded or expanded result goes into the static
 * currentPlaylist, which other code reads through getCurrentPlaylist. Progress is written both to
 * the volatile status field and to shared preferences, so the static status queries work from any
 * context. Cancellation arrives through onStartCommand on the main thread while the worker may
 * still be busy. It flags the service and the active loader or expander, then stops the service,
 * and onDestroy cancels again anything still running.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296330_PlaylistManager extends IntentService {				       
   /**
    * Replaced on each load and each save. onDestroy and the cancel path read it from the main
    * thread while the worker thread writes it, hence volatile.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a cancel intent. Once true, it stays true for the life of this service instance.
    */
   private volatile boolean cancelled;   
   /**
    * Holds the last value passed to setStatus. The not-loaded and error broadcasts copy its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  

   private static final String ACTION_PREFIX = "com.pelverel.lagubaliunited"
         + ".Audio296330.PlaylistManager.";
   
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";   

   /**
    * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
    * use these constants rather than rebuild the strings.
    */
   public static final String EXTRA_PREFIX = "com.pelverel.lagubaliunited"
         + ".PlaylistManager.extra.";   
   
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   
   public static final String EXTRA_SAVE_AFTER_EXPANDING = 
         EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   
   /**
    * A long extra in milliseconds, defaulting to one day. Any value of 0 or below disables the
    * staleness check in loadPlaylist.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = 
         EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public static final String EXTRA_STATUS = 
         EXTRA_PREFIX + "STATUS";
   
   public static final String BROADCAST_PREFIX = "com.pelverel.lagubaliunited"
         + ".Audio296330.PlaylistManager.broadcast.";
      
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   
   /**
    * Carried on the EXPANDED broadcast and on expansion error broadcasts.
    */
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";   
   
   private static final String MISC_PREFS = "com.pelverel.lagubaliunited" 
         + ".Audio296330.PlaylistManager";
   
   /**
    * The status is stored as the enum constant's name and read back with valueOf.
    */
   private static final String PREFS_VALUE_STATUS = "STATUS"; 
   
   // Currently loaded / expanded playlist
   private static Playlist currentPlaylist;

   public Audio296330_PlaylistManager() {
      super("Audio296330_PlaylistManager");
   }

   /**
    * Returns currently loaded / expanded Playlist object.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Returns current status.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // Returns UNKNOWN when nothing has been stored yet. A stored string that names no enum
      // constant makes valueOf throw IllegalArgumentException.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      // Status is read from the shared preferences
      SharedPreferences preferences = context.getSharedPreferences(MISC_PREFS, 0);
      if(preferences != null) {
         if(preferences.contains(PREFS_VALUE_STATUS)) {
            status = PlaylistStatus.valueOf(
                  preferences.getString(PREFS_VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      
      return status;
   }
   
   /**
    * Whether a playlist is loading or expanding
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as both loading and saving, so isLoading and isSaving can both be true at
      // once.
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   
   /**
    * Whether a playlist is saving or expanding
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   

   /**
    * Gets playlist expanding
    */
   static boolean isExpanding(ContextWrapper context) {
      return (getStatus(context)) == PlaylistStatus.EXPANDING;
   }

   /**
    * Sets currently loaded / expanded Playlist object.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      // Replaces the playlist that ACTION_SAVE writes and that ACTION_EXPAND builds on.
      currentPlaylist = playlist;
   }	  

   @Override
   public void onCreate() {
      super.onCreate();      
   }
   

   @Override
   public void onDestroy() {
      // A loader is cancelled only when the status isn't SAVING, which lets a save finish. An
      // expander that is still running or pending is cancelled in every case.
      if(status != PlaylistStatus.SAVING && playlistLoader != null 
            && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
         playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }
     super.onDestroy();
   }


   @Override
   protected void onHandleIntent(Intent intent) {
      Playlist playlist = null;
      String filename;
      
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Status moves to LOADING before the filename is checked, so a null or empty filename
            // goes LOADING and then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // If -1, there are no limits (i.e. keep playlist eternally).
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                  24 * 60 * 60 * 1000);

            if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxAgeMilliseconds);

               // Any cancel flag wins over the result. Even a playlist that loaded is discarded
               // and reported as CANCELLED_LOADING through the error broadcast.
               if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                     || (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  // A null result carries whatever status loadPlaylist left, for example STALE or
                  // NOT_FOUND. Receivers can tell these cases apart by EXTRA_STATUS.
                  if (playlist == null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedIntent.putExtra(EXTRA_STATUS, status.name());
                     loadedIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(loadedIntent);
                  }
                  else {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is published before the broadcast, so receivers calling
                        // getCurrentPlaylist see it. The status stays FRESH as set by
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                     }
                  }
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // existing playlist attributes (to expand upon)
            Playlist originalPlaylist = currentPlaylist;
            
            // Expansion builds on a playlist that is already loaded. Without one, it reports
            // ERROR_EXPANDING with neither a filename nor an id.
            if(originalPlaylist != null) {
                  String existingId = originalPlaylist.id;

                  // resource ids of the string arrays holding the source playlist
                  // to be expanded
                  int resourceIdForSourcePlaylistFiles = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                  
                  int resourceIdForSourcePlaylistTitles = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                  
                  int resourceIdForSourcePlaylistDescriptions = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                  
                  int resourceIdForSourcePlaylistTrackTypes = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                  // filename (title) of new playlist to be saved (if applicable)
                  filename = intent.getStringExtra(EXTRA_FILENAME);
                  
                  // saveResult is true only when the save flag is set and the filename isn't
                  // empty. A missing (null) filename still passes this test, and savePlaylist then
                  // reports ERROR_SAVING.
                  boolean saveResult = 
                        ("".equals(filename) || !intent.getBooleanExtra(
                              EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                  
                  // finally, the actual playlist to be sent back from the expansion
                  playlist = null;
                  
                  // cancelled before expanding
                  if (cancelled) {
                     // A cancel that arrived before expansion starts is reported here, keyed by
                     // the original playlist id.
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, originalPlaylist.id);
                  }
                  else {
                     if(originalPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                              String sourceFiles[] = null, sourceTitles[] = null, sourceDescriptions[] = null,
                                    sourceTrackTypes[] = null;

                              // A new expander is made for each intent and stored in the field, so
                              // a cancel intent or onDestroy can reach it while expand() runs.
                              playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.title);
                              
                              if(playlistExpander != null) {
                                 // All four resource extras must be valid string-array ids. They
                                 // default to 0 when absent, and getStringArray throws
                                 // Resources.NotFoundException for an id that doesn't exist.
                                 sourceFiles = resources.getStringArray(
                                       resourceIdForSourcePlaylistFiles);
                                 sourceTitles = resources.getStringArray(
                                       resourceIdForSourcePlaylistTitles);
                                 sourceDescriptions = resources.getStringArray(
                                       resourceIdForSourcePlaylistDescriptions);
                                 sourceTrackTypes = resources.getStringArray(
                                       resourceIdForSourcePlaylistTrackTypes);
                                 
                                 playlistExpander.title = originalPlaylist.title;
                                 playlistExpander.trackType = originalPlaylist.trackType;
                                 playlistExpander.description = originalPlaylist.description;
                                 playlistExpander.version = originalPlaylist.version;
                                 
                                 // expand() returns the expander, which is chained into build().
                                 // The built playlist becomes the result.
                                 playlist = playlistExpander.expand(sourceFiles, sourceTitles, 
                                       sourceDescriptions, sourceTrackTypes).build();
                              }
                        }
                     }
                  }

                  // expansion was cancelled meanwhile
                  if( cancelled || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                     // This skips a second error broadcast when the early cancel branch above has
                     // already sent one.
                     if(status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingId);
                     }
                  }
                  else {
                     // A null result, for example when resources were unavailable, reports
                     // ERROR_EXPANDING keyed by the original id.
                     if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingId);
                     }
                     else {
                        // Set status
                        setStatus(PlaylistStatus.EXPANDED);

                        if(playlist != null) {
                           Intent expandedIntent = new Intent();
                           expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // currentPlaylist is replaced before broadcasting, so the id in the
                           // broadcast matches getCurrentPlaylist.
                           currentPlaylist = playlist;
                           expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           sendBroadcast(expandedIntent);
                        }

                        if(saveResult) {
                              // Saving after expansion moves the status from EXPANDED to SAVING
                              // and then to SAVED or ERROR_SAVING, and sends its own broadcast.
                              savePlaylist(playlist, filename);
                        }
                     }
                  }
            }
            else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever currentPlaylist holds. If that is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
         }
      }
   }
   
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as each intent arrives, so a cancel reaches the loader or expander
      // while onHandleIntent is still working on an earlier intent. The intent is still passed to
      // super, so it is also queued and later does nothing in onHandleIntent.
      if (intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if(playlistLoader != null) {
            	playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if(playlistExpander != null) {
            	playlistExpander.cancel();
            }

            // stopSelf() ends the service, and onDestroy then repeats its own cancellation checks.
            stopSelf();
         }
      }
   
      return super.onStartCommand(intent, flags, startId);      
   } 


   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
      Playlist playlist = null;

      // Stored in the field before load() so a cancel can reach it mid-load.
      playlistLoader = new Playlist.PlaylistLoader();
      if(playlistLoader != null) {
         try {
            // now is taken before load(), and a timestamp later than now gives a negative age,
            // which counts as stale. For example, with a one-day limit of 86,400,000 ms, a file
            // written 25 hours earlier has an age of 90,000,000, so the status becomes STALE and
            // null is returned.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
               long ageMilliseconds = now - playlistLoader.timestamp;
               if(maxAgeMilliseconds > 0 && (ageMilliseconds < 0 
                     || ageMilliseconds > maxAgeMilliseconds)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = playlistLoader.read(this);
                  setStatus(PlaylistStatus.FRESH);
               }        
            }
            else if(playlistLoader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException ex) {
            // NOT_FOUND lets receivers tell a missing file apart from other IO failures.
            setStatus(PlaylistStatus.NOT_FOUND);
         }      
         catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   /**
    * Saves playlist to given filename if a Playlist object exists.
    * @param playlist
    * @param filename
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename skips the save and falls through to
      // ERROR_SAVING and an error broadcast.
      if(playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the loader means onDestroy sees SAVING and leaves this loader alone. A cancel
         // intent still sets its cancelState.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(playlistLoader == null) {
            return;
         }
         try {
            playlistLoader.save(this, filename);

            // Set status
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(savedIntent);
            // The return skips the error path below. An IOException instead falls through to
            // ERROR_SAVING.
            return;
         } 
         catch (IOException ex) {
            ex.printStackTrace();
         }               
      }  

      // Set status
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);	
   }
    
    /**
     * Set applicable status so that it can be queried later and/or broadcasted.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
       // commit() writes synchronously on the calling worker thread, so getStatus from another
       // component sees the new value once setStatus returns.
       this.status = status;

       // Also persist the status in the shared preferences
       SharedPreferences preferences = getSharedPreferences(MISC_PREFS, 0);
       if(preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
             editor.putString(PREFS_VALUE_STATUS, status.name());
             editor.commit();
          }
       }
    }        
     
     /**
      * Broadcasts an error status report.
      */
     private void broadcastError(String filename, String forId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the setStatus call just before, for example CANCELLED_LOADING or
        // ERROR_SAVING. Load and save failures pass a filename, expansion failures pass a playlist
        // id, and either may be absent.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
           errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(forId != null) {
           errorIntent.putExtra(EXTRA_PLAYLIST_ID, forId);
        }        
        sendBroadcast(errorIntent); 		
     }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Every step writes a
 * PlaylistStatus both to the instance field and to private SharedPreferences, so the static
 * helpers can read it from any ContextWrapper without a reference to the service. The static
 * currentPlaylist passes work between requests: a successful load or expand stores it, and expand
 * and save read it, so one of those, or setCurrentPlaylist, must come first. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader and expander that the worker
 * thread checks.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelverel.lagubaliunited.Playlist.PlaylistExpander;
import com.pelverel.lagubaliunited.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An {@link IntentService} subclass for handling asynchronous {@code Playlist}-related 
 * tasks in a background service thread.
 * <p>
 * Also tracks the current playlist and the status of playlist activity,
 * and provides static convenience methods related to playlists and their statuses.
 * 
 */
public class Audio296362_PlaylistManager extends IntentService {
    
    /**
     * Action strings select the branch in onHandleIntent; ACTION_CANCEL is also matched in
     * onStartCommand, where the cancel takes effect.
     */
    private static final String ACTION_LOAD     = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND   = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE     = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL   = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT; BROADCAST_ERROR covers every failure
     * and cancel and carries the status in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so senders and
     * receivers must use these constants rather than rebuilt strings.
     */
    private static final String EXTRA_FILENAME          = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS            = "com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID       = "com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID      = "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * When true and the filename is not empty, a successful expand is followed by a save to that
     * file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS in this private preferences file as the enum
     * constant's name.
     */
    private static final String PREFERENCES_NAME = "com.pelverel.lagubaliunited.Audio296362.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty, and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and not reset anywhere in this class, so loads or expands still
     * queued on this instance afterwards report as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audio296362_PlaylistManager() {
        super("Audio296362_PlaylistManager");
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it works from an Activity or
     * another component; returns UNKNOWN when nothing has been stored yet. The stored name must
     * match a PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    /**
     * @return true if the current status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean expanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        
        return expanding;
    }

    /**
     * @return true if the current status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    /**
     * @return true if the current status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }


    /**
     * setCurrentPlaylist lets a caller supply the base for a later expand or save without loading
     * a file.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Called once per queued intent, one at a time on the worker thread, so the branches never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist theCurrentPlaylist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default to 1 day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60 * 24 * 1000);
                
                // A null or empty filename skips loading and ends in ERROR_LOADING below.
                if (filename != null && !"".equals(filename)) {
                    theCurrentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Checked only after loadPlaylist returns, so a cancel that arrives mid-load
                    // discards even a loaded playlist and currentPlaylist keeps its old value.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // was cancelled or expanding has been cancelled before this one started running
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (theCurrentPlaylist != null) {
                        // broadcast intent to say that this playlist was loaded
                        if (theCurrentPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared playlist,
                            // and status stays FRESH as loadPlaylist set it; the broadcast carries
                            // just the filename, so receivers fetch the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = theCurrentPlaylist; // track the current playlist
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // error loading
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // For a null filename the error broadcast omits EXTRA_FILENAME, since
                    // broadcastError adds it only when non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Snapshot of the shared playlist so the whole expand works on one base even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                // Kept for the error broadcast below; with no base it is null, so that broadcast
                // carries neither a playlist id nor a filename.
                final String basePlaylistId = (basePlaylist != null ? basePlaylist.id : null);
                boolean saveAfterExpanding = false;
                boolean cancelledBeforeStart = false;
                
                if (basePlaylist != null) {
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, including the default
                    // 0 used when an extra is absent.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String   filename           = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // A null filename passes this test, so a save is then attempted and
                    // savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Only the flag is checked here; a cancel that reaches the expander after it
                    // is created is caught by isCancelled below.
                    if (cancelled) {
                        // expanding has been cancelled before this one started running
                        cancelledBeforeStart = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {                                                        
                            // Stored in the field before expanding so a cancel from the main
                            // thread can reach it through expander.cancel().
                            expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                final String[] filenames               = resources.getStringArray(filesResId);
                                final String[] titles                  = resources.getStringArray(titlesResId);
                                final String[] descriptions            = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes              = resources.getStringArray(trackTypesResId);
                                
                                // carry the base playlist's settings over to the expanded one
                                expander.title   = basePlaylist.title;
                                expander.trackType     = basePlaylist.trackType;
                                expander.description  = basePlaylist.description; 
                                expander.version = basePlaylist.version;
                                // expand returns before build is called, so the whole expansion
                                // runs on this worker thread and the request waits for it.
                                final Playlist tmpPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                newPlaylist = tmpPlaylist;
                            }
                        }
                    }
                    
                    // Order matters: the early cancel was already broadcast, and a cancel during
                    // expand must win over a non-null result, so that result is dropped and
                    // currentPlaylist keeps the base.
                    if (cancelledBeforeStart) {
                        // already reported as cancelled above
                    } else if (expander != null && expander.isCancelled()) {
                        // expanding has been cancelled while thread was running
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (newPlaylist != null) {
                        // broadcast intent to say that this playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // The broadcast carries the new playlist id rather than a filename; the
                        // save that may follow sends its own SAVED or error broadcast afterwards.
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist; // track the current playlist
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                } else {
                    // No base playlist, for example when no load has succeeded yet, so expanding
                    // fails at once.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent runs; a null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the file is fresh, otherwise null. The status is left as FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // A new loader per load replaces the field, so the cancels in onStartCommand and onDestroy
        // act on this load.
        fileLoader = new PlaylistLoader(); // no playlist to save - loading new one        
        if (fileLoader != null) {
            try {
                // Time is taken before load, so the age below is measured from when loading
                // started.
                long currentTimeMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);            
                // A cancelled loader sets no status here; onHandleIntent spots the cancel through
                // fileLoader.isCancelled() and reports CANCELLED_LOADING.
                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasFailed()) {   
                        // With the default max age of 86,400,000 ms, a file stamped two hours
                        // before loading gives 7,200,000, within range, so it is read and FRESH;
                        // one two days old gives 172,800,000 and is STALE with nothing returned. A
                        // timestamp later than the start time gives a negative age, which is
                        // STALE, while a max age of zero or less accepts any age.
                        final long fileCreateTimeMillisecsAgo = currentTimeMillisecs - fileLoader.timestamp;
                        if ((maxAgeMillisecs <= 0) || ((fileCreateTimeMillisecsAgo >= 0) && (fileCreateTimeMillisecsAgo <= maxAgeMillisecs))) {
                            loadedPlaylist = fileLoader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            // stale
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The stack trace goes to standard error; callers see only ERROR_LOADING and a
                // null result.
                e.printStackTrace();
                // loading error
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Shared by the save action and expand-with-save; on success sends SAVED with the filename,
     * otherwise ERROR_SAVING through the error broadcast, including for a null playlist or a null
     * or empty filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path arrives with status EXPANDED; onDestroy reads
            // SAVING to leave this write alone.
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write and replaces fileLoader, the object
            // that cancel requests and onDestroy act on.
            fileLoader = new PlaylistLoader(playlist);            
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
            
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field for this instance's broadcasts and persists the name with commit(), which
     * writes synchronously, so getStatus from another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Receivers tell error cases apart by EXTRA_STATUS, which is whatever setStatus stored just
     * before the call; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {        
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(i);
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the worker thread reaches it, which
     * is why a cancel here can interrupt work already in progress in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // stops the current load or expanding even if it isn't running yet,
                // and stops this service as well
                if (fileLoader != null) {
                    fileLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            
                // stopSelf ends the service and leads to onDestroy; the cancel intent is still
                // passed to super below, and onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so a write in progress can finish;
        // otherwise a loader still loading or saving is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                // stop existing loads if not in the process of saving
                fileLoader.cancelState = PlaylistLoader.CancelState.CANCELLED;
            }
        }
                    
        // The expander is cancelled whether it is already running or still pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // cancel the current expanding if it is still running
            expander.cancel();
        }
        
        super.onDestroy();
    }
}

/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from string-array resources and may save it, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static readStatus and is-helpers can query progress
 * from any context. Each outcome is announced by a broadcast carrying filename, status or playlist
 * id extras. The static currentPlaylist carries state between actions: LOAD and EXPAND replace it
 * on success, while EXPAND and SAVE read it, so they need an earlier successful LOAD or a
 * setCurrentPlaylist call. A CANCEL intent is caught in onStartCommand on the main thread, flags
 * the running loader or expander, and stops the service.
 */
package com.pelverel.lagubaliunited;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296369_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; onDestroy and broadcastError read it from
     * outside the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save so that onStartCommand and onDestroy can flag whichever
     * loader is current.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Process-wide and shared by all actions; EXPAND copies it into a local first so that the
     * whole expansion works from one snapshot.
     */
    private static Playlist currentPlaylist = null;

    public Audio296369_PlaylistManager() {
        super("Audio296369_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio296369_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is young enough; otherwise it returns null
     * and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), which the LOAD branch
     * passes on in its broadcast.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                long current_timestamp_millisecs = System.currentTimeMillis();
                store.load(this, filename);
                // If the loader was cancelled, the status is left as it was set by the caller; if it
                // failed without throwing, the status is ERROR_LOADING. Either way null is returned.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // current time stamp in millisecs minus time stamp in millisecs
                    long age_millisecs = current_timestamp_millisecs -
                            store.timestamp;
                    // A max age of zero or less turns the age check off. Example with the default
                    // of 86400000 ms: a timestamp 90000000 ms old gives an age above the limit and
                    // STALE. A timestamp in the future gives a negative age and is also treated as
                    // stale.
                    if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A stale file is never read, so a STALE result always comes back with a
                        // null playlist.
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; in
                // the other order this branch would never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an ERROR broadcast. The
     * early return is what stops the error path at the end from also running after a success.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename
    ) {
        // A null playlist, a null filename and an empty filename all skip straight to the
        // ERROR_SAVING path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Inform receiver
                    Intent intent = new Intent();
                    intent.setAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input and when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted, so other components see progress without binding to the
     * service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelverel.lagubaliunited.Audio296369.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored value is current before the matching
                // broadcast goes out.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelverel.lagubaliunited.Audio296369.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // setStatus stores name(), and valueOf maps that name back to the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The broadcast carries whatever status was set just before, so callers must call setStatus
     * before this.
     */
    private void broadcastError(String filename, String id) {
        // Inform receiver
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            intent.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Only checks the stored status, so it reflects the last recorded step rather than whether a
     * worker is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If saving the store cannot be cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            // A save in progress is left to finish; only a running or pending load is flagged as
            // cancelled.
            store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread, so actions
     * never overlap with each other, although CANCEL in onStartCommand can interrupt the one that
     * is running.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
                // The default max age is 86400000 ms, which is 24 hours.
                long max_age_millisecs = intent.getLongExtra(
                        "com.pelverel.lagubaliunited.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );
                // If filename is valid
                if (filename != null && !"".equals(filename)) {
                    // The store field now points at the loader created for this file, which the
                    // cancel check below inspects.
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // If cancel requested
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over any result, so a playlist that did load
                        // is discarded without replacing currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // If not cancelled
                    else if (playlist != null) {
                        // Inform receiver
                        if (playlist != null) {
                            // Success
                            Intent i = new Intent();
                            i.setAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Failure
                        Intent i = new Intent();
                        // Covers stale, missing and unreadable files; the STATUS extra tells these
                        // cases apart.
                        i.setAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand a playlist
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                // Uses the shared playlist through a local reference, so a concurrent
                // setCurrentPlaylist does not change it midway.
                Playlist playlistCopy = currentPlaylist;
                if (playlistCopy != null) {
                    String id = playlistCopy.id;
                    int files_res_id = intent.getIntExtra(
                            "com.pelverel.lagubaliunited.PlaylistManager.extra.FILES_RES_ID", 0
                    );
                    int titles_res_id = intent.getIntExtra(
                            "com.pelverel.lagubaliunited.PlaylistManager.extra.TITLES_RES_ID", 0
                    );
                    int descriptions_res_id = intent.getIntExtra(
                            "com.pelverel.lagubaliunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    int track_types_res_id = intent.getIntExtra(
                            "com.pelverel.lagubaliunited.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    String filename = intent.getStringExtra(
                            "com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME"
                    );
                    // A null filename also passes this check, so saving can be requested with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.pelverel.lagubaliunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        );
                    }

                    // The flag is captured once, so the report below matches the decision made
                    // here even if CANCEL arrives later.
                    boolean cancelledBeforeExpanding = cancelled;
                    // If cancel has been set to true
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                    }
                    // If cancel has not been set to true
                    else if (playlistCopy != null) {
                        // Each resource id defaults to 0 when its extra is missing.
                        Resources resources = getResources();
                        // If resources are available
                        if (resources != null) {
                            // If the expander was successfully created
                            expander = new Playlist.PlaylistExpander(
                                    playlistCopy.id,
                                    playlistCopy.title
                            );
                            if (expander != null) {
                                // Retrieve files and associated information
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id
                                );
                                String[] tracks = resources.getStringArray(track_types_res_id);
                                // Copy fields to expander
                                expander.title = playlistCopy.title;
                                expander.trackType = playlistCopy.trackType;
                                expander.description = playlistCopy.description;
                                expander.version = playlistCopy.version;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.
                                        expand(
                                                files, titles, descriptions, tracks
                                        ).
                                        build();
                            }
                        }
                    }

                    // If cancel has been set to true
                    if (cancelledBeforeExpanding) {
                        // Already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        // A cancel that reaches the expander during expand is reported here, and
                        // any partial result is neither published nor saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    // If cancel has not been set to true
                    else if (playlist != null) {
                        // The order is status first, then currentPlaylist and the
                        // PLAYLIST_EXPANDED broadcast, then the optional save; the save sets
                        // SAVING and then SAVED or ERROR_SAVING, so the final stored status can
                        // differ from EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Inform receiver
                            Intent i = new Intent();
                            i.setAction("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            i.putExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // Save playlist to the given file
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        // Reached when resources were unavailable or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set here as well, because savePlaylist sets SAVING only after its
                // input checks pass.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pelverel.lagubaliunited.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can act on the work that
        // is running instead of waiting behind it.
        if (
            intent != null &&
            "com.pelverel.lagubaliunited.Audio296369.PlaylistManager.action.CANCEL".equals(intent.getAction())
        ) {
            // Both the loader and the expander are flagged, because the running action could be
            // either of them.
            cancelled = true;
            // If loading the store can be cancelled
            if (store != null) {
                store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, so it reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs an Android service that keeps a map of audio URLs to cache entries and answers CacheHolder
 * queries against it. It drives three helper services through intents: FileDownloader fetches
 * files, AudioCacheSaver writes the map to a named file, and AudioCacheLoader reads one back. Each
 * helper reports by broadcast to a receiver registered in onCreate, which updates the map and
 * re-broadcasts an AudioCache.broadcast event for the app. loadedFile, pendingFile and the saving
 * and loading fields order a cache-file switch: save the current file first, then load the pending
 * one. onDestroy saves once more and drops the map.
 */
package com.pelverel.lagubaliunited;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHolder {
    /**
     * Extra key under which the map travels in both directions: saveCache puts it into the saver
     * intent, and the loader receiver reads the map back from it.
     */
    private static final String KEY_CACHE = "com.pelverel.lagubaliunited.extra.AUDIO_CACHE";

    /**
     * Null until onCreate registers it; onDestroy unregisters it and resets it to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The map that every CacheHolder call is forwarded to. The constructor fills it, a LOADED
     * broadcast replaces it, and onDestroy sets it to null, after which the forwarding methods
     * return their defaults.
     */
    private CacheHolder cache;

    /**
     * Name of the cache file the current map came from. It stays empty until the first LOADED
     * broadcast, and while it is empty setCacheFile loads directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File to load once the save in flight finishes. setCacheFile sets it; it is cleared when its
     * load starts or when the loaded file is asked for again.
     */
    private String pendingFile = "";

    /**
     * Starts AudioCacheSaver with the whole map and the target name, and marks the save as in
     * flight. A repeat call for the file already being saved is dropped, so two quick requests for
     * a.dat start only one saver. An empty name or a null map also does nothing.
     */
    private void saveCache(String from) {
        if (from == null || from.length() <= 0 || cache == null || from.equals(savingFile)) return;
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The cast holds because cache is only ever assigned an AudioCacheMap: in the constructor,
        // in onCreate and in the LOADED handler.
        saverIntent.putExtra(KEY_CACHE, (AudioCacheMap) cache);
        saverIntent.putExtra("com.pelverel.lagubaliunited.extra.FILENAME", from);
        // saving and savingFile stay set until the saver receiver sees SAVED, CANCELLED or ERROR
        // for this same name.
        saving = true;
        savingFile = from;
        startService(saverIntent);
    }

    /**
     * Optional outside observer, which may be null. Both status listeners set on the map broadcast
     * first and then forward to it.
     */
    private CacheHolder.StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered to it. Older versions take the two-argument form, where that flag does not
     * exist.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Keeps the observer in this service rather than on the map, so it survives the map being
     * replaced by a LOADED broadcast.
     */
    @Override
    public final void setListener(final CacheHolder.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each CacheHolder method from here on forwards to the current map. When cache is null, as it
     * is after onDestroy, they fall back to false, NONE, an empty string or CacheItem.empty(), and
     * the setters do nothing.
     */
    @Override
    public final boolean hasItem(String fromPath) {
        return cache != null && cache.hasItem(fromPath);
    }

    @Override
    public final boolean isDownloaded(String fromPath) {
        return cache != null && cache.isDownloaded(fromPath);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromPath) {
        return (cache != null) ? cache.getStatus(fromPath) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setStatus(String fromPath, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fromPath, status);
    }

    @Override
    public final void setAvailable(String fromPath, boolean bool) {
        if (cache != null) cache.setAvailable(fromPath, bool);
    }

    @Override
    public final void setTempPath(String fromPath, String tempPath) {
        if (cache != null) cache.setTempPath(fromPath, tempPath);
    }

    @Override
    public final void setPosition(String fromPath, int position) {
        if (cache != null) cache.setPosition(fromPath, position);
    }

    @Override
    public final void setStatusAt(String fromPath, int position, CacheItem.CacheState status) {
        if (cache != null) cache.setStatusAt(fromPath, position, status);
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final String getPath(String fromPath) {
        return (cache != null) ? cache.getPath(fromPath) : "";
    }

    @Override
    public final String getTempPath(String fromPath) {
        return (cache != null) ? cache.getTempPath(fromPath) : "";
    }

    @Override
    public final String createPath(String fromPath) {
        return (cache != null) ? cache.createPath(fromPath) : "";
    }

    @Override
    public final CacheItem getItem(String fromPath) {
        return (cache != null) ? cache.getItem(fromPath) : CacheItem.empty();
    }

    /**
     * Returns false when there is no map, the URL is empty or the connectivity check fails.
     * Returns true when the file is already cached on disk or the download service was started.
     * With overwrite false and a downloaded entry whose file still exists, no download happens:
     * the entry goes to READY, and ALREADY_IN_CACHE carries the path and the autoplay flag.
     */
    public final boolean startDownload(
        final String url,
        final boolean overwrite,
        final boolean play
    ) {
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // Do not download if already downloaded
        if (!overwrite && cache.isDownloaded(url)) {
            final String path = cache.getPath(url);
            final File file = new File(path);
            // If the entry says downloaded but the file is gone, control falls through and the
            // file is fetched again.
            if (file.exists()) {
                cache.setStatus(url, CacheItem.CacheState.READY);

                final Intent intent = new Intent();
                intent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", url);
                intent.putExtra("com.pelverel.lagubaliunited.extra.TO_PATH", path);
                intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", play);
                sendBroadcast(intent);
                return true;
            }
        }

        // This check comes only after the cache hit, so a cached file can still be served while
        // offline.
        if (!ConnectivityUtils.isAvailable()) {
            return false;
        }

        // QUEUED marks the entry from now until FileDownloader broadcasts DOWNLOADING;
        // cancelDownload ignores entries in this state.
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        // Ensure cache directory is created
        final File cacheDir = new File(cache.getCachePath());
        // The result is ignored; mkdirs returns false when the directory already exists as well as
        // on failure.
        cacheDir.mkdirs();
        final String savePath;
        // createPath builds a target path for the URL, and it is stored as the entry's temp path.
        // The downloader is then given getPath(url) as TO_PATH.
        savePath = cache.createPath(url);
        cache.setTempPath(url, savePath);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", url);
        intent.putExtra("com.pelverel.lagubaliunited.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.pelverel.lagubaliunited.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", play);
        intent.putExtra("com.pelverel.lagubaliunited.extra.OVERWRITE", overwrite);
        final ArrayList<String> mimes = new ArrayList<String>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.pelverel.lagubaliunited.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(intent);
        return true;
    }

    /**
     * Sends the generic ERROR event with an empty FILE extra. It is used when the downloader gave
     * no message, or when the saver or loader reported an error.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagubaliunited.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called from the map's status listener. The state travels as its enum name, so receivers must
     * compare it against CacheState names.
     */
    final void broadcastStatus(String url, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagubaliunited.extra.STATUS", status.name());
        intent.putExtra("com.pelverel.lagubaliunited.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Maps FileDownloader broadcasts onto the map and re-broadcasts them under AudioCache actions.
     * A broadcast with an empty URL, or for a URL the map has no item for, is dropped. cache is
     * dereferenced without a check; it is non-null while the receiver is registered, because
     * onCreate sets it before registering and onDestroy unregisters before nulling it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !cache.hasItem(fromUrl)) {
                    return;
                }
                final String toPath;
                toPath = intent.getStringExtra("com.pelverel.lagubaliunited.extra.TO_PATH");

                // DOWNLOADING replaces QUEUED, and TO_PATH is passed through unchanged.
                cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);

                final Intent outIntent = new Intent();
                outIntent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADING");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", fromUrl);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.TO_PATH", toPath);
                sendBroadcast(outIntent);
            }
            // This is a separate if rather than an else-if, but one action string matches only one
            // branch, so at most one branch runs.
            if ("com.pelverel.lagubaliunited.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !cache.hasItem(fromUrl)) {
                    return;
                }
                final String toPath;
                toPath = intent.getStringExtra("com.pelverel.lagubaliunited.extra.TO_PATH");

                // Available and DOWNLOADED are both set before the save, so the saved map already
                // records the finished file.
                cache.setAvailable(fromUrl, true);
                cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                // Kept at once: a process ended without onDestroy must not forget the file.
                saveCache(loadedFile);
                // Read from the downloader's broadcast, defaulting to false, and forwarded
                // unchanged.
                final boolean autoplay = intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);

                final Intent outIntent = new Intent();
                outIntent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DOWNLOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", fromUrl);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.TO_PATH", toPath);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", autoplay);
                sendBroadcast(outIntent);
            } else if ("com.pelverel.lagubaliunited.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !cache.hasItem(fromUrl)) {
                    return;
                }
                // Only the status changes; no AudioCache event is sent for a cancelled download.
                cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
            } else if ("com.pelverel.lagubaliunited.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI");
                if (url == null || url.length() <= 0 || !cache.hasItem(url)) {
                    return;
                }
                cache.setStatus(url, CacheItem.CacheState.ERROR);
                // When a message is present, the message itself goes out in the FILE extra.
                // Without one, broadcastError sends an empty FILE.
                final String error = intent.getStringExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    final Intent outIntent = new Intent();
                    outIntent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ERROR");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.pelverel.lagubaliunited.extra.FILE", error);
                    sendBroadcast(outIntent);
                } else broadcastError();
            }
        }
    }

    /**
     * Registered in onCreate. Its handlers clear saving and savingFile and then start any pending
     * load.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name passed to the saver in flight, or empty. Replies naming any other file are ignored.
     */
    private String savingFile;

    /**
     * Handles the three saver outcomes the same way apart from the event sent: SAVED re-broadcasts
     * SAVED, CANCELLED sends CANCELLED, and ERROR sends the generic ERROR. Each one clears the
     * in-flight save and then loads pendingFile if one is waiting, so a switch goes ahead even
     * when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;
                final Intent outIntent = new Intent();
                outIntent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.SAVED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.FILENAME", file);
                sendBroadcast(outIntent);

                saving = false;
                savingFile = "";
                // Example: with loadedFile a.dat, setCacheFile(b.dat) set pendingFile to b.dat and
                // saved a.dat. When SAVED for a.dat lands here, savingFile is cleared and
                // loadCache(b.dat) starts the loader.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;
                broadcastCancelled(file);

                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;
                broadcastError();

                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name passed to the loader in flight, or empty. loadCache drops a second request for it, and
     * replies naming any other file are ignored.
     */
    private String loadingFile;

    /**
     * On LOADED, the parcelled map becomes the cache and its file becomes loadedFile. CANCELLED
     * and ERROR keep the previous map and loadedFile and only clear the in-flight load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) {
                    return;
                }

                loadedFile = file;
                // The old map is discarded here without being saved; when switching from one file
                // to another, setCacheFile has already saved it.
                cache = (AudioCacheMap) intent.getParcelableExtra(KEY_CACHE);
                // Clears a request for this same file that arrived while it was loading.
                if (file.equals(pendingFile)) pendingFile = "";

                // The new map needs its own listener. Without it, status changes after a load
                // would no longer be broadcast or reach the outside listener.
                cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String url, CacheItem.CacheState status) {
                        broadcastStatus(url, status);
                        if (listener != null) {
                            listener.onStatusChanged(url, status);
                        }
                    }
                });

                final Intent outIntent = new Intent();
                outIntent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.LOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.pelverel.lagubaliunited.extra.FILENAME", file);
                sendBroadcast(outIntent);

                loading = false;
                loadingFile = "";
            } else if ("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) return;
                broadcastCancelled(file);

                loading = false;
                loadingFile = "";
            } else if ("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) return;
                broadcastError();

                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file and records that load as in flight. It needs a
     * non-null map even though the result will replace it, so nothing loads after onDestroy. An
     * empty name, or the file already loading, is ignored.
     */
    final void loadCache(final String from) {
        if (from == null || from.length() <= 0 || cache == null || from.equals(loadingFile)) return;
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.pelverel.lagubaliunited.extra.FILENAME", from);
        loading = true;
        loadingFile = from;
        startService(loaderIntent);
        // Runs after loadingFile is set, so a pending request for this same file is consumed by
        // this load.
        if (from.equals(pendingFile)) pendingFile = "";
    }

    /**
     * Loads directly when nothing is loaded yet. Otherwise, a different name is parked in
     * pendingFile and the current file is saved, and the saver receiver then loads it. Asking for
     * the loaded file again cancels any parked switch. An empty name is ignored, and file must be
     * non-null.
     */
    public final void setCacheFile(final String file) {
        if (file.length() <= 0) return;
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(file);
            return;
        }
        if (!file.equals(loadedFile)) {
            // save current cache before switch to a new one.
            pendingFile = file;
            // If a save of loadedFile is already in flight, saveCache ignores this call, and the
            // parked file is loaded when that earlier save reports back.
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    /**
     * The map exists from construction, so CacheHolder calls work before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * Only an entry in DOWNLOADING sends CANCEL to FileDownloader; QUEUED and every other state
     * return with no change. This method never changes the status itself; only a later CANCELLED
     * broadcast, handled in FileDownloaderReceiver, does.
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) return;
        CacheItem.CacheState status = cache.getStatus(url);
        if (status == CacheItem.CacheState.QUEUED) {
            return;
        }
        if (status == CacheItem.CacheState.DOWNLOADING) {
            // The four-argument constructor sets the action and targets FileDownloader explicitly,
            // with no data URI.
            final Intent intent = new Intent("com.pelverel.lagubaliunited.FileDownloader.action.CANCEL", null,
                getApplicationContext(),
                FileDownloader.class
            );
            intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", url);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the URL is empty, the connectivity check fails or the
     * entry is not downloaded. An empty stored path returns true with nothing changed, and a
     * missing file just marks the entry unavailable and READY. Otherwise deletion runs in
     * CacheDeleteTask, and true means only that the task was started.
     */
    public final boolean deleteItem(String url) {
        if (cache == null || url == null || url.length() <= 0 || !ConnectivityUtils.isAvailable()) {
            return false;
        }
        if (!cache.isDownloaded(url)) return false;
        final String path = cache.getPath(url);
        if (path == null || path.length() <= 0) return true;
        File f = new File(path);
        if (!f.exists()) {
            cache.setAvailable(url, false);
            cache.setStatus(url, CacheItem.CacheState.READY);
            return true;
        }

        new CacheDeleteTask(new CacheDeleteTask.DeleteListener() {
            @Override
            public void onComplete(boolean success) {
                // The task may finish after onDestroy has set cache to null; in that case the
                // result is dropped.
                if (cache == null) return;
                if (success) {
                    cache.setAvailable(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    // Saved so that the removal is kept, matching the save after a download.
                    saveCache(loadedFile);
                    final Intent intent = new Intent();
                    intent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelverel.lagubaliunited.extra.FROM_URI", url);
                    intent.putExtra("com.pelverel.lagubaliunited.extra.TO_PATH", path);
                    sendBroadcast(intent);
                } else {
                    // On failure the entry is left as it was. Unlike broadcastError, this ERROR
                    // event carries the message under ERROR_MESSAGE and the URL under FILE.
                    final String errorMessage = getString(R.string.unable_to_delete_file, path);
                    final Intent intent = new Intent();
                    intent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelverel.lagubaliunited.extra.ERROR_MESSAGE", errorMessage);
                    intent.putExtra("com.pelverel.lagubaliunited.extra.FILE", url);
                    sendBroadcast(intent);
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * Uses FILENAME, so it reports a cache file name from the saver or loader, not a download URL.
     */
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.pelverel.lagubaliunited.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagubaliunited.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Keeps the map made in the constructor unless it is null or the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // This listener turns the map's status callbacks into STATUS_CHANGE broadcasts and calls
        // to the outside listener.
        cache.setListener(new CacheHolder.StatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.CacheState status) {
                broadcastStatus(url, status);
                if (listener != null) listener.onStatusChanged(url, status);
            }
        });

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.pelverel.lagubaliunited.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelverel.lagubaliunited.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelverel.lagubaliunited.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelverel.lagubaliunited.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelverel.lagubaliunited.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The in-flight flags are reset only when the receiver is first registered, so
                // save tracking starts from a clean state.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelverel.lagubaliunited.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The in-flight fields were just cleared, so this save of loadedFile goes ahead even if
        // one for the same file was still running. Its reply will not be handled, because the
        // saver receiver is already gone.
        saveCache(loadedFile);

        // Detaching the listener and dropping the map makes every later CacheHolder call return
        // its default.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    /**
     * Maps each action onto the methods above; START and SET_ITEM do nothing beyond creating the
     * service. SAVE_CACHE and LOAD_CACHE use com.pelverel.lagubaliunited_cache.dat when no file
     * name is given. Both intent and its action must be non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pelverel.lagubaliunited.AudioCache.action.START")) {
            // no action needed
        } else if (action.equals("com.pelverel.lagubaliunited.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
            if (file == null || file.length() == 0) file = "com.pelverel.lagubaliunited_cache.dat";
            saveCache(file);
        } else if (action.equals("com.pelverel.lagubaliunited.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FILENAME");
            if (file == null || file.length() == 0) file = "com.pelverel.lagubaliunited_cache.dat";
            loadCache(file);
        } else if (action.equals("com.pelverel.lagubaliunited.AudioCache.action.SET_ITEM")) {
            // no action needed
        } else if (action.equals("com.pelverel.lagubaliunited.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelverel.lagubaliunited.extra.AUTOPLAY", false);
            startDownload(url, overwrite, autoplay);
        } else if (action.equals("com.pelverel.lagubaliunited.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.pelverel.lagubaliunited.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY means that if the process is killed, Android does not recreate the
        // service unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}

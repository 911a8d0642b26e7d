/*
 * Keeps a map from audio URLs to cached files, starts downloads for them and tracks each download
 * and cache file operation through local broadcasts. Requests arrive through the binder as method
 * calls or as start-command actions. Downloads go to FileDownloader, and maps are written and read
 * by AudioCacheSaver and AudioCacheLoader; their results come back to the inner receivers that
 * onCreate registers. Maps are kept by filename in a static registry, and the active one is named
 * by currentKey. Each status change is re-broadcast and stamped in lastChangeTime, which
 * hasChanged compares with lastSaveTime to decide whether a save is due. A foreground notification
 * stays up while activeDownloads is above zero; when the count falls back to zero, a pending save
 * is started and the foreground state ends.
 */
package com.evneria.AlfarizkiDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Capacity passed to each AudioCacheMap this service builds: the field initializer,
     * switchToCache and both onCreate branches.
     */
    static int defaultCapacity() {
        return 1024;
    }
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads being tracked. It is raised once per foreground notification shown by
     * download, and once when a DOWNLOADING broadcast reports a uri not yet queued. It is lowered
     * on each owned finish, cancel or error. It is clamped at zero, the point where a pending save
     * starts and the foreground state ends.
     */
    private int activeDownloads;
    private AudioCacheCallback.StatusListener externalListener;
    /**
     * Registry key and save filename of the active cache. The empty string means nothing has been
     * selected yet, which selectCache treats as switching without saving first.
     */
    private String currentKey = "";
    /**
     * Filename of the save in progress, or empty. startSaver ignores a second request for the same
     * name, and saver broadcasts naming anything else are dropped.
     */
    private String savingFilename;
    /**
     * Filename of the load last started by startLoader, or empty. Loader cancellations and
     * non-merge errors are reported only when they name it.
     */
    private String loadingFilename;
    /**
     * Key whose load waits for the current save. Any saver outcome that matches savingFilename
     * starts it and clears it, and loading that key by other means also clears it.
     */
    private String pendingKey = "";
    /**
     * Wall-clock milliseconds of the last status change or merge; hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks make a repeated registration a no-op.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to each map so that deletions the map performs itself are reported as DELETED, or as
     * ERROR with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteCallback fileDeleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Active map. switchToCache and merge loads replace it, onCreate recreates it when it is null
     * or AudioCacheMap.EMPTY, and onDestroy nulls it, which is why the public accessors check it
     * first.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);

    /**
     * Uris whose downloads are being tracked. The set is created lazily and reset to null once it
     * empties, so every reader checks for null. download returns true at once for a uri already in
     * it, so the same uri is not started twice.
     */
    private Set<String> queuedUrls;

    /**
     * Static, so maps outlive a service instance. ConcurrentHashMap rejects null keys and values,
     * which is why registerCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty keys are ignored. A null map unregisters the key, and the registry is created
     * on the first call.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (null == cacheRegistry) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheRegistry.put(key, map);
        } else {
            cacheRegistry.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before any registration, or for an unknown key; switchToCache
     * takes null to mean the map must be loaded from its file.
     */
    public static AudioCacheMap findCache(String key) {
        if (key == null || key.length() <= 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get(key);
    }

    /**
     * Attached to the active map. Each change stamps lastChangeTime, which also marks the cache as
     * unsaved, then broadcasts STATUS_CHANGE and forwards the change to externalListener when one
     * is set.
     */
    private AudioCacheCallback.StatusListener statusListener = new AudioCacheCallback.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets the flag "notfound_" + key in the AudioCacheService preferences, which requestLoad
     * checks before asking for a merge load. It is set after a successful merge, when the source
     * file is deleted, and when a merge load finds no file. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context c, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences sp = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor ed = sp.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + key, true);
        ed.apply();
    }

    /**
     * Only the filename goes into the intent, so the map to save is registered under that name
     * first. saveStartTime is taken before the saver runs and becomes lastSaveTime on SAVED. A
     * save already running under the same name is not restarted.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        saveIntent.putExtra("com.evneria.appcore.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * With no map registered under key, a fresh empty map becomes active at once and startLoader
     * fills in its contents later; the LOADED handler then calls back here with forcesave. With a
     * registered map, that map gets this service's listeners and becomes active. With forcesave it
     * first takes in the previously active map, so entries added while loading are kept.
     */
    private void switchToCache(String key, boolean forcesave) {
        AudioCacheMap registeredCache = findCache(key);
        if (registeredCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
            cache.statusListener = statusListener;
            registerCache(key, cache);
            startLoader(key);
        } else {
            registeredCache.deleteCallback = fileDeleteListener;
            registeredCache.statusListener = statusListener;
            // registeredCache != cache stops a map from being merged into itself when the key is
            // already active.
            if (forcesave && cache != null && registeredCache != cache) {
                registeredCache.merge(cache);
            }
            cache = registeredCache;
        }
        currentKey = key;
    }

    /**
     * Handles AudioCacheLoader results. Results marked MERGE_AND_DELETE come from requestLoad and
     * fold another saved cache into the active one. Plain results finish a load from startLoader
     * and count only when they name the active key or the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evneria.appcore.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.evneria.appcore.extra.MERGE_AND_DELETE", false);
                // The loaded map for filename comes from the registry, takes over this service's
                // listeners, absorbs the active map and becomes active under currentKey. Example:
                // with A active, requestLoad("B") loads B; afterwards A's registry entry points to
                // B's map with A merged in, while B's file, B's entry and any retry of B are gone.
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                        AudioCacheMap cacheMap = findCache(filename);
                        if (cacheMap != null) {
                            cacheMap.deleteCallback = fileDeleteListener;
                            cacheMap.statusListener = statusListener;
                            if (cacheMap != cache && cache != null) {
                                cacheMap.merge(cache);
                            }
                            cache = cacheMap;
                            registerCache(currentKey, cache);
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // No DELETED or ERROR broadcast follows this deletion, unlike
                                // deleteCache.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean deleted) {
                                    }
                                });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    // When no loaded map was registered, or filename is the active key, nothing is
                    // broadcast and lastChangeTime is left alone.
                    if (!merged) return;
                    // Stamping a change makes the merged cache count as unsaved, so the next
                    // saveIfChanged writes it under currentKey.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                } else {
                    // Only a load for the active key is applied. switchToCache with forcesave
                    // adopts the registered map and merges in entries the active map gained during
                    // the load, unless both are the same map.
                    if (filename.equals(currentKey)) {
                        switchToCache(filename, true);
                        if (filename.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    return;
                }
            } else if ("com.evneria.appcore.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                // Cancellation is reported only for the load last started; results naming an older
                // load are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            } else if ("com.evneria.appcore.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evneria.appcore.extra.MERGE_AND_DELETE", false);
                // A merge load that finds no file is only flagged, so requestLoad will not ask for
                // it again; nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            } else if ("com.evneria.appcore.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evneria.appcore.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are neither broadcast nor flagged, so a later requestLoad for
                // the same key tries again.
                if (mergeAndDelete) {
                    // do nothing
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Every outcome that matches the save in progress clears savingFilename and starts the pending
     * load, if there is one. Only SAVED moves lastSaveTime, so after a cancel or an error the
     * cache still counts as changed and a later saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evneria.appcore.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started is recorded, so changes made while it ran, or to the
                    // cache selected meanwhile, still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            } else if ("com.evneria.appcore.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            } else if ("com.evneria.appcore.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Writes the active map under currentKey. startSaver ignores an empty currentKey or a null
     * map, so this is harmless before any selection.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentKey, cache);
        }
    }

    // Notification management

    private void showForegroundNotification(Notification notification) {
        // Each call raises the count once, so each call needs exactly one matching decrement in a
        // receiver. Reusing one notification id for every download keeps a single notification,
        // which PROGRESS updates replace.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }



    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FROM_URI", fromURI);
        intent.putExtra("com.evneria.appcore.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strict comparison. With lastChangeTime 500 and lastSaveTime 500 nothing is unsaved; 501
     * against 500 is. Both start at 0, so a new instance reports no change until a status changes
     * or a merge happens.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set by earlier calls persist. download clears the text, but
     * progress set by PROGRESS stays until it is overwritten. The channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These three setters forward to the active map and are dropped while no map exists.
     */
    public final void updateProgress(String uri, int value) {
        if (cache != null) {
            cache.updateProgress(uri, value);
        }
    }

    public final void updateStatus(String uri, int value, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.updateStatus(uri, value, status);
        }
    }

    public final void setStatus(String uri, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no intent to send when it finishes.
     */
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already tracked, when its file already exists, or when a
     * download was started. Returns false with no map, an empty uri, or no network. An existing
     * file is only marked READY and announced with ALREADY_IN_CACHE, without any network use.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pending) {
        if (isQueued(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // An entry whose recorded file is missing on disk falls through to a new download.
            if (!overwrite && cache.hasFile(uri)) {
                String path = cache.getFilePath(uri);
                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(uri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
                // The directory may not exist yet; the result of mkdirs is not checked.
                new File(cache.getCacheDir()).mkdirs();
                // The file name is stored in the map before FileDownloader starts, so TO_PATH and
                // later getFilePath calls give the same path.
                String filename = cache.createFileName(uri);
                cache.setFileName(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evneria.appcore.extra.FROM_URI", uri);
                intent.putExtra("com.evneria.appcore.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.evneria.appcore.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evneria.appcore.extra.AUTOPLAY", autoplay);
                // Tags the download with the active key. FileDownloaderReceiver compares this tag
                // with currentKey to decide whether the result belongs to the active map or must
                // be handed to AudioCacheUpdater.
                intent.putExtra("com.evneria.appcore.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.evneria.appcore.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null) {
                    intent.putExtra("com.evneria.appcore.extra.AUTOPLAY_INTENT", pending);
                }
                intent.putExtra("com.evneria.appcore.extra.OVERWRITE", false);
                ArrayList<String> reject = new ArrayList<>();
                reject.add("text/html");
                intent.putStringArrayListExtra("com.evneria.appcore.extra.UNACCEPTABLE_MIME_TYPES", reject);
                Notification notif = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notif);
                startService(intent);
                // Queued right after starting, so the DOWNLOADING handler finds the uri queued and
                // does not raise activeDownloads a second time.
                markQueued(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The queue and count change later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(uri);
            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.evneria.appcore.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evneria.appcore.extra.FROM_URI", uri);
                intent.putExtra("com.evneria.appcore.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evneria.appcore.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty uri, no network, or no recorded file; otherwise true,
     * even though the real deletion result arrives later through the callback. A recorded file
     * already missing from disk is reset at once, without a broadcast. An empty recorded path
     * returns true and changes nothing.
     */
    public final boolean deleteCache(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        if (cache.hasFile(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                final File f = new File(path);
                // The callback runs later, when the service may be gone or another cache active.
                final AudioCacheMap map = cache;
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // A cleared downloaded flag plus READY leaves the entry known but
                                // without a file.
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.ItemStatus.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * While no map is active, these readers return CacheItem.empty(), false or an empty string
     * instead of failing.
     */
    public final CacheItem getCacheItem(String uri) {
        return (cache != null ? cache.getItem(uri) : CacheItem.empty());
    }

    public final boolean isCached(String uri) {
        return (cache != null ? cache.contains(uri) : false);
    }

    public final boolean hasCachedFile(String uri) {
        return (cache != null ? cache.hasFile(uri) : false);
    }

    public final String getCachePath(String uri) {
        return (cache != null ? cache.getFilePath(uri) : "");
    }

    public final String getCacheFileName(String uri) {
        return (cache != null ? cache.getFileName(uri) : "");
    }

    public final String getAudioCacheDir() {
        return (cache != null ? cache.getCacheDir() : "");
    }

    /**
     * Pinning is stored as the map's downloaded flag, the same flag the DOWNLOADED handler sets
     * and deleteCache clears.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(uri, pinned);
        }
    }

    // Broadcast helpers

    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FROM_URI", fromURI);
        intent.putExtra("com.evneria.appcore.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This ERROR carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with a human-readable message and file path.
     */
    final void broadcastErrorMessage(String fromURI, String filePath) {
        // The second argument goes out as ERROR_MESSAGE and the first as FILE; callers pass a
        // message text, either from the downloader or a localized string, as the second.
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.ERROR_MESSAGE", filePath);
        intent.putExtra("com.evneria.appcore.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FROM_URI", fromURI);
        intent.putExtra("com.evneria.appcore.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String key, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is sent as the enum constant's name, so a receiver can turn it back with
        // valueOf.
        intent.putExtra("com.evneria.appcore.extra.STATUS", status.name());
        intent.putExtra("com.evneria.appcore.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Service lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any receiver is registered below and before any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id must match the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map, so this only replaces a null or the shared
        // EMPTY map. The initializer does not attach statusListener, so the listener is attached
        // here.
        if (cache == null) {
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
        } else if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
        }
        cache.statusListener = statusListener;
        // Each filter includes the DEFAULT category because intent matching requires the filter to
        // hold every category an intent carries, and broadcasts in this flow carry DEFAULT, as
        // this service's own do.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evneria.appcore.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evneria.appcore.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evneria.appcore.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evneria.appcore.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evneria.appcore.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evneria.appcore.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evneria.appcore.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evneria.appcore.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save recorded as running, so the first startSaver is not skipped.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evneria.appcore.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evneria.appcore.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evneria.appcore.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evneria.appcore.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load recorded as running, so the first startLoader is not
                // skipped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evneria.appcore.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evneria.appcore.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evneria.appcore.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so that no late result changes state during teardown. Then the active
        // cache is saved if it changed, and its listeners are detached, because the static
        // registry may still hold that map after this instance is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Mark a URL as queued for download.
     */
    private void markQueued(String uri) {
        // ArraySet is a compact set, suited to the few uris usually queued.
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(uri);
    }

    final boolean isQueued(String uri) {
        return queuedUrls != null && uri != null && queuedUrls.contains(uri);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted and ignored. SAVE_CACHE and LOAD_CACHE fall back to
        // currentKey when no filename is given, and SAVE_CACHE with ONLY_IF_CHANGED skips the save
        // unless hasChanged. LOAD_CACHE for a name other than currentKey starts the loader, but
        // AudioCacheLoaderReceiver drops that result. START_NOT_STICKY keeps the system from
        // restarting a killed service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.evneria.appcore.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.evneria.appcore.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean justIfChanged = intent.getBooleanExtra("com.evneria.appcore.extra.ONLY_IF_CHANGED", false);
            if (!justIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evneria.appcore.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            startLoader(filename);
        } else if (action.equals("com.evneria.appcore.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.evneria.appcore.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evneria.appcore.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evneria.appcore.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("com.evneria.appcore.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, pending);
        } else if (action.equals("com.evneria.appcore.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
            deleteCache(fromURI);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were tagged with another cache's key;
     * KEY carries the downloaded uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evneria.appcore.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evneria.appcore.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.evneria.appcore.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.evneria.appcore.extra.AUTOPLAY", false);
                // Autoplay fires here because the DOWNLOADED handler holds it back for downloads
                // it hands on.
                if (autoplay) {
                    PendingIntent pending = intent.getParcelableExtra("com.evneria.appcore.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A uri the DOWNLOADED handler already counted down is no longer queued. It only
                // gets its DOWNLOADED broadcast here and is not counted twice.
                if (isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(key, path);
                return;
            } else if ("com.evneria.appcore.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellations and errors from the updater only release a tracked uri and its
                // count; nothing is broadcast.
                String key = intent.getStringExtra("com.evneria.appcore.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (!isQueued(key)) return;
                if (queuedUrls != null) {
                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) queuedUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            } else if ("com.evneria.appcore.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evneria.appcore.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (!isQueued(key)) return;
                if (queuedUrls != null) {
                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) queuedUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
        }
    }

    /**
     * matchesCurrent means the download was started for the active cache. Otherwise a result still
     * applies to the active map, but only when that map already holds the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evneria.appcore.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrent = (filename != null && filename.equals(currentKey));
            if ("com.evneria.appcore.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) return;
                boolean canProcess = matchesCurrent || cache.contains(fromURI);
                if (!canProcess) return;
                String path = intent.getStringExtra("com.evneria.appcore.extra.TO_PATH");
                cache.setStatus(fromURI, CacheItem.ItemStatus.DOWNLOADING);
                // DOWNLOADING also marks the uri as queued and counts it, so a download started by
                // another instance is tracked and counted down on completion.
                if (!isQueued(fromURI)) activeDownloads++;
                markQueued(fromURI);
                broadcastDownloading(fromURI, path);
            }
            if ("com.evneria.appcore.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) return;
                boolean canProcess = matchesCurrent || cache.contains(fromURI);
                // A download handed to AudioCacheUpdater below is announced on its SAVED broadcast.
                boolean handedOn = !matchesCurrent && filename != null && filename.length() > 0;
                if (canProcess) {
                    String path = intent.getStringExtra("com.evneria.appcore.extra.TO_PATH");
                    // Both the flag and the status go on the active map; the status change also
                    // marks the cache unsaved through statusListener.
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, CacheItem.ItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.evneria.appcore.extra.AUTOPLAY", false);
                    if (autoplay && !handedOn) {
                        PendingIntent pending = intent.getParcelableExtra("com.evneria.appcore.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the uri leaves queuedUrls below; read afterwards, isQueued would
                    // always be false.
                    boolean owned = matchesCurrent || isQueued(fromURI);
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromURI);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }
                    if (!handedOn) broadcastDownloaded(fromURI, path);
                    if (owned) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!matchesCurrent) {
                    // Downloads made for another cache are handed to AudioCacheUpdater.
                    String path = intent.getStringExtra("com.evneria.appcore.extra.TO_PATH");
                    if (filename != null && filename.length() > 0
                            && fromURI != null && fromURI.length() > 0
                            && path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent(
                                "com.evneria.appcore.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included, is
                            // copied so the updater gets the autoplay request too; the explicit
                            // extras that follow override copies under the same names.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.evneria.appcore.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.evneria.appcore.extra.KEY", fromURI);
                        updaterIntent.putExtra("com.evneria.appcore.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }
            // Progress only updates the shared notification and leaves the map alone. The shown
            // name is the text after the last '/', or after the last '\' when there is no '/', so
            // "/x/y/clip.ogg" shows "clip.ogg". A path with neither is shown whole, and missing
            // byte counts default to 0.
            if ("com.evneria.appcore.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) return;
                boolean canProcess = matchesCurrent || cache.contains(fromURI);
                if (!canProcess) return;
                long bytesTransferred = intent.getLongExtra("com.evneria.appcore.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.evneria.appcore.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.evneria.appcore.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    int slash = path.lastIndexOf('/');
                    if (slash < 0) slash = path.lastIndexOf('\\');
                    if (slash >= 0) {
                        fileName = path.substring(slash + 1);
                    } else {
                        fileName = path;
                    }
                }
                Notification notif = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)bytesTransferred, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notif);
            }
            // The status is set for any uri the active map holds, but only an owned uri releases
            // its queue entry and count.
            if ("com.evneria.appcore.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) return;
                boolean canProcess = matchesCurrent || cache.contains(fromURI);
                if (!canProcess) return;
                cache.setStatus(fromURI, CacheItem.ItemStatus.CANCELLED);
                boolean owned = matchesCurrent || isQueued(fromURI);
                if (!owned) return;
                if (queuedUrls != null) {
                    queuedUrls.remove(fromURI);
                    if (queuedUrls.isEmpty()) queuedUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            // The error is broadcast before the ownership check, so listeners hear about errors
            // for any uri the active map holds.
            if ("com.evneria.appcore.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) return;
                boolean canProcess = matchesCurrent || cache.contains(fromURI);
                if (!canProcess) return;
                cache.setStatus(fromURI, CacheItem.ItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.evneria.appcore.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromURI, errorMessage);
                } else {
                    broadcastError();
                }
                boolean owned = matchesCurrent || isQueued(fromURI);
                if (!owned) return;
                if (queuedUrls != null) {
                    queuedUrls.remove(fromURI);
                    if (queuedUrls.isEmpty()) queuedUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
        }
    }

    private void broadcastDownloading(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evneria.appcore.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.appcore.extra.FROM_URI", fromURI);
        intent.putExtra("com.evneria.appcore.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader for a MERGE_AND_DELETE load, which folds another saved cache into the
     * active one. Keys flagged by markNotFound and the active key are skipped. loadingFilename is
     * not set, so this does not block or replace a startLoader load.
     */
    public void requestLoad(String key) {
        if (key.length() <= 0) return;
        boolean notFound = false;
        if (key.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + key, false);
            }
        }
        if (notFound) return;
        if (key.equals(currentKey)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evneria.appcore.extra.FILENAME", key);
        intent.putExtra("com.evneria.appcore.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * With a map and a different, non-empty current key, the active map is re-registered and saved
     * under the old key, then switchToCache without forcesave adopts or loads the target. With no
     * current key, forcesave merges the active map into the target when the target is already
     * registered. Selecting the active key does nothing, and with no map it switches without
     * saving.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (!filename.equals(currentKey)) {
                if (currentKey != null && currentKey.length() > 0) {
                    registerCache(currentKey, cache);
                    saveCache(currentKey);
                } else {
                    switchToCache(filename, true);
                    return;
                }
            } else {
                return;
            }
        }
        switchToCache(filename, false);
    }

    /**
     * Always writes the active map, whatever name is given; SAVE_CACHE uses this to save it under
     * another filename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A load already running for the same name is not restarted. Only the name goes into the
     * intent, and the LOADED handler looks up the result with findCache. A pending wait for this
     * key ends here, so pendingKey is cleared.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.evneria.appcore.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(pendingKey)) {
            pendingKey = "";
        }
    }
}

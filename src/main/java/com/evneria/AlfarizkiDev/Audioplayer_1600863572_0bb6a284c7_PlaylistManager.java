/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and progress is kept as a status that lives both in a field
 * and in private SharedPreferences. onHandleIntent dispatches on the LOAD, EXPAND and SAVE action
 * suffixes: LOAD reads and age-checks a file through PlaylistStore, EXPAND builds a new playlist
 * from four string-array resources through PlaylistExpander and can save it afterwards, and SAVE
 * writes the current playlist. The static currentPlaylist is shared across the process and is
 * replaced after a successful load or expand. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag work that is already running.
 */
package com.evneria.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600863572_0bb6a284c7_PlaylistManager extends IntentService {
    /**
     * Shared by every instance. EXPAND and SAVE read it, and successful load and expand broadcasts
     * overwrite it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * sendError reports this in-memory copy, while the static status queries read the copy
     * persisted by saveStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600863572_0bb6a284c7_PlaylistManager() {
        super("Audioplayer_1600863572_0bb6a284c7_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.evneria.AlfarizkiDev.Audioplayer_1600863572_0bb6a284c7.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra defaults to 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1600863572_0bb6a284c7_PlaylistManager.class);
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The status is stored here so other components can read it through readStatus after this
        // instance is gone.
        SharedPreferences sharedPreferences = getSharedPreferences("com.evneria.AlfarizkiDev.Audioplayer_1600863572_0bb6a284c7.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws if the stored text names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evneria.AlfarizkiDev.Audioplayer_1600863572_0bb6a284c7.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every status change in this class goes through here, keeping the field and the stored
     * preference in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    /**
     * These static queries read the persisted status, so they reflect the last state written by
     * any instance. EXPANDING counts in both pairings.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file, and sets a matching status
     * except on cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        long currentTimeMillis;
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore == null) {
            return null;
        }
        PlaylistStatus playlistStatus;

        try {
            // The clock is sampled before loading, so the time a slow load takes does not add to
            // the file's age.
            currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, fileName);
            // On cancel no status is set here; onHandleIntent sees the cancelled store and reports
            // CANCELLED_LOADING.
            if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = currentTimeMillis - this.playlistStore.timestamp;
            // A negative age means the stored timestamp is in the future, which also counts as
            // stale. Example: with maxAgeMillis = 86400000 and an age of 90000000, the status
            // becomes STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                // AudioService is told of the playlist before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                playlist = this.playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Called both by SAVE and after EXPAND. It ends with SAVED plus a PLAYLIST_SAVED
        // broadcast, or ERROR_SAVING plus an ERROR broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        // SAVING is set before the store exists so that onDestroy, which skips the store while
        // status is SAVING, does not cancel a write in progress.
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status name, so each caller sets the status first.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts in this class go through this manager, so it must exist before any intent
        // is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled and cancels a pending or running expansion when
        // the service is torn down.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents reach onHandleIntent one at a time, so a CANCEL queued there would wait for the
        // current job to finish. Here it flags that job immediately. The intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
                // even if a playlist was loaded.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                } else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(fileName, loadedPlaylist);
                } else {
                    // Here the status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, and the broadcast passes it on.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this point skips expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylistInBackground(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (this.cancelled && expandedPlaylist == null) {
                        // A cancel seen before expanding was reported above.
                    } else if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                // Saving runs after the EXPANDED broadcast, so the status moves on
                                // to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // CANCEL is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The playlist is published before the broadcast is sent, so receivers that call
            // getCurrentPlaylist already see it.
            currentPlaylist = playlist;
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the worker thread. The expanded playlist keeps the source id, title, author,
     * artwork, description and category, and its tracks come from four parallel string arrays.
     */
    private Playlist expandPlaylistInBackground(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Held in the field so that CANCEL and onDestroy can cancel it while addTracks runs.
        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (this.playlistExpander == null) {
            return null;
        }
        // Each resource id must name a string array; getStringArray throws for an id such as the 0
        // default that names none.
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        this.playlistExpander.author = playlist.author;
        this.playlistExpander.artwork = playlist.artwork;
        this.playlistExpander.description = playlist.description;
        this.playlistExpander.category = playlist.category;
        return this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
    }
}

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

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast.
 */
public class Audioplayer_1600863572_0bb6a284c7_PlaylistManager extends IntentService {
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared by
     * the static accessors and the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile fields are written on the worker thread and read from onStartCommand and onDestroy
     * on the main thread.
     */
    private LocalBroadcastManager broadcastManager; private volatile Playlist.PlaylistStore playlistStore; private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; private volatile Playlist.PlaylistExpander playlistExpander; private volatile boolean cancelled;

    public Audioplayer_1600863572_0bb6a284c7_PlaylistManager() {
        super("Audioplayer_1600863572_0bb6a284c7_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.evneria.AlfarizkiDev.Audioplayer_1600863572_0bb6a284c7.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1600863572_0bb6a284c7_PlaylistManager.class);
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", str);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // never yield STALE; without this extra the 86400000 ms (one day) default applies.
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String str, PlaylistStatus status) {
        // Mode 0 is private mode. The status is stored here so other components can read it
        // through readStatus after this instance is gone.
        SharedPreferences sharedPreferences = getSharedPreferences("com.evneria.AlfarizkiDev.Audioplayer_1600863572_0bb6a284c7.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it.
                edit.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evneria.AlfarizkiDev.Audioplayer_1600863572_0bb6a284c7.PlaylistManager", 0);
        // A stored string that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Keeps the in-memory status, used for broadcast extras, in step with the stored one.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file, and sets a matching status
     * except on cancel.
     */
    private Playlist loadPlaylist(String str, long j) {
        long currentTimeMillis;
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore == null) {
            return null;
        }
        PlaylistStatus playlistStatus;

        try {
            // The clock is read before loading, so time spent loading does not count toward the
            // age.
            currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, str);
            if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long j2 = currentTimeMillis - this.playlistStore.timestamp;
            // A negative age means the stored timestamp is in the future, which also counts as
            // stale. Example: with j = 86400000 and an age of 90000000, the status becomes STALE.
            if (j > 0 && (j2 < 0 || j2 > j)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = this.playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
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

    /**
     * Null or empty input is reported as ERROR_SAVING without touching the store.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(str, null);
            return;
        }
        // SAVING is set before the store is replaced so that onDestroy will not mark this save as
        // cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(str);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(str, null);
        }
    }

    private void sendPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The current status goes out with every error so receivers can tell which step failed.
        intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run; only a pending or running load and expansion are
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // CANCEL is handled here on the main thread, because onHandleIntent runs queued intents in
        // order and would reach it only after the current job ends.
        if (!(intent == null || !(getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // CANCEL intents are still passed on and queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, i, i2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME");
                // Missing max age defaults to one day (86400000 ms).
                long longExtra = intent.getLongExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // A cancel is checked after loading, so a playlist that did load is still reported
                // as CANCELLED_LOADING.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    broadcastPlaylistLoaded(stringExtra, loadPlaylist);
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING, with the status carried as an
                    // extra.
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent2);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean z;
                    String str = playlist.id;
                    // Missing resource IDs default to 0; getStringArray then throws
                    // Resources.NotFoundException.
                    int intExtra = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME");
                    // Saves only when requested and the filename is not empty; a null filename
                    // passes here and later fails in savePlaylist as ERROR_SAVING.
                    z = ("".equals(stringExtra2) || !intent.getBooleanExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    Playlist expandPlaylistInBackground;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        expandPlaylistInBackground = null;
                    } else {
                        expandPlaylistInBackground = expandPlaylistInBackground(playlist, intExtra, intExtra2, intExtra3, intExtra4);
                    }
                    if (this.cancelled && expandPlaylistInBackground == null) {
                        // A cancel seen before expanding was reported above.
                    } else if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandPlaylistInBackground != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandPlaylistInBackground);
                            broadcastPlaylistExpanded(expandPlaylistInBackground);
                            if (z) {
                                savePlaylist(expandPlaylistInBackground, stringExtra2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, str);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, str);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME"));
            } else {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    private void broadcastPlaylistLoaded(String str, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Sets the shared playlist before broadcasting, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", str);
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private Playlist expandPlaylistInBackground(Playlist playlist, int i, int i2, int i3, int i4) {
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // Kept in a field so onStartCommand and onDestroy can cancel it.
        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (this.playlistExpander == null) {
            return null;
        }
        // The four arrays come from separate resources; keeping their lengths matched is up to the
        // caller.
        String[] stringArray = resources.getStringArray(i);
        String[] stringArray2 = resources.getStringArray(i2);
        String[] stringArray3 = resources.getStringArray(i3);
        String[] stringArray4 = resources.getStringArray(i4);
        this.playlistExpander.author = playlist.author;
        this.playlistExpander.artwork = playlist.artwork;
        this.playlistExpander.description = playlist.description;
        this.playlistExpander.category = playlist.category;
        return this.playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
    }
}

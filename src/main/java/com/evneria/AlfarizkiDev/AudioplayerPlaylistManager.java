/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Callers send action intents, such as the one from
 * createLoadIntent, and onHandleIntent dispatches them to loadPlaylist, the expansion code or
 * savePlaylist. Each step records a PlaylistStatus through setStatus, which keeps it in a volatile
 * field and in private shared preferences, so static helpers such as getStatus can read progress
 * without a service instance. Loaded or expanded playlists go into a static field. A cancel intent
 * is caught in onStartCommand on the main thread, which flags the cancelled field, the loader and
 * the expander that the worker checks.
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

/**
 * IntentService handles one intent at a time in arrival order, so a save queued behind a load runs
 * only after the load has finished.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Every request and broadcast action string starts with the text getActionPrefix returns; the
     * extra keys below use a different prefix and do not.
     */
    private static final String LOAD_ACTION 
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.action.LOAD";

    private static final String SAVE_ACTION 
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.action.SAVE";

    private static final String EXPAND_ACTION
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.action.EXPAND";

    private static final String CANCEL_ACTION
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.action.CANCEL";

    /**
     * FILENAME_KEY is read from requests and also echoed back in the LOADED, NOT_LOADED, SAVED and
     * ERROR broadcasts.
     */
    private static final String FILENAME_KEY   
        = "com.evneria.DemoStudio.PlaylistManager.extra.FILENAME";

    private static final String FILES_RES_ID_KEY
        = "com.evneria.DemoStudio.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_KEY
        = "com.evneria.DemoStudio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_KEY
        = "com.evneria.DemoStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_KEY
        = "com.evneria.DemoStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String MAX_AGE_KEY      
        = "com.evneria.DemoStudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String SAVE_AFTER_EXPANDING_KEY = 
        "com.evneria.DemoStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_ID_KEY 
        = "com.evneria.DemoStudio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Package-visible broadcast actions; each is sent with CATEGORY_DEFAULT through the
     * LocalBroadcastManager, so only this process receives them.
     */
    static final String PLAYLIST_LOADED_ACTION 
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION 
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_ACTION  
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_ACTION 
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String ERROR_ACTION 
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.broadcast.ERROR";


    /**
     * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    private static final String STATUS_KEY
        = "com.evneria.DemoStudio.PlaylistManager.extra.STATUS";


    /**
     * Preferences file and key where setStatus persists the status name and getStatus reads it
     * back.
     */
    private static final String SHARED_PREFS_NAME
        = "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager";

    private static final String STATUS_PREF 
        = "STATUS";


    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; successful loads, expansions and setCurrentPlaylist callers replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile; it
     * mirrors the persisted status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //  used to send broadcasts that are only received by this process. 
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by a cancel intent in onStartCommand and read by the worker; no code in this class
     * resets it to false, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Holds the PlaylistStore of the latest load or save, so a cancel or onDestroy can mark it
     * CANCELLED while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * Holds the expander of the latest expansion so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1600863565_9d29e4e177_PlaylistManager");
    }

    // ------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filenameToLoad ) {
        // Builds an explicit intent to this service for LOAD_ACTION; it does nothing until the
        // caller passes it to startService.
        Intent intent = new Intent( LOAD_ACTION
                                  , null
                                  , context
                                  , AudioplayerPlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filenameToLoad);

        // Setting MAX_AGE_KEY to zero means the playlist
        // won't be considered stale/expired regardless of
        // the current time.
        long maxAgeMS = 0L;
        
        // loadPlaylist checks age only when maxAge > 0, so this 0 turns the stale check off, while
        // an intent without the extra gets the one-day default.
        intent.putExtra(MAX_AGE_KEY, maxAgeMS);
        return intent;
    }

    // ------------------------------------------------------------------

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatus 
            = context.getSharedPreferences(SHARED_PREFS_NAME, 
            MODE_PRIVATE);
        if (savedStatus != null && savedStatus.contains(STATUS_PREF)) {
            String statusName = savedStatus.getString(STATUS_PREF,
                                                 PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(statusName);
        } 
        return result;
    }

    // ------------------------------------------------------------------

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here and in isSavingOrExpanding; any other state, UNKNOWN included,
        // gives false.
        return status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist playlist) {
        // onHandleIntent also calls this after a successful load or expansion.
        currentPlaylist = playlist;
    }

    // ------------------------------------------------------------------


    public static String getActionPrefix() {
        // Matches the start of every *_ACTION constant in this class, so a receiver can recognise
        // any request or broadcast with startsWith.
        return "com.evneria.DemoStudio.Audioplayer_1600863565_9d29e4e177.PlaylistManager.";
    }


    // ------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent, so broadcasts always have a
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // ------------------------------------------------------------------

    @Override
    public void onDestroy() {
        
        // A load is marked CANCELLED, but a store is left alone while the status is SAVING so a
        // save in progress can finish writing its file.
        if (status != PlaylistStatus.SAVING 
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }

        // An expansion that is still pending or running is stopped.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // ------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // ----------------------------------------------------------
            if (LOAD_ACTION.equals(action)) {
                // LOADING is set before any check, so isLoadingOrExpanding reports true during the
                // read; loadPlaylist or the branches below overwrite it.
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra(FILENAME_KEY);
                // Without an explicit maximum age a playlist older than
                // one day is treated as stale.
                long maxAge 
                    = intent.getLongExtra(MAX_AGE_KEY, 
                                          86400000L);
                // A null or empty name skips loading and reports ERROR_LOADING.
                if (filenameToLoad != null && !"".equals(filenameToLoad)) {
                    final Playlist loadedPlaylist 
                        = loadPlaylist(filenameToLoad, maxAge);
                    // Any one of three signals discards the result: the cancelled flag, the loader
                    // marked CANCELLED by onStartCommand or onDestroy, or a cancelled expander.
                    if (!cancelled && (loader == null || !loader.isCancelled()) 
                            && (expander == null || !expander.isCancelled())) {
                        // The status set by loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, goes out with this broadcast so receivers can tell why
                        // nothing loaded.
                        if (loadedPlaylist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_KEY, status.name());
                            broadcast.putExtra(FILENAME_KEY, filenameToLoad);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            // The loaded playlist replaces the shared one before receivers are
                            // told, so a receiver calling getCurrentPlaylist sees it.
                            setCurrentPlaylist(loadedPlaylist);
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(FILENAME_KEY, filenameToLoad);
                            broadcast.putExtra(PLAYLIST_ID_KEY
                                             , loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A cancelled load leaves the shared playlist unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                }
                
            // ----------------------------------------------------------
            } else if (EXPAND_ACTION.equals(action)) {
                // Expansion works on the shared current playlist, not a file; with none set it
                // ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                String originalId = null;
                if (playlistToExpand != null) {
                    originalId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each extra names a string-array resource; an extra that is absent reads as
                    // 0.
                    int filesArrayId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    int titlesArrayId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    int descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    String filenameToSave
                        = intent.getStringExtra(FILENAME_KEY);
                    // The save flag is ignored only for an empty filename; a null name still lets
                    // it through, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding 
                        = !"".equals(filenameToSave) 
                            ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY,
                                                     false) 
                            : false;

                    // If the user cancelled expanding the playlist before
                    // the code to perform the expansion was reached, we skip
                    // expanding the playlist.
                    if (cancelled) {
                        // A cancel that arrived before this point skips the expansion and reports
                        // CANCELLED_EXPANDING with the playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    
                    // If we don't have a current playlist, there's nothing
                    // to expand.
                    } else if (playlistToExpand == null) {
                        // Do nothing, we already handled this case above.
                    
                    // If we don't have the resources we need, there's nothing
                    // to do.
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // There is a playlist, so attempt to expand it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                                                                     playlistToExpand.title);
                            if (expander != null) {
                                // Get the arrays of items from the resources.
                                String[] filesToAdd 
                                    = resources.getStringArray(filesArrayId);
                                // The four arrays go to addTracks together, after the playlist's
                                // metadata is copied onto the expander below.
                                String[] titlesToAdd 
                                    = resources.getStringArray(titlesArrayId);
                                String[] descriptionsToAdd 
                                    = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypesToAdd 
                                    = resources.getStringArray(trackTypesArrayId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The expander already has the original id and title; copying
                                // description, author and source keeps the original's details on
                                // the expanded playlist.
                                currentExpander.title = playlistToExpand.title;
                                currentExpander.description = playlistToExpand.description;
                                currentExpander.author = playlistToExpand.author;
                                currentExpander.source = playlistToExpand.source;
                                // Add the items.
                                expandedPlaylist 
                                    = currentExpander.addTracks(filesToAdd
                                                               ,titlesToAdd
                                                               ,descriptionsToAdd
                                                               ,trackTypesToAdd)
                                                     .build();
                            }
                        }
                    }

                    // ----------------------------------------------------------

                    // Report a cancellation that happened while the
                    // playlist was being expanded.
                    if (cancelled && expandedPlaylist == null) {
                        // A cancel seen before expanding was reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // A cancelled expander overrides a playlist that was built, which is then
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expandedPlaylist != null) {
                        // On success AudioService is told first, then the playlist becomes current
                        // and PLAYLIST_EXPANDED carries its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The filename is not included here; if the
                            // playlist gets saved, the PLAYLIST_SAVED
                            // broadcast carries it.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(PLAYLIST_ID_KEY
                                             , expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                            
                        }
                        // The optional save sends its own SAVED or ERROR broadcast and moves the
                        // status past EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else{
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // ----------------------------------------------------------
            } else if (SAVE_ACTION.equals(action)) {
                // The save writes whatever getCurrentPlaylist holds when the request is handled,
                // not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                String filenameToSave = intent.getStringExtra(FILENAME_KEY);
                Playlist playlistToSave = getCurrentPlaylist();
                savePlaylist(playlistToSave, filenameToSave);

            // ----------------------------------------------------------
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // ------------------------------------------------------------------

    private void savePlaylist(Playlist toSave, String filename) {
        // A missing playlist or a null or empty filename fails before anything is written.
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistStore(toSave);
            if (loader != null) {
                // error starts true and is cleared only after save returns, so an IOException
                // skips the success broadcast and ends in ERROR_SAVING; other exception types are
                // not caught here.
                boolean error = true;
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (error) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
            }
        }
    }

    // ------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it, so a cancel takes effect while the worker is still busy with an earlier
        // request.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to super, which queues it for onHandleIntent, where it
        // has no effect.
        return super.onStartCommand(intent, flags, startID); 
    }

    // ------------------------------------------------------------------

    private Playlist loadPlaylist(String filenameToLoad, long maxAge) {
        Playlist result = null;
        // A new store for each load, published in the loader field before load runs so a cancel
        // can mark it while the file is read.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            boolean fileNotFound = false;
            boolean fileUnloadable = false;
            try {
                // Taken before the read, so time spent loading is not counted in the age.
                long currentTimeMS = System.currentTimeMillis();
                loader.load(this, filenameToLoad);
                // Stop here if loading was cancelled or failed meanwhile.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds maxAge, status becomes STALE and null is returned; a negative age, a
                    // timestamp later than now, is stale too.
                    long age = currentTimeMS - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load sets no status here; it stays LOADING until onHandleIntent
                    // sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one.
                fileNotFound = true;
            } catch (IOException e) {
                e.printStackTrace();
                fileUnloadable = true;
            }

            // A missing file maps to NOT_FOUND and any other I/O failure to ERROR_LOADING; result
            // stays null in both cases.
            if (fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            if (fileUnloadable) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcasts read the field, not the preferences.
        status = newStatus;
        putStatus(STATUS_PREF, status);
    }

    // ------------------------------------------------------------------

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences statusPrefs 
            = getSharedPreferences(SHARED_PREFS_NAME,
                                   MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor prefsEditor
                = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so getStatus elsewhere reads
                // the new value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    // ------------------------------------------------------------------

    private void broadcastError(String filename, 
            String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell failures apart, e.g. CANCELLED_LOADING versus
        // ERROR_LOADING for the same filename.
        intent.putExtra(STATUS_KEY, status.name());
            
        // Filename and id are added only when known: load and save errors pass a filename,
        // expansion errors an id or nothing.
        if (filename != null) {
            intent.putExtra(FILENAME_KEY, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    // ------------------------------------------------------------------

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No status extra is added; the action itself means SAVED.
        intent.putExtra(FILENAME_KEY, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}

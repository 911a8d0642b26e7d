/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, choosing the
 * work by the intent action. Each step records a PlaylistStatus in a field and in
 * SharedPreferences through setStatus, so the static is* helpers can read progress from any
 * ContextWrapper. Outcomes go out as local broadcasts carrying that status. A successful load or
 * expand stores its result in the static currentPlaylist, which later expand and save requests
 * read. A cancel intent is acted on in onStartCommand, on the main thread, by raising a flag and
 * cancelling the active loader or expander while onHandleIntent may still be running.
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

public class Audioplayer_1600863570_888f0cbd23_PlaylistManager extends IntentService {
  private static final String BROADCAST_ACTION_PREFIX =
      "com.evneria.ExampleLabs.Audioplayer_1600863570_888f0cbd23.PlaylistManager.broadcast.";

  private static final String ACTION_PREFIX =
      "com.evneria.ExampleLabs.Audioplayer_1600863570_888f0cbd23.PlaylistManager.action.";

  /**
   * Used both as a request extra and in the loaded, not-loaded, saved and error broadcasts.
   */
  public static final String extra_fileName =
      "com.evneria.ExampleLabs.PlaylistManager.extra.FILENAME";

  private static final String action_loadPlaylist = ACTION_PREFIX.concat("LOAD");

  /**
   * When this extra is absent, onHandleIntent uses one day; a value of 0 turns the staleness check
   * off.
   */
  private static final String extra_maxAgeMillisecs = 
      "com.evneria.ExampleLabs.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String action_cancel = ACTION_PREFIX.concat("CANCEL");

  private static final String action_expandPlaylist = ACTION_PREFIX.concat("EXPAND");

  private static final String extra_filesResId =
      "com.evneria.ExampleLabs.PlaylistManager.extra.FILES_RES_ID";

  private static final String extra_titlesResId =
      "com.evneria.ExampleLabs.PlaylistManager.extra.TITLES_RES_ID";

  private static final String extra_descriptionsResId =
      "com.evneria.ExampleLabs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String extra_trackTypesResId =
      "com.evneria.ExampleLabs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String action_savePlaylist = ACTION_PREFIX.concat("SAVE");

  private static final String extra_saveAfterExpanding = 
      "com.evneria.ExampleLabs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String broadcast_loaded = 
      BROADCAST_ACTION_PREFIX.concat("PLAYLIST_LOADED");

  private static final String broadcast_notLoaded = 
      BROADCAST_ACTION_PREFIX.concat("PLAYLIST_NOT_LOADED");

  private static final String broadcast_expanded = 
      BROADCAST_ACTION_PREFIX.concat("PLAYLIST_EXPANDED");

  private static final String broadcast_errored =
      BROADCAST_ACTION_PREFIX.concat("ERROR");

  public static final String extra_status =
      "com.evneria.ExampleLabs.PlaylistManager.extra.STATUS";

  public static final String extra_playlistId =
      "com.evneria.ExampleLabs.PlaylistManager.extra.PLAYLIST_ID";

  private static final String broadcast_saved = 
      BROADCAST_ACTION_PREFIX.concat("PLAYLIST_SAVED");

  /**
   * Holds the last status under STATUS_PREFS_KEY as the enum constant's name.
   */
  private static final String STATUS_PREFS_NAME =
      "com.evneria.ExampleLabs.Audioplayer_1600863570_888f0cbd23.PlaylistManager";

  private static final String STATUS_PREFS_KEY = "STATUS";

  /**
   * Written on the worker thread in onHandleIntent and read in onStartCommand and onDestroy on the
   * main thread, hence volatile; savePlaylist also points it at the store used for saving.
   */
  private volatile Playlist.PlaylistStore loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel intent, and nothing in the class clears it, so it stays true for the rest
   * of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * The field copy of the status, sent by name in error and not-loaded broadcasts; setStatus keeps
   * the stored preference in step with it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives a single service instance and is reachable from the static accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * Returns null on cancel, failure, missing file, I/O error or staleness, setting the matching
   * status for each except a plain cancel, which the caller reports as CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        loader.load(this, fileName);
        
        // stop if loading was cancelled or failed
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return loadedPlaylist;
        }
        
        // check that the playlist is not stale
        long loadTime = startTime - loader.timestamp;

        // Example: startTime 10,000 and timestamp 4,000 give loadTime 6,000, which is STALE for a
        // maximum of 5,000. A timestamp later than startTime gives a negative loadTime, which is
        // also STALE. A maximum of 0 or less skips the check.
        if ( maxAgeMilliSecs > 0 && ( loadTime < 0 || loadTime > maxAgeMilliSecs)) {
          // playlist too stale, signal that playlist stale
          setStatus(PlaylistStatus.STALE);
        } else {
          // build playlist
          loadedPlaylist = loader.createPlaylist(this);
          
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService is told of the fresh playlist before onHandleIntent makes it current and
          // broadcasts.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
      } catch (FileNotFoundException fileException) {
        // no playlist file exists
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException io) {
        // problem loading the playlist file
        io.printStackTrace();
        // Reached only for IOExceptions other than FileNotFoundException, which the earlier catch
        // maps to NOT_FOUND because it is an IOException subclass.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } 
    
    return loadedPlaylist;
  }

  /**
   * A null playlist or a null or empty name skips straight to ERROR_SAVING and an error broadcast.
   * Success sets SAVED, broadcasts the file name and returns.
   */
  private void savePlaylist(Playlist playlistToSave, String saveFileName) {
    if (playlistToSave != null && saveFileName != null && !"".equals(saveFileName)) {
      setStatus(PlaylistStatus.SAVING);
      
      // While this save runs, the status is SAVING, so onDestroy leaves this store uncancelled.
      loader = new Playlist.PlaylistStore(playlistToSave);
      
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, saveFileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(saveFileName);
        return;
      } catch (IOException io) {
        // problem saving the playlist file
        io.printStackTrace();
      }
    }
    
    // Reached on invalid arguments or when save throws; the success path returns above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveFileName, null);
  }

  public static String getActionPrefix() {
    return "com.evneria.ExampleLabs.Audioplayer_1600863570_888f0cbd23.PlaylistManager.";
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1600863570_888f0cbd23_PlaylistManager() {
    super("Audioplayer_1600863570_888f0cbd23_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Sets the maximum age to 0, so the stored playlist is used however old it is, unlike the
   * one-day default for intents without the extra.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(action_loadPlaylist, null, 
                               context, Audioplayer_1600863570_888f0cbd23_PlaylistManager.class);
    intent.putExtra(extra_fileName, fileName);
    intent.putExtra(extra_maxAgeMillisecs, 0L);
    
    return intent;
  }

  /**
   * The field serves broadcasts from this instance, and the preference serves readStatus callers
   * elsewhere.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus(STATUS_PREFS_KEY, newStatus);
  }

  /**
   * Returns UNKNOWN when nothing is stored; valueOf throws if the stored text is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(STATUS_PREFS_KEY)) {
      status = PlaylistStatus.valueOf(pref.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  /**
   * Runs on the worker thread, one queued intent at a time; a null intent does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String intentAction;
    if (intent != null) {
      intentAction = intent.getAction();
      if (action_loadPlaylist.equals(intentAction)) {
        // Set first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(extra_fileName);
        // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
        long maxAgeMilliSecs = 
          intent.getLongExtra(extra_maxAgeMillisecs, 1000L * 60L * 60L * 24L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
          
          Intent broadcastIntent = null;
          
          // Checked after loadPlaylist returns, so a cancel that arrived during the load is
          // reported as CANCELLED_LOADING through an error broadcast rather than as not-loaded.
          if (cancelled || 
              ((loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled()))) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else { 
             if (loadedPlaylist != null) {
              // Made current before broadcasting, so receivers that call getCurrentPlaylist see
              // the new playlist.
              setCurrentPlaylist(loadedPlaylist);
              
              broadcastIntent = new Intent();
              broadcastIntent.setAction(broadcast_loaded);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // broadcast that playlist loaded
              broadcastIntent.putExtra(extra_fileName, fileName);
              broadcastIntent.putExtra(extra_playlistId, loadedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            } else { 
              // broadcast that playlist not loaded
              broadcastIntent = new Intent();
              broadcastIntent.setAction(broadcast_notLoaded);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
              broadcastIntent.putExtra(extra_status, status.name());
              broadcastIntent.putExtra(extra_fileName, fileName);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (action_expandPlaylist.equals(intentAction)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExpand = getCurrentPlaylist();
        
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = playlistToExpand.id;
          Playlist expandedPlaylist = null;
          Resources res = null;
          // A cancel seen here means no expander is built for this request.
          if (cancelled) {
            // signal that we're not expanding
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else {
            String[] trackFiles = null;
            String[] trackTitles = null;
            String[] trackDescriptions = null;
            String[] trackTypes = null;
            if ((res = getResources()) != null) {
              
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                // Each array id comes from an extra, and an absent extra yields 0, which names no
                // resource; all four extras must hold string-array ids.
                trackFiles = res.getStringArray(intent.getIntExtra(extra_filesResId, 0));
                trackTitles = res.getStringArray(intent.getIntExtra(extra_titlesResId, 0));
                trackDescriptions = res.getStringArray(intent.getIntExtra(extra_descriptionsResId, 0));
                trackTypes = res.getStringArray(intent.getIntExtra(extra_trackTypesResId, 0));
                
                // Copies playback state so the expanded playlist keeps the shuffle, repeat, track
                // and position of the one it replaces.
                expander.shuffle = playlistToExpand.shuffle;
                expander.currentTrack = playlistToExpand.currentTrack;
                expander.repeat = playlistToExpand.repeat;
                expander.currentPosition = playlistToExpand.currentPosition;
                
                expandedPlaylist = 
                  expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
      
          String saveFileName = null;
          boolean saveAfterExpanding = false;
          if (cancelled && expandedPlaylist == null) {
            // A cancel seen before expanding was reported above.
          } else if (expander != null && expander.isCancelled()) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Reached when onStartCommand cancelled the expander during addTracks or build; a
            // playlist built anyway is not made current.
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              // EXPANDED is recorded before AudioService and the broadcast receivers learn of the
              // new playlist.
              setStatus(PlaylistStatus.EXPANDED);
              
              // The audio service receives the expanded playlist, which becomes current just below.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              
              if (expandedPlaylist != null) {
                setCurrentPlaylist(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcast_expanded);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // broadcast that playlist expanded
                broadcastIntent.putExtra(extra_playlistId, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              
              saveFileName = intent.getStringExtra(extra_fileName);
              // Example: an empty file name gives false whatever the flag says. A null file name
              // with the flag true still calls savePlaylist, which then reports ERROR_SAVING.
              saveAfterExpanding = 
                "".equals(saveFileName)?false:
                intent.getBooleanExtra(extra_saveAfterExpanding, false);
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveFileName);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
      } else if (action_savePlaylist.equals(intentAction)) {
        // savePlaylist sets SAVING again; with no current playlist or no file name it ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(extra_fileName);
        Playlist playlistToSave = getCurrentPlaylist();
        savePlaylist(playlistToSave, fileName);
      } else if (action_cancel.equals(intentAction)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences pref = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows.
        edit.commit();
      }
    }
  }

  private void broadcastSaved(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(broadcast_saved);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // broadcast that playlist saved
    broadcastIntent.putExtra(extra_fileName, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends the status field's name, so each caller sets the status first. The file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent  broadcastIntent = new Intent();
    broadcastIntent.setAction(broadcast_errored);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(extra_status, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(extra_fileName, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(extra_playlistId, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns whether a playlist is currently being expanded, as
   * recorded by the status stored in this service's SharedPreferences.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads SharedPreferences, so the result reflects the last status any instance wrote, even after
   * the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
   * while onHandleIntent is busy. The intent is still passed to super, and onHandleIntent then
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && action_cancel.equals(intent.getAction())) {
      // cancel
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A store that is saving is left alone, so an in-progress save is not marked cancelled;
    // pending or running loads are.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
      }
    }
    // A pending or running expansion is cancelled regardless of status.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}

/*
 * Tests the playlist managers as started services. Each intent names the manager class, an action
 * under the manager's prefix, the resource ids of the playlist arrays and a file name; run()
 * starts the intents and runs them to the end, while the recorder collects the five broadcasts a
 * manager sends. The tests cover expanding, saving and loading, files that are missing, broken or
 * too old, failures without a playlist or a file name, a cancel during a load, and the same round
 * trip through two other manager classes with their own prefixes and extra keys.
 */
package com.evneria.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this fixed key prefix, apart from the action prefix the manager returns.
     */
    private static final String EXTRA = "com.evneria.AlfarizkiDev.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getActionPrefix();
    /**
     * The titles the playlist arrays hold, in order.
     */
    private static final List<String> TITLES = Arrays.asList("Quiet Morning", "Quiet Evening", "Example Radio");
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    @Before
    public void setUp() {
        ServiceHost.reset();
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(null);
        // The list fills with every broadcast of the default manager for the whole test.
        received = record(PREFIX);
    }

    private static List<Intent> record(String prefix) {
        return ServiceHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * All intents are started before any runs, so a later intent such as CANCEL is already queued
     * while an earlier one works.
     */
    private void run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        ServiceHost.runStartedServices();
    }

    /**
     * The explicit class picks the manager, and both the action and the extra keys carry that
     * manager's own prefixes.
     */
    private Intent intent(Class<?> manager, String prefix, String extra, String action, String fileName) {
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", fileName);
    }

    private Intent intent(String action, String fileName) {
        return intent(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.class, PREFIX, EXTRA, action, fileName);
    }

    private String last(String extra) {
        Intent intent = received.get(received.size() - 1);
        return intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(EXTRA + extra);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    /**
     * Read by reflection from a static field of AudioService, to show which playlist a manager
     * handed to it.
     */
    private static Playlist resumePlaylist() {
        return ReflectionHelpers.getStaticField(AudioService.class, "resumePlaylist");
    }

    private static Playlist playlist() {
        // Gives id "mine", which the broadcasts report as PLAYLIST_ID.
        return new Playlist.PlaylistExpander("mine", "My tracks").build();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(playlist());
        // Expanding with SAVE_AFTER_EXPANDING first broadcasts PLAYLIST_EXPANDED for "mine" and
        // then PLAYLIST_SAVED for list.json.
        run(intent("EXPAND", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("broadcast.PLAYLIST_EXPANDED mine", received.get(0).getAction().substring(PREFIX.length())
                + " " + received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED list.json", last("FILENAME"));
        // After expanding, AudioService holds the very same playlist object as the manager.
        assertSame(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getCurrentPlaylist(), resumePlaylist());
        // Cleared so the next step has to read list.json.
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(null);

        run(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("broadcast.PLAYLIST_LOADED mine", last("PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getCurrentPlaylist();
        assertEquals(TITLES, titles(loaded));
        // The third track keeps the type "stream" from the track-type array through the save and
        // the load.
        assertEquals("stream", loaded.tracks.get(2).type);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1600863572_0bb6a284c7_PlaylistManager.readStatus(app));

        // Waiting 5 ms makes the file older than the 1 ms allowed next, so the load stops with
        // PLAYLIST_NOT_LOADED and STALE.
        Thread.sleep(5);
        run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last("STATUS"));
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
        run(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));

        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            // A JSON text cut off after its first key, so reading it fails and gives ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("{\"title\": ".getBytes("UTF-8"));
        }
        run(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.createLoadIntent(app, "broken.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last("STATUS"));
    }

    @Test
    public void expandingWithoutAPlaylistAndSavingWithoutAFileNameFail() throws Exception {
        // setUp left no current playlist, so EXPAND fails with ERROR_EXPANDING; the SAVE
        // afterwards fails on its empty file name.
        run(intent("EXPAND", "list.json"));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last("STATUS"));

        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(playlist());
        run(intent("SAVE", ""));
        assertEquals("broadcast.ERROR ERROR_SAVING", last("STATUS"));
    }

    @Test
    public void cancelDuringALoadStopsIt() throws Exception {
        // The CANCEL is queued behind the load, which then ends with CANCELLED_LOADING and nothing
        // else, not even a NOT_FOUND for the missing file.
        run(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.createLoadIntent(app, "missing.json"), intent("CANCEL", null));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", last("STATUS"));
        assertEquals(1, received.size());
    }

    private void expandSaveAndLoad(Class<?> manager, String prefix, String extra) throws Exception {
        // The recorder listens under this manager's prefix only, so received.get(2) comes after
        // EXPANDED and SAVED.
        List<Intent> received = record(prefix);
        // EXPAND without a file name still hands the filled playlist to AudioService.
        run(intent(manager, prefix, extra, "EXPAND", null));
        assertEquals(TITLES, titles(resumePlaylist()));
        run(intent(manager, prefix, extra, "SAVE", "other.json"), intent(manager, prefix, extra, "LOAD", "other.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        assertEquals("mine", received.get(2).getStringExtra(extra + "PLAYLIST_ID"));
    }

    @Test
    public void theOtherManagersExpandSaveAndLoad() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        // This manager reads its extras under another key prefix, so the shared intent builder is
        // given that prefix.
        expandSaveAndLoad(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                "com.evneria.DemoStudio.PlaylistManager.extra.");
        assertEquals(TITLES, titles(AudioplayerPlaylistManager.getCurrentPlaylist()));

        Audioplayer_1600863570_888f0cbd23_PlaylistManager.setCurrentPlaylist(playlist());
        expandSaveAndLoad(Audioplayer_1600863570_888f0cbd23_PlaylistManager.class,
                Audioplayer_1600863570_888f0cbd23_PlaylistManager.getActionPrefix(), "com.evneria.ExampleLabs.PlaylistManager.extra.");
        assertEquals(TITLES, titles(Audioplayer_1600863570_888f0cbd23_PlaylistManager.getCurrentPlaylist()));
    }
}

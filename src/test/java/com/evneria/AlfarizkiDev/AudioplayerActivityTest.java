/*
 * Tests the player activity under Robolectric: its first start saves the playlist and a later
 * start loads it back; tapping a track shows its metadata in a dialog or, when the track cannot be
 * read, a toast; and the grid layout manager's span count is checked on a phone-sized and a
 * tablet-sized screen. The static helpers start the activity and run its services to the end, read
 * the titles on screen and tap a track, and AudioplayerStart uses them as well.
 */
package com.evneria.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServiceHost.reset();
        // The current playlist is static, so it is cleared to make each start load or build it
        // again.
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(null);
    }

    static AudioplayerActivity start() throws Exception {
        // setup() takes the activity through create, start and resume; the services it starts then
        // run until done, so the track list is filled on return.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        ServiceHost.runStartedServices();
        return activity;
    }

    static RecyclerView trackList(Activity activity) {
        // The track list is the content view's first child.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> shownTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        // Only child views that are laid out are counted, which here are all three tracks.
        for (int i = 0; i < trackList(activity).getChildCount(); i++) {
            titles.add(((TextView) trackList(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Taps the track and waits for its info dialog or the toast; gives the dialog's text.
     */
    static String tap(Activity activity, int position) throws Exception {
        trackList(activity).getChildAt(position).performClick();
        // The dialog showing at tap time, taken as the progress dialog, is saved so the wait can
        // tell when a different dialog or a toast takes its place.
        Dialog progress = ShadowDialog.getLatestDialog();
        ServiceHost.idleUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog holds the info text; after a toast this gives null.
        return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    @Test
    public void theFirstStartSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        List<String> titles = Arrays.asList("Quiet Morning", "Quiet Evening", "Example Radio");
        assertEquals(titles, shownTitles(start()));
        // The status is read from SharedPreferences, where the first start left SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1600863572_0bb6a284c7_PlaylistManager.readStatus(app));

        // With the playlist cleared the second start must read it from its file, which the single
        // PLAYLIST_LOADED broadcast confirms.
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = ServiceHost.record(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED");
        assertEquals(titles, shownTitles(start()));
        assertEquals(1, loaded.size());
    }

    @Test
    public void aTappedTrackShowsItsInfo() throws Exception {
        AudioplayerActivity activity = start();
        // The first track's asset is copied into the cache folder under its file name, and that
        // path is the key the shadow retriever looks up.
        String path = new File(app.getCacheDir(), "silence_1.wav").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silences");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        assertEquals("Title: Quiet Morning\nArtist: Nobody\nAlbum: Silences\nGenre: Ambient\nAddress: silence_1.wav",
                tap(activity, 0));
        // The stream has no metadata here, so its dialog shows only the title and the address.
        assertEquals("Title: Example Radio\nAddress: https://example.com/stream.mp3", tap(activity, 2));
    }

    @Test
    public void aTrackThatCannotBeReadShowsTheToast() throws Exception {
        AudioplayerActivity activity = start();
        // The retriever throws for the second track's cached file, so the tap ends in the toast
        // and no dialog 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                new File(app.getCacheDir(), "silence_2.wav").getPath()), new IllegalArgumentException());
        tap(activity, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        ShadowToast.reset();
        // The first track is replaced by one whose file does not exist; notifying the adapter and
        // idling the main looper rebinds the row before it is tapped.
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getCurrentPlaylist().tracks.set(0,
                new AudioItem("missing.wav", "Gone", "", "file"));
        trackList(activity).getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // The activity has still recorded the path it was asked to read.
        assertTrue(activity.pendingPath.contains("missing.wav"));
    }

    /**
     * Lays out a RecyclerView of the given pixel width in a plain activity and gives the span
     * count the manager settled on, starting from 2.
     */
    private static int spanCount(int viewWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(viewWidth, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneTheSpanFollowsTheScreenWidth() {
        // Under w360dp the span grows with the view's width: 1000 px gives 2 and 2000 px gives 4.
        assertEquals(2, spanCount(1000));
        assertEquals(4, spanCount(2000));
    }

    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1280dp-hdpi")
    public void onATabletTheSpanStays() {
        // sw720dp puts the smallest width above the 600dp under which ScreenUtils counts a screen
        // as a phone, and the span stays at 2 even at 2000 px.
        assertEquals(2, spanCount(2000));
    }
}

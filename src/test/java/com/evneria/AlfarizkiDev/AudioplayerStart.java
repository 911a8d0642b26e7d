package com.evneria.AlfarizkiDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, Android's host here, and prints what it shows: the playlist's
 * tracks, then the info of the track that -Dtrack=N taps (0 by default).
 * mvn -q test -Dtest=AudioplayerStart [-Dtrack=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

    @Test
    public void start() throws Exception {
        ServiceHost.reset();
        AudioplayerActivity activity = AudioplayerActivityTest.start();
        System.out.println("Tracks: " + AudioplayerActivityTest.shownTitles(activity));
        // Integer.getInteger reads a system property, and gives 0 when -Dtrack is absent or not a
        // number. An index beyond the list throws.
        System.out.println("Info of track " + Integer.getInteger("track", 0) + ":\n"
                + AudioplayerActivityTest.tap(activity, Integer.getInteger("track", 0)));
    }
}

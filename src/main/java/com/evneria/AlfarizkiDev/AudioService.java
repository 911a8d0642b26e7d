package com.evneria.AlfarizkiDev;

/**
 * Told by the playlist managers of each playlist loaded or expanded; it keeps the last one as the
 * playlist that playback resumes from.
 */
public class AudioService {

    /**
     * Whichever of load or expand came last wins; volatile so other threads see it.
     */
    private static volatile Playlist resumePlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        resumePlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        resumePlaylist = playlist;
    }
}

package com.evneria.AlfarizkiDev;

/**
 * What a track's metadata tells; a value the file lacks is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    /**
     * Nothing is checked or copied; a null is kept as given.
     */
    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}

package com.evneria.AlfarizkiDev;

/**
 * One track of a playlist. url is a file name, a path or an address; type "stream" marks a stream.
 */
public class AudioItem {

    public final String url;
    public final String title;
    public final String description;
    /**
     * Only "stream" is told apart; the activity reads no metadata for such tracks.
     */
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

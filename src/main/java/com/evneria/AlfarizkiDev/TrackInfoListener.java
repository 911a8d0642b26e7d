package com.evneria.AlfarizkiDev;

/**
 * Takes a track's info, or null when there is none.
 */
public interface TrackInfoListener {
    /**
     * Must handle a null info as well as an info with null fields.
     */
    void onTrackInfo(TrackInfo info);
}

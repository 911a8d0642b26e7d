package com.evneria.AlfarizkiDev;

import java.io.File;

/**
 * The local file of a loaded track; null when it could not be loaded.
 */
public class TrackLoadResult {

    /**
     * When null, onStatus has already been called with the reason.
     */
    public final File file;

    public TrackLoadResult(File file) {
        this.file = file;
    }
}

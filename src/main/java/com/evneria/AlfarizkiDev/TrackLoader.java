package com.evneria.AlfarizkiDev;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads a track's file on a background thread: a local path as it is, an asset of the app or an
 * http(s) or file address copied into the app's cache folder.
 */
public class TrackLoader {

    /**
     * Both callbacks run on the loader's own thread, not on the main thread.
     */
    public interface Listener {
        void onLoaded(TrackLoadResult result);

        void onStatus(String message, int code);
    }

    /**
     * On failure onStatus comes first, with -3 when there is no such file and -1 otherwise, then
     * onLoaded with a result without a file.
     */
    public static void load(final Context context, final AudioItem item, final Listener listener) {
        // Each call starts a new thread, and nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = fetch(context, item.url);
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is caught before its parent IOException, so a missing
                    // file gets -3 and not -1.
                    listener.onStatus(e.getMessage(), -3);
                } catch (IOException e) {
                    listener.onStatus(e.getMessage(), -1);
                }
                // Runs after a caught failure too, so onLoaded follows every outcome exactly once.
                listener.onLoaded(new TrackLoadResult(file));
            }
        }).start();
    }

    private static File fetch(Context context, String url) throws IOException {
        File local = new File(url);
        // An absolute path is used where it lies and is never copied into the cache.
        if (local.isAbsolute()) {
            if (!local.isFile()) {
                throw new FileNotFoundException(url);
            }
            return local;
        }
        // The scheme check ignores case, so "HTTP:" goes to URL too. Any other relative name is
        // opened as an asset.
        boolean address = url.matches("(?i)(https?|file):.*");
        // The cache file takes only the last name segment, so "a/x.wav" and "b/x.wav" both write
        // cache/x.wav and the later copy replaces the earlier one.
        File file = new File(context.getCacheDir(), local.getName());
        // The source opens first, so a missing asset or address throws before the cache file is
        // created or emptied.
        try (InputStream in = address ? new URL(url).openStream() : context.getAssets().open(url);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            // read blocks until at least one byte is read or returns -1 at the end, so "> 0" stops
            // only at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}

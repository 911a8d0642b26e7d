/*
 * An IntentService that handles one request at a time on its worker thread, while onStartCommand
 * on the main thread records a cancelled address in a shared set at once. A download checks that
 * set before it starts and before each read, then picks CANCELLED, ERROR or DOWNLOADED. It deletes
 * the target file unless downloaded and copies the request's extras onto every broadcast. The
 * CANCEL intent itself is also queued and, when its turn comes, clears its address from the set.
 */
package com.evneria.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Concurrent because the main thread adds to it while the worker thread reads and removes.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, so that it reaches a download that is running or
     * still queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.evneria.appcore.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.evneria.appcore.extra.FROM_URI"));
        }
        // The CANCEL intent is queued too, behind the requests sent before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURI = intent.getStringExtra("com.evneria.appcore.extra.FROM_URI");
        if ("com.evneria.appcore.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every request queued before this cancel has been handled by now.
            cancelledUris.remove(fromURI);
            return;
        }
        File file = new File(intent.getStringExtra("com.evneria.appcore.extra.TO_PATH"));
        IOException failure = null;
        // An address cancelled while still queued skips DOWNLOADING and the fetch and ends as
        // CANCELLED.
        if (!cancelledUris.contains(fromURI)) {
            broadcast(new Intent("com.evneria.appcore.FileDownloader.broadcast.DOWNLOADING"), intent);
            try {
                fetch(intent, fromURI, file);
            } catch (IOException e) {
                failure = e;
            }
        }
        // A cancel wins over a failure. Example: a cancel mid-transfer ends the read loop without
        // an exception, so the outcome is CANCELLED and the partial file is deleted.
        String outcome = cancelledUris.contains(fromURI) ? "CANCELLED" : failure != null ? "ERROR" : "DOWNLOADED";
        Intent result = new Intent("com.evneria.appcore.FileDownloader.broadcast." + outcome);
        if (failure != null) {
            result.putExtra("com.evneria.appcore.extra.ERROR_MESSAGE", failure.getMessage());
        }
        if (!"DOWNLOADED".equals(outcome)) {
            file.delete();
        }
        broadcast(result, intent);
    }

    private void fetch(Intent request, String fromURI, File file) throws IOException {
        URLConnection connection = new URL(fromURI).openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra("com.evneria.appcore.extra.ACCEPT_HEADER"));
        // String.valueOf turns a missing type into "null"; a type such as audio/mpeg; charset=x is
        // cut to audio/mpeg before the check against refused types.
        String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
        ArrayList<String> refused = request.getStringArrayListExtra("com.evneria.appcore.extra.UNACCEPTABLE_MIME_TYPES");
        if (refused != null && refused.contains(type)) {
            throw new IOException("Unacceptable content type " + type + ": " + fromURI);
        }
        // -1 when the length is unknown, sent as TOTAL_BYTES unchanged.
        long total = connection.getContentLength();
        long bytes = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            // A read of 0 or -1 bytes ends the loop, as does a cancel.
            for (int n; !cancelledUris.contains(fromURI) && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                bytes += n;
                // One PROGRESS broadcast per read of up to 65536 bytes, with the running byte
                // count.
                broadcast(new Intent("com.evneria.appcore.FileDownloader.broadcast.PROGRESS")
                        .putExtra("com.evneria.appcore.extra.PROGRESS_BYTES", bytes)
                        .putExtra("com.evneria.appcore.extra.TOTAL_BYTES", total), request);
            }
        }
    }

    private void broadcast(Intent intent, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}

/*
 * Runs on the IntentService worker thread. It reads the private file named by FILENAME into a new
 * cache map of default capacity with no delete callback, then registers that map under the same
 * name. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME and the
 * MERGE_AND_DELETE flag copied from the request.
 */
package com.evneria.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name, and answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
        // Stays ERROR for any other IOException, including content that read rejects.
        String result = "ERROR";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.read(in);
            // Registered only after a full read, so a half-read map is never registered.
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on every path; MERGE_AND_DELETE defaults to false when the request lacks it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evneria.appcore.AudioCacheLoader.broadcast." + result)
                        .putExtra("com.evneria.appcore.extra.FILENAME", filename)
                        .putExtra("com.evneria.appcore.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.evneria.appcore.extra.MERGE_AND_DELETE", false)));
    }
}

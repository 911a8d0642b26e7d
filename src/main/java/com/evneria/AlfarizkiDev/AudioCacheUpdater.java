package com.evneria.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download in a cache that is not the active one (its
 * registered map, else its file) and saves that cache. Answers SAVED with the request's extras, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evneria.appcore.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evneria.appcore.extra.KEY");
        // Stays the answer unless the write succeeds; it carries only KEY, while SAVED carries all
        // the request's extras.
        Intent result = new Intent("com.evneria.appcore.AudioCacheUpdater.broadcast.ERROR")
                .putExtra("com.evneria.appcore.extra.KEY", key);
        try {
            // A registered map is changed in place, so the change also holds in memory, not only
            // in the file.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // a cache that was never saved starts empty
                }
            }
            // Only the name is kept, since the map resolves it against getCacheDir. Status and
            // progress are left as they were.
            map.setFileName(key, new File(intent.getStringExtra("com.evneria.appcore.extra.PATH")).getName());
            map.setDownloaded(key, true);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            result = new Intent("com.evneria.appcore.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

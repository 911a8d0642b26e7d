package com.evneria.AlfarizkiDev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each start puts them
     * in the foreground, on AudioCacheService's channel.
     */
    static void showForegroundNotification(Service service) {
        // Id 1 is shared with the updater; the "audio_cache" channel has to exist before this is
        // posted.
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon after each start, so it runs here,
        // before the intent waits in the queue.
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evneria.appcore.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // With no cache registered under the name, nothing is written and the file stays as it
        // was.
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evneria.appcore.AudioCacheSaver.broadcast." + result)
                        .putExtra("com.evneria.appcore.extra.FILENAME", filename));
    }
}

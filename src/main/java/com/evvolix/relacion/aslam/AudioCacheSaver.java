/*
 * Writes a registered in-memory cache map to the app's private file of the same name, and runs as
 * a foreground service while it works. onStartCommand puts the service in the foreground before
 * IntentService queues the intent. onDestroy drops the notification once the queue has drained.
 * AudioCacheUpdater shares the static startForeground, so both post the same notification id.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's, in
 * the foreground; broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.evvolix.relacion.aslam.extra.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground at once, with a
     * notification on the "audio_cache" channel.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued, so the service is
        // in the foreground as soon as it is started, not only when its work begins.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        // A filename with no registered map has nothing to write; it is reported as ERROR and the
        // file is left untouched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file's earlier contents instead of appending.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename));
    }
}

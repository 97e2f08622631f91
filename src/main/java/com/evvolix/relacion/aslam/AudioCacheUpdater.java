/*
 * Marks one key as downloaded in a named cache file, while in the foreground through
 * AudioCacheSaver.startForeground. A registered map is changed in place, so its holders see the
 * change at once. Otherwise the map is loaded from the file for this request only and is never
 * registered. The result broadcast always carries KEY. On success it also carries PATH, plus
 * AUTOPLAY and AUTOPLAY_INTENT passed through from the request.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in another cache file, in the foreground, that a key was downloaded: SET_DOWNLOADED
 * marks KEY downloaded at PATH and retained in the cache AUDIO_CACHE_FILENAME (its registered map,
 * else its file, else a new map) and writes the file; broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.evvolix.relacion.aslam.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.evvolix.relacion.aslam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Built before the try so that KEY goes out with both SAVED and ERROR.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                File file = getFileStreamPath(filename);
                // A missing file is not an error: the key goes into an empty new map, and writing
                // that map creates the file.
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map.read(in);
                    }
                }
            }
            // Path and retained are set before setStatus, so a status listener on a registered map
            // sees the whole entry when DOWNLOADED is reported.
            map.setPath(key, path);
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            result.setAction("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", intent.<android.os.Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * Restores a saved cache file into memory on the IntentService worker thread. Each request opens
 * the named file among the app's private files and parses it into a fresh AudioCacheMap sized by
 * AudioCacheService.defaultCacheSize(). It then registers that map under the filename, where
 * AudioCacheSaver and AudioCacheUpdater look it up.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files and registers the map it holds with AudioCacheService;
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.evvolix.relacion.aslam.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // A missing file lands in the FileNotFoundException branch before any map is made, so a
        // first run reports FILE_NOT_FOUND rather than ERROR; that catch must come first because
        // FileNotFoundException is an IOException.
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // Registration comes only after a full read, so a file that fails to parse leaves no
            // partial map registered.
            AudioCacheService.putCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}

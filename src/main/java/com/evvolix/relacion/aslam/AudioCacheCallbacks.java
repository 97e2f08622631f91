/*
 * Declares what a bound client can ask of the audio cache, by key. It also gives a listener for
 * status changes, which the shown AudioCacheMap calls when an entry's status changes or a new
 * entry gets its first status.
 */
package com.evvolix.relacion.aslam;

/**
 * What a bound caller can ask of the audio cache.
 */
public interface AudioCacheCallbacks {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setRetained(String key, boolean bRetained);

    void switchTo(String filename);

    void cancelDownload(String key);

    boolean download(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    String getCacheDirectory();

    boolean isInCache(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getFileName(String key);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int iProgress, CacheItem.Status bStatus);
}

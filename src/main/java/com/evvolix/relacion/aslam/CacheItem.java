package com.evvolix.relacion.aslam;

/**
 * One entry of the audio cache: where its file is, how far its download is, and whether its file
 * is kept in the cache.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    /**
     * Every new item starts READY with an empty path, including the item returned for a key the
     * cache lacks.
     */
    Status status = Status.READY;
    boolean retained;
    int progress;

    /**
     * The item of a key that the cache doesn't hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

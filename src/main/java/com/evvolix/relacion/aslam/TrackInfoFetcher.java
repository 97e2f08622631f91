package com.evvolix.relacion.aslam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at a URL on its own thread and reports them to its listener.
 */
class TrackInfoFetcher {
    interface ResultListener {
        /**
         * The tags read, or null when they could not be read.
         */
        void onResult(TrackInfo result);

        /**
         * A failure: -1 for a source that can't be opened, -3 for a read that fails.
         */
        void onStatus(String message, int code);
    }

    private final String url;
    private final ResultListener listener;
    /**
     * Volatile, so the fetch thread sees a cancel made on the UI thread.
     */
    private volatile boolean cancelled;

    TrackInfoFetcher(String url, ResultListener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "TrackInfoFetcher").start();
    }

    /**
     * Makes the fetcher report nothing more.
     */
    void cancel() {
        cancelled = true;
    }

    private void fetch() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        // Says which step failed: -1 until the source is set, -3 after that.
        int code = -1;
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            code = -3;
            info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (RuntimeException e) {
            // On failure onStatus comes first, then onResult reports null.
            info = null;
            if (!cancelled) {
                listener.onStatus(e.getMessage(), code);
            }
        } finally {
            try {
                // Always released, whatever happened. A failing release changes nothing that is
                // reported.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to free.
            }
        }
        // A cancel only silences reporting; the read itself still runs to the end.
        if (!cancelled) {
            listener.onResult(info);
        }
    }
}

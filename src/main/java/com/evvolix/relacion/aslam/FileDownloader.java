/*
 * Runs downloads one at a time on the IntentService worker thread. Cancel requests are recorded in
 * cancelTimes on the main thread, and the worker checks it before connecting, before each chunk it
 * writes and after the copy. A download broadcasts DOWNLOADING, then PROGRESS after each chunk,
 * then DOWNLOADED, CANCELLED or ERROR. A target that already exists skips straight to DOWNLOADED
 * unless OVERWRITE is set. Requests and cancels match by FROM_URI and are ordered by TIMESTAMP. A
 * download that fails or is cancelled after it starts deletes the target file.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and tells of it through local
 * broadcasts that carry FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as they were given.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evvolix.relacion.aslam.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evvolix.relacion.aslam.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evvolix.relacion.aslam.extra.";

    /**
     * For each key, the time of its last CANCEL: downloads of it requested before then stop.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private boolean isCancelled(String key, long timestamp) {
        // With a cancel stored at 1000, requests stamped 999 or 1000 are cancelled and one stamped
        // 1001 runs; stored times stay, so every later request stamped at or before them is
        // cancelled too.
        Long cancelTime = cancelTimes.get(key);
        // A download requested in the same millisecond as the cancel counts as requested before it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(String name, Intent request, Intent extras) {
        // Each broadcast echoes the request's three extras so receivers can match it to the
        // request they sent.
        Intent intent = new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        if (extras != null) {
            // Event-specific extras are added after the echoed ones.
            intent.putExtras(extras);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        broadcast("DOWNLOADED", request, new Intent()
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL reaching the queue was already recorded in onStartCommand, so the worker has
        // nothing left to do with it.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets 0, which is at or before any clock-based cancel time,
        // so once its key is cancelled it counts as cancelled.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Checked before any network access, so a request cancelled while queued sends only
        // CANCELLED and leaves an existing file alone.
        if (isCancelled(key, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // Without OVERWRITE, an existing file counts as done and no connection is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status of 400 or above becomes an
            // IOException, reported below as ERROR.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // -1 when the server gives no length; it is passed as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before writing each chunk, so a cancel stops the copy within one
                    // 8192-byte buffer.
                    if (isCancelled(key, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS per chunk, with the running and total byte counts as longs.
                    broadcast("PROGRESS", intent, new Intent()
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked again after the streams close, so a break on cancel is told apart from a
            // full copy, and a cancel that comes after the last chunk still counts.
            if (isCancelled(key, timestamp)) {
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcastDownloaded(intent);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // The connection is released on every path, success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread, as the worker thread is busy with the download
     * that it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP the cancel takes the current time, so it stops every request for
            // that key stamped up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // CANCEL is still handed to super, so it is queued as well and reaches onHandleIntent,
        // which drops it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Keeps one active AudioCacheMap of audio entries, keyed by URI, and drives downloads, loads,
 * saves and deletions by starting helper services with intents. Their results come back as local
 * broadcasts to four inner receivers, which update the map and rebroadcast under
 * AudioCache.broadcast.* actions. startDownload enters the foreground, raises activeDownloads and
 * records the key in pendingUrls. An outcome for a pending key removes it and lowers the count; at
 * zero the cache is saved if changed and the foreground ends. lastChangeTime against lastSaveTime
 * marks the map dirty, and savingFile and loadingFile let stale save or load results be ignored.
 * Maps reach the saver and loader through the static caches registry, keyed by cache file name.
 */
package com.evvolix.relacion.aslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Espera, agrega, guarda, carga, extiende la edición del caché y, por supuesto, también descarga.
 * Se debe hacer referencia a un archivo como clave en el caché para que lo respete y no lo descargue nuevamente.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Handles results from AudioCacheUpdater, the service that FileDownloaderReceiver hands
     * downloads for other cache files to. SAVED may fire the autoplay PendingIntent and is
     * rebroadcast as DOWNLOADED. For a key still in pendingUrls, all three outcomes also release
     * that key's download slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evvolix.relacion.aslam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evvolix.relacion.aslam.extra.PATH");

                    // Autoplay is checked before the pending test, so it fires even for a key this
                    // service never counted.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Omitir.
                            }
                        }
                    }

                    // Only pending keys lower activeDownloads, so a result for an unknown key
                    // cannot end the foreground of other downloads. Example: two downloads started
                    // (count 2). SAVED for the first pending key gives 1 and the notification
                    // stays. SAVED for the second gives 0, which saves and stops the foreground.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // The set is dropped when empty. addPending recreates it lazily and
                            // isPending treats null as holding nothing.
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped so a count that went below zero restarts at zero, and the next
                        // showForeground makes it 1.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // true also removes the download notification posted under the same
                            // id.
                            stopForeground(true);
                        }
                    } else {
                        // A non-pending key is still announced so listeners learn the file exists,
                        // but the download count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED only releases the slot of a pending key; nothing is rebroadcast for
                // it.
                String key = intent.getStringExtra("com.evvolix.relacion.aslam.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) { pendingUrls = null; }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // ERROR is treated like CANCELLED here: the slot is released and nothing is
                // rebroadcast.
                String key = intent.getStringExtra("com.evvolix.relacion.aslam.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) { pendingUrls = null; }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied when it is tagged with the current
     * cache file or its key is already in the active map. startDownload and cancelDownload tag
     * their requests with currentFile through AUDIO_CACHE_FILENAME. A DOWNLOADED event tagged with
     * another file is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes isCurrent false, so only cache.contains(key) can then
            // let the event through.
            boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("com.evvolix.relacion.aslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // A set, so repeated DOWNLOADING events for one key add it once. addPending
                    // does not change activeDownloads; only showForeground raises it.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.evvolix.relacion.aslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked retained and downloaded in the active map before any
                        // listener is told through the DOWNLOADED broadcast below.
                        cache.setRetained(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Omitir.
                                }
                            }
                        }

                        // Computed before the key is removed from pendingUrls just below, because
                        // after the removal isPending(key) would be false and the slot would never
                        // be released. A current-file event counts as pending even when the key is
                        // absent from the set.
                        boolean pending = isCurrent || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        broadcastDownloaded(key, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every event tagged with a different cache file, including when the
                    // key was also in the active map and was handled above.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            // La descarga pertenece a otro caché: se delega su registro al actualizador.
                            Intent updaterIntent = new Intent("com.evvolix.relacion.aslam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the explicit puts below
                                // win where names clash, such as the filename extra.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.evvolix.relacion.aslam.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.evvolix.relacion.aslam.extra.KEY", key);
                            updaterIntent.putExtra("com.evvolix.relacion.aslam.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.evvolix.relacion.aslam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // PROGRESS only refreshes the notification; the map and the broadcasts are
                // untouched.
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.evvolix.relacion.aslam.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evvolix.relacion.aslam.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (filePath != null) {
                        // Takes the last path segment. "/files/a.mp3" gives "a.mp3". A path with
                        // no '/' falls back to '\\', so "dir\\b.mp3" gives "b.mp3". With no
                        // separator at all, pos stays -1 and the whole path is used.
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        fileName = filePath;
                        if (pos >= 0) {
                            fileName = filePath.substring(pos + 1);
                        }
                    }

                    // The shared builder keeps the title, icon and flags set once in
                    // getNotificationBuilder, and only the text and progress change here. Extras
                    // that are absent default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evvolix.relacion.aslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    // The status is set to CANCELLED in the map even when the key is not pending.
                    // The slot is released only for the current file or a pending key.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evvolix.relacion.aslam.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty message is forwarded in the FILE extra of the AudioCache ERROR
                    // broadcast. broadcastErrorMessage instead uses ERROR_MESSAGE for the text and
                    // FILE for the key, so receivers must check both. Otherwise a bare error is
                    // sent.
                    String error_msg = intent.getStringExtra("com.evvolix.relacion.aslam.extra.ERROR_MESSAGE");
                    if (error_msg != null && error_msg.length() > 0) {
                        Intent errorIntent = new Intent()
                                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.evvolix.relacion.aslam.extra.FILE", error_msg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dirty when the last change is later than the start of the last acknowledged save. Example: a
     * save started at 900 is acknowledged and a change arrives at 1000, so 1000 > 900 and the map
     * stays dirty. Both stamps start at 0, so a fresh service reports clean until something
     * changes.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM do nothing beyond
     * starting the service.
     */
    public static final String ACTION_START = "com.evvolix.relacion.aslam.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.evvolix.relacion.aslam.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.evvolix.relacion.aslam.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.evvolix.relacion.aslam.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.evvolix.relacion.aslam.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.evvolix.relacion.aslam.AudioCache.action.DELETE";

    /**
     * Extra names shared with the intents sent to FileDownloader and with the broadcasts this
     * service emits.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.evvolix.relacion.aslam.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.evvolix.relacion.aslam.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.evvolix.relacion.aslam.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.evvolix.relacion.aslam.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.evvolix.relacion.aslam.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.evvolix.relacion.aslam.extra.OVERWRITE";

    /**
     * Keys of downloads whose outcome this service still awaits; null stands for an empty set.
     */
    private Set<String> pendingUrls;
    /**
     * Number of showForeground calls not yet matched by an outcome for a pending or current key;
     * never left below zero.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built lazily once and reused for every download notification, on the "audio_cache" channel
     * that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationManager notificationManager; // Para acceder a la notificación y con ello, permitir actualizarla.

    /**
     * Lazily creates the set; adding a key twice has no effect.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Null-safe: a null key or missing set answers false.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the visible notification rather than adding one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A fixed 1024, passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Cachés registrados por nombre de archivo.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Empty or null names are ignored, and a null map removes the name's entry. The registry is
     * static, so entries outlive a service instance, and startSaving uses it to hand the map over
     * instead of putting it in the Intent.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) { return; }
        if (caches == null) { caches = new ConcurrentHashMap<>(); }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty name, an unregistered name, or before any map was ever registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Stores "notfound_" plus the filename as true in the "AudioCacheService" preferences, written
     * asynchronously by apply(). preload reads that key and skips such files; nothing in this
     * class sets it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true); // No jalar más que puedan estar insistentes, jalando inexistentes.
                editor.apply();
            }
        }
    }

    /**
     * Save results are matched against savingFile, so results for a save that startSaving has
     * since replaced are ignored. Each outcome for the current save clears savingFile and starts
     * any load queued in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only the file currently being saved is acknowledged. Results for an older or
                    // unrelated save do not touch lastSaveTime. The save counts from when it was
                    // started, so changes made while it ran still count as unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadCache clears queuedFile itself when the names match, and it is
                        // cleared here too in case loadCache skipped it as already loading.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime alone, so the map stays dirty and the next
                // saveIfChanged retries.
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime alone, so the change is still pending for
                // the next saveIfChanged.
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. In merge mode (requests from
     * preload), another file's map is folded into the active one and that file is deleted. In
     * plain mode (requests from loadCache), the loaded map is adopted for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.evvolix.relacion.aslam.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // Merging needs a file other than the current one and a map registered
                        // under its name. Without that, merged stays false and no LOADED broadcast
                        // is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // The direction is loaded-absorbs-active: the active map's entries
                                // are merged into the loaded map. That map then becomes the active
                                // one and is registered under currentFile.
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                putCache(currentFile, cache);
                                // Resolves the name in the app's private files directory and
                                // deletes it in the background. The result is ignored.
                                File f = getFileStreamPath(filename);
                                String fullPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // Nada que hacer tras borrar.
                                        }
                                    }).execute(fullPath);
                                }
                                // Marked not found so later preload calls do not request it again.
                                // Its registry entry is dropped, so the merged map is reachable
                                // only under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // entries under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a result for
                        // a file switched away from is ignored.
                        if (filename.equals(currentFile)) {
                            // copy is true, so if the registry holds a different map for this
                            // name, the active map's entries are merged into it and it becomes
                            // active. If it holds the active map itself nothing is merged. If it
                            // holds none, an empty map is created and another load is started.
                            switchCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.evvolix.relacion.aslam.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only remembered, so preload stops asking for it.
                // In plain mode an error is broadcast only for the file being loaded.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.evvolix.relacion.aslam.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped silently; only the file being loaded in plain mode
                // reports one.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Name of the file whose save is in progress; "" when idle.
     */
    private String savingFile;
    private long savingTime; // Cuándo empezó el guardado en curso.
    /**
     * savingTime of the last save acknowledged by the saver.
     */
    private long lastSaveTime;
    /**
     * Stamp of the last map change, set by statusListener and by applied loads.
     */
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager; // Difusión local: nunca se transmite fuera de la aplicación.

    /**
     * Turns the map's deletion results into a DELETED broadcast, or an ERROR broadcast naming the
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String sPath, boolean success) {
            if (success) {
                broadcastDeleted(key, sPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, sPath));
            }
        }
    };
    /**
     * Optional extra observer, called after the status broadcast; skipped when null.
     */
    private AudioCacheCallbacks.StatusListener listener;
    /**
     * Field initializers run in order, so statusListener below is still null here. onCreate must
     * attach it to this map.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
    /**
     * Every status change it is told of marks the map dirty, broadcasts STATUS_CHANGE, then
     * forwards to listener.
     */
    private AudioCacheCallbacks.StatusListener statusListener = new AudioCacheCallbacks.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers in this app process.
     */
    final void broadcastDownloaded(String key, String sPath) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, key)
                .putExtra(EXTRA_TO_PATH, sPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by startDownload when the file is already present and no request is made.
     */
    private void broadcastAlreadyInCache(String key, String sPath) {
        // Al igual que DOWNLOADED menos el evento en sí.
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, key)
                .putExtra(EXTRA_TO_PATH, sPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status travels as its enum name() string under STATUS, with the key under FILE.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evvolix.relacion.aslam.extra.STATUS", status.name())
                .putExtra("com.evvolix.relacion.aslam.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a file is deleted, carrying the key and the deleted path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, key)
                .putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when the downloader reports that a transfer has started for a key this service accepts.
     */
    private void broadcastDownloading(String key, String sPath) {
        // Al igual que DOWNLOADED menos el evento en sí.
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, key)
                .putExtra(EXTRA_TO_PATH, sPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent once the saver confirms the file currently being saved.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evvolix.relacion.aslam.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load is adopted or a merge completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evvolix.relacion.aslam.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both save and load cancellations; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evvolix.relacion.aslam.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Difunde un error sin mensaje ni archivo.
     */
    final void broadcastError() {
        // The FILE extra is an empty string, so receivers cannot tie this error to a key.
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evvolix.relacion.aslam.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries the text under ERROR_MESSAGE and the key under FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent()
                .setAction("com.evvolix.relacion.aslam.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evvolix.relacion.aslam.extra.ERROR_MESSAGE", message)
                .putExtra("com.evvolix.relacion.aslam.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    private String queuedFile = ""; // Pendiente de cargar al terminar el guardado.
    private String loadingFile; // Archivo en carga.
    private String currentFile = ""; // Archivo del caché actual.
    /**
     * When no map is registered for filename, a fresh empty map is made active and registered, and
     * a load is started. The old active entries are not carried over whatever copy says. When a
     * map exists, it gets this service's listeners and becomes active; with copy it first absorbs
     * the old active entries. Either way filename becomes currentFile.
     */
    private void switchCache(String filename, boolean copy) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
            this.cache.statusListener = statusListener;
            putCache(filename, this.cache);
            loadCache(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (copy && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFile = filename;
    }
    /**
     * Saves currentFile only when dirty; startSaving ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFile, cache);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because every broadcast and receiver registration below depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.setContext(getApplicationContext());

        // Iniciar el canal de notificaciones.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map; this only replaces a null or the EMPTY
        // map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
        }
        // Attached here because statusListener was still null when the cache field was
        // initialized.
        cache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null field, and unregistered in
        // onDestroy. Registration goes through the local manager, so only in-app broadcasts
        // arrive.
        if (downloaderReceiver == null) {
            IntentFilter if_f = new IntentFilter();
            if_f.addAction("com.evvolix.relacion.aslam.FileDownloader.broadcast.DOWNLOADED");
            if_f.addAction("com.evvolix.relacion.aslam.FileDownloader.broadcast.DOWNLOADING");
            if_f.addAction("com.evvolix.relacion.aslam.FileDownloader.broadcast.PROGRESS");
            if_f.addAction("com.evvolix.relacion.aslam.FileDownloader.broadcast.CANCELLED");
            if_f.addAction("com.evvolix.relacion.aslam.FileDownloader.broadcast.ERROR");
            if_f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, if_f);
            }
        }

        if (saverReceiver == null) {
            IntentFilter if_f = new IntentFilter();
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast.SAVED");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast.CANCELLED");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheSaver.broadcast.ERROR");
            if_f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, if_f);
                // Starts idle, so the first startSaving of any file proceeds.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter if_f = new IntentFilter();
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.LOADED");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.CANCELLED");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheLoader.broadcast.ERROR");
            if_f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, if_f);
                // Starts idle, so the first loadCache of any file proceeds.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter if_f = new IntentFilter();
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.SAVED");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.CANCELLED");
            if_f.addAction("com.evvolix.relacion.aslam.AudioCacheUpdater.broadcast.ERROR");
            if_f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, if_f);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null or this throws. START_NOT_STICKY, returned
        // below, keeps the system from restarting the service with a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Solo inicia el servicio.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }
            // The extra defaults to false, which saves unconditionally. When true, the save
            // happens only if isChanged reports unsaved changes.
            boolean changed = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if (changed == false || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.evvolix.relacion.aslam.extra.FILENAME");
            // An empty or missing filename falls back to the current cache file.
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Sin acción.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The return value of startDownload is discarded; callers learn the outcome only from
            // broadcasts.
            startDownload(key, overWrite, autoplay, pi);

        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The result of delete is discarded here as well; DELETED or ERROR broadcasts report
            // it.
            delete(key);
        }
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late outcome changes state during teardown. Next,
        // a dirty map is saved while cache is still set. Then the listeners are detached, because
        // the map may stay reachable through the static registry after this service is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    /**
     * Vincular la caja de caché aquí donde sea necesario.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Permite que se llame a onRebind.
    }

    /**
     * Carga y fusiona en el caché actual el caché del archivo indicado, salvo que ya se sepa que no existe.
     * @param filename nombre del archivo de caché.
     */
    public final void preload(String filename) {
        // filename must be non-null. Names remembered as not found and the current file are
        // skipped. The loader is asked to merge and delete, and AudioCacheLoaderReceiver handles
        // the result.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class)
                            .putExtra("com.evvolix.relacion.aslam.extra.FILENAME", filename)
                            .putExtra("com.evvolix.relacion.aslam.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final void setRetained(String key, boolean bRetained) {
        if (cache != null) {
            cache.setRetained(key, bRetained);
        }
    }

    /**
     * Cambia al caché del archivo indicado, guardando antes el actual.
     * @param filename nombre del archivo de caché.
     */
    @Override
    public final void switchTo(String filename) {
        // Example: with currentFile "a", switchTo("b") registers the active map under "a" and
        // starts saving it, then switchCache("b", false). The entries of "a" are therefore not
        // merged into "b". If no current file is set yet, switchCache(…, true) carries the unsaved
        // entries into "b" instead. filename must be non-null.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) { return; } // Ya es el actual.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFile, cache);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * A request for the file already being saved is dropped. A different file replaces savingFile,
     * so results of the earlier save are then ignored. savingTime records the start, so changes
     * made during the save stay dirty after it is acknowledged.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // El mapa se pasa por referencia estática y no por el Intent.
                putCache(filename, map);
                intent.putExtra("com.evvolix.relacion.aslam.extra.FILENAME", filename);
                savingFile = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A request for the file already loading is dropped. loadingFile is reset only by the loader
     * outcomes, so a reload of the same name waits until one arrives.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evvolix.relacion.aslam.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) { // Revisar si antes de cargar, estaba en cola la búsqueda, para limpiar la variable.
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Guarda el caché.
     */
    private void saveCache(String filename) {
        // Always saves the active map, even under a different filename.
        startSaving(filename, cache);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request. It is tagged with currentFile, so
        // the downloader's CANCELLED broadcast counts as current and releases the slot.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent fileDownloaderIntent = new Intent("com.evvolix.relacion.aslam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                fileDownloaderIntent.putExtra(EXTRA_FROM_URI, key);
                fileDownloaderIntent.putExtra("com.evvolix.relacion.aslam.extra.TIMESTAMP", System.currentTimeMillis());
                fileDownloaderIntent.putExtra("com.evvolix.relacion.aslam.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(fileDownloaderIntent);
            }
        }
    }

    /**
     * Delegates to the active map; ignored after onDestroy.
     */
    public final void setStatus(String key, CacheItem.Status bStatus) {
        if (cache != null) {
            cache.setStatus(key, bStatus);
        }
    }
    /**
     * Returns true when a download is already pending, the file is already cached, or a request
     * was sent. Returns false for a null or empty key, no map, or no network; in those cases
     * nothing changes. Example: key cached at an existing path with overwrite false gives READY,
     * ALREADY_IN_CACHE and true, with no foreground and no request.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            if (overwrite == false) {
                if (cache.isCached(key)) {
                    String path = cache.getPath(key);
                    File completePath = new File(path);
                    if (completePath.exists()) {
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
            }
            // With no network the status stays as it was and no request is made.
            if (NetworkUtil.isAvailable()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory, if missing, before the target path is handed to the
                // downloader; the mkdirs result is ignored.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.createPath(key);
                // The path is stored in the map and read back, so the downloader receives whatever
                // the map keeps for the key.
                cache.setPath(key, path);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra(EXTRA_FROM_URI, key);
                fileDownloaderIntent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                fileDownloaderIntent.putExtra("com.evvolix.relacion.aslam.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                fileDownloaderIntent.putExtra("com.evvolix.relacion.aslam.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileDownloaderIntent.putExtra("com.evvolix.relacion.aslam.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The overwrite argument only decides whether the cached-file shortcut above is
                // skipped; the downloader is always sent false.
                fileDownloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimetypes = new ArrayList<String>();
                mimetypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.evvolix.relacion.aslam.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

                // The foreground notification starts only here, where the download is really sent,
                // and each download sent counts as one active download.
                showForeground(getNotificationBuilder().setContentText("").build());
                // Sent right after entering the foreground. The key becomes pending only after the
                // request is sent.
                startService(fileDownloaderIntent);
                addPending(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String key) {
        // Plain download: no overwrite, no autoplay, no PendingIntent.
        return startDownload(key, false, false, null);
    }

    @Override
    public final boolean delete(final String key) {
        // Returns false without acting when NetworkUtil reports no network, even though deletion
        // is local. A cached key returns true even when its path is empty and nothing is done. The
        // file is deleted in the background; success unretains the item, sets it READY and
        // broadcasts DELETED, and failure broadcasts an error. A file already gone updates the map
        // without any broadcast.
        if (cache != null &&
                key != null && key.length() > 0 &&
                NetworkUtil.isAvailable()) {
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File completePath = new File(path);
                    if(completePath.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cache.setRetained(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setRetained(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() once the map is cleared in onDestroy.
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory() {
        // "" after onDestroy; startDownload uses this directory for new files.
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final boolean isInCache(String key) {
        // Presence of an entry in the map, unlike isCached, which the download shortcut uses.
        if (cache != null) {
            return cache.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        // Delegates to the map; false after onDestroy.
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getPath(String key) {
        // "" after onDestroy, so callers must not build File paths from it unchecked.
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String key) {
        // Delegates to the map; "" after onDestroy.
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Delegates to the map; ignored after onDestroy.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressStatus(String key, int iProgress, CacheItem.Status bStatus) {
        // Sets progress and status in one map call; ignored after onDestroy.
        if (cache != null) {
            cache.setProgressStatus(key, iProgress, bStatus);
        }
    }
}

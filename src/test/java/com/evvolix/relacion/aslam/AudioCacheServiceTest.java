/*
 * Drives AudioCacheService under Robolectric: the service is taken from its binder, sent intents
 * through onStartCommand and called directly. A loopback HTTP server answers every path with the
 * AUDIO bytes as audio/mpeg, except paths containing "page", which get a small HTML page. setUp
 * registers receivers that record the last segment of each cache broadcast and the notification's
 * progress at each PROGRESS broadcast. tearDown unregisters them, destroys the service and stops
 * the server. Tests run the queued helper intents through the host, then check the broadcasts, the
 * cache items, the files on disk and the foreground state.
 */
package com.evvolix.relacion.aslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 6 to 12: AudioCacheService through its intents and its binder, each helper intent that it
 * starts run in its service as the host would, and a loopback HTTP server for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the FILENAME extra that points ACTION_LOAD_CACHE at another file.
     */
    static final String EXTRA = "com.evvolix.relacion.aslam.extra.";
    /**
     * Body for every path without "page". setUp fills it with one constant byte so that a
     * downloaded file can be compared byte for byte.
     */
    static final byte[] AUDIO = new byte[20000];

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the part after the last dot of each action, so
     * "...AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
     */
    final List<String> received = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();
    HttpServer server;
    String base;
    Host host;
    AudioCacheService service;
    FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; the chosen one is read back from getAddress
        // when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A path such as "/page.mp3" gets the HTML answer, which the error test relies on;
            // "/track.mp3" gets the audio bytes.
            boolean page = exchange.getRequestURI().getPath().contains("page");
            byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact body length is sent, so a client reading the whole answer gets 20000 bytes
            // of audio.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // base ends with a slash, so a test appends a bare name such as "track.mp3".
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";

        host = new Host();
        // The service comes from the binder that onBind returns, the same way PlayerActivity gets
        // it.
        service = ((ServiceBinder<AudioCacheService>) host.cacheController.get().onBind(null)).getService();
        downloader = host.downloader;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        // Only these seven AudioCache broadcasts are recorded; any other action the service sends
        // does not match the filter.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.evvolix.relacion.aslam.AudioCache.broadcast." + name);
        }
        // A filter matches an intent only if it holds every category the intent carries, so the
        // default category is added here and on the progress filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter progressFilter = new IntentFilter("com.evvolix.relacion.aslam.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, filter);
        broadcasts.registerReceiver(progressReceiver, progressFilter);
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /** Reads the progress that the notification shows as each PROGRESS broadcast arrives. */
    final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification is read at the moment each PROGRESS broadcast arrives, so the list
            // traces the progress bar; at the end of a full download the last value is 20000.
            Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        // The service is destroyed before the server stops, and stop(0) does not wait for open
        // exchanges.
        host.cacheController.destroy();
        server.stop(0);
    }

    void runStartedServices() throws Exception {
        host.runStartedServices();
    }

    Intent downloadIntent(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    /**
     * Downloads base plus the name and runs every helper the service started. For example,
     * "cached.mp3" returns base + "cached.mp3" once its download has finished or failed.
     */
    String downloaded(String name) throws Exception {
        String url = base + name;
        service.onStartCommand(downloadIntent(url), 0, 1);
        runStartedServices();
        return url;
    }

    String readFile(String filename) throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8");
    }

    @Test
    public void downloadFetchesRetainsPlaysAndSavesTheCache() throws Exception {
        // The test switches first so that the save lands in download.json, then clears the
        // broadcasts the switch produced.
        service.switchTo("download.json");
        runStartedServices();
        received.clear();
        String url = base + "track.mp3";
        Intent autoplay = new Intent("autoplay");
        // AUTOPLAY with a PendingIntent for an "autoplay" broadcast; the service must fire it once
        // the download is done.
        service.onStartCommand(downloadIntent(url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service is in the foreground while the download is pending.
        assertFalse(shadowOf(service).isForegroundStopped());
        runStartedServices();

        // Exactly this order is expected: the download starts, finishes, then the changed cache is
        // saved to its file.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), received);
        CacheItem item = service.getItem(url);
        assertTrue(item.retained);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The final notification progress equals AUDIO.length, 20000.
        assertEquals(Integer.valueOf(AUDIO.length), progress.get(progress.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(readFile("download.json").contains(service.getFileName(url)));
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainAndNothingIsQueuedOffline() throws Exception {
        String url = downloaded("cached.mp3");
        received.clear();
        service.onStartCommand(downloadIntent(url), 0, 1);
        runStartedServices();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), received);
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network the download is refused at once: no helper is started, the URL is
        // not added, and the service leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "offline.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isInCache(base + "offline.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        // "page.mp3" contains "page", so the server returns HTML, which must end as an ERROR item
        // without a file on disk.
        String url = downloaded("page.mp3");
        assertTrue(received.contains("ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = downloaded("delete.mp3");
        File file = new File(service.getPath(url));
        assertTrue(file.exists());
        assertTrue(service.delete(url));
        // Waits for the DELETED broadcast before checking the file.
        Host.await(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // A deleted track stays in the cache as READY rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void saveOnlyIfChangedAndLoadTheCacheFile() throws Exception {
        service.switchTo("saved.json");
        runStartedServices();
        Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With ONLY_IF_CHANGED and nothing changed since the switch's save, no saver is started.
        service.onStartCommand(saveIfChanged, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // Setting a status counts as a change, so the next ONLY_IF_CHANGED save does write.
        service.setStatus("key", CacheItem.Status.QUEUED);
        service.onStartCommand(saveIfChanged, 0, 1);
        runStartedServices();
        assertTrue(readFile("saved.json").contains("QUEUED"));

        // A change made after a save has written the file, before it reports back, is saved next.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        // The saver is run by hand, so the status change below comes after the file is written but
        // before the main looper delivers the save's report.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2); // The change comes a few milliseconds after the save began.
        service.setStatus("key", CacheItem.Status.READY);
        // Delivering the report now must not mark the READY change as saved, so the following
        // ONLY_IF_CHANGED save still writes it.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(saveIfChanged, 0, 1);
        runStartedServices();
        assertTrue(readFile("saved.json").contains("READY"));

        received.clear();
        // Without a FILENAME extra the current file, saved.json, is loaded, and it holds "key".
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        runStartedServices();
        assertEquals(Arrays.asList("LOADED"), received);
        assertTrue(service.isInCache("key"));

        received.clear();
        // A file that does not exist yields a single ERROR broadcast and no LOADED.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "missing.json"), 0, 1);
        runStartedServices();
        assertEquals(Arrays.asList("ERROR"), received);
    }

    @Test
    public void switchToKeepsEachCacheAndPreloadMergesAnotherIn() throws Exception {
        service.switchTo("first.json");
        service.setStatus("a", CacheItem.Status.READY);
        // Switching writes the current cache to its own file and starts the next one without its
        // items.
        service.switchTo("second.json");
        runStartedServices();
        assertFalse(service.isInCache("a"));
        assertTrue(readFile("first.json").contains("\"a\""));

        service.setStatus("b", CacheItem.Status.READY);
        // preload merges the items of first.json into the current cache, keeping "b".
        service.preload("first.json");
        runStartedServices();
        assertTrue(service.isInCache("a"));
        assertTrue(service.isInCache("b"));
        // After the merge first.json is gone, so a second preload of it starts no helper.
        Host.await(() -> !app.getFileStreamPath("first.json").exists());
        service.preload("first.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() throws Exception {
        String url = base + "cancelled.mp3";
        // download returns true once the job is queued; the started intent is kept to be handled
        // later.
        assertTrue(service.download(url));
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        // The cancel intent reaches the downloader with startId 2 before the queued download is
        // handled, so handling it finds the URL cancelled and writes no file.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(download);
        // Runs the main looper so the downloader's result reaches the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        service.switchTo("earlier.json");
        runStartedServices();
        String url = base + "moved.mp3";
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        // The cache is switched while the download for earlier.json is still queued.
        service.switchTo("later.json");
        runStartedServices();
        received.clear();
        downloader.onHandleIntent(download);
        runStartedServices();

        assertTrue(received.contains("DOWNLOADED"));
        assertFalse(service.isInCache(url));
        // A separate map reads earlier.json to check what the finished download recorded there.
        AudioCacheMap earlier = new AudioCacheMap(10, null);
        earlier.read(app.openFileInput("earlier.json"));
        assertTrue(earlier.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, earlier.getStatus(url));
        assertTrue(new File(earlier.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theLeastRecentlyUsedItemGoesAtCapacity() throws Exception {
        String url = downloaded("evicted.mp3");
        File file = new File(service.getPath(url));
        received.clear();
        // Adding defaultCacheSize new keys after evicted.mp3 exceeds capacity by one, so the least
        // recently used item, evicted.mp3, goes while key0 stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("key" + i, CacheItem.Status.READY);
        }
        // Runs the main looper so the DELETED broadcast for the eviction is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DELETED"), received);
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        assertTrue(service.isInCache("key0"));
    }
}

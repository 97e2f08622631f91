/*
 * Holds the playlist-manager tests shared by every manager, with each subclass supplying the
 * class, the prefix and its static calls. listen clears the current playlist and registers a local
 * receiver for five broadcasts named under the prefix. run builds the service with an intent and
 * handles it on the test thread. broadcasts then idles the main looper, turns the collected
 * intents into names with the prefix stripped, and keeps the full intents in last. The tests set
 * statuses directly in the manager's preferences and read them back through status and queries.
 */
package com.evvolix.relacion.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 1 to 5 of a playlist manager, run as the host runs an IntentService; each manager's test
 * names its own calls.
 */
public abstract class PlaylistManagerTestBase {
    /**
     * This extra prefix is fixed and does not come from prefix(), so every manager must read its
     * extras under this one name.
     */
    static final String EXTRA = "com.evvolix.relacion.aslam.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen, and emptied on each call to broadcasts().
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Keeps the intents of the latest broadcasts() call so that their extras can be checked after
     * the names are taken.
     */
    List<Intent> last;

    abstract Class<? extends IntentService> manager();

    abstract String prefix();

    abstract Intent loadIntent(Context context, String filename);

    abstract void setCurrent(Playlist playlist);

    abstract Playlist getCurrent();

    /** The persisted status, and the manager's three is… queries. */
    abstract PlaylistStatus status(ContextWrapper context);

    /**
     * Must give, in order, the expanding, loading-or-expanding and saving-or-expanding answers
     * that the status test compares against.
     */
    abstract boolean[] queries(ContextWrapper context);

    /** Hands the intent to the service's onHandleIntent. */
    abstract void handle(IntentService service, Intent intent);

    @Before
    public void listen() {
        // The current playlist is static in the managers, so it is cleared to keep an earlier
        // test's playlist out of this one.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        // An intent matches a filter only if the filter has all of the intent's categories, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    Intent action(String name) {
        // Builds an explicit intent for the manager, so for example "SAVE" becomes the prefix
        // followed by "action.SAVE".
        return new Intent(prefix() + "action." + name, null, app, manager());
    }

    /** Runs the intent in a new manager and gives the broadcasts it sent, by name. */
    List<String> run(Intent intent) {
        // A new service is built for each run, so nothing on the instance, such as a cancel,
        // carries over to the next run.
        Robolectric.buildIntentService(manager(), intent).create().handleIntent();
        return broadcasts();
    }

    List<String> broadcasts() {
        // Idles the main looper first so that any queued local broadcasts reach the receiver
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the prefix and "broadcast.", so for example the prefix followed by
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        }
        last = new ArrayList<>(received);
        received.clear();
        return names;
    }

    Intent expandIntent(String filename) {
        // Every manager is expanded from the same player's arrays, and SAVE_AFTER_EXPANDING makes
        // a successful run send EXPANDED and then SAVED.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1590051722_cc6938fc79_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1590051722_cc6938fc79_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1590051722_cc6938fc79_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1590051722_cc6938fc79_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
        // Expanding needs a current playlist; its id and title must survive while the tracks are
        // added.
        setCurrent(new Playlist("list", "My list"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("list.json")));
        Playlist expanded = getCurrent();
        assertEquals("list", expanded.id);
        assertEquals("My list", expanded.title);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.audioplayer_1590051722_cc6938fc79_titles)), expanded.titles);
        assertEquals(3, expanded.files.size());
        assertEquals(3, expanded.trackTypes.size());
        // The player is handed the expanded playlist, with the added tracks.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertTrue(app.getFileStreamPath("list.json").exists());
        assertEquals(PlaylistStatus.SAVED, status(app));

        // Later runs load the saved file.
        setCurrent(null);
        // After the playlist is cleared, loading the saved file must bring back the same files,
        // descriptions and title, with status FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent(app, "list.json")));
        assertEquals(expanded.files, getCurrent().files);
        assertEquals(expanded.descriptions, getCurrent().descriptions);
        assertEquals("My list", getCurrent().title);
        assertEquals(PlaylistStatus.FRESH, status(app));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        // With no current playlist, the expand fails before it saves, so no file is written.
        assertEquals(Arrays.asList("ERROR"), run(expandIntent("list.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(app));
        assertFalse(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndUnreadableFiles() throws Exception {
        List<String> notLoaded = Arrays.asList("PLAYLIST_NOT_LOADED");
        assertEquals(notLoaded, run(loadIntent(app, "missing.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status(app));

        setCurrent(new Playlist("old", "Old"));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File file = app.getFileStreamPath("old.json");
        // The file's age of 2 × 3600000 = 7200000 ms exceeds the 3600000 ms maximum, so the load
        // must refuse it as STALE and leave no playlist.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 3600000L));
        setCurrent(null);
        assertEquals(notLoaded, run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L)));
        assertEquals(PlaylistStatus.STALE, status(app));
        assertEquals(null, getCurrent());
        // A max age of 0, as the load intent gives, takes a file of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent(app, "old.json")));

        // A LOAD with no FILENAME extra is an error rather than a missing file.
        assertEquals(Arrays.asList("ERROR"), run(action("LOAD")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status(app));

        // A file that exists but cannot be parsed still sends PLAYLIST_NOT_LOADED, but its status
        // is ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(notLoaded, run(loadIntent(app, "broken.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() {
        // A save fails both without a current playlist and, afterwards, without a filename.
        assertEquals(Arrays.asList("ERROR"), run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status(app));

        setCurrent(new Playlist("list", "My list"));
        assertEquals(Arrays.asList("ERROR"), run(action("SAVE")));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertTrue(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        setCurrent(new Playlist("list", "My list"));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // One instance is used throughout. CANCEL goes to onStartCommand, as the host delivers it,
        // and the later intents go straight to that instance's onHandleIntent so that the cancel
        // applies to them.
        IntentService service = Robolectric.buildIntentService(manager(), null).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);

        handle(service, loadIntent(app, "list.json"));
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(app));
        handle(service, expandIntent("list.json"));
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        // The ERROR broadcast carries the status name in its STATUS extra.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(app));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // Nothing stored yet reads as UNKNOWN, with all three queries false.
        assertEquals(PlaylistStatus.UNKNOWN, status(app));
        assertTrue(Arrays.equals(new boolean[]{false, false, false}, queries(app)));
        setStatus(PlaylistStatus.EXPANDING);
        assertTrue(Arrays.equals(new boolean[]{true, true, true}, queries(app)));
        setStatus(PlaylistStatus.LOADING);
        assertTrue(Arrays.equals(new boolean[]{false, true, false}, queries(app)));
        setStatus(PlaylistStatus.SAVING);
        assertTrue(Arrays.equals(new boolean[]{false, false, true}, queries(app)));
    }

    private void setStatus(PlaylistStatus status) {
        // Writes the enum name under "STATUS" in the file named by the prefix minus its last
        // character, and commits so the queries read the new value.
        app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }
}

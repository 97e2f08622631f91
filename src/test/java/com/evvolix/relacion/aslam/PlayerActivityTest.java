/*
 * Drives each player activity listed in players() through its first and later starts, a tap and a
 * long press, with Host running the services the activity starts. The constructor resolves the
 * player class from its name in this package and reads that player's title and file arrays. start
 * builds the activity and runs what it started, so the playlist is built or loaded before the grid
 * is read. Results are checked in the grid's text, in the status kept in preferences under the
 * manager's prefix, in started service intents, and in dialogs and toasts.
 */
package com.evvolix.relacion.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Jobs 13 to 15 for each player, through the activity as Robolectric starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Each row gives the class name, its titles array and its files array, in the constructor's
     * parameter order; "{0}" labels each run with the class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1590051722_cc6938fc79", R.array.audioplayer_1590051722_cc6938fc79_titles, R.array.audioplayer_1590051722_cc6938fc79_files},
                {"Audioplayer_1590052517_5315231e89", R.array.audioplayer_1590052517_5315231e89_titles, R.array.audioplayer_1590052517_5315231e89_files}});
    }

    final Class<? extends PlayerActivity> player;
    final Host host = new Host();
    final List<String> titles;
    final String[] files;
    ActivityController<? extends PlayerActivity> controller;

    public PlayerActivityTest(String player, int titlesRes, int filesRes) throws ClassNotFoundException {
        // Throws if no class of that name exists in this package, and asSubclass throws if it is
        // not a PlayerActivity.
        this.player = Class.forName(getClass().getPackage().getName() + "." + player).asSubclass(PlayerActivity.class);
        titles = Arrays.asList(host.app.getResources().getStringArray(titlesRes));
        files = host.app.getResources().getStringArray(filesRes);
    }

    @After
    public void tearDown() {
        // Relies on every test having called start, since only start sets the controller.
        controller.destroy();
        host.cacheController.destroy();
    }

    /** Starts the player as the launcher would, runs what it starts, and gives its grid. */
    RecyclerView start() throws Exception {
        controller = Robolectric.buildActivity(player).setup();
        // Clears the current playlist after setup but before any started service runs, so the
        // services that follow start with no playlist.
        controller.get().setCurrentPlaylist(null);
        host.runStartedServices();
        return controller.get().findViewById(R.id.tracks);
    }

    /**
     * Idles first so that adapter changes are laid out. Only attached children are read, so the
     * grid must be large enough to show every track.
     */
    static List<String> shown(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return shown;
    }

    String status() {
        // The preferences file is the manager's prefix without its trailing dot. The method
        // returns null if the manager never wrote "STATUS".
        return host.app.getSharedPreferences(controller.get().managerPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void theFirstRunBuildsAndSavesThePlaylistAndLaterRunsLoadIt() throws Exception {
        // On the first start there is no saved file, so the playlist is built from the arrays and
        // saved, and a playlist file and a cache named after the player class appear.
        assertEquals(titles, shown(start()));
        assertEquals("SAVED", status());
        assertTrue(host.app.getFileStreamPath(player.getSimpleName() + ".playlist").exists());
        assertNotNull(AudioCacheService.getCache(player.getSimpleName() + ".cache"));

        // The second start finds the saved file and loads it, so the status becomes FRESH instead
        // of SAVED.
        controller.destroy();
        assertEquals(titles, shown(start()));
        assertEquals("FRESH", status());
    }

    @Test
    public void aTapDownloadsTheTrack() throws Exception {
        start().getChildAt(1).performClick();
        // Services are not run after the tap, so the next started intent is the download request
        // for the second track, with files[1] as its source.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheService.ACTION_DOWNLOAD, download.getAction());
        assertEquals(files[1], download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    /**
     * The long press first shows a ProgressDialog; Host.await then polls for up to 500 rounds of
     * 10 ms until a different dialog is the latest one.
     */
    AlertDialog infoOf(RecyclerView grid, int track) throws InterruptedException {
        grid.getChildAt(track).performLongClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        Host.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        // files[0] gets full tags, files[1] gets none so the dialog falls back to the title, and
        // files[2] makes the retriever throw so no dialog is shown.
        DataSource tagged = DataSource.toDataSource(files[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2], new HashMap<String, String>()),
                new IllegalArgumentException("No such source"));
        RecyclerView grid = start();

        AlertDialog details = infoOf(grid, 0);
        assertEquals(titles.get(0), shadowOf(details).getTitle().toString());
        String text = shadowOf(details).getMessage().toString();
        assertTrue(text, text.contains("Artist: The Artist\nAlbum: The Album\nGenre: Jazz"));
        // Once the info is shown, the activity's fetcher must be null again.
        assertEquals(null, controller.get().fetcher);

        String fallback = shadowOf(infoOf(grid, 1)).getMessage().toString();
        assertTrue(fallback, fallback.startsWith("Title: " + titles.get(1)));
        assertFalse(fallback.contains("Artist"));

        // A long press on the third track hits the retriever's exception, so a toast with the
        // error text is expected instead of a dialog.
        grid.getChildAt(2).performLongClick();
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

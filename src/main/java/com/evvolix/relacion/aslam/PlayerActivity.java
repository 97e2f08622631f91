package com.evvolix.relacion.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one player: its playlist's tracks in a grid. The first run builds the playlist
 * from the player's arrays and saves it, later runs load the file. A tap downloads a track into
 * the player's cache; a long press shows the track's info.
 */
abstract class PlayerActivity extends Activity implements TrackAdapter.Listener {
    /**
     * These extras are keyed under the playlist manager's prefix, not this screen's.
     */
    private static final String EXTRA = "com.evvolix.relacion.aslam.PlaylistManager.extra.";

    private final int idRes;
    private final int titleRes;
    private final int[] arrayRes;
    private final TrackAdapter adapter = new TrackAdapter(this);
    /**
     * The fetch of the track info being shown, or null.
     */
    TrackInfoFetcher fetcher;
    private String dialogTitle;
    private String dialogText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved file yet. Start from the player's own id and title, then have the manager
            // expand the four arrays and save the result, so later runs find the file.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(getString(idRes), getString(titleRes)));
                // Sent to the load intent's component, so the manager that failed to load is the
                // one that expands and saves.
                startService(new Intent(managerPrefix() + "action.EXPAND")
                        .setComponent(loadIntent(playlistFilename()).getComponent())
                        .putExtra(EXTRA + "FILES_RES_ID", arrayRes[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", arrayRes[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayRes[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayRes[3])
                        .putExtra(EXTRA + "FILENAME", playlistFilename())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // LOADED and EXPANDED both show what the manager now holds. A null playlist shows
                // an empty grid.
                showPlaylist(currentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService().switchTo(PlayerActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The player's playlist id and title strings, and its files, titles, descriptions and track
     * types arrays.
     */
    PlayerActivity(int idRes, int titleRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.idRes = idRes;
        this.titleRes = titleRes;
        // The order is fixed: the EXPAND extras read index 0 to 3 as files, titles, descriptions
        // and track types.
        this.arrayRes = new int[]{filesRes, titlesRes, descriptionsRes, trackTypesRes};
    }

    /**
     * The player's own playlist manager: its action prefix, its load intent and its current
     * playlist.
     */
    abstract String managerPrefix();

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The listener that hands the fetched track info of the item to this screen.
     */
    abstract TrackInfoFetcher.ResultListener trackInfoListener(AudioItem item);

    private String playlistFilename() {
        // Named after the concrete subclass, so two players never share a playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the manager's answer can't arrive
        // unheard.
        startService(loadIntent(playlistFilename()));

        Intent cache = new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
        // Started as well as bound, so the cache service keeps running when this screen unbinds.
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (fetcher != null) {
            // Keeps a fetch still running from reporting to a destroyed screen.
            fetcher.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        List<AudioItem> items = new ArrayList<>();
        if (playlist != null) {
            // Titles and descriptions must be at least as long as files, or this throws.
            for (int i = 0; i < playlist.files.size(); i++) {
                items.add(new AudioItem(playlist.titles.get(i), playlist.files.get(i), playlist.descriptions.get(i)));
            }
        }
        adapter.setItems(items);
    }

    @Override
    public void onTrackClick(AudioItem item) {
        startService(new Intent(this, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, item.url));
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        if (fetcher != null) {
            // Only the latest long press may report; an earlier fetch is silenced.
            fetcher.cancel();
        }
        // Dialog 3 is the progress dialog; dialog 2 shows the composed info.
        showDialog(3);
        fetcher = new TrackInfoFetcher(item.url, trackInfoListener(item));
        fetcher.start();
    }

    /**
     * Runs on the fetcher's thread; shows on the UI thread the failure when there is no track
     * info, the fallback when the track has no artist, album or genre, else the details.
     */
    final void postTrackInfo(final TrackInfo info, Runnable failure, Runnable fallback, final TrackDetailsListener details) {
        if (info == null) {
            runOnUiThread(failure);
        } else if (isEmpty(info.artist) && isEmpty(info.album) && isEmpty(info.genre)) {
            runOnUiThread(fallback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    details.onTrackDetails(info);
                }
            });
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Composes the info dialog: the title, and a "Label: value" line for each value that isn't
     * empty.
     */
    final void composeInfo(String title, int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        // Values needs at least as many entries as labels; extra values are ignored. Labels Artist
        // and Album with values "X" and "" give the single line "Artist: X".
        for (int i = 0; i < labels.length; i++) {
            if (!isEmpty(values[i])) {
                // The newline goes only between lines, never before the first.
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
            }
        }
        // Kept here because onCreateDialog reads them when building dialog 2.
        dialogTitle = title;
        dialogText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.retrieving_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(dialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}

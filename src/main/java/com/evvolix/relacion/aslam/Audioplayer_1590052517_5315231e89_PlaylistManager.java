/*
 * Runs playlist jobs in the background, one intent at a time, choosing the load, expand or save
 * job by the intent's action. Each job records its progress as a PlaylistStatus, both in a
 * volatile field and in shared preferences, so the static isLoading, isExpanding and isSaving
 * helpers can read it from other components. Results and failures go out as local broadcasts;
 * error and not-loaded broadcasts carry the status name. A loaded or expanded playlist is kept in
 * a static field that the expand and save jobs read, so those jobs need an earlier successful load
 * or a setCurrent call. A cancel intent sets flags in onStartCommand, and the running job checks
 * them once its work returns.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background. Loading is requested
 * with intents created by {@link #newLoadIntent(Context, String)}.
 */
public class Audioplayer_1590052517_5315231e89_PlaylistManager extends IntentService {

    /**
     * Action for intent created by {@link #newLoadIntent(Context, String)} and
     * listened for in {@link #onHandleIntent(Intent)}.
     */
    private static final String ACTION_LOAD
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.action.LOAD";
    /**
     * Action for intent listened for in {@link #onHandleIntent(Intent)}.
     */
    private static final String ACTION_EXPAND
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.action.EXPAND";

    /**
     * Action for intent listened for in onHandleIntent; it saves the current playlist to the
     * filename extra.
     */
    private static final String ACTION_SAVE
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.action.SAVE";

    /**
     * Action for intent listened for in {@link #onStartCommand(Intent, int, int)}.
     */
    private static final String ACTION_CANCEL
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.action.CANCEL";

    /**
     * Extras below are keys for the intents this service receives and the broadcasts it sends.
     */
    private static final String EXTRA_FILENAME
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvolix.relacion.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.evvolix.relacion.aslam.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_FILENAME
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.evvolix.relacion.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    private static final String PREFS_NAME =
            "com.evvolix.relacion.aslam.Audioplayer_1590052517_5315231e89.PlaylistManager";

    /**
     * The status is stored as its enum name under this key in the PREFS_NAME preferences.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read in onDestroy on another thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file object of the most recent load or save; replaced on each job so a cancel request
     * reaches the current one.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent in onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service and outlives a single run.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a new {@link Intent} to load the playlist through this
     * {@link IntentService}.
     *
     * @param context used to create the {@link Intent}
     * @param filename used for the playlist file
     * @return a new {@link Intent} to load the playlist through this
     * {@link IntentService}
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1590052517_5315231e89_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The product is 0, and loadPlaylist treats a maximum age of 0 or less as no limit, so
        // intents from here load the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L * 24 * 0 );
        return intent;
    }

    public Audioplayer_1590052517_5315231e89_PlaylistManager() {
        super("Audioplayer_1590052517_5315231e89_PlaylistManager");
    }

    /**
     * Loads the playlist stored in the given filename.
     *
     * @param filename the filename storing this playlist
     * @param maxAgeMilliSecs the maximum age in milliseconds that a playlist
     * file may be (if it is older than that, it is considered too old and not
     * loaded)
     * @return the playlist found in the given filename, or null if it could not
     * be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null unless the file loads and passes the age check.
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (null == loader)
            return playlist;

        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // its age.
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; the caller reports it as
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: a maximum of 86400000 ms and a file modified two hours ago give an age of
            // 7200000, so it is FRESH. A modification time in the future gives a negative age,
            // which is STALE.
            long ageMilliSecs = nowMilliSecs - loader.lastModified;
            if (maxAgeMilliSecs <= 0
                    || 0 <= ageMilliSecs && ageMilliSecs <= maxAgeMilliSecs) {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist is passed on to AudioService; stale, missing or failed
                // files are not.
                AudioService.onPlaylistLoaded(playlist);
            } else  {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads what saveStatus wrote; with no stored value the result stays UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_PREFS_KEY)) {
            String statusStr = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            // Stored strings come from status.name(), so valueOf maps them back to the same
            // constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename reports ERROR_SAVING without
        // touching any file.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader lets onDestroy and onStartCommand see the file being saved.
        loader = new Playlist.PlaylistFile(playlist);
        if (null == loader)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast is sent only after save returns without an IOException.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Writing to preferences as well as the field lets the static helpers, which have no
        // instance, see the status.
        saveStatus(STATUS_PREFS_KEY, status);
    }

    /**
     * Broadcasts information about the playlist which has been saved.
     *
     * @param filename the file the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor writer = prefs.edit();
            if (null != writer) {
                writer.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step of the
                // job runs.
                writer.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failing status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistID)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrent() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every job needs it to broadcast, and onCreate runs before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader in the middle of loading or saving is marked CANCELLED, unless the recorded
        // status is SAVING.
        if (status != PlaylistStatus.SAVING && null != loader) {
            if (loader.isLoading() || loader.isSaving())
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null == intent)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms, one day, applies only when the intent has no max-age
            // extra.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Any cancel flag takes precedence over the result, so a playlist loaded just before a
            // cancel is neither made current nor reported as loaded.
            if (cancelled
                    || null != loader && loader.isCancelled()
                    || null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (null != playlist) {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrent(playlist);
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(doneIntent);
            } else {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_STATUS, status.name());
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(doneIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // The expand job builds a new playlist from the current one plus tracks listed in four
            // string-array resources whose IDs come from the intent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrent();
            String playlistID = null;
            if (null != playlist) {
                playlistID = playlist.id;
                // Missing resource extras default to 0.
                int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // A null filename is not equal to "", so save depends only on the flag;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //noinspection UnusedAssignment
                Playlist expandedPlaylist = null;

                // A cancel that arrived before this point skips building and reports
                // CANCELLED_EXPANDING straight away.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else if (null != playlist) {
                    Resources res = getResources();
                    if (null != res) {
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (null != expander) {
                            String[] files = res.getStringArray(filesResourceID);
                            String[] titles = res.getStringArray(titlesResourceID);
                            String[] descriptions = res.getStringArray(
                                    descriptionsResourceID);
                            String[] trackTypes = res.getStringArray(
                                    trackTypeResourceID);
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps its description, image, author and tags.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.tags = playlist.tags;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else expandedPlaylist = null;
                    } else expandedPlaylist = null;
                } else expandedPlaylist = null;
                // The expander may have been cancelled from onStartCommand while tracks were being
                // added, so its state is checked after building.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers that call getCurrent get the new playlist.
                    setCurrent(expandedPlaylist);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(doneIntent);
                    // Saving happens after the expanded broadcast, so a save failure does not undo
                    // the EXPANDED result.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // Expanding needs a current playlist; without one the job fails with a null
                // playlist ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and then changes it to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrent();
            String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels any pending or running expander.
                stopSelf();
            }
        }
        // Cancel intents still go to the queue and reach onHandleIntent, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

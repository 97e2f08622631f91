/*
 * Runs playlist loading, expansion and saving one intent at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches the LOAD,
 * EXPAND and SAVE actions, with loading and saving handled by loadPlaylist and savePlaylist.
 * EXPAND instead builds a new playlist from string-array resources plus the current playlist's
 * metadata. Every status change goes through updateStatus, which keeps the instance field and a
 * private SharedPreferences entry in step, so static helpers such as isLoadingOrExpanding can read
 * progress from other components. CANCEL is handled in onStartCommand on the main thread, so it
 * can reach the running loader or expander instead of waiting behind it in the queue.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590050875_5395c0d05e_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread by updateStatus but also read from onDestroy on the main
     * thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; a successful LOAD or EXPAND replaces
     * it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds whichever load or save is in progress; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once a CANCEL intent arrives and checked after loading and before expanding; nothing in
     * this class clears it again.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1590050875_5395c0d05e_PlaylistManager() {
        super("Audioplayer_1590050875_5395c0d05e_PlaylistManager");
    }
    
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist because that
     * check needs maxAgeMillisecs > 0. A LOAD intent without this extra gets the one-day default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.action.LOAD", null, context, Audioplayer_1590050875_5395c0d05e_PlaylistManager.class);
        intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The STATUS extra is the current status name, so callers run updateStatus first to make the
     * broadcast carry the failure reason. Null filename or id extras are left out rather than sent
     * as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Every action and broadcast name used here starts with this prefix, so receivers can match
     * them by it.
     */
    static public String getActionPrefix() {
        return "com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
     * age check; each other outcome returns null after setting a status. Example: maxAge 86400000
     * and a file modified two days ago gives age 172800000, so the status is STALE and the result
     * is null. A negative age (a file timestamp later than now) is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started, not from when reading finished.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long ageMillisecs = now - this.loader.lastModified;
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = this.loader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // statically and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
                else if (this.loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null here without changing the status; the caller
                // reports it as CANCELLED_LOADING.
                return result;
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(status);
        }
        return result;
    }
    
    /**
     * A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status passes through SAVING to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING if writing throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.updateStatus(PlaylistStatus.SAVING);
            // Replacing the loader here means a later CANCEL marks this save as cancelled, while
            // onDestroy leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.updateStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus in other components when the broadcast that follows goes out.
                edit.commit();
            }
        }
    }
    
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish when the service is destroyed; any other load or save
        // still in progress is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.action.LOAD".equals(action)) {
            this.updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // A CANCEL seen on any of the three flags turns the outcome into CANCELLED_LOADING,
            // even if a playlist was already read. The static playlist is replaced only on the
            // success path.
            if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1590050875_5395c0d05e_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(loadedIntent);
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here normally comes from loadPlaylist, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    notLoadedIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.action.EXPAND".equals(action)) {
            this.updateStatus(PlaylistStatus.EXPANDING);
            // The static field is copied into a local, so the whole expansion works from one
            // playlist even if setCurrentPlaylist is called meanwhile.
            final Playlist currentPlaylist = Audioplayer_1590050875_5395c0d05e_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // The four resource IDs each default to 0, which is not a valid resource ID, so
                // getStringArray throws if any one of them is missing.
                final int filesResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, in which case savePlaylist ends
                // with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (!this.cancelled) {
                    if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = currentPlaylist.description;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                this.expander.author = currentPlaylist.author;
                                this.expander.website = currentPlaylist.website;
                                // The new playlist keeps the current id, title, description,
                                // image, author and website, and takes its tracks from the four
                                // parallel arrays.
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else {
                    // Cancelled before expansion began, so expanded stays null and the
                    // ERROR_EXPANDING branch below is skipped because cancelled is true.
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first, then the static playlist is replaced and
                    // PLAYLIST_EXPANDED is sent. Any save comes after, so PLAYLIST_SAVED always
                    // follows PLAYLIST_EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1590050875_5395c0d05e_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcaster.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else if (!this.cancelled) {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
            this.updateStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audioplayer_1590050875_5395c0d05e_PlaylistManager.currentPlaylist, intent.getStringExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    /**
     * Runs on the main thread while onHandleIntent may still be working. It raises the flag,
     * cancels the current loader and expander, and stops the service. The intent is still passed
     * to super, so CANCEL is also queued and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && "com.evvolix.relacion.aslam.Audioplayer_1590050875_5395c0d05e.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

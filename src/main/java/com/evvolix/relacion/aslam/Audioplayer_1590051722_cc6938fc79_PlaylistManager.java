/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves playlists, handling one intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * static helpers such as isBusy can query progress from any context, and each outcome goes out as
 * a local broadcast. The playlist being worked on sits in a static field that loads and expansions
 * replace and that EXPAND and SAVE read, so an expand or save needs an earlier load or
 * setCurrentPlaylist call. A CANCEL intent is caught in onStartCommand on the main thread, which
 * flags the running file or expander so the worker's later checks report a cancelled outcome.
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

public class Audioplayer_1590051722_cc6938fc79_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so every instance and every caller of getCurrentPlaylist shares it, and it outlives
	 * a destroyed service instance while the process lives.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches after
	 * their work.
	 */
	private volatile boolean cancelled;
	private final static String SHARED_PREFS_KEY = "com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Constructs an IntentService with a name that is based on the name of the
	 * concrete class that extends IntentService.
	 */
	public Audioplayer_1590051722_cc6938fc79_PlaylistManager() {
		super("Audioplayer_1590051722_cc6938fc79_PlaylistManager");
	}

	/**
	 * The zero max age turns off the age check, because loadPlaylist compares age only when the
	 * limit is above zero; the one-day default in onHandleIntent applies only to intents that lack
	 * this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.action.LOAD", null, context, Audioplayer_1590051722_cc6938fc79_PlaylistManager.class);
		intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and sets a
	 * status for every case except cancel; on success it sets FRESH and notifies AudioService
	 * before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started,
				// not when it finished.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status; the caller reports it as
				// CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				if (maxAgeMillis > 0) {
					// Check playlist file age.
					long millisSinceLastModified = currentTimeMillis - playlistFile.lastModified;
					// A negative age, meaning a modification time in the future, also counts as
					// stale. Example: with a one-day limit of 86,400,000 ms and a file modified
					// 90,000,000 ms ago, 90,000,000 > 86,400,000 gives STALE.
					if (millisSinceLastModified < 0 || millisSinceLastModified > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status so callers with no service instance can check progress; it
	 * returns UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and drops to the ERROR_SAVING
	 * path, and an IOException reaches that same path; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
                    playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a receiver that
	 * calls getStatus after the next broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so each caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so no intent can be handled before onCreate
		// has run.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel playlist load or save.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		// Cancel playlist expand.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isFinished()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load playlist.
			if ("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME");
				// The default of 1000*60*60*24 is 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); // default is one day.
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is reported as cancelled and not broadcast as loaded, although
					// loadPlaylist has already notified AudioService.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// This covers STALE, NOT_FOUND and ERROR_LOADING, and the STATUS extra
						// carries whichever of these loadPlaylist stored.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Expand playlist.
			else if ("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the shared current playlist, so with none set the handler
				// reports ERROR_EXPANDING and stops.
				Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistId = null;
				if (sourcePlaylist != null) {
			        playlistId = sourcePlaylist.id;
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				int filesResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the extra set to true and a filename that is not
				// the empty string.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the source playlist's own lists; the
							// resource arrays are then handed to addTracks.
							playlistExpander.filesList = sourcePlaylist.files;
							playlistExpander.titlesList = sourcePlaylist.titles;
							playlistExpander.descriptionsList = sourcePlaylist.descriptions;
							playlistExpander.trackTypesList = sourcePlaylist.trackTypes;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander wins over any result; when the cancelled flag was already
				// set before expanding, the earlier branch has reported it, and the final
				// !cancelled test keeps a second error broadcast from going out.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					broadcastPlaylistExpanded(sourcePlaylist, playlist, filename, saveAfterExpanding);					
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Save playlist.
			else if ("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saving also works on the shared current playlist; savePlaylist turns a null one
				// into ERROR_SAVING.
				Playlist sourcePlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME");
				savePlaylist(sourcePlaylist, filename);
			}
			// Cancel playlist activity.
			else if ("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist get the loaded one.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist sourcePlaylist, Playlist expandedPlaylist, String filename, boolean saveAfterExpanding) {
		// Status becomes EXPANDED and AudioService is notified before the broadcast; a following
		// save moves the status on to SAVING and then SAVED or ERROR_SAVING.
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(expandedPlaylist);
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			broadcastIntent.putExtra("com.evvolix.relacion.aslam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}

		if (saveAfterExpanding) {
			savePlaylist(expandedPlaylist, filename);			
		}
		
	}	

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// SAVING does not count as busy here, unlike in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.evvolix.relacion.aslam.Audioplayer_1590051722_cc6938fc79.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

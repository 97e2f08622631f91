/*
 * Sets up one player screen on top of PlayerActivity. The constructor passes the screen's id,
 * title and track resource arrays. The overrides route playlist loading and the current playlist
 * to Audioplayer_1590051722_cc6938fc79_PlaylistManager. Track info arrives through
 * TrackInfoListener, and showTrackInfo gives postTrackInfo three outcomes: a failure toast, a
 * dialog with only title and URL, or one that adds artist, album and genre. Both dialog outcomes
 * fill the info fields, build the text with composeInfo, and recreate dialog 2.
 */
package com.evvolix.relacion.aslam;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of the player whose playlist Audioplayer_1590051722_cc6938fc79_PlaylistManager
 * serves.
 */
public class Audioplayer_1590051722_cc6938fc79 extends PlayerActivity {
    String trackInfoMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoUrl;
    /**
     * Set true by both dialog callbacks just before dialog 2 is shown.
     */
    boolean trackInfoDialogOpen;

    public Audioplayer_1590051722_cc6938fc79() {
        super(R.string.audioplayer_1590051722_cc6938fc79_id, R.string.audioplayer_1590051722_cc6938fc79_title,
                R.array.audioplayer_1590051722_cc6938fc79_files, R.array.audioplayer_1590051722_cc6938fc79_titles,
                R.array.audioplayer_1590051722_cc6938fc79_descriptions, R.array.audioplayer_1590051722_cc6938fc79_track_types);
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590051722_cc6938fc79_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoFetcher.ResultListener trackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Passes the failure, title-only and details handlers to postTrackInfo, which chooses
        // among them from trackInfo.
        postTrackInfo(trackInfo, new ShowFailure(this), new ShowTitleOnly(this, item), new ShowDetails(this, item));
    }

    void clearFetcher() {
        // Drops the inherited fetcher once its result has been handled.
        fetcher = null;
    }

    void composeTrackInfo() {
        // infoTitle is passed first and again as the first value; the six labels and six values
        // are listed in the same order, so a new field must go at the same position in both.
        composeInfo(infoTitle, new int[]{R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_year, R.string.label_url},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoUrl);
    }

    void removeInfoDialog() {
        removeDialog(2);
    }

    static final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
        final Audioplayer_1590051722_cc6938fc79 owner;
        final AudioItem item;

        TrackInfoListener(final Audioplayer_1590051722_cc6938fc79 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackInfo trackInfo) {
            owner.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only codes -3 and -1 store the message; any other code is ignored.
            if (code == -3 || code == -1) {
                owner.trackInfoMessage = message;
            }
        }
    }

    static final class ShowDetails implements TrackDetailsListener {
        final Audioplayer_1590051722_cc6938fc79 owner;
        final AudioItem item;

        ShowDetails(final Audioplayer_1590051722_cc6938fc79 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(final TrackInfo details) {
            // Dialog 3 is closed and the fetcher dropped before the fields are filled.
            owner.removeDialog(3);
            owner.clearFetcher();
            owner.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre blanked so the
            // previous track's values don't show.
            if (details != null) {
                owner.infoArtist = details.artist;
                owner.infoAlbum = details.album;
                owner.infoGenre = details.genre;
            }
            else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // The year is always cleared because TrackInfo supplies none here.
            owner.infoYear = "";
            owner.infoUrl = item.url;
            owner.composeTrackInfo();
            owner.trackInfoDialogOpen = true;
            // Removing dialog 2 before showDialog makes the activity build it anew from the newly
            // composed text, instead of reusing the cached one.
            owner.removeInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class ShowTitleOnly implements Runnable {
        final Audioplayer_1590051722_cc6938fc79 owner;
        final AudioItem item;

        ShowTitleOnly(final Audioplayer_1590051722_cc6938fc79 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearFetcher();
            // Here dialog 2 is removed before the fields are set, while ShowDetails removes it
            // after; either way it is gone before showDialog.
            owner.removeInfoDialog();
            owner.infoTitle = item.title;
            // Only title and URL come from the item; the other fields are blanked so no earlier
            // track's details remain.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoYear = "";
            owner.infoUrl = item.url;
            owner.composeTrackInfo();
            owner.trackInfoDialogOpen = true;
            owner.showDialog(2);
        }
    }

    static final class ShowFailure implements Runnable {
        final Audioplayer_1590051722_cc6938fc79 owner;

        ShowFailure(final Audioplayer_1590051722_cc6938fc79 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Closes dialog 3 but leaves the fetcher and dialog 2 alone, then tells the user with
            // a long toast.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

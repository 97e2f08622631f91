/*
 * Sets up one player screen on top of PlayerActivity. The constructor passes the screen's id,
 * title and track resource arrays. The overrides route playlist loading and the current playlist
 * to Audioplayer_1590052517_5315231e89_PlaylistManager. Track info arrives through
 * TrackInfoListener, and showTrackInfo gives postTrackInfo three outcomes: a failure toast, a
 * dialog with only the title and the track's description, or one that adds artist, album and
 * genre. Both dialog outcomes fill the track fields, build the text with composeInfo, and recreate
 * dialog 2.
 */
package com.evvolix.relacion.aslam;

import android.content.Intent;
import android.widget.Toast;

/**
 * The screen of the player whose playlist Audioplayer_1590052517_5315231e89_PlaylistManager
 * serves.
 */
public class Audioplayer_1590052517_5315231e89 extends PlayerActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Set true by both dialog callbacks just before dialog 2 is shown.
     */
    boolean trackInfoShown;

    public Audioplayer_1590052517_5315231e89() {
        super(R.string.audioplayer_1590052517_5315231e89_id, R.string.audioplayer_1590052517_5315231e89_title,
                R.array.audioplayer_1590052517_5315231e89_files, R.array.audioplayer_1590052517_5315231e89_titles,
                R.array.audioplayer_1590052517_5315231e89_descriptions, R.array.audioplayer_1590052517_5315231e89_track_types);
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.getCurrent();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590052517_5315231e89_PlaylistManager.setCurrent(playlist);
    }

    @Override
    TrackInfoFetcher.ResultListener trackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Passes the failure, description-only and details handlers to postTrackInfo, which
        // chooses among them from trackInfo.
        postTrackInfo(trackInfo, new ShowFailure(this), new ShowDescriptionOnly(this, item), new ShowDetails(this, item));
    }

    void clearFetcher() {
        // Drops the inherited fetcher once its result has been handled.
        fetcher = null;
    }

    void composeTrackInfo() {
        // trackTitle is passed first and again as the first value; the six labels and six values
        // are listed in the same order, so label_description goes with trackDescription.
        composeInfo(trackTitle, new int[]{R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_comment, R.string.label_description},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    void removeInfoDialog() {
        removeDialog(2);
    }

    static final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
        final Audioplayer_1590052517_5315231e89 owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1590052517_5315231e89 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Codes -3 and -1 both store the message in the same way; any other code is ignored.
            if (status == -3) {
                owner.errorMessage = message;
            } else if (status == -1) {
                owner.errorMessage = message;
            }
        }
    }

    static final class ShowDetails implements TrackDetailsListener {
        final Audioplayer_1590052517_5315231e89 owner;
        final AudioItem item;

        ShowDetails(Audioplayer_1590052517_5315231e89 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackInfo trackInfo) {
            // Dialog 3 is closed and the fetcher dropped before any field is filled.
            owner.removeDialog(3);
            owner.clearFetcher();
            owner.trackTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre blanked so the
            // previous track's values don't show.
            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is blank in both callbacks, and the description always comes from the
            // playlist item rather than from TrackInfo.
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.composeTrackInfo();
            owner.trackInfoShown = true;
            // Removing dialog 2 before showDialog makes the activity build it anew from the newly
            // composed text, instead of reusing the cached one.
            owner.removeInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class ShowDescriptionOnly implements Runnable {
        final Audioplayer_1590052517_5315231e89 owner;
        final AudioItem item;

        ShowDescriptionOnly(Audioplayer_1590052517_5315231e89 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearFetcher();
            // Here removeInfoDialog runs before the fields are set, unlike the callback with track
            // info, where it runs after.
            owner.removeInfoDialog();
            owner.trackTitle = item.title;
            // Only title and description come from the item; the other fields are blanked so no
            // earlier track's details remain.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.composeTrackInfo();
            owner.trackInfoShown = true;
            owner.showDialog(2);
        }
    }

    static final class ShowFailure implements Runnable {
        final Audioplayer_1590052517_5315231e89 owner;

        ShowFailure(Audioplayer_1590052517_5315231e89 owner) {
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

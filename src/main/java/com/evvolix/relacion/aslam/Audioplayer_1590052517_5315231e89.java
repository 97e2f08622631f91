package com.evvolix.relacion.aslam;

import android.content.Intent;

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
        return new Audioplayer_1590052517_5315231e89$16(this, item);
    }

    static void access$3300(Audioplayer_1590052517_5315231e89 owner, AudioItem item, TrackInfo trackInfo) {
        owner.postTrackInfo(trackInfo, new Audioplayer_1590052517_5315231e89$19(owner),
                new Audioplayer_1590052517_5315231e89$18(owner, item), new Audioplayer_1590052517_5315231e89$17(owner, item));
    }

    static void access$5300(Audioplayer_1590052517_5315231e89 owner) {
        owner.fetcher = null;
    }

    static void access$5100(Audioplayer_1590052517_5315231e89 owner) {
        owner.composeInfo(owner.trackTitle, new int[]{R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_comment, R.string.label_description},
                owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackDescription);
    }

    static void access$5500(Audioplayer_1590052517_5315231e89 owner) {
        owner.removeDialog(2);
    }
}

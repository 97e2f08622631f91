package com.evvolix.relacion.aslam;

import android.content.Intent;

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
        return new Audioplayer_1590051722_cc6938fc79$16(this, item);
    }

    static void access$3300(Audioplayer_1590051722_cc6938fc79 owner, AudioItem item, TrackInfo trackInfo) {
        owner.postTrackInfo(trackInfo, new Audioplayer_1590051722_cc6938fc79$19(owner),
                new Audioplayer_1590051722_cc6938fc79$18(owner, item), new Audioplayer_1590051722_cc6938fc79$17(owner, item));
    }

    static void access$5300(Audioplayer_1590051722_cc6938fc79 owner) {
        owner.fetcher = null;
    }

    static void access$5100(Audioplayer_1590051722_cc6938fc79 owner) {
        owner.composeInfo(owner.infoTitle, new int[]{R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_year, R.string.label_url},
                owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoYear, owner.infoUrl);
    }

    static void access$5500(Audioplayer_1590051722_cc6938fc79 owner) {
        owner.removeDialog(2);
    }
}

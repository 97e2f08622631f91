package com.evvolix.relacion.aslam;

/**
 * Fills the owner's info fields from the fetched details and opens dialog 2 after closing dialog
 * 3.
 */
final class Audioplayer_1590051722_cc6938fc79$17 implements TrackDetailsListener
{
    final Audioplayer_1590051722_cc6938fc79 owner;
    final AudioItem item;
    
    Audioplayer_1590051722_cc6938fc79$17(final Audioplayer_1590051722_cc6938fc79 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackInfo details) {
        owner.removeDialog(3);
        Audioplayer_1590051722_cc6938fc79.access$5300(owner);
        owner.infoTitle = item.title;
        // Null details clear artist, album and genre to empty strings, so values from an earlier
        // track are not shown.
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
        Audioplayer_1590051722_cc6938fc79.access$5100(owner);
        owner.trackInfoDialogOpen = true;
        Audioplayer_1590051722_cc6938fc79.access$5500(owner);
        owner.showDialog(2);
    }
}

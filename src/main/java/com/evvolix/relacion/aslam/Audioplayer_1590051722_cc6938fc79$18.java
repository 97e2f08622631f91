package com.evvolix.relacion.aslam;

/**
 * Fallback that opens the info dialog with only the item's title and URL and every other field
 * empty.
 */
final class Audioplayer_1590051722_cc6938fc79$18 implements Runnable
{
    final Audioplayer_1590051722_cc6938fc79 owner;
    final AudioItem item;
    
    Audioplayer_1590051722_cc6938fc79$18(final Audioplayer_1590051722_cc6938fc79 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1590051722_cc6938fc79.access$5300(owner);
        Audioplayer_1590051722_cc6938fc79.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoYear = "";
        owner.infoUrl = item.url;
        Audioplayer_1590051722_cc6938fc79.access$5100(owner);
        // Set before showDialog so the owner treats the dialog as open while it is built.
        owner.trackInfoDialogOpen = true;
        owner.showDialog(2);
    }
}

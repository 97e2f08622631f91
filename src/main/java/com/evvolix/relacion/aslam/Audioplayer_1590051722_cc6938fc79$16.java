package com.evvolix.relacion.aslam;

/**
 * Forwards fetched track info to the owner; only status codes -3 and -1 keep the message for the
 * owner.
 */
final class Audioplayer_1590051722_cc6938fc79$16 implements TrackInfoFetcher.ResultListener
{
    final Audioplayer_1590051722_cc6938fc79 owner;
    final AudioItem item;
    
    Audioplayer_1590051722_cc6938fc79$16(final Audioplayer_1590051722_cc6938fc79 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        Audioplayer_1590051722_cc6938fc79.access$3300(owner, item, trackInfo);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Other codes are dropped, so trackInfoMessage keeps its earlier value.
        if (code == -3 || code == -1) {
            owner.trackInfoMessage = message;
        }
    }
}

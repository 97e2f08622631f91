package com.evvolix.relacion.aslam;

/**
 * The player service that the playlist managers tell of a loaded or expanded playlist. Nothing
 * plays audio yet, so it only keeps that playlist as the player's.
 */
public class AudioService {
    /**
     * The field is volatile so a playlist set on one thread is seen on others. A loaded or
     * expanded playlist replaces the one held before.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

package com.evvolix.relacion.aslam;

/**
 * The tags of a track; a field is null where the track lacks that tag.
 */
public class TrackInfo {
    /**
     * PlayerActivity.postTrackInfo treats an empty tag the same as null.
     */
    String artist;
    String album;
    String genre;
}

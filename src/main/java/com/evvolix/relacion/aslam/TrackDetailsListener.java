package com.evvolix.relacion.aslam;

/**
 * Shows the details of a track whose tags were read.
 */
interface TrackDetailsListener {
    /**
     * When called through postTrackInfo, this runs on the UI thread with at least one tag set.
     */
    void onTrackDetails(TrackInfo details);
}

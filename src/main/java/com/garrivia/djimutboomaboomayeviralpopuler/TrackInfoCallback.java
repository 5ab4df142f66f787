package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * Receives the info of a track, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

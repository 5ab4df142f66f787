package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * What a {@link LoadTrackInfoTask} got for its track.
 */
final class LoadResult {
    /**
     * The track's tags, or null when it has none or could not be read.
     */
    final TrackInfo trackInfo;
    /**
     * True when the track could not be read. The listener has then had onError first.
     */
    final boolean failed;

    LoadResult(TrackInfo trackInfo, boolean failed) {
        this.trackInfo = trackInfo;
        this.failed = failed;
    }
}

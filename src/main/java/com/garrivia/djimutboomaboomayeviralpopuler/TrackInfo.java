package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * The tags read from one track. A tag the track lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * @return {@code true} if the track has at least one of the tags
     */
    boolean hasTags() {
        return (artist != null) || (album != null) || (year != null) || (genre != null);
    }
}

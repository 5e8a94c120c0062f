/*
 * Immutable holder of four tag strings stored exactly as given, so each can be null and the year
 * stays text.
 */
package com.evletix.duetomadella.populer;

/**
 * Tags read from an audio file. A tag the file lacks is null; a file without any tag gives no
 * TrackInfo at all (null).
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

/*
 * Immutable set of station statistics. empty() hands out one shared instance, so no-data checks
 * rely on identity. A separately built all-zero object is a different reference and is not
 * recognised as empty.
 */
package com.evletix.duetomadella.populer;

/**
 * Live statistics of a SHOUTcast station, as its status page /7.html reports them:
 * current listeners, stream status, peak, maximum and unique listeners, bitrate and song title.
 */
final class TrackMetadata {

    /**
     * All counters are zero and the title is "", so reading fields of the empty value never needs
     * a null check.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the source is connected (the station is online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no statistics" value; callers compare against it by reference.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when the station names none. */
    String getSongTitle() {
        return songTitle;
    }
}

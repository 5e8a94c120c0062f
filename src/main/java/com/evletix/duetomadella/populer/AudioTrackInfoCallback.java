/*
 * Receives fetched track info for one item, then closes dialog 3, clears the owner's pending task
 * and pending item, fills the track-info fields and shows dialog 2 with the scroll reset to the
 * top.
 */
package com.evletix.duetomadella.populer;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio611407 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio611407 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are blanked so values from a previous track
        // never remain; shoutcast is blanked in both cases.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}

/*
 * Shows track info for an item from its own title and description alone: it closes dialog 3,
 * clears the owner's pending task and item, and fills the track-info fields before showing dialog
 * 2.
 */
package com.evletix.duetomadella.populer;

final class AudioTrackFallbackTask implements Runnable {
    final Audio611407 owner;
    final AudioItem item;

    AudioTrackFallbackTask(Audio611407 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier track remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Callback that fills Audio611401's track-info fields from the item and the tags read for it, then
 * shows dialog 2, overwriting whatever an earlier track left.
 */
package com.evletix.duetomadella.populer;

final class Audio611401TrackInfoCallback implements TrackInfoCallback {

    final Audio611401 owner;
    final AudioItem item;

    Audio611401TrackInfoCallback(Audio611401 activity, AudioItem audioItem) {
        owner = activity;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The fields must be filled before
     * onPrepareDialog reads them.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        owner.removeDialog(3);
        owner.currentTask = null;
        // The title always comes from the playlist item, never from the tags, and so does the
        // description.
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than keeping values from an earlier
        // track.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path, and the dialog starts scrolled to
        // the top.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}

package com.evletix.duetomadella.populer;

final class Audio611401TrackInfoCallback implements TrackInfoCallback {

    final Audio611401 outer;
    final AudioItem item;

    Audio611401TrackInfoCallback(Audio611401 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The fields must be filled before
     * onPrepareDialog reads them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackmetadata) {
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than keeping values from an earlier
        // track.
        if(trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}

package com.evletix.duetomadella.populer;

final class Audio611401$17 implements TrackInfoCallback {

    final Audio611401 outer;
    final AudioItem item;

    Audio611401$17(Audio611401 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The fields must be filled before
     * prepareTrackInfo reads them.
     */
    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata) {
        outer.removeDialog(3);
        outer.clearProgress();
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
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateProgress();
        outer.showDialog(2);
    }
}

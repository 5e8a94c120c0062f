package com.evletix.duetomadella.populer;

final class Audio611401TrackFallbackTask implements Runnable {

    final Audio611401 outer;
    final AudioItem item;

    Audio611401TrackFallbackTask(Audio611401 activity, AudioItem audioItem) {
        outer = activity;
        this.item = audioItem;
    }

    /**
     * Shows track info with only the item's own title and description. All other fields are
     * cleared so stale values don't show.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

/*
 * Runnable that closes dialog 3 and opens dialog 2 of Audio611401, showing only the item's title
 * and description and clearing the pending request first.
 */
package com.evletix.duetomadella.populer;

final class Audio611401TrackFallbackTask implements Runnable {

    final Audio611401 owner;
    final AudioItem item;

    Audio611401TrackFallbackTask(Audio611401 activity, AudioItem audioItem) {
        owner = activity;
        this.item = audioItem;
    }

    /**
     * Shows track info with only the item's own title and description. All other fields are
     * cleared so stale values don't show.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The request ends here, so the running task and the pending item are dropped before the
        // dialog is shown.
        owner.currentTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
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

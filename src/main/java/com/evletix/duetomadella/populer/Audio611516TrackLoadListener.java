/*
 * Passes a live-info task's result for one item back to its owner; a loaded track goes straight to
 * showTrackInfoDialog with the item this listener was created for.
 */
package com.evletix.duetomadella.populer;

final class Audio611516TrackLoadListener implements LiveInfoTask.TrackListener {
    final Audio611516 owner;
    final AudioItem item;

    Audio611516TrackLoadListener(Audio611516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        // Nothing else is done here; the owner decides what to show.
        owner.showTrackInfoDialog(item, metadata);
    }

    /**
     * Only BAD_HTML and FETCH_FAILED record the address; other failures leave lastFailedInfoUri
     * as is.
     */
    @Override
    public final void onTrackFailed(String uri, int state) {
        if (state == LiveInfoTask.BAD_HTML || state == LiveInfoTask.FETCH_FAILED) {
            owner.lastFailedInfoUri = uri;
        }
    }
}

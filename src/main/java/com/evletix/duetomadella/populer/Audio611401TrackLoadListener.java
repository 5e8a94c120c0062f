/*
 * Listener that turns one item's live track lookup into a track-info dialog on success, and
 * records the stream address on some failures.
 */
package com.evletix.duetomadella.populer;

/**
 * Forwards track results for one item to the activity.
 */
final class Audio611401TrackLoadListener implements LiveInfoTask.TrackListener {

    final Audio611401 owner;
    final AudioItem item;

    Audio611401TrackLoadListener(Audio611401 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onTrackFailed(String uri, int errorCode) {
        // Only BAD_HTML and FETCH_FAILED keep the stream address. Other codes are ignored.
        if(errorCode == LiveInfoTask.BAD_HTML || errorCode == LiveInfoTask.FETCH_FAILED)
            owner.lastFailedInfoUri = uri;
    }
}

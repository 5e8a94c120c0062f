package com.evletix.duetomadella.populer;

/**
 * Forwards track results for one item to the activity.
 */
final class Audio611401TrackLoadListener implements LiveInfoTask.TrackListener {

    final Audio611401 outer;
    final AudioItem item;

    Audio611401TrackLoadListener(Audio611401 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        outer.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onTrackFailed(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html. Other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}

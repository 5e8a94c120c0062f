package com.evletix.duetomadella.populer;

/**
 * Forwards LiveInfoTask results for one item to the owning Audio611516.
 */
final class Audio611516TrackLoadListener implements LiveInfoTask.TrackListener {
    final Audio611516 owner;
    final AudioItem item;

    Audio611516TrackLoadListener(Audio611516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    /**
     * Only states -3 and -1 record the HTML; any other failure leaves lastBadHtml unchanged.
     */
    @Override
    public final void onTrackFailed(String html, int state) {
        if (state == -3 || state == -1) {
            owner.lastBadHtml = html;
        }
    }
}

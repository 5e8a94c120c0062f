package com.evletix.duetomadella.populer;

/**
 * Receives the tags that InfoTask or AssetInfoTask read, on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param info  the file's tags, or null when it has none or they could not be read.
     */
    void onTrackInfo(TrackInfo info);
}

/*
 * Run with one address: doInBackground opens it with MediaMetadataRetriever, readTags collects
 * four tags, and the retriever is released whatever happens; onPostExecute passes the result,
 * possibly null, to the callback. readTags and release are static and work with any retriever.
 */
package com.evletix.duetomadella.populer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track given by its address (an http(s) URL
 * or a file path) and hands them to a TrackInfoCallback on the main thread.
 */
final class InfoTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    InfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses use the overload that takes request headers, here an empty map;
            // anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }

    /**
     * The tags of the retriever's data source, or null when it has none.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all four are missing; a track with just a title still yields a TrackInfo
        // whose other three fields are null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure here is only printed, so it cannot replace the result already being
            // returned.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

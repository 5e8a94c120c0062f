/*
 * Run with one stream address: doInBackground fetches the station page of that host and port,
 * parses its comma-separated body, and records the reason for a failure in the failure field;
 * onPostExecute turns a null result into onTrackFailed followed by onTrackLoaded with empty
 * metadata. The uri and failure fields are written on the worker thread and read in onPostExecute,
 * which AsyncTask runs after doInBackground.
 */
package com.evletix.duetomadella.populer;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Reads the statistics of a SHOUTcast live stream from the station page http://host:port/7.html,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE. Results go to a TrackListener on the main thread; a cancelled task reports nothing.
 */
final class LiveInfoTask extends MetadataTask<String, TrackMetadata> {

    /**
     * Receives the result of a LiveInfoTask. onTrackLoaded always comes last, with
     * TrackMetadata.empty() after a failure.
     */
    interface TrackListener {
        void onTrackLoaded(TrackMetadata metadata);

        /**
         * @param uri   the stream address the task was run with.
         * @param state -1 when the page could not be fetched, -3 when the reply is not a 7.html page.
         */
        void onTrackFailed(String uri, int state);
    }

    /** The page could not be fetched. */
    static final int FETCH_FAILED = -1;
    /** The reply is not a station page. */
    static final int BAD_HTML = -3;

    // SHOUTcast v1 servers send the audio stream instead of the page to non-browser agents.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; AudioPlayer)";
    /**
     * Used for both connecting and reading, so a silent server ends as FETCH_FAILED after at most
     * ten seconds per phase.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Reading stops once this many bytes are held, so an endless reply, such as audio sent without
     * an audio content type, is cut off.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final TrackListener listener;
    private String uri;
    private int failure;

    LiveInfoTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            page = fetchPage(uri);
        } catch (IOException e) {
            // Connection errors, timeouts and non-200 replies all land here.
            failure = FETCH_FAILED;
            return null;
        }
        // Null means the reply was audio rather than a page.
        if (page == null) {
            failure = BAD_HTML;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            failure = BAD_HTML;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (result == null) {
            listener.onTrackFailed(uri, failure);
            result = TrackMetadata.empty();
        }
        listener.onTrackLoaded(result);
    }

    /**
     * The start of the station page of the stream at streamUri, or null when the server answers
     * with audio. IOException when the page cannot be fetched.
     */
    private static String fetchPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Keeps the scheme, host and port of the stream and replaces its path with /7.html,
        // dropping any query; a port of -1 from getPort means none was given, and the protocol's
        // default is used.
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            // Lower-cased so AUDIO/MPEG also counts as audio.
            if (type != null && type.toLowerCase().startsWith("audio/")) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The size is checked before each read, so the text can pass the limit by up to
                // 1023 bytes: 8191 held plus a full 1024-byte read gives 9215.
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server names.
                return new String(out.toByteArray(), Charset.forName("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The statistics in a 7.html page, or null when it is not one. The title is the seventh
     * field and keeps its commas.
     */
    static TrackMetadata parse(String page) {
        // Tags are searched in a lowered copy, and the positions found are then used on the
        // original text, so the title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Also rejects a missing </body> after a found <body>, since end is then -1.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 leaves further commas inside the title: 2,1,10,100,5,128,Artist - Song,
        // Live gives the numbers 2, 1, 10, 100, 5, 128 and the title Artist - Song, Live.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any of the six fields that is not a plain integer, including an empty one,
                // rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Decodes HTML entities such as &amp; in the title and trims surrounding spaces.
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], title);
    }
}

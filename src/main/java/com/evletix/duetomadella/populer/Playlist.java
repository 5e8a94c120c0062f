/*
 * Holds one screen's tracks, steps through them in display or shuffled order, and builds and
 * stores such lists. PlaylistBuilder turns resource arrays into a Playlist, fetching .pls and .m3u
 * files over HTTP where an entry has the `playlist` type. PlaylistLoader writes a Playlist, play
 * order included, to a private JSON file and reads it back. The builder and the loader each keep a
 * volatile state that a worker thread advances and the main thread can cancel. next() and
 * previous() read shuffleMode on every call, so switching modes takes effect at once without
 * reshuffling.
 */
package com.evletix.duetomadella.populer;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen, in display order, with the current track and the repeat and shuffle
 * modes. Shuffling never moves rows: it makes a random play order that next() and previous()
 * follow while shuffleMode is SHUFFLE, so adapter positions stay track indexes. The id (the
 * owning activity's class name) tells which screen a list belongs to; a reloaded or expanded list
 * keeps it.
 */
public class Playlist {
    public enum LoadMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the list moves on: the user asked (MANUAL) or the track ended (COMPLETED).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Holds the owning activity's class name; isSamePlaylist and isEqualTo compare on it, and
     * TextUtils.equals makes a null id match another null id.
     */
    public String id;
    public String name;
    /** Asset folder: asset items are assets/&lt;folder&gt;/&lt;uri&gt;. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * save() does not write this field, so a loaded list starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** -1 when there is no current track. */
    int currentIndex = -1;
    /** Position in the current track, in ms. */
    public int currentPosition;

    /**
     * The constructor keeps the caller's list rather than a copy, so the builder passes a fresh
     * ArrayList. order is sized from it once, so the two lengths must stay equal.
     */
    private final List<AudioItem> items;
    /** Shuffled play order: order[k] is the display index played k-th. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // There is one slot per track. With no tracks the array is empty, and next() and
        // previous() return early on items.isEmpty().
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the resource list holds a `playlist` entry, which only the playlist manager can
     * expand. Reads the two arrays only.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Stops at the shorter array, so a file without a matching type is never counted; a
        // `playlist` type with an empty file does not count either.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a loaded list is handed to the service; there is no shared state to set up.
     */
    public static void initialize() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Unlike moveTo, this keeps currentPosition and does not check the range.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, because isValidIndex rejects it first.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * First display index of an item with the same uri, title and type, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same logical list (same id), whatever its tracks; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Same id, the same tracks in the same order and the same current index.
     */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks run first. Repeat mode, shuffle mode and play order are not compared.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether both lists would play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares uris in each list's own play order; ids, titles and current index are ignored.
        // Example: A holds [x, y] in SEQUENTIAL mode and B holds [y, x] in SHUFFLE mode with order
        // {1, 0}. Both play x then y, so the result is true.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < items.size(); k++) {
            if (!TextUtils.equals(getUri(playIndex(k)), other.getUri(other.playIndex(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order; the rows keep their positions.
     */
    public void shuffle() {
        // The indexes are boxed into a list because Collections.shuffle takes a List. They are
        // then copied back into the same array, so its length stays tied to items. Neither
        // currentIndex nor shuffleMode changes.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        for (int k = 0; k < order.length; k++) {
            order[k] = shuffled.get(k);
        }
    }

    /**
     * One step forward in play order. A finished track under ONE_TRACK repeats; at the end only
     * ALL_TRACKS wraps. Without a current track it starts at the first one. False when it stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // k is the current track's place in play order, or -1 when there is none. In that case k +
        // 1 is 0, so the first track in play order is chosen.
        int k = playPosition(currentIndex);
        // Only a COMPLETED track repeats; a MANUAL step under ONE_TRACK still moves on. moveTo
        // resets the position to 0 for the replay.
        if (k != -1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return moveTo(currentIndex);
        }
        // Example with 3 tracks in SEQUENTIAL mode: from index 1, k is 1, so the list moves to 2.
        // From 2, k + 1 is 3, so it wraps to 0 only under ALL_TRACKS. Otherwise it returns false
        // and leaves the index and position unchanged.
        if (k + 1 < items.size()) {
            return moveTo(playIndex(k + 1));
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            return moveTo(playIndex(0));
        }
        return false;
    }

    /**
     * One step back in play order; at the start only ALL_TRACKS wraps to the last track. Without a
     * current track it starts at the first one. False when it stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int k = playPosition(currentIndex);
        if (k > 0) {
            return moveTo(playIndex(k - 1));
        }
        // This wrap is tested before k == -1, so with no current track ALL_TRACKS starts at the
        // last track in play order, while other modes start at the first.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            return moveTo(playIndex(items.size() - 1));
        }
        if (k == -1) {
            return moveTo(playIndex(0));
        }
        return false;
    }

    private boolean moveTo(int index) {
        // Always reports a move, even to the same index, and puts the position back to 0, so the
        // caller restarts the track.
        currentIndex = index;
        currentPosition = 0;
        return true;
    }

    /** Display index of the k-th track in play order. */
    private int playIndex(int k) {
        // k must be in 0..size-1. In SEQUENTIAL mode the place in play order is the display index
        // itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    /** Place of a display index in play order, or -1. */
    private int playPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Linear search; returns the first k that holds the index, or -1 if order lacks it.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Builds a list from the screen's four resource arrays (fromResources, main thread) or, in the
     * playlist manager, from the arrays with every `playlist` entry fetched and replaced by the
     * streams it lists (addTracks, worker thread; cancel() may come from the main thread).
     */
    public static class PlaylistBuilder {
        /**
         * Used as both the connect timeout and the read timeout for each fetched playlist file.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        private enum BuilderState { STARTED, RUNNING, FINISHED }

        /** Becomes the playlist name and folder. */
        public String name;
        /** Becomes the playlist id. */
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Counts the fetches that failed while not cancelled. build() uses it to tell a load that
         * wholly failed from a list that was simply empty.
         */
        private int failedFetches;
        /**
         * Volatile because addTracks writes it on the worker thread while isStarted and isRunning
         * are read from the main thread.
         */
        private volatile BuilderState state = BuilderState.STARTED;
        /**
         * Only cancel() writes this, and only to true, so a cancelled builder stays cancelled.
         */
        private volatile boolean cancelled;
        /**
         * The connection fetchEntries has open, so cancel() can disconnect it from another thread.
         * It is null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // The Context's class name becomes the id, so an activity passes itself.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the arrays, as they are (no network).
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
                                             int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // The loop runs over files, so titles and descriptions may be shorter (at() fills in
            // ""), but types must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        /**
         * Like fromResources, but a `playlist` entry is fetched and replaced by the entries of
         * the .pls or .m3u file as live streams; an entry whose fetch fails is left out. Stops
         * early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // RUNNING is set before the loop and FINISHED in the finally block, so isRunning()
            // turns false again even when a fetch throws something other than IOException.
            state = BuilderState.RUNNING;
            try {
                // Cancelling is checked in the loop condition. An entry already being processed
                // finishes, but no later one starts.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            items.addAll(fetchEntries(files[i], at(titles, i), at(descriptions, i)));
                        } catch (IOException e) {
                            // A failure caused by cancel() disconnecting is not counted, so a
                            // cancelled build is not reported as failed.
                            if (!cancelled) {
                                e.printStackTrace();
                                failedFetches++;
                            }
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                state = BuilderState.FINISHED;
            }
            return this;
        }

        /**
         * The list with this builder's id, name, modes and index; null when every entry came from
         * a fetch and none succeeded.
         */
        public Playlist build() {
            // Example: a single `playlist` entry that fails gives failedFetches 1 and no items, so
            // the result is null. If a plain entry was also added, the list is built and the
            // failure is dropped. A builder with no entries at all still builds an empty list.
            if (failedFetches > 0 && items.isEmpty()) {
                return null;
            }
            // The copy keeps later addTracks calls on this builder from changing a list that was
            // already built.
            Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<>(items));
            playlist.folder = name;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        /** Created, addTracks not yet running. */
        public boolean isStarted() {
            return state == BuilderState.STARTED;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops addTracks: no further entry is read and a fetch in progress is disconnected.
         */
        public void cancel() {
            // The flag is set before the connection is read. Because fetchEntries stores its
            // connection before checking the flag, either this call sees the connection and
            // disconnects it, or the fetch sees cancelled and throws.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        private List<AudioItem> fetchEntries(String address, String title, String description)
                throws IOException {
            // Kept as the base against which liveItem resolves relative entries.
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            List<String> lines = new ArrayList<>();
            // Stored before the cancelled check; see cancel() for why this order matters.
            connection = conn;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode connects and sends the request. Any code other than 200 fails
                // the entry.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // Lines are trimmed and blank ones dropped, so lines.get(0) is the first
                    // non-blank line. Cancelling stops the reading, but the lines read so far are
                    // still parsed and returned.
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared on every exit path, success or failure, and the connection is
                // disconnected.
                connection = null;
                conn.disconnect();
            }

            List<AudioItem> entries = new ArrayList<>();
            // A file is read as .pls only when its first non-blank line is [playlist], in any
            // case; everything else is treated as .m3u.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // .pls: FileN=address, TitleN=title
                Map<Integer, String> files = new TreeMap<>();
                Map<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    // The key is lower-cased, so File1 and file1 both count; the value keeps its
                    // case.
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    try {
                        if (key.startsWith("file")) {
                            // Example: "File3" becomes the key "file3", which gives number 3. A
                            // bare "File" or "FileX" throws NumberFormatException and is skipped.
                            // Keys such as numberofentries pass neither prefix test.
                            files.put(Integer.parseInt(key.substring(4)), value);
                        } else if (key.startsWith("title")) {
                            titles.put(Integer.parseInt(key.substring(5)), value);
                        }
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    // A Title with no matching File number is dropped. A File without a Title gets
                    // null, and liveItem replaces that with the resource title.
                    entries.add(liveItem(url, file.getValue(), titles.get(file.getKey()), title,
                            description));
                }
            } else {
                // .m3u: one address a line, optionally after #EXTINF:duration,title
                String entryTitle = null;
                for (String line : lines) {
                    // The title is taken after the first comma; an #EXTINF line without a comma
                    // clears it.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        entries.add(liveItem(url, line, entryTitle, title, description));
                        entryTitle = null;
                    }
                }
            }
            return entries;
        }

        private static AudioItem liveItem(URL base, String address, String entryTitle,
                                          String title, String description) throws IOException {
            // Relative addresses are resolved against the playlist file's own URL; absolute ones
            // stay as they are. A malformed address throws MalformedURLException, an IOException,
            // so the whole fetch fails.
            return new AudioItem(new URL(base, address).toString(),
                    TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                    AudioItem.TrackType.LIVE);
        }

        private static String at(String[] values, int index) {
            // Shorter title or description arrays give "" for the missing entries.
            return index < values.length ? values[index] : "";
        }
    }

    /**
     * Saves a list to, or loads it from, a JSON file in the app's private storage. The playlist
     * manager runs it on its worker thread and cancels it from the main thread by setting state
     * to CANCELLED, which load() polls.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * load() and save() claim the loader with compareAndSet, each only from IDLE, so one
         * loader does one job. Nothing in this class resets the state to IDLE.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Public so the main thread can set CANCELLED directly. The closing transitions use
         * compareAndSet, so they never overwrite it.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            // The context is not used. Returns the list given to the constructor or the one load()
            // finished with, and null otherwise.
            return playlist;
        }

        /**
         * Reads the list and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable or malformed one IOException. Returns early once cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader that is not IDLE returns at once, without reading or throwing; this covers
            // a second load() and one cancelled before it started.
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING)) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after every read of up to 8 KB. Returning here leaves the state
                        // CANCELLED and the playlist unchanged; the finally block still closes the
                        // file.
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Parsing starts only after the whole file is read. Bad JSON, a missing key or an
                // unknown enum name (valueOf throws IllegalArgumentException) becomes an
                // IOException below.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                long saved = json.getLong("timestamp");
                // The result is stored only if nobody cancelled in the meantime; a cancel after
                // parsing discards it without an error.
                if (STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.DONE)) {
                    timestamp = saved;
                    playlist = loaded;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // compareAndSet leaves CANCELLED in place if a cancel raced with the failure; the
                // exception is thrown either way.
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the list with the current time as its timestamp.
         */
        public void save(Context context, String fileName) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.SAVING)) {
                return;
            }
            try {
                // The same value goes into the file and into timestamp, so a later load() of this
                // file returns it.
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = now;
                // Unlike load(), a save is never checked for cancelling while it runs.
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", text(playlist.id));
            json.put("name", text(playlist.name));
            json.put("folder", text(playlist.folder));
            // Enums are stored by name, and fromJson reads them back with valueOf, so renaming a
            // constant makes older files fail to load.
            json.put("loadMode", playlist.loadMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("currentPosition", playlist.currentPosition);
            JSONArray order = new JSONArray();
            // The play order is saved as it is, so a loaded list resumes the same shuffle.
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                // A null field becomes JSONObject.NULL, so the key is still written and reads back
                // as null.
                track.put("uri", text(item.uri));
                track.put("title", text(item.title));
                track.put("description", text(item.description));
                track.put("artist", text(item.artist));
                track.put("album", text(item.album));
                track.put("year", text(item.year));
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // getJSONArray, getString and getInt throw JSONException for a missing or mistyped
            // key.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                        text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            // The constructor's identity order is overwritten below.
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.folder = text(json, "folder");
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.currentPosition = json.getInt("currentPosition");
            JSONArray order = json.getJSONArray("order");
            // Length and range are checked here, so playIndex never reads past order or items.
            if (order.length() != items.size()) {
                throw new JSONException("Play order does not fit the tracks");
            }
            for (int k = 0; k < order.length(); k++) {
                playlist.order[k] = order.getInt(k);
                if (!playlist.isValidIndex(playlist.order[k])) {
                    throw new JSONException("Bad play order entry " + playlist.order[k]);
                }
            }
            return playlist;
        }

        private static Object text(String value) {
            return value != null ? value : JSONObject.NULL;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}

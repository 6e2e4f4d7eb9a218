/*
 * Holds a playlist's metadata, its items and a current position, and moves that position under the
 * repeat and shuffle modes. PlaylistExpander builds a Playlist from parallel track arrays and
 * replaces each podcast track with the episodes parsed from its RSS feed. PlaylistLoader writes a
 * playlist to JSON and reads it back. The Playlist(PlaylistLoader, Context) constructor turns the
 * JSON left by load() into a Playlist, so a load must succeed first. Both helpers keep a volatile
 * state and check it at fixed points, so a cancellation set on another thread is seen.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index (-1 for none). It is built by a
 * PlaylistExpander from the screen's track arrays, and saved to and loaded from a JSON file in the
 * app's private files by a PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Who moves to the next track: the user (MANUAL) or the end of the track (AUTOMATIC, which
     * ONE_TRACK repeats instead).
     */
    public enum AdvanceSource {MANUAL, AUTOMATIC}

    /**
     * Static, so every playlist's shuffle draws from one generator until initialize() replaces it.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public String folder;
    public String path;
    public String activityClassName;
    public List<AudioItem> items;
    /**
     * When the items were fetched (ms): the expander's timestamp, or the loaded file's time.
     */
    public long loadedTime;
    public int layoutMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceSource advanceSource = AdvanceSource.MANUAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value, so readers go through
     * isValidIndex or getItem, which range-check it.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.json is what the last load() parsed; without a successful load it is null, and
        // this constructor fails.
        JSONObject o = loader.json;
        // The null fallback maps a missing key to null. save() writes null fields through
        // JSONObject.put, which removes the key for a null value, so those fields come back as
        // null.
        id = o.optString("id", null);
        name = o.optString("name", null);
        title = o.optString("title", null);
        description = o.optString("description", null);
        folder = o.optString("folder", null);
        path = o.optString("path", null);
        activityClassName = o.optString("activityClassName", null);
        layoutMode = o.optInt("layoutMode");
        // A missing mode keeps the field's default; a name that is not a constant of the enum
        // makes valueOf throw IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
        advanceSource = AdvanceSource.valueOf(o.optString("advanceSource", advanceSource.name()));
        // Restored as saved; getItem still range-checks it.
        currentIndex = o.optInt("currentIndex", -1);
        // This is the file's modification time, so loadedTime tells when the saved copy was
        // written, not when its feeds were fetched.
        loadedTime = loader.lastModified;
        items = new ArrayList<>();
        JSONArray array = o.optJSONArray("items");
        // A missing items array gives an empty list, not null, so size() is 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject j = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = j.optString("uri", null);
            builder.title = j.optString("title", null);
            builder.description = j.optString("description", null);
            String type = j.optString("type", null);
            // The ItemType name that save() wrote; when the key is absent, the type is null.
            builder.type = type == null ? null : AudioItem.ItemType.valueOf(type);
            AudioItem item = builder.build();
            item.artist = j.optString("artist", null);
            item.genre = j.optString("genre", null);
            item.date = j.optString("date", null);
            item.album = j.optString("album", null);
            item.duration = j.optInt("duration");
            items.add(item);
        }
    }

    /**
     * True when one of the screen's tracks is a podcast feed, whose episodes the manager fetches.
     */
    public static boolean isExpandable(Context context) {
        // Compares each configured track type with the PODCAST name. Without a podcast, expand()
        // builds every item from the arrays alone, with no feed fetch.
        for (String type : context.getResources().getStringArray(R.array.Podcast_1578265335_1c4e2b838d_6a067f15d4_track_types)) {
            if (AudioItem.ItemType.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new shuffle sequence.
     */
    public static void initialize() {
        // Because the generator is static, this changes the later shuffle picks of every playlist.
        random = new Random();
    }

    public int size() {
        // A null items list counts as empty, and every index check below relies on that.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isPlayable(int index) {
        String uri = getItemUri(index);
        // An item with an empty URI counts as not playable, just like an index out of range.
        return uri != null && uri.length() > 0;
    }

    /**
     * The first index whose item has this URI, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            // ObjectUtils.equal lets a null uri match the first item whose uri is null.
            if (ObjectUtils.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps another copy of it: equal ids.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the previous track; before the first it wraps to the last under ALL_TRACKS and
     * stays on the first otherwise.
     */
    public void previous() {
        if (size() == 0) {
            return;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            // With 4 items, stepping back from index 0, or from -1 when there is no current track,
            // gives 3 under ALL_TRACKS and 0 otherwise.
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * Moves to the next track: ONE_TRACK keeps an automatic advance on the same track, SHUFFLE
     * picks a random other track, and after the last one ALL_TRACKS wraps to the first. Returns
     * false, leaving the index, when there is no next track.
     */
    public boolean next(AdvanceSource source) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Only an automatic advance on a valid current track repeats it; a manual next(), or a
        // playlist with no current track, moves on as usual. Returning true leaves the same track
        // current.
        if (source != AdvanceSource.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index;
        // With a single track the loop below could never pick another index, so one track falls to
        // the sequential branch. Shuffle never reports an end, whatever the repeat mode.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            do {
                // Draws again until the pick differs from currentIndex: with 3 items and current
                // 1, it ends on 0 or 2, and a current of -1 takes the first draw.
                index = random.nextInt(count);
            } while (index == currentIndex);
        } else {
            // From -1 this starts at 0. With 3 items on index 2, OFF and ONE_TRACK return false,
            // and ALL_TRACKS wraps to 0.
            index = currentIndex + 1;
            if (index >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * load() and save() set ACTIVE, and only save() sets COMPLETE. CANCELLED is only read
         * here, through isCancelled(), which load() checks before starting.
         */
        public enum LoaderState {ACTIVE, WAITING, CANCELLED, COMPLETE}

        /**
         * Volatile, so a state written on one thread is seen by a load running on another.
         */
        public volatile LoaderState state = LoaderState.WAITING;
        /**
         * The loaded file's modification time (ms).
         */
        public long lastModified;
        private Playlist playlist;
        /**
         * Parsed by load() and read by the Playlist(PlaylistLoader, Context) constructor; it stays
         * null until a load succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file raises FileNotFoundException, a file that is not a playlist IOException.
         * The state stays ACTIVE after a load: COMPLETE marks a finished save.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancellation is honoured only here, before any reading; a load already past this
            // point runs to the end.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.ACTIVE;
            File file = new File(context.getFilesDir(), filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is read into memory first, so it can be decoded as UTF-8 in one
            // piece, matching the bytes save() writes.
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Set before parsing, so a file that fails as JSON still updates lastModified.
            lastModified = file.lastModified();
            try {
                json = new JSONObject(out.toString("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers catch one exception type; json keeps its earlier value.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // save() ignores CANCELLED and always runs; if writing throws, the state stays ACTIVE.
            state = LoaderState.ACTIVE;
            try {
                // Needs a loader made with a playlist; the no-argument constructor leaves playlist
                // null.
                JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("folder", playlist.folder).put("path", playlist.path)
                        .put("activityClassName", playlist.activityClassName).put("layoutMode", playlist.layoutMode)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("advanceSource", playlist.advanceSource.name()).put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("genre", item.genre).put("date", item.date).put("album", item.album)
                            .put("duration", item.duration).put("type", item.type == null ? null : item.type.name()));
                }
                o.put("items", array);
                // openFileOutput with MODE_PRIVATE replaces any file of that name in
                // getFilesDir(), the directory load() reads from.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only when the whole file has been written.
            state = LoaderState.COMPLETE;
        }
    }

    /**
     * Builds a playlist. expand turns the track arrays into items, fetching each podcast feed's
     * episodes over HTTP.
     */
    public static class PlaylistExpander {
        /**
         * expand() sets ACTIVE and then FINISHED, and cancel() sets CANCELLED, which expand()
         * never overwrites.
         */
        public enum ExpanderState {ACTIVE, WAITING, RUNNING, FINISHED, CANCELLED}

        public String id;
        public String name;
        public String path;
        public String folder;
        private String activityClassName;
        /**
         * Null after a failed expansion, so build() gives null.
         */
        public ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Set at the end of every expand(), even one that failed or was cancelled; build() copies
         * it into loadedTime.
         */
        public long timestamp;
        /**
         * Volatile, so a cancel() from another thread stops a running expand() at its next check.
         */
        public volatile ExpanderState state = ExpanderState.WAITING;
        public AdvanceSource advanceSource = AdvanceSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int layoutMode;

        /**
         * For a playlist that the given activity starts.
         */
        public PlaylistExpander(Context context) {
            // Stores the runtime class name of the given context; id and name stay null with this
            // constructor.
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Null when items is null.
         */
        public Playlist build() {
            if (items == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.path = path;
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            // The list is copied, so later changes to the expander's list leave the playlist's
            // list alone; the AudioItem objects themselves are shared.
            playlist.items = new ArrayList<>(items);
            playlist.loadedTime = timestamp;
            playlist.advanceSource = advanceSource;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.layoutMode = layoutMode;
            return playlist;
        }

        /**
         * Index i of each array describes one track; a PODCAST track is replaced by its feed's
         * episodes. A feed that cannot be fetched or read leaves items null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, an expander never expands again and keeps its current items.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.ACTIVE;
            // Starts from an empty list, so calling expand() again replaces the previous result
            // instead of appending to it.
            items = new ArrayList<>();
            try {
                // titles, descriptions and types must be at least as long as files, and types[i]
                // must be an ItemType name. A cancel stops before the next track and keeps the
                // items gathered so far.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[i]);
                    if (type == AudioItem.ItemType.PODCAST) {
                        fetchFeed(files[i]);
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        items.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                items = null;
            }
            timestamp = System.currentTimeMillis();
            // A cancel during the run keeps the state CANCELLED instead of FINISHED.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * Adds each RSS item that has an enclosure URL as a FILE episode: title, description,
         * pubDate, itunes:duration (seconds, or [h:]m:s) and (itunes:)author where given. Tags are
         * matched by local name.
         */
        private void fetchFeed(String url) throws IOException, XmlPullParserException {
            // The 15 s limits bound each connect and each read, so a stalled feed fails with an
            // IOException instead of holding up the expansion.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces processed, getName() gives the local name, so itunes:duration
                // and itunes:author match "duration" and "author", and an itunes:title that comes
                // later in an item overwrites its title.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                // Null outside an item, so the channel's own title and description are skipped.
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.type = AudioItem.ItemType.FILE;
                        item = builder.build();
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        } else if ("duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if ("author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        // Episodes without an enclosure URL are dropped, so every added item has a
                        // playable URI.
                        if (item.uri != null && item.uri.length() > 0) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "3600", "59:59" or "1:00:00" in seconds; 0 for anything else.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies the total so far by 60: "1:02:03" gives ((1×60)+2)×60+3
                    // = 3723, and "59:59" gives 3599. Empty text splits into one empty part, which
                    // parseInt rejects, so the result is 0.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}

/*
 * An ordered list of AudioItems with a current index and a parallel play order, plus the rules for
 * moving through them under the repeat and shuffle modes. The order array always has one slot per
 * item: in sequential mode it holds each item's own index and is ignored, and in shuffle mode
 * advance() and previous() step through it. PlaylistBuilder makes an instance from resource
 * arrays, and PlaylistExpander does the same while fetching feed entries over HTTP. PlaylistStore
 * writes a playlist to a private JSON file and reads it back. Instance methods lock on the
 * playlist, while the mode fields are volatile and are read without the lock.
 */
package com.mivorio.dev614087.app987769;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen in display order, with the current track, the play order used while
 * shuffling, and the repeat and shuffle modes. The screen, AudioService and the playlist manager
 * share one instance, so it is synchronized.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One Random serves every playlist; initStatic() creates it lazily under the class lock.
     */
    private static Random random;

    /** The class name of the screen that owns the playlist; it survives expansion and saving. */
    public String id;
    /** The storage key, "Screen/playlist_N"; the part before the slash is the asset folder. */
    public String name;
    /** Where bundled tracks live among the assets. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Volatile, so a change made on one thread without the lock is seen by advance() on another.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistStore saves and restores this state along with the playlist.
     */
    public volatile AudioService.State playerState = AudioService.State.Stopped;
    /** Defaults for feed episodes that don't name their own. */
    public String author;
    public String imageUrl;
    public String album;
    public String genre;

    /**
     * items and order grow together in add(), so order.length always equals items.size().
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * order[p] is the index in items of the track played at position p of the play order; after
     * shuffle() on three items it might be {2, 0, 1}.
     */
    private int[] order = new int[0];
    /**
     * -1 means there is no current track, and getCurrentItem() returns null for it.
     */
    private int currentIndex = -1;

    /** Makes the shared random source; safe to call any number of times. */
    public static synchronized void initStatic() {
        if (random == null) {
            random = new Random();
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /** The item at index, or null for an index out of range. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Any value is kept; one out of range means no current track. */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        // An index out of range never counts as current, even when it equals currentIndex.
        return index == currentIndex && isValidIndex(index);
    }

    /** The address of the item at index, which is its key in the audio cache; null out of range. */
    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id makes this false, even when other is the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Playlist other) {
        return other == this;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Both playlists are locked, so neither list nor order can change during the comparison.
        synchronized (this) {
            synchronized (other) {
                // Equal tracks in a different shuffled order give false.
                return items.equals(other.items) && Arrays.equals(order, other.order);
            }
        }
    }

    /** Makes a new random play order; the tracks keep their places in the list. */
    public synchronized void shuffle() {
        // This creates the shared Random if it does not exist yet.
        initStatic();
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, random);
        // Writing in place keeps the array's length, which add() has already matched to items.
        // currentIndex is left alone, so playback goes on from the same track at its new place in
        // the order.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback ends. A finished track
     * repeats under ONE_TRACK; the end of the list wraps under ALL_TRACKS and when the user asked.
     */
    public synchronized int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // A track repeats only when it ends naturally; a MANUAL advance under ONE_TRACK still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, playPosition() gives -1, so position 0 starts at the first track
        // of the play order.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // Sequential, three tracks, current track 2, so the position is 3: a COMPLETED advance
            // under OFF returns -1 and leaves currentIndex at 2, while a MANUAL advance or
            // ALL_TRACKS wraps to position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // In shuffle mode with order {2, 0, 1} and current track 0, playPosition() is 1, so
        // position 2 maps to track 1.
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** Moves to the previous track, wrapping at the start, and returns its index. */
    public synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, or at position 0, the result is below zero and wraps to the last
        // position of the play order, whatever the repeat mode.
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    /** The current track's place in the play order, -1 when there is none. */
    private int playPosition() {
        // This is called only from synchronized methods, so the lock is already held.
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // In shuffle mode, the current track's position is found by a linear search of order.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // This is not reached while order holds every index once, as add() and shuffle() keep it.
        return -1;
    }

    private int trackAt(int position) {
        // Sequential mode uses the position directly as the item index, so order is read only
        // while shuffling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When two items share an address, the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void add(AudioItem item) {
        items.add(item);
        // order grows by one and the new slot gets the new item's own index, so a track added
        // after a shuffle plays last until the next shuffle().
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /** True when an entry of the track-types array is a feed, which needs the network to expand. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // A type entry past the end of the files array is parsed with a null file.
            if (AudioItem.Source.parse(types[i], i < files.length ? files[i] : null) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int index) {
        // Missing arrays, and entries in arrays shorter than files, become an empty string, so the
        // parallel arrays may differ in length.
        return array != null && index < array.length ? array[index] : "";
    }

    /** Builds a playlist from a screen's four parallel resource arrays, without the network. */
    public static class PlaylistBuilder {
        public String name;
        /** The owning screen's class name, which becomes the playlist's id. */
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * This leaves name and playlistId null, so build() gives the playlist a null id and no
         * folder.
         */
        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(trackTypesRes);
            // The files array sets the track count; titles, descriptions and types shorter than it
            // are filled in with empty strings, and repeated calls append tracks.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                        AudioItem.Source.parse(at(types, i), files[i]), "", "", ""));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Without a playlistId, the name is used as the id.
            playlist.id = playlistId != null ? playlistId : name;
            playlist.name = name;
            // "Screen/playlist_3" gives the folder "Screen" and "a/b/c" gives "a/b"; a name with
            // no slash, or a null name, gives no folder.
            playlist.folder = name != null && name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : null;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : items) {
                // add() keeps order in step with items, which the shuffle() below relies on.
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffling only after all tracks are in makes the order cover every track.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four arrays where feed entries are fetched over the network and
     * each episode becomes a remote track. It runs on a worker thread and may be cancelled from
     * another.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        public String author;
        public String imageUrl;
        public String album;
        public String genre;
        /**
         * The state is PENDING until expand() starts, then RUNNING, then FINISHED; cancel() sets
         * CANCELLED from any thread, and the volatile write is seen by the loops that check it.
         */
        private volatile int state;
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3;
        /**
         * This is set when a feed can't be fetched or parsed; it stops expand() and makes build()
         * return null.
         */
        private boolean failed;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds every entry; stops at the first feed that can't be read, or when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before expand() starts makes it return without touching the network.
            if (state == CANCELLED) {
                return this;
            }
            state = RUNNING;
            // The state is checked before each entry, so a cancel from another thread stops the
            // expansion at the next entry; addEpisodes also checks it between parser events.
            for (int i = 0; i < files.length && state == RUNNING && !failed; i++) {
                AudioItem.Source source = AudioItem.Source.parse(at(trackTypes, i), files[i]);
                if (source == AudioItem.Source.FEED) {
                    try {
                        addEpisodes(files[i], at(titles, i));
                    } catch (IOException | XmlPullParserException e) {
                        // The entries added so far stay in items.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), source, "", "", ""));
                }
            }
            // Only a RUNNING expansion becomes FINISHED, so a cancel made during the loop stays
            // CANCELLED.
            if (state == RUNNING) {
                state = FINISHED;
            }
            return this;
        }

        private void addEpisodes(String feedUrl, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // These hold the fields of the item being read and are reset at each item start
                // tag.
                String title = "", description = "", enclosure = null, author = null, date = "";
                boolean inItem = false;
                // The loop stops at the end of the document, or as soon as the state leaves
                // RUNNING.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == RUNNING; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Tags outside an item, such as the channel's own title, are skipped
                        // because inItem is false.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = date = "";
                            enclosure = author = null;
                        } else if (inItem && "enclosure".equals(tag)) {
                            // The track's address comes from the enclosure's url attribute, so an
                            // item with no enclosure adds no track.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (inItem && "title".equals(tag)) {
                            // nextText() reads the element's text and leaves the parser on the
                            // element's end tag, which the loop's next() then steps past.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && ("author".equals(tag) || "itunes:author".equals(tag))) {
                            author = parser.nextText();
                        } else if (inItem && "pubDate".equals(tag)) {
                            date = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            // The year is the first standalone four-digit run in pubDate, or empty
                            // when there is none.
                            Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(date);
                            // The episode's author falls back to the expander's author, then to an
                            // empty string; the album is the expander's album or, failing that,
                            // the feed's title from the titles array.
                            items.add(new AudioItem(title, enclosure, description, AudioItem.Source.REMOTE,
                                    author != null ? author : this.author != null ? this.author : "",
                                    album != null ? album : feedTitle, year.find() ? year.group() : ""));
                        }
                    }
                }
            } finally {
                // Disconnecting in finally also runs when parsing throws or when the expansion is
                // cancelled partway through a feed.
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        @Override
        public Playlist build() {
            // A cancelled or failed expansion gives no playlist, even when some tracks were read.
            if (failed || state == CANCELLED) {
                return null;
            }
            Playlist playlist = super.build();
            // super.build() sets only the shared fields, so the feed defaults are copied on here.
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file among the app's private files. A load or save
     * can be cancelled from another thread through command.
     */
    public static class PlaylistStore {
        public enum LoadCommand { NONE, CANCEL }

        /**
         * Volatile, so a CANCEL set on another thread is seen by the read loop in load().
         */
        public volatile LoadCommand command = LoadCommand.NONE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private JSONObject data;
        /**
         * These flags are written by the loading or saving thread and read by others through
         * isLoading() and isSaving().
         */
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * This is set when toJson, the JSON parse, a missing timestamp or fromJson fails, and
         * getPlaylist() then returns null.
         */
        private boolean failed;

        public PlaylistStore() {
        }

        /** Takes a copy of the playlist as it is now, to be saved. */
        public PlaylistStore(Playlist playlist) {
            try {
                // toJson locks the playlist, so the copy is taken between its changes.
                data = toJson(playlist);
            } catch (JSONException e) {
                // data stays null, so a later save() throws.
                failed = true;
            }
        }

        /** Throws FileNotFoundException when there is no such file; a malformed file fails instead. */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            try (FileInputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before each read, so a cancel stops the reading
                // within one buffer.
                for (int n; command != LoadCommand.CANCEL && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load leaves data and timestamp as they were, so on a new store
                // getPlaylist() returns null.
                if (command != LoadCommand.CANCEL) {
                    data = new JSONObject(bytes.toString("UTF-8"));
                    // A file without a timestamp throws JSONException here, which marks the load
                    // as failed.
                    timestamp = data.getLong("timestamp");
                }
            } catch (JSONException e) {
                // A parse error is recorded instead of thrown, so the caller checks hasFailed() or
                // a null result from getPlaylist().
                failed = true;
            } finally {
                loading = false;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // data is null for a store made with no playlist, or one whose snapshot failed.
            if (data == null) {
                throw new IOException("Nothing to save");
            }
            saving = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is stored inside the JSON itself, which is where load() reads it
                // back from.
                data.put("timestamp", timestamp);
                out.write(data.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return command == LoadCommand.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            if (data == null || failed) {
                return null;
            }
            try {
                // Each call builds a new Playlist from the same data; an enum name that valueOf
                // doesn't know throws IllegalArgumentException, which is caught below.
                return fromJson(data);
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // Locking the playlist keeps currentIndex, the modes and the items from changing while
            // they are written.
            synchronized (playlist) {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value leaves the key out, and fromJson's optString
                // with a null default brings the field back as null.
                json.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("album", playlist.album).put("genre", playlist.genre);
                // The play order is not written; it is rebuilt on load.
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                return json.put("items", items);
            }
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            // Modes and states are stored by enum name, so renaming a constant makes older files
            // fail to load.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // add() gives each item its own index in order, as in a fresh build.
                playlist.add(new AudioItem(item.getString("title"), item.getString("uri"), item.getString("description"),
                        AudioItem.Source.valueOf(item.getString("source")), item.getString("artist"),
                        item.getString("album"), item.getString("year")));
            }
            // The saved index is restored as it is; an index out of range simply means no current
            // track.
            playlist.currentIndex = json.getInt("currentIndex");
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled playlist gets a new random order on load, with the same current
                // track.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}

package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, the rules for stepping through it (repeat
 * and shuffle modes), and the helpers that build, expand, save and load it.
 */
public class Playlist {

    public static final String DEFAULT_AUDIO_FOLDER = "audio";

    public enum Type {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the list moves on: the user asked for it, or the current track finished playing.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** Shared source of shuffled play orders, created by ensureInitialized. */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String audioFolder = DEFAULT_AUDIO_FOLDER;
    /** Name of the class that owns the list. */
    public String ownerClass;
    public Type type = Type.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long createdAt;
    /** Index into items of the current track, -1 when there is none. */
    public int currentIndex = -1;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /** With SHUFFLE, the order in which item indexes are played (a permutation of them). */
    public int[] playOrder;

    private Playlist() {
    }

    /**
     * The playlist that the given storage has loaded.
     */
    public Playlist(Storage storage, Context context) {
        // A storage that has not loaded leaves this null.
        Playlist source = storage.playlist;
        id = source.id;
        title = source.title;
        description = source.description;
        album = source.album;
        artist = source.artist;
        artwork = source.artwork;
        audioFolder = source.audioFolder;
        ownerClass = source.ownerClass;
        type = source.type;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        createdAt = source.createdAt;
        currentIndex = source.currentIndex;
        // A new list that holds the same AudioItem objects. Adding or removing tracks here does
        // not touch the storage's list.
        items = new ArrayList<AudioItem>(source.items);
    }

    /**
     * Whether this app's list is loaded and expanded by the playlist manager (a bool resource)
     * rather than built on the spot.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Creates the shared Random used for shuffled play orders, once.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    /**
     * True when both lists have the same id (and it is not null).
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track. MANUAL steps on and wraps to the first; COMPLETED stays on the
     * track for ONE_TRACK, wraps for ALL_TRACKS and, at the last track with OFF, returns false
     * and leaves the index unchanged. Also false for an empty list.
     */
    public boolean next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK repeats only when a track finishes and one is current. A MANUAL next still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // getPosition gives -1 when there is no current track, so the step lands on position 0,
        // the first in play order.
        int position = getPosition() + 1;
        if (position >= size) {
            // Example: with 3 tracks at position 2, the step gives 3. COMPLETED with OFF returns
            // false, while MANUAL or ALL_TRACKS wraps to 0. A null repeatMode behaves like OFF
            // here.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first (or from none) to the last. False for
     * an empty list.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int position = getPosition();
        // Example: with 4 tracks, position 0 or -1 goes to position 3.
        currentIndex = getIndexAt(position <= 0 ? size - 1 : position - 1);
        return true;
    }

    /**
     * Position of the current track in play order, -1 when there is none.
     */
    private int getPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (!isShuffled()) {
            return currentIndex;
        }
        // playOrder is a permutation of 0..size-1 and currentIndex is valid, so the search finds
        // it.
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    private int getIndexAt(int position) {
        // position must be in 0..size-1. Sequential order maps each position to the index of the
        // same number.
        return isShuffled() ? playOrder[position] : position;
    }

    /**
     * True with SHUFFLE, making a new play order first when there is none for this many items.
     */
    private boolean isShuffled() {
        // A null shuffleMode, as loaded from a file without one, plays in sequence.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        int size = size();
        if (playOrder == null || playOrder.length != size) {
            ensureInitialized();
            playOrder = new int[size];
            for (int i = 0; i < size; i++) {
                // Shuffle built inside-out: item i goes to a random slot j <= i, and that slot's
                // former value moves to i. Example: with 3 items and j = 0, 0, 1, the order goes
                // [0], then [1,0], then [1,2,0].
                int j = random.nextInt(i + 1);
                playOrder[i] = playOrder[j];
                playOrder[j] = i;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * track types). Used by the playlist manager on its worker thread; cancel may come from
     * another thread.
     */
    public static class Builder {

        public enum State {
            PENDING, RUNNING, COMPLETE, CANCELLED
        }

        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String audioFolder = DEFAULT_AUDIO_FOLDER;
        /**
         * Volatile, so a cancel from another thread is seen by the running loop.
         */
        public volatile State state = State.PENDING;

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track per index of the arrays; adds none when their lengths differ. Stops
         * when cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder never goes back to RUNNING.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Arrays of different lengths add no tracks, yet the state still ends COMPLETE.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException, which leaves the state
                    // RUNNING and keeps the tracks added so far.
                    itemBuilder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // A cancel seen during the loop stays CANCELLED.
            if (!isCancelled()) {
                state = State.COMPLETE;
            }
            return this;
        }

        /**
         * Does not look at state, so a cancelled builder still gives a list of the tracks added
         * before the cancel.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.audioFolder = audioFolder;
            playlist.createdAt = System.currentTimeMillis();
            // A copy, so later addTracks calls do not change a list already built.
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }
    }

    /**
     * The fields of a list being expanded by its owner activity, which fills them in and calls
     * build.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, EXPANDING, COMPLETE, CANCELLED
        }

        public String playlistId;
        public String title;
        public String audioFolder = DEFAULT_AUDIO_FOLDER;
        public String ownerClassName;
        public volatile ExpanderState state = ExpanderState.PENDING;
        /** The tracks; null builds a list with none. */
        public ArrayList<AudioItem> items;
        /** When the expansion completed; 0 lets build use the current time. */
        public long timestamp;
        public Type type = Type.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistExpander(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.audioFolder = audioFolder;
            playlist.ownerClass = ownerClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // 0 stands for unset.
            playlist.createdAt = timestamp != 0 ? timestamp : System.currentTimeMillis();
            // null keeps the empty list from the field initializer.
            if (items != null) {
                playlist.items = new ArrayList<AudioItem>(items);
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     * timestamp is the time the file was saved.
     */
    public static class Storage {

        public enum State {
            PENDING, RUNNING, COMPLETE, CANCELLED, FAILED
        }

        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        /** A storage for load. */
        public Storage() {
        }

        /** A storage for saving the given playlist. */
        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file; new Playlist(storage, context) then gives the list. Throws
         * FileNotFoundException when there is no such file and IOException when it cannot be
         * read (state FAILED). Does nothing once cancelled.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel before the start returns with no exception and with playlist unchanged.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(name);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked once per 8 KiB chunk. The chunk in hand when it is seen is
                    // dropped.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read leaves the state CANCELLED and playlist unchanged, with
                // no exception.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Parsed into a local first, so a failure keeps any earlier playlist.
                Playlist loaded = readPlaylist(json);
                timestamp = json.optLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel after parsing keeps the state CANCELLED even though playlist has been
            // replaced.
            if (!isCancelled()) {
                state = State.COMPLETE;
            }
        }

        /**
         * Writes the playlist given to the constructor to the named file, with the current time
         * as its timestamp.
         */
        public void save(Context context, String name) throws IOException {
            // Cancel is not checked, so save always runs to the end or fails.
            state = State.RUNNING;
            try {
                // Set before writing, so after a failure it still holds the time of the attempt.
                timestamp = System.currentTimeMillis();
                JSONObject json = writePlaylist(playlist);
                json.put("timestamp", timestamp);
                // Replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.COMPLETE;
        }

        private static JSONObject writePlaylist(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // A null value leaves the key out; getString reads that back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            json.put("artwork", playlist.artwork);
            json.put("audioFolder", playlist.audioFolder);
            json.put("ownerClass", playlist.ownerClass);
            // Enums are stored by name. Renaming a constant makes older files fail to load,
            // because valueOf throws.
            json.put("type", nameOf(playlist.type));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("createdAt", playlist.createdAt);
            // playOrder is not saved, so a shuffled list gets a new order after loading.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", nameOf(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist readPlaylist(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = getString(json, "id");
            playlist.title = getString(json, "title");
            playlist.description = getString(json, "description");
            playlist.album = getString(json, "album");
            playlist.artist = getString(json, "artist");
            playlist.artwork = getString(json, "artwork");
            playlist.audioFolder = getString(json, "audioFolder");
            playlist.ownerClass = getString(json, "ownerClass");
            String typeName = getString(json, "type");
            // A missing name gives null here, not the field's default.
            playlist.type = typeName == null ? null : Type.valueOf(typeName);
            String shuffleName = getString(json, "shuffleMode");
            playlist.shuffleMode = shuffleName == null ? null : ShuffleMode.valueOf(shuffleName);
            String repeatName = getString(json, "repeatMode");
            playlist.repeatMode = repeatName == null ? null : RepeatMode.valueOf(repeatName);
            playlist.createdAt = json.optLong("createdAt");
            // A missing index reads as -1, meaning no current track.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.optJSONArray("items");
            int count = items == null ? 0 : items.length();
            for (int i = 0; i < count; i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = getString(itemJson, "uri");
                item.title = getString(itemJson, "title");
                item.description = getString(itemJson, "description");
                item.artist = getString(itemJson, "artist");
                item.album = getString(itemJson, "album");
                item.year = getString(itemJson, "year");
                String itemType = getString(itemJson, "type");
                item.type = itemType == null ? null : AudioItem.TrackType.valueOf(itemType);
                playlist.items.add(item);
            }
            return playlist;
        }

        /** The string under name, or null when it is absent (null values are not written). */
        private static String getString(JSONObject json, String name) {
            // isNull is true for an absent key and for a JSON null. optString alone would give ""
            // or "null" for those.
            return json.isNull(name) ? null : json.optString(name);
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }
    }
}

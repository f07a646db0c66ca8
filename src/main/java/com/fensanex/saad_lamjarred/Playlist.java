/*
 * Keeps an ordered list of AudioItem tracks with a current index and the rules for moving it. Next
 * and previous follow the advance and repeat modes, and shuffle reorders the tracks while keeping
 * the current one. Builder makes a screen's playlist from resource arrays, Expander builds one
 * with a given id from arrays added in batches, and Loader saves a playlist to a private JSON file
 * and reads it back. All three go through the private constructor, which copies the track list
 * they pass. Expander and Loader carry a volatile state that another thread may set to cancel.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with its current track and its advance, shuffle and repeat modes. The id
 * stays the same for a screen's list, so a loaded, expanded or saved copy is still the same
 * playlist.
 */
public class Playlist
{
    /**
     * What moves the playlist on: the end of a track (AUTOMATIC) or the user (MANUAL). As a
     * playlist's mode, MANUAL stops after each track.
     */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * One Random shared by all playlists, made lazily by ensureInitialized; shuffle calls that
     * first, so it is never null there.
     */
    private static Random random;

    public final String id;
    public final String folder;
    public String title;
    public String description;
    public String artist;
    public String artwork;
    public String ownerClassName;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * This is -1 until a track is chosen. setCurrentIndex does not check the range, and getItem
     * and getCurrentItem turn an out-of-range index into null.
     */
    private int currentIndex = -1;

    private Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        // Copies the list, so a builder or expander that keeps adding to its own list does not
        // change a playlist already built.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Sets up what all playlists share: the random source of the shuffle.
     */
    public static synchronized void ensureInitialized()
    {
        // Synchronized so two first callers on different threads cannot each make a Random.
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * True when a track of the arrays is remote (a URL or a live stream). Such a list goes through
     * the playlist manager, which saves it and loads it again.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        // Live stream types are checked first. A list with none still counts if AudioItem finds
        // any file uri remote, with each file taken as a FILE track just for that check.
        Resources resources = context.getResources();
        for (String type : resources.getStringArray(typesResId))
        {
            if (AudioItem.TrackType.fromValue(type).isLiveStream())
            {
                return true;
            }
        }
        for (String file : resources.getStringArray(filesResId))
        {
            if (new AudioItem(file, null, null, AudioItem.TrackType.FILE).isRemote())
            {
                return true;
            }
        }
        return false;
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles,
            String[] descriptions, String[] types)
    {
        // The arrays are read in parallel by the files index, so each other array must be at least
        // as long as files or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++)
        {
            items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.fromValue(types[i])));
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        // Matches with AudioItem.isSameAs and returns the first hit, or -1; indexOfUri below
        // compares only the uri with equals.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and tells whether there is one to play. At the end of a track
     * (AUTOMATIC) ONE_TRACK repeats it and a MANUAL playlist stops. Past the last track the list
     * starts again unless the repeat mode is OFF.
     */
    public boolean next(AdvanceMode trigger)
    {
        // An empty list never advances and leaves the index as it is.
        if (items.isEmpty())
        {
            return false;
        }
        if (trigger == AdvanceMode.AUTOMATIC)
        {
            // ONE_TRACK replays only when a current track exists; with an index of -1 it falls
            // through to the checks below.
            if ((repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            {
                return true;
            }
            // A MANUAL playlist stops only on an automatic trigger; a MANUAL trigger from the user
            // skips both checks above.
            if (advanceMode == AdvanceMode.MANUAL)
            {
                return false;
            }
        }
        // From -1 this goes to 0. With 3 tracks, index 1 becomes 2 and returns true, while index 2
        // can move on only through the wrap below.
        if (currentIndex < items.size() - 1)
        {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.OFF)
        {
            return false;
        }
        // Wraps to the first track for ONE_TRACK and ALL_TRACKS alike; with 3 tracks, index 2
        // under ALL_TRACKS becomes 0.
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track. Before the first track it goes to the last one unless the
     * repeat mode is OFF, which stays on the first.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Neither -1 nor 0 passes this test, so both go to the edge cases below.
        if (currentIndex > 0)
        {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.OFF)
        {
            // With OFF the index is pinned to 0, even when it was -1, and false says no move was
            // made.
            currentIndex = 0;
            return false;
        }
        // With 3 tracks, index 0 under ALL_TRACKS goes to 2.
        currentIndex = items.size() - 1;
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle()
    {
        ensureInitialized();
        // The current track is taken before shuffling and found again with List.indexOf, which
        // uses AudioItem's equals. With no current track the index stays as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    public boolean hasSameId(Playlist other)
    {
        return (other != null) && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // A null playlist or a size mismatch ends the check before any track is compared.
        if ((other == null) || (other.items.size() != items.size()))
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    public boolean isEqualTo(Object object)
    {
        if (!(object instanceof Playlist))
        {
            return false;
        }
        Playlist other = (Playlist) object;
        // Modes, titles and player state are not compared. The cheap id and index checks run
        // before the track-by-track order check.
        return hasSameId(other) && (currentIndex == other.currentIndex) && hasSameOrder(other);
    }

    /**
     * Builds a screen's playlist; its id is the asset folder, which is the screen's own.
     */
    public static class Builder
    {
        public String folder;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is neither kept nor read.
         */
        public Builder(Context context)
        {
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            // Appends the tracks of the four arrays, which must be paired as addItems requires;
            // calling it again appends more.
            addItems(items, resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
            return this;
        }

        public Playlist build()
        {
            // The folder serves as both id and folder, so two builds for the same folder give
            // playlists that hasSameId treats as one.
            Playlist playlist = new Playlist(folder, folder, items);
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Turns the resource arrays into the tracks of the playlist with the given id.
     */
    public static class Expander
    {
        public String title;
        public String description;
        public String artist;
        public String artwork;
        public String ownerClassName;

        private final String id;
        private final String folder;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread is seen by the thread adding tracks and
         * building. The state moves from PENDING to RUNNING on the first addTracks, and to
         * FINISHED in build unless it is CANCELLED by then. It reuses Loader's LoadState but never
         * takes CANCELLING or FAILED.
         */
        private volatile Loader.LoadState state = Loader.LoadState.PENDING;

        public Expander(String id, String folder)
        {
            this.id = id;
            this.folder = folder;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            // Only PENDING is moved on, so a cancelled expander stays cancelled while tracks keep
            // being added. Repeated calls each append another batch.
            if (state == Loader.LoadState.PENDING)
            {
                state = Loader.LoadState.RUNNING;
            }
            addItems(items, files, titles, descriptions, types);
            return this;
        }

        public Playlist build()
        {
            // The playlist is returned even when cancelled, and only the state differs. Its modes
            // keep the Playlist defaults, since nothing here sets them.
            Playlist playlist = new Playlist(id, folder, items);
            playlist.ownerClassName = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            if (!isCancelled())
            {
                state = Loader.LoadState.FINISHED;
            }
            return playlist;
        }

        public void cancel()
        {
            state = Loader.LoadState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == Loader.LoadState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == Loader.LoadState.RUNNING;
        }

        public boolean isPending()
        {
            return state == Loader.LoadState.PENDING;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file of the app's private files. The file
     * holds the time it was saved, which open reads first.
     */
    public static class Loader
    {
        public enum LoadState { PENDING, RUNNING, CANCELLING, CANCELLED, FAILED, FINISHED }

        /**
         * Set by the managers from the main thread to cancel.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Given to the Loader(Playlist) constructor for save, or made by readPlaylist.
         */
        private Playlist playlist;
        /**
         * The parsed file, set by open. readPlaylist reads it, so open must run first.
         */
        private JSONObject json;

        public Loader()
        {
        }

        public Loader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its timestamp. A loader asked to cancel meanwhile ends
         * cancelled.
         */
        public void open(Context context, String filename) throws IOException
        {
            // Only PENDING moves to RUNNING, so a CANCELLING state set before open survives to the
            // check at the end.
            if (state == LoadState.PENDING)
            {
                state = LoadState.RUNNING;
            }
            try
            {
                // A missing file or a missing timestamp ends in FAILED and an IOException, with a
                // JSON error wrapped as its cause.
                json = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
            // Turns a cancel asked for during the read into CANCELLED. Open does not throw for it,
            // so a caller sees it only through isCancelled.
            if (state == LoadState.CANCELLING)
            {
                state = LoadState.CANCELLED;
            }
        }

        /**
         * The playlist of the file that open read.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            try
            {
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Each track needs a uri. Title, description, artist, album and year fall back to
                // null, and a missing type is read with optString's default.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.TrackType.fromValue(track.optString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The id and the three mode names are required; folder and the text fields may be
                // absent and become null.
                playlist = new Playlist(json.getString("id"), json.optString("folder", null), items);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.artist = json.optString("artist", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below like a JSON error.
                playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is taken as saved, without checking it against the number of
                // tracks.
                playlist.currentIndex = json.getInt("currentIndex");
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // Success always sets FINISHED, whatever state another thread set during the read.
            state = LoadState.FINISHED;
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            String text;
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // org.json's put removes the key when the value is null, so absent fields are
                    // left out of the file and read back as null by the optString defaults in
                    // readPlaylist.
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.trackType.getValue()));
                }
                // The current time becomes the timestamp that open reads back. Modes are stored by
                // enum name so that valueOf can restore them.
                text = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("folder", playlist.folder)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artist", playlist.artist)
                        .put("artwork", playlist.artwork)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("advanceMode", playlist.advanceMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", tracks)
                        .toString();
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name and keeps it to this app.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                // Closed even when the write throws; FINISHED is set only after a write and a
                // close that both succeed.
                out.close();
            }
            state = LoadState.FINISHED;
        }

        static String readText(InputStream in) throws IOException
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Collects all bytes before decoding, so a UTF-8 character split across two
                // 4096-byte reads still decodes whole.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            }
            finally
            {
                // The stream is closed here on every path, so a caller hands it over and does not
                // close it.
                in.close();
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean isCancelling()
        {
            return state == LoadState.CANCELLING;
        }

        public boolean isFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }
    }
}

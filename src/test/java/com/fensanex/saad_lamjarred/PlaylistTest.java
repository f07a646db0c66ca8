/*
 * Tests Playlist navigation under its repeat and advance modes, shuffling and the comparisons
 * between playlists, expandability, saving and reading through Loader, and the kinds and parceling
 * of AudioItem. build() makes the four-track list from the Audio541387 arrays, which the tests
 * index by position.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules the screens and the playback service rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The second screen's list: two asset sounds, a remote file and a live stream. */
    private Playlist build(Playlist.RepeatMode repeatMode)
    {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app,
                R.array.Audio541387_track_files, R.array.Audio541387_track_titles,
                R.array.Audio541387_track_descriptions, R.array.Audio541387_track_types);
        builder.folder = "Audio541387/playlist_3";
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndAdvanceModes()
    {
        Playlist off = build(Playlist.RepeatMode.OFF);
        // With OFF, previous at index 0 returns false and the index stays put.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // At the last index, 3, next returns false in both modes and the index does not move.
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, off.getCurrentIndex());

        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: next moves 3 to 0 and previous moves 0 back to 3.
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(3, all.getCurrentIndex());

        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats on an AUTOMATIC next (index stays 1) but still moves on a MANUAL next
        // (1 to 2).
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // A playlist that advances by hand stops at the end of a track.
        off.setCurrentIndex(0);
        off.advanceMode = Playlist.AdvanceMode.MANUAL;
        // With a MANUAL advance mode, only a MANUAL next moves on, here from 0 to 1.
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, off.getCurrentIndex());
    }

    @Test
    public void shuffleAndComparisons()
    {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        Playlist copy = build(Playlist.RepeatMode.OFF);
        // isEqualTo also compares the current index, while hasSameOrder compares only the track
        // order, as the next two lines show.
        assertTrue(playlist.isEqualTo(copy) && playlist.hasSameOrder(copy));
        copy.setCurrentIndex(2);
        assertFalse(playlist.isEqualTo(copy));

        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        // A shuffle can leave the order unchanged, so it repeats until the order differs; the
        // current item must stay current every time.
        do
        {
            playlist.shuffle();
            assertTrue(AudioItem.areSame(current, playlist.getCurrentItem()));
        }
        while (playlist.hasSameOrder(copy));
        assertTrue(playlist.hasSameId(copy));
        assertFalse(playlist.isEqualTo(copy));
        assertEquals(copy.size(), playlist.size());
        for (int i = 0; i < copy.size(); i++)
        {
            assertTrue(playlist.indexOf(copy.getItem(i)) != -1);
        }

        // An item of the same uri under another title is found by its uri only.
        AudioItem renamed = new AudioItem(copy.getItemUri(1), "Other", null, AudioItem.TrackType.FILE);
        assertEquals(-1, copy.indexOf(renamed));
        assertEquals(1, copy.indexOfUri(renamed.uri));
        // Valid indices run from 0 to 3 for four tracks.
        assertFalse(copy.isValidIndex(4) || copy.isValidIndex(-1));

        Playlist.Builder other = new Playlist.Builder(app);
        other.folder = "Audio541375/playlist_1";
        // A playlist from another folder with no tracks has a different id.
        assertFalse(copy.hasSameId(other.build()));
    }

    @Test
    public void onlyListsWithRemoteTracksAreExpandable()
    {
        // Only the Audio541387 list holds remote tracks.
        assertFalse(Playlist.isExpandable(app, R.array.Audio541375_track_types, R.array.Audio541375_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio541387_track_types, R.array.Audio541387_track_files));
    }

    @Test
    public void loaderSavesAndFails() throws IOException
    {
        Playlist playlist = build(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        // A year set by hand checks that extra fields survive the save and read.
        playlist.getItem(2).year = "1999";
        new Playlist.Loader(playlist).save(app, "list.json");
        Playlist.Loader loader = new Playlist.Loader();
        loader.open(app, "list.json");
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals("1999", read.getCurrentItem().year);
        assertEquals("Audio541387/playlist_3", read.folder);

        FileOutputStream out = app.openFileOutput("broken.json", 0);
        // Truncated JSON makes open throw an IOException and leaves the loader marked as failed.
        out.write("{\"id\":".getBytes());
        out.close();
        Playlist.Loader broken = new Playlist.Loader();
        try
        {
            broken.open(app, "broken.json");
            fail();
        }
        catch (IOException expected)
        {
            assertTrue(broken.isFailed());
        }
    }

    @Test
    public void audioItemKindsAndParcel()
    {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        AudioItem asset = playlist.getItem(0);
        AudioItem remote = playlist.getItem(2);
        AudioItem stream = playlist.getItem(3);
        // An asset track is neither remote nor public; the remote file and the stream are remote,
        // and only the stream is live.
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.hasPublicUri());
        assertTrue(remote.isRemote() && remote.hasPublicUri() && !remote.trackType.isLiveStream());
        assertTrue(stream.isRemote() && stream.trackType.isLiveStream());
        // areSame accepts nulls: two nulls match, while null against an item does not.
        assertFalse(asset.isSameAs(AudioItem.empty()) || AudioItem.areSame(null, asset));
        assertTrue(AudioItem.areSame(null, null));

        stream.album = "Live";
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; otherwise createFromParcel would start reading at the
        // end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(stream) && copy.trackType.isLiveStream());
        assertEquals("Live", copy.album);
    }
}

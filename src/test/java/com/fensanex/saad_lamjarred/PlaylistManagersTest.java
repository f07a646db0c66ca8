/*
 * Starts each playlist manager service as the screens do, then checks its broadcasts, the status
 * it stores in shared preferences and the current playlist it holds. run records the startService
 * intent and runs it synchronously on the IntentService handler. listen registers for the five
 * broadcasts under a manager's prefix. roundTrip runs EXPAND with save, then LOAD, then SAVE,
 * while an AudioService waits for the playlist id, so it also checks that the expanded list
 * reaches the player. The four managers share roundTrip and differ only in prefix, class and
 * accessors.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each playlist manager started through its own intents as the screens send them, with its local
 * broadcasts caught.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.fensanex.saad_lamjarred.PlaylistManager.extra.";
    private static final String PREFIX_375 = Audio541375_PlaylistManager.getPrefix();
    private static final String PREFIX_387 = Audio541387_PlaylistManager.getPrefix();
    private static final String PREFIX_BASE = PlaylistManager.getActionPrefix();
    private static final String PREFIX_308 = Audioplayer_1584375308_e526e6ceab_PlaylistManager.getPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows across every call within a test; last() only looks at the newest entry.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private void listen(String prefix)
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the manager as a screen does and hands the recorded intent to its worker. */
    private void run(Intent intent) throws Exception
    {
        // Under Robolectric, startService only records the intent; nothing runs until
        // handleIntent.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // The class is resolved from the recorded component, so the same helper serves every
        // manager.
        Robolectric.buildIntentService(
                Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started)
                .create().handleIntent();
    }

    private Intent intent(String prefix, String action, Class<?> cls, String filename)
    {
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String prefix, Class<?> cls, String filename, long maxAge)
    {
        return intent(prefix, "LOAD", cls, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The last broadcast: its action without the prefix, and its status extra when it has one. */
    private String last(String prefix)
    {
        Intent intent = received.get(received.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, prefix + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND yields
        // "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
        return intent.getAction().substring(prefix.length()) + (status == null ? "" : " " + status);
    }

    private String storedStatus(String prefix)
    {
        // The preferences file is named by the prefix without its last character.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * EXPAND of a stub turns the arrays into tracks and saves them, LOAD reads them back as the
     * current playlist, SAVE writes it again.
     */
    private void roundTrip(String prefix, Class<?> cls, Consumer<Playlist> setCurrent,
            Supplier<Playlist> getCurrent, boolean screen375) throws Exception
    {
        listen(prefix);
        String filename = screen375 ? "Audio541375_playlist.json" : "Audio541387_playlist.json";
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.folder = screen375 ? "Audio541375/playlist_1" : "Audio541387/playlist_3";
        // The stub holds a folder but no tracks; EXPAND fills it from the arrays.
        setCurrent.accept(builder.build());
        // The player service waits for this playlist; the expansion hands it the expanded one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // PLAY names the folder as the playlist id while the service holds no playlist, so it
        // waits for the expansion.
        service.onStartCommand(new Intent("com.fensanex.saad_lamjarred.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.fensanex.saad_lamjarred.extra.PLAYLIST_ID", builder.folder), 0, 1);

        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED, which the assertions
        // on the first and last broadcasts depend on.
        run(intent(prefix, "EXPAND", cls, filename)
                .putExtra(EXTRA + "FILES_RES_ID", screen375 ? R.array.Audio541375_track_files : R.array.Audio541387_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", screen375 ? R.array.Audio541375_track_titles : R.array.Audio541387_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", screen375 ? R.array.Audio541375_track_descriptions : R.array.Audio541387_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", screen375 ? R.array.Audio541375_track_types : R.array.Audio541387_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(builder.folder, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED", last(prefix));
        Playlist expanded = getCurrent.get();
        // The Audio541375 arrays hold 3 tracks and the Audio541387 arrays hold 4.
        assertEquals(screen375 ? 3 : 4, expanded.size());
        assertEquals(builder.folder, expanded.folder);
        assertEquals("SAVED", storedStatus(prefix));
        // Idling delivers the expansion broadcast to the waiting service, which then takes the
        // expanded playlist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expanded.size(), service.getPlaylist().size());

        // Clearing the current playlist forces LOAD to read the saved file instead.
        setCurrent.accept(null);
        // 86400000 ms is one day; the file was just written, so it counts as FRESH.
        run(load(prefix, cls, filename, 86400000L));
        assertEquals("broadcast.PLAYLIST_LOADED", last(prefix));
        assertEquals(builder.folder, received.get(received.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus(prefix));
        Playlist loaded = getCurrent.get();
        assertTrue(loaded.hasSameId(expanded) && loaded.hasSameOrder(expanded));
        // Only the Audio541387 list ends with a live stream.
        assertEquals(screen375, !loaded.getItem(loaded.size() - 1).trackType.isLiveStream());

        run(intent(prefix, "SAVE", cls, filename));
        assertEquals("broadcast.PLAYLIST_SAVED", last(prefix));
    }

    @Test
    public void audio541375ManagerRoundTrip() throws Exception
    {
        roundTrip(PREFIX_375, Audio541375_PlaylistManager.class, Audio541375_PlaylistManager::setCurrentPlaylist,
                Audio541375_PlaylistManager::getCurrentPlaylist, true);
    }

    @Test
    public void audio541387ManagerRoundTrip() throws Exception
    {
        roundTrip(PREFIX_387, Audio541387_PlaylistManager.class, Audio541387_PlaylistManager::setCurrentPlaylist,
                Audio541387_PlaylistManager::getCurrentPlaylist, false);
    }

    @Test
    public void playlistManagerRoundTrip() throws Exception
    {
        roundTrip(PREFIX_BASE, PlaylistManager.class, PlaylistManager::setCurrentPlaylist,
                PlaylistManager::getCurrentPlaylist, false);
    }

    @Test
    public void audioplayerManagerRoundTrip() throws Exception
    {
        roundTrip(PREFIX_308, Audioplayer_1584375308_e526e6ceab_PlaylistManager.class,
                Audioplayer_1584375308_e526e6ceab_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1584375308_e526e6ceab_PlaylistManager::getCurrentPlaylist, false);
    }

    @Test
    public void loadErrors() throws Exception
    {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        listen(PREFIX_375);
        run(load(PREFIX_375, Audio541375_PlaylistManager.class, "Audio541375_playlist.json", 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last(PREFIX_375));

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.folder = "Audio541375/playlist_1";
        new Playlist.Loader(builder.build()).save(app, "Audio541375_playlist.json");
        // The saved file dated back to the epoch, so it is older than any max age.
        Path file = app.getFileStreamPath("Audio541375_playlist.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        // A timestamp of 0 is older than the one-day max age.
        Files.write(file, json.put("timestamp", 0L).toString().getBytes("UTF-8"));
        run(load(PREFIX_375, Audio541375_PlaylistManager.class, "Audio541375_playlist.json", 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last(PREFIX_375));

        // This request has an empty filename and a zero max age, and it ends in ERROR with
        // ERROR_LOADING rather than PLAYLIST_NOT_LOADED.
        run(load(PREFIX_375, Audio541375_PlaylistManager.class, "", 0L));
        assertEquals("broadcast.ERROR ERROR_LOADING", last(PREFIX_375));
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception
    {
        listen(PREFIX_387);
        // With no current playlist there is nothing to expand.
        Audio541387_PlaylistManager.setCurrentPlaylist(null);
        run(intent(PREFIX_387, "EXPAND", Audio541387_PlaylistManager.class, "Audio541387_playlist.json"));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last(PREFIX_387));
    }

    @Test
    public void cancelBeforeQueuedLoad() throws Exception
    {
        listen(PREFIX_BASE);
        // The load is only queued; the cancel reaches onStartCommand before handleIntent runs, so
        // the queued load reports CANCELLED_LOADING.
        app.startService(PlaylistManager.createLoadIntent(app, "Audio541387_playlist.json"));
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class, shadowOf(app).getNextStartedService()).create();
        manager.get().onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0, 1);
        manager.handleIntent();
        assertEquals("broadcast.ERROR CANCELLED_LOADING", last(PREFIX_BASE));
    }
}

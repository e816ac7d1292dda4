/*
 * Tests PlaylistManager's service actions (save, load, expand and cancel) and its static status
 * helpers under Robolectric. Each test sends action intents through a Host, drains the work with
 * host.run(), and checks the last broadcast's action and STATUS or FILENAME extras, the loaded
 * playlist and AudioService.playlist. Both playlists are static, so setUp clears them to keep one
 * test's playlist from reaching the next.
 */
package com.soltarix.vgz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts are matched as PREFIX +
     * "broadcast." + result.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.soltarix.vgz.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(false);
        PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static Playlist manifest() {
        // Every field gets a non-default value (current track 1, one hour of cache time, policy 2)
        // so a save-and-load round trip can show that each one is kept.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Evening list");
        expander.currentTrack = 1;
        expander.cacheTime = 3600000L;
        expander.fileName = "list-1.mp3";
        expander.cachePolicy = 2;
        return expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"music", "speech"}).build();
    }

    private Intent action(String name, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + name, null, host.app,
                PlaylistManager.class);
        // Passing null leaves FILENAME out, which the tests use to provoke missing-file-name
        // errors.
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    /** The last broadcast, which must have the given action. */
    private Intent last(String action) {
        // This fails with an index error when nothing has been broadcast.
        Intent intent = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + action, intent.getAction());
        return intent;
    }

    private void run(Intent intent) throws Exception {
        host.start(intent);
        host.run();
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // Packing the fields into lists makes one failure show every differing value at once.
        assertEquals(Arrays.asList(expected.id, expected.title, expected.currentTrack, expected.cacheTime,
                        expected.fileName, expected.cachePolicy, expected.tracks.size()),
                Arrays.asList(actual.id, actual.title, actual.currentTrack, actual.cacheTime,
                        actual.fileName, actual.cachePolicy, actual.tracks.size()));
        for (int i = 0; i < expected.tracks.size(); i++) {
            Playlist.Track want = expected.tracks.get(i);
            Playlist.Track have = actual.tracks.get(i);
            assertEquals(Arrays.asList(want.file, want.title, want.description, want.type),
                    Arrays.asList(have.file, have.title, have.description, have.type));
        }
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist playlist = manifest();
        PlaylistManager.setLoadedPlaylist(playlist);
        run(action("SAVE", "list.json"));
        assertEquals("list.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the loaded playlist makes the load read the saved file back instead of finding
        // the earlier object.
        PlaylistManager.setLoadedPlaylist(null);
        // A file written just now is younger than the default maximum age of a day
        run(action("LOAD", "list.json"));
        assertEquals("list-1", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertSamePlaylist(playlist, loaded);
        // The loaded playlist is the same instance that AudioService.playlist points to.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void expandAddsTheAppTracksAndSaves() throws Exception {
        Playlist manifest = new Playlist.PlaylistExpander("list-2", "Empty").build();
        PlaylistManager.setLoadedPlaylist(manifest);
        // SAVE_AFTER_EXPANDING chains a save after the expansion, giving PLAYLIST_EXPANDED then
        // PLAYLIST_SAVED.
        Intent expand = action("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions(PREFIX + "broadcast."));
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals("list-2", expanded.id);
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        // The expanded playlist gets one track per entry of the app's title array.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "expanded.json");
        // Loading the file written by the expansion gives a playlist with the same fields and
        // tracks.
        assertSamePlaylist(expanded, new Playlist(loader, host.app, (byte) 0));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        run(PlaylistManager.createLoadIntent(host.app, "missing.json"));
        // A file that doesn't exist reports NOT_FOUND, while unparsable content reports
        // ERROR_LOADING.
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(PlaylistManager.createLoadIntent(host.app, "broken.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setLoadedPlaylist(manifest());
        run(action("SAVE", "old.json"));
        File old = host.app.getFileStreamPath("old.json");
        // Backdating by 2 × 86400000 ms, which is 48 hours, makes the file older than the one-day
        // default, so the LOAD action reports STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(action("LOAD", "old.json"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent loads the same 48-hour-old file, so it does not reject
        // a file of this age.
        run(PlaylistManager.createLoadIntent(host.app, "old.json"));
        last("PLAYLIST_LOADED");

        // An empty file name is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        run(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedALoadedPlaylist() throws Exception {
        run(action("EXPAND", null));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Saving without a loaded playlist fails and writes no file.
        run(action("SAVE", "nothing.json"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("nothing.json").exists());

        PlaylistManager.setLoadedPlaylist(manifest());
        // A loaded playlist is not enough; without a FILENAME extra the save still fails.
        run(action("SAVE", null));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        PlaylistManager.setLoadedPlaylist(manifest());
        run(action("SAVE", "list.json"));
        // CANCEL is only started, not drained; its effect then stops both the next load and the
        // expansion after it.
        host.start(action("CANCEL", null));
        run(PlaylistManager.createLoadIntent(host.app, "list.json"));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        run(action("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersReadThePersistedStatus() {
        // The preferences name is the prefix without its final character, the dot that separates
        // it from the action names.
        String prefs = PREFIX.substring(0, PREFIX.length() - 1);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit() writes synchronously, so each helper reads the status just stored.
            host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, PlaylistManager.readStatus(host.app));
            assertEquals(status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isExpanding(host.app));
            assertEquals(Arrays.asList(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING).contains(status),
                    PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(Arrays.asList(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING).contains(status),
                    PlaylistManager.isSavingOrExpanding(host.app));
        }
        host.app.getSharedPreferences(prefs, 0).edit().clear().commit();
        // With the preferences cleared, readStatus falls back to UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
    }
}

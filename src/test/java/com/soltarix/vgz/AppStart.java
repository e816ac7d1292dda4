package com.soltarix.vgz;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, as the README's start command does (it is not part of the
 * test run): -Durl downloads that URL into the audio cache, -Dcache saves the cache under that
 * name, -Dplaylist places that playlist file among the app's files, loads it, expands it with the
 * app's own tracks and saves it. Every local broadcast is printed with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host(true);
        String url = System.getProperty("url");
        String cache = System.getProperty("cache");
        String playlist = System.getProperty("playlist");
        if (url != null) {
            host.start(new Intent(AudioCacheService.AUDIOCACHE_DOWNLOAD_ACTION, null, host.app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
            // Run the queued work before the next step, so the cache is saved only after the
            // download.
            host.run();
        }
        if (cache != null) {
            host.start(new Intent(AudioCacheService.AUDIOCACHE_SAVE_ACTION, null, host.app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, cache));
            host.run();
        }
        if (playlist != null) {
            // Only the file name is kept, because the playlist is loaded by name from the app's
            // files.
            String name = Paths.get(playlist).getFileName().toString();
            // Files.copy without options throws if a file of that name is already there.
            Files.copy(Paths.get(playlist), host.app.getFileStreamPath(name).toPath());
            host.start(PlaylistManager.createLoadIntent(host.app, name));
            host.run();
            // These keys are built by hand, so they must stay in step with the extra names
            // PlaylistManager reads.
            String extra = "com.soltarix.vgz.PlaylistManager.extra.";
            host.start(new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND",
                    null, host.app, PlaylistManager.class)
                    .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(extra + "FILENAME", name)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            host.run();
        }
        // Stop the host after all steps so every broadcast has been printed.
        host.stop();
    }
}

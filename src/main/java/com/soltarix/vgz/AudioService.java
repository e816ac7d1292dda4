package com.soltarix.vgz;

/**
 * The playback side's hooks that the playlist manager calls. The player itself is not part of
 * this code: the hooks keep the playlist that playback is to use.
 */
public final class AudioService {
    // Playlist that playback is to use
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Called when a playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The field is volatile, so the write from the manager's worker thread is seen by other
        // threads.
        playlist = loaded;
    }

    /**
     * Called when the loaded playlist has been expanded with its tracks.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // This replaces the loaded playlist; the last call wins.
        playlist = expanded;
    }
}

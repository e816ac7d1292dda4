/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is caught on the main thread in onStartCommand so it can interrupt work already
 * running. The three actions share the static loadedPlaylist: LOAD fills it from a file, EXPAND
 * replaces it with a larger playlist built from string-array resources, and SAVE writes it back.
 * Each step records a PlaylistStatus in a private SharedPreferences file, so other components can
 * poll it through readStatus and its helpers. Results go out as local broadcasts whose actions and
 * extras all start with the prefixes below.
 */
package com.soltarix.vgz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A IntentService subclass to offload potentially long playlist transactions
 * operations to background thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Both the action and broadcast names are built from this prefix; with its trailing dot
     * removed, it is also the name of the status preferences file.
     */
    private static final String ACTION_PREFIX = "com.soltarix.vgz.Audioplayer_1586264331_c0d5e0dd48.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.soltarix.vgz.PlaylistManager.extra.";
    private static final String STATUS_KEY = "STATUS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // Loaded playlist
    private static Playlist loadedPlaylist;
    // Broadcaster to send events to
    private LocalBroadcastManager broadcaster;
    // Last status of operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and set their cancel state while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates an Intent to start load action with manifest of tracks.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The intent targets this service explicitly, so startService delivers it to
        // onHandleIntent.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // Zero max age accepts a playlist of any age
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        // Broadcast intent about playlist saved
        Intent broadcast = new Intent();
        // The action ends in the enum name, for example broadcast.PLAYLIST_SAVED.
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_" + PlaylistStatus.SAVED.name());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        // Broadcast intent about error status
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status, so callers must call setStatus before
        // broadcastError or receivers get the previous state.
        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Keeps the volatile field for this process and the preference for readers in other classes in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
        // take effect while another intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel loading
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel playlist expansion
                    expander.cancel();
                }
                // After stopSelf the service is destroyed, and onDestroy cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so the loader is left alone while the
        // status is SAVING and an unfinished save is not cut off.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                    loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                // Cancel loading
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // Cancel playlist expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // The LOADING status is stored first, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // When the extra is missing the limit is one day; createLoadIntent always puts 0,
                // which accepts a playlist of any age.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                // Check if filename is valid
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // It's valid
                Playlist manifest = loadPlaylist(fileName, maxAgeMillisec);
                // Loading was cancelled
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a playlist that loaded but was
                    // cancelled is still reported as CANCELLED_LOADING and is not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (manifest != null) {
                    // Broadcast intent about playlist loaded
                    if (manifest != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update reference to loaded playlist
                        loadedPlaylist = manifest;
                        // Put data to intent
                        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        // loadedPlaylist is assigned just above, so the broadcast id is the id of
                        // the playlist now shared by EXPAND and SAVE.
                        broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Not loaded
                    // Broadcast intent about error
                    Intent broadcast = new Intent();
                    // The status here is the reason loadPlaylist gave, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Put data to intent
                    broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works on the playlist left by an earlier LOAD or setLoadedPlaylist, which
                // is read once into a local so the whole expansion uses the same one.
                final Playlist manifest = loadedPlaylist;
                // Check manifest is present
                if (manifest == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Otherwise expansion could run
                final String manifestId = manifest.id;
                // The four arrays are given as resource ids in the extras, and each one defaults
                // to 0 when its extra is missing.
                final int filesRes = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesRes = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsRes = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesRes = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving needs a non-empty file name
                final boolean saveAfter = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, manifest.id);
                    return;
                } else {
                    // Not cancelled
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the manifest's current track, cache time, file name
                        // and cache policy, so the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(manifest.id, manifest.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypes = resources.getStringArray(trackTypesRes);
                            expander.currentTrack = manifest.currentTrack;
                            expander.cacheTime = manifest.cacheTime;
                            expander.fileName = manifest.fileName;
                            expander.cachePolicy = manifest.cachePolicy;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Check whether expansion was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, manifestId);
                } else if (expandedPlaylist != null) {
                    // Expanded manifest successfully
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before loadedPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast intent about playlist expanded
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_" +
                                PlaylistStatus.EXPANDED.name());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update reference to loaded playlist
                        loadedPlaylist = expandedPlaylist;
                        // Put data to intent
                        broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Expanded playlist should be saved
                    if (saveAfter) {
                        // The expanded playlist is saved under the file name from the intent, and
                        // the SAVED or ERROR_SAVING broadcast follows the EXPANDED one.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, manifestId);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // SAVE writes whatever loadedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Loads playlist from the file, rejecting it when older than maxAgeMillisec
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
        // The new loader is stored in the field before loading, so a CANCEL arriving during load
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Attempt to load from fileName
                long nowMillisec = System.currentTimeMillis();
                // The current time is read before load, so the age below is measured from the
                // moment the request started.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
                    long loadedMillisec = loader.loadTime;
                    // For example, with the one-day limit of 86400000 and a loadTime 90000000 ms
                    // before now, the age is over the limit and the playlist is STALE. A loadTime
                    // later than now gives a negative age, which is also STALE.
                    long diffMillisec = nowMillisec - loadedMillisec;
                    if (maxAgeMillisec > 0L &&
                            (diffMillisec < 0 || diffMillisec > maxAgeMillisec)) {
                        // Fail loading because of overdue
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Succeed because loaded not too long ago or any age is permitted
                    Playlist playlist = new Playlist(loader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    // A failed load is an error; a cancelled one is reported by the caller.
                    if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled load keeps the LOADING status here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    return null;
                }
            } catch (FileNotFoundException fnfe) {
                // Fail because list not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Fail because it did not load
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // All three bad inputs end as ERROR_SAVING with an error broadcast, so a caller always
        // gets some reply.
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Otherwise save playlist to filename
        setStatus(PlaylistStatus.SAVING);
        // The loader built around the playlist replaces the field; because the status is SAVING,
        // onDestroy leaves it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioe) {
            // Fail because it did not save
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Retrieves last status of the operation.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, for example before this service
        // first ran.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(STATUS_KEY)) {
            // The stored text must be the name of a PlaylistStatus constant, because valueOf
            // rejects any other string.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        // This returns the process-wide playlist set by LOAD, EXPAND or setLoadedPlaylist; it is
        // null until one of them sets it.
        return loadedPlaylist;
    }

    /**
     * Returns true if playlist is being expanded and false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The helpers read the stored status, not the service's field, so they can be used while
        // the service is not running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist is loading or expanding and false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist is saving or expanding and false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Other components need the prefix to build CANCEL, EXPAND and SAVE intents and to register
     * for the broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Replacing the shared playlist changes what the next EXPAND or SAVE intent works on.
        loadedPlaylist = playlist;
    }
}

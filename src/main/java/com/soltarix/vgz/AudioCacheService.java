/*
 * Keeps a map of audio items keyed by source URL, starts their downloads through FileDownloader,
 * and saves and loads that map through AudioCacheSaver and AudioCacheLoader, reporting each event
 * as a local broadcast. Requests arrive as intents in onStartCommand or as direct calls through
 * the binder. Results come back as local broadcasts to four receivers registered in onCreate,
 * which update the map, the set of pending URLs and the save and load bookkeeping. A change
 * timestamp compared with the start time of the last completed save decides whether a save is
 * needed, and a load asked for during a save waits in queuedLoad until the saver reports.
 * Downloads that belong to a cache file other than the current one are handed to
 * AudioCacheUpdater, and maps are kept by filename in a static registry that startSaving fills
 * before it starts the saver.
 */
package com.soltarix.vgz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate must run before any listener or receiver fires, because broadcastManager and
 * notificationManager are only assigned there.
 */
public class AudioCacheService extends Service implements CacheController
{
	private long lastChangeTime; // time of the last cache change
	private long lastSaveTime; // start time of the last completed cache save
	private long savingStartTime; // time the current save started

	LocalBroadcastManager broadcastManager; // Local broadcast manager

	/**
	 * Raised by each startForegroundNotification call and lowered by each finishDownload call,
	 * which clamps it at zero and leaves the foreground once it gets there.
	 */
	private int activeDownloads; // Number of downloads keeping the service in the foreground
	private NotificationCompat.Builder notificationBuilder; // Download notification builder
	private NotificationManager notificationManager; // Local-scope NotificationManager object


	/**
	 * Starts empty and is changed only by switchCache; every downloader broadcast and every plain
	 * LOADED result is checked against it.
	 */
	String currentCacheKey; // Filename of the current cache
	private String loadingFileName; // Filename of the cache file being loaded
	private String savingFileName; // Filename of the cache file being saved
	/**
	 * Set by onStartCommand while a save runs, then cleared after loadFile is called from a saver
	 * result, by loadFile itself, or by a LOADED result for the same name.
	 */
	private String queuedLoad; // Filename of the cache file to load as soon as the saving process is finished

	/**
	 * Kept null rather than empty: removePending drops the set once its last URI goes, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads; // Set of URIs being downloaded

	private FileDownloaderReceiver downloaderReceiver; // Local scope download broadcast receiver
	private AudioCacheSaverReceiver saverReceiver; // Local scope cache saver broadcast receiver
	private AudioCacheLoaderReceiver loaderReceiver;  // Local scope cache loader broadcast receiver
	private AudioCacheUpdaterReceiver updaterReceiver; // Local scope cache updater broadcast receiver

	private StatusListener listener; // Status change listener 

	AudioCacheMap cache; // The current cache map
	/**
	 * Static, so it is shared by every instance of this service in the process; it stays null
	 * until the first registerCache call creates it as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> caches; // Cache maps shared by filename
	/**
	 * Every AudioCacheMap built by this service gets this capacity: the constructor, onCreate and
	 * switchCache all call it.
	 */
	static int getCacheCapacity() {return 1024;}

	/**
	 * Turns delete results reported by AudioCacheMap into broadcasts: DELETED with the key and
	 * path on success, otherwise ERROR with a message that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String key, String path, boolean success)
		{
			if (success) broadcastDeleted(key, path);

			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};


	/**
	 * Attached to the current map in onCreate and switchCache. Each status change stamps the
	 * change time first, so the next saveIfChanged sees unsaved changes, then broadcasts
	 * STATUS_CHANGE carrying the enum name and the key, and finally forwards to the external
	 * listener if one was set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			markChanged();

			Intent intent = new Intent();

			intent.setAction(AUDIOCACHE_STATUS_CHANGE_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			intent.putExtra(AudioCacheService.EXTRA_FILE, key);

			broadcastManager.sendBroadcast(intent);

			if(listener != null) listener.onStatusChanged(key, status);
		}
	};



	/**
	 * The map is built here with the delete listener but without the status listener, which
	 * onCreate attaches once broadcastManager exists.
	 */
	public AudioCacheService()
	{
		super();

		currentCacheKey = "";

		queuedLoad = "";

		cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
	}


	/**
	 * Setting the set back to null when it empties keeps isPending false without holding an empty
	 * set.
	 */
	private void removePending(String path)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(path);

			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}


	/**
	 * Null-safe in both directions: a null set or a null URI both give false.
	 */
	final boolean isPending(String fromUri)
	{
		return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
	}

	/**
	 * Tells local listeners that fromUri has finished downloading to toPath; the downloader
	 * receiver and the updater receiver both call it.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_DOWNLOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created lazily, and adding a URI twice leaves a single entry.
	 */
	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * Returns the text after the last '/' or, only when there is no '/', after the last '\\'. For
	 * example "/a/b/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", a name without
	 * separators comes back unchanged, and null gives "".
	 */
	private static String getFileName(String filepath)
	{
		int index;
		String result = "";

		if (filepath != null)
		{
			result = filepath;

			index = filepath.lastIndexOf('/');

			if (index < 0) index = filepath.lastIndexOf('\\');

			if (index >= 0)
			{
				index++;

				result = filepath.substring(index);
			}
		}

		return result;
	}

	/**
	 * Pairs with startForegroundNotification. When the count reaches zero it starts a save if
	 * anything changed and removes the notification through stopForeground(true). Clamping at zero
	 * keeps an extra call from pushing the count negative.
	 */
	private void finishDownload()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			saveIfChanged();

			stopForeground(true);
		}
	}

	/**
	 * Built once and reused, so each later update only changes the text and the progress. Its
	 * channel id is the one onCreate registers on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new
			android.support.v4.app.NotificationCompat.
			Builder(getApplicationContext(), INTENT_FILTER_CATEGORY_AUDIO_CACHE).
			setContentTitle(getString(R.string.status_downloading)).
			setCategory(Notification.CATEGORY_SERVICE).
			setSmallIcon(android.R.drawable.stat_sys_download).
			setTicker("").setOnlyAlertOnce(true).
			setOngoing(true).setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Generic error with an empty file name and no message; used when no message is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(intent);
	}

	private void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * True only when a change was stamped strictly after the start of the last completed save, so
	 * a change made while that save ran is saved again.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Records when the save started, not when it ended, so a change stamped while the save was
	 * running still counts as unsaved.
	 */
	private void markSaved()
	{
		lastSaveTime = savingStartTime;
	}

	/**
	 * Saves under currentCacheKey; startSaving ignores an empty name, so nothing is saved before
	 * the first switchCache.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentCacheKey, cache);
		}
	}

	/**
	 * Sent in place of a download when the file already exists and overwriting was not requested.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_ALREADY_IN_CACHE_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each call raises the count by one. Calling startForeground again with the same id replaces
	 * the shown notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returns true when the URL is already pending, when a download was handed to FileDownloader,
	 * or when the file is already cached and overwriting was not requested. It returns false for a
	 * null or empty URL, a missing map, or no network. The foreground notification is started
	 * before any of these checks and ended again when no download was handed on.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean result = false;

		// A URL that is already pending returns at once without raising the foreground count
		// again.
		if (isPending(url)) result = true;
		else
		{
			Notification notification = getNotificationBuilder().setContentText("").build();

			// Counted before any check; the isPending test at the end takes the count back down
			// when no download was handed on.
			startForegroundNotification(notification);

			if (cache != null && url != null && url.length() > 0)
			{
				// download unless the file is already cached and overwriting is not requested
				if (!(!overwrite && cache.isCached(url) && new File(cache.getPath(url)).exists()))
				{
					if (NetworkUtils.isAvailable())
					{
						// Setting the status also runs statusListener, which stamps a change and
						// broadcasts STATUS_CHANGE.
						cache.setStatus(url, CacheItem.Status.QUEUED);

						// The directory must exist before a path inside it is generated and handed
						// to the downloader.
						new File(cache.getDirectory()).mkdirs();

						String path = cache.generatePath(url);

						cache.setPath(url, path);

						Intent intent = new Intent(this, FileDownloader.class);

						intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
						intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(url));
						intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
						intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
						intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentCacheKey);
						intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());

						if (autoplayIntent != null)
						{
							intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
						}

						// The downloader always receives false here; the caller's overwrite flag
						// only decides whether this branch runs at all.
						intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

						// Responses of type text/html are listed as unacceptable for the download.
						ArrayList<String> unacceptable = new ArrayList<>();

						unacceptable.add("text/html");

						intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

						startService(intent);

						// Marked pending only after the downloader has been started, and this is
						// what the final isPending check relies on to keep the foreground count
						// raised.
						addPending(url);

						result = true;
					}
				}

				else
				{
					// Already cached: the item is made READY and ALREADY_IN_CACHE is sent. The
					// result is true, yet nothing is pending, so the count is lowered again below.
					cache.setStatus(url, CacheItem.Status.READY);

					broadcastAlreadyInCache(url, cache.getPath(url));

					result = true;
				}
			}

			// Example: with a cached file the count goes from 0 to 1 at
			// startForegroundNotification and back to 0 here, which starts saveIfChanged and
			// stopForeground. The same happens for a null URL or when no network is available.
			if (!isPending(url)) finishDownload();
		}

		return result;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean queueDownload(String url)
	{
		return startDownload(url, false, false, null);
	}

	/**
	 * Returns CacheItem.empty() once onDestroy has set the map to null.
	 */
	public final CacheItem getItem(String key)
	{
		CacheItem result;

		if (cache != null) result = cache.getItem(key);
		else result = CacheItem.empty();

		return result;
	}

	/**
	 * All getters below return false or "" while the map is null, which is the case after
	 * onDestroy.
	 */
	public final boolean isItemReady(String key)
	{
		boolean result;

		if (cache != null) result = cache.isReady(key);
		else result = false;

		return result;
	}

	public final boolean isItemCached(String key)
	{
		boolean result;

		if (cache != null) result = cache.isCached(key);
		else result = false;

		return result;
	}

	public final String getCacheDirectory()
	{
		String result;

		if (cache != null) result = cache.getDirectory();
		else result = "";

		return result;
	}

	public final String getItemPath(String key)
	{
		String result;

		if (cache != null) result = cache.getPath(key);
		else result = "";

		return result;
	}

	public final String getItemName(String key)
	{
		String result;

		if (cache != null) result = cache.getName(key);
		else result = "";

		return result;
	}

	/**
	 * Setters below do nothing while the map is null.
	 */
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setItemStateAt(String key, int index, CacheItem.Status status)
	{
		if (cache != null) cache.setStatusAt(key, index, status);
	}

	public final void setItemFlag(String key, boolean status)
	{
		if (cache != null) cache.setFlag(key, status);
	}

	public final void setItemSize(String key, int size)
	{
		if (cache != null) cache.setSize(key, size);
	}

	public final void setStatusListener(StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Reports a removed file; used both by the map's delete listener and by deleteItem.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_DELETED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String url, String message)
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, url);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true whenever the key is cached, even when the path is empty or the delete is still
	 * running; the actual outcome arrives later as DELETED or ERROR. When the file is already
	 * gone, the flag and status are reset with no DELETED broadcast, only the STATUS_CHANGE that
	 * setStatus sends.
	 */
	public final boolean deleteItem(String key)
	{
		boolean result = false;

		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				if (cache.isCached(key))
				{
					String path = cache.getPath(key);

					if (path != null && path.length() > 0)
					{
						boolean hasFile = (new File(path)).exists();

						if (hasFile)
						{
							// The delete runs as an async task, and the callback changes the map
							// only on success, using the key and path captured here.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public final void onComplete(boolean success)
								{
									if (success)
									{
										cache.setFlag(key, false);
										cache.setStatus(key, CacheItem.Status.READY);

										broadcastDeleted(key, path);
									}

									else
									{
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}

						else
						{
							cache.setFlag(key, false);
							cache.setStatus(key, CacheItem.Status.READY);
						}
					}

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Publishes the map in the static registry under the filename, then starts AudioCacheSaver as
	 * a foreground service with only that filename. A second request for the name already being
	 * saved is ignored. A different name replaces savingFileName, so the saver receiver then only
	 * accepts results for the newer name.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);

				registerCache(filename, map);

				intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

				savingFileName = filename;

				// Stamped before the saver starts; markSaved copies it into lastSaveTime when
				// SAVED arrives.
				savingStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a save or a load is cancelled, carrying the file name.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(AUDIOCACHE_CANCELLED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when the name was never
	 * registered.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0)
		{
			if (caches != null)
			{
				map = caches.get(filename);
			}
		}

		return map;
	}

	/**
	 * A null map removes the entry, while a non-null map adds or replaces it; null or empty names
	 * are ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap map) 
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (caches != null)
			{
				if (map != null)
				{
					caches.put(filename, map);
				}

				else
				{
					caches.remove(filename);
				}
			}
		}
	}


	/**
	 * Writes true under the key NOT_FOUND_PREFIX plus the filename in the private
	 * "AudioCacheService" preferences, for example "notfound_" followed by the name; apply writes
	 * it in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		SharedPreferences sp;

		if (filename != null && filename.length() > 0)
		{
			sp = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);

			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();

				if (editor != null)
				{
					editor.putBoolean(AudioCacheService.NOT_FOUND_PREFIX.concat(filename), true);

					editor.apply();
				}
			}
		}
	}


	/**
	 * Each receiver is registered only when its field is null, and registering the saver and
	 * loader receivers also resets savingFileName and loadingFileName. The channel is low
	 * importance, hidden on the lock screen, and uses no badge, lights or vibration.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel
			(
				INTENT_FILTER_CATEGORY_AUDIO_CACHE,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}


		// Replaces the map when it is missing or is the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}

		cache.statusListener = statusListener;


		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltarix.vgz.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.soltarix.vgz.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.soltarix.vgz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soltarix.vgz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soltarix.vgz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltarix.vgz.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.soltarix.vgz.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.soltarix.vgz.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);

				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltarix.vgz.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.soltarix.vgz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.soltarix.vgz.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.soltarix.vgz.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);

				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltarix.vgz.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.soltarix.vgz.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.soltarix.vgz.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Each bind returns a new ServiceBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		IBinder result;

		result = new ServiceBinder<AudioCacheService>(this);

		return result;
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return true;
	}

	/**
	 * Handles FileDownloader broadcasts. Each one carries the cache filename the download was
	 * started for. It is acted on when that filename is the current key or when the URI is ready
	 * in the current map; some steps are only taken for the current key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			boolean isCurrentCache;
			String filename;

			filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// the download belongs to the current cache
			isCurrentCache = ((filename != null) && filename.equals(currentCacheKey));

			if ("com.soltarix.vgz.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isReady(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

						// Marked pending even when the download was started elsewhere, so its
						// later result lowers the foreground count.
						addPending(fromUri);

						Intent internalIntent = new Intent();

						internalIntent.setAction(AUDIOCACHE_DOWNLOADING_ACTION);
						internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

						internalIntent.putExtra(EXTRA_FROM_URI, fromUri);
						internalIntent.putExtra(EXTRA_TO_PATH, toPath);

						broadcastManager.sendBroadcast(internalIntent);
					}
				}
			}

			if ("com.soltarix.vgz.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isReady(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						boolean done = true;

						// The flag is set before the status so listeners woken by the status
						// change already see it.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Autoplay sends the stored PendingIntent; if it was cancelled, that is
						// ignored.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (playIntent != null)
							{
								try
								{
									playIntent.send();
								}

								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// For the current cache, done stays true and the count is always lowered.
						// For another cache it is lowered only when this service had the URI
						// pending, so a download it never counted is not taken off.
						if (!isCurrentCache) done = isPending(fromUri);

						removePending(fromUri);

						broadcastDownloaded(fromUri, toPath);

						if (done)
						{
							finishDownload();
						}
					}

					// A download for another cache file is handed to AudioCacheUpdater so that
					// cache records it, even when the current map was also updated above.
					if (!isCurrentCache)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						sendSetDownloaded(filename, fromUri, toPath, intent);
					}
				}
			}

			else if ("com.soltarix.vgz.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isReady(fromUri))
					{
						// The notification shows the target file name and a determinate bar with
						// total as its maximum and progress as its current value.
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						String filepath = "";

						if (toPath != null) filepath = getFileName(toPath);

						Notification notification;
						notification = getNotificationBuilder().setContentText(filepath).setProgress((int)total, (int)progress, false).build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			else if ("com.soltarix.vgz.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isReady(fromUri))
					{
						// Marks the item CANCELLED; the foreground count is lowered for the
						// current cache or when the URI was pending here.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

						if (isCurrentCache || isPending(fromUri))
						{
							removePending(fromUri);

							finishDownload();
						}
					}
				}
			}

			else if ("com.soltarix.vgz.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || cache.isReady(fromUri))
					{
						// A non-empty downloader message is forwarded as-is, otherwise the generic
						// error is sent; the count is lowered the same way as for a cancel.
						cache.setStatus(fromUri, CacheItem.Status.ERROR);

						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

						if (message != null && message.length() > 0)
						{
							Intent internalIntent = new Intent();

							internalIntent.setAction(AUDIOCACHE_ERROR_ACTION);
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

							internalIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

							broadcastManager.sendBroadcast(internalIntent);
						}

						else broadcastError();

						if (isCurrentCache || isPending(fromUri))
						{
							removePending(fromUri);

							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores results whose filename is not the one being saved. Each of SAVED, CANCELLED and
	 * ERROR clears savingFileName and then starts any queued load. Only SAVED calls markSaved, so
	 * after a cancel or error hasUnsavedChanges stays true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String filename;

			if ("com.soltarix.vgz.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					markSaved();

					Intent internalIntent = new Intent();

					internalIntent.setAction(AUDIOCACHE_SAVED_ACTION);
					internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
					internalIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(internalIntent);

					savingFileName = "";

					if (queuedLoad != null && queuedLoad.length() > 0)
					{
						// Started only after savingFileName is cleared, so the load no longer
						// looks like it runs during a save.
						loadFile(queuedLoad);

						queuedLoad = "";
					}
				}
			}

			else if ("com.soltarix.vgz.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					savingFileName = "";

					if (queuedLoad != null && queuedLoad.length() > 0)
					{
						loadFile(queuedLoad);

						queuedLoad = "";
					}
				}
			}

			else if ("com.soltarix.vgz.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if (queuedLoad != null && queuedLoad.length() > 0)
					{
						loadFile(queuedLoad);

						queuedLoad = "";
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE result folds the loaded map into the
	 * current one, while a plain result makes it current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String filename;
			boolean mergeAndDelete;

			if ("com.soltarix.vgz.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length() > 0)
				{
					mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

					if (mergeAndDelete)
					{
						// True only when a map is registered under the filename and the filename
						// is not the current key.
						if (mergeCache(filename))
						{
							markChanged();

							broadcastLoaded(filename);
						}
					}

					else
					{
						// A plain load is applied only when it is for the current cache key. Loads
						// for a key that has since changed are dropped, and that file can be loaded
						// again.
						if (filename.equals(currentCacheKey))
						{
							// The found map takes in the current entries. If none was registered,
							// switchCache makes an empty map and calls loadFile, which does
							// nothing while loadingFileName still holds this name; it is cleared
							// only afterwards.
							switchCache(filename, true);

							// Drops a load that waited behind a save for the same file, so it is
							// not loaded twice.
							if (filename.equals(queuedLoad)) queuedLoad = "";

							markChanged();

							broadcastLoaded(filename);

							loadingFileName = "";
						}

						else if (filename.equals(loadingFileName)) loadingFileName = "";
					}
				}
			}

			else if ("com.soltarix.vgz.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);

					loadingFileName = "";
				}
			}

			else if ("com.soltarix.vgz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// A merge source that does not exist is recorded in preferences; a plain load that
				// fails this way sends an error only if it is the load in progress.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}

				else if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}

			else if ("com.soltarix.vgz.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// Errors in merge loads are dropped; plain load errors count only for the load in
				// progress.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	final void saveCache(String filename)
	{
		startSaving(filename, cache);
	}


	/**
	 * Skips empty names and the file already being loaded. loadingFileName is set first, so a
	 * repeat request is ignored until a result clears it. The loader is started with startService,
	 * not as a foreground service.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

			loadingFileName = filename;

			startService(intent);

			if (filename.equals(queuedLoad)) queuedLoad = "";
		}
	}

	/**
	 * Handles AudioCacheUpdater results keyed by URL. SAVED always broadcasts DOWNLOADED and
	 * lowers the foreground count only when the key was pending, while CANCELLED and ERROR only
	 * undo a pending entry.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String key;
			String path;

			if ("com.soltarix.vgz.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0)
				{
					path = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}

							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					if (isPending(key))
					{
						removePending(key);

						broadcastDownloaded(key, path);

						finishDownload();
					}

					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}

			else if ("com.soltarix.vgz.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);

					finishDownload();
				}
			}

			else if ("com.soltarix.vgz.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);

					finishDownload();
				}
			}
		}
	}

	/**
	 * When no map is registered, a new empty map is registered under the name, a load from file is
	 * started, and the current map is only replaced, not merged. When one is found, this service's
	 * listeners are attached to it. In both cases currentCacheKey is updated last.
	 */
	final void switchCache(String filename, boolean mergeCurrent)
	{
		// merges the current cache into the found one when mergeCurrent is true

		AudioCacheMap map;

		map = findCache(filename);

		if (map == null)
		{
			cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

			cache.statusListener = statusListener;

			registerCache(filename, cache);

			loadFile(filename);
		}

		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;

			// Skips the merge when the found map already is the current one.
			if (mergeCurrent && (cache != null && map != cache)) map.merge(cache);

			cache = map;
		}

		currentCacheKey = filename;
	}

	/**
	 * Merges the current map into the one loaded from filename, makes that map current under
	 * currentCacheKey, deletes the file, records it as not found and drops its registry entry.
	 * Returns false for an empty name, for the current key, or when no map was registered for it.
	 */
	private boolean mergeCache(String filename)
	{
		boolean result = false;
		String filepath;
		File file;

		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(currentCacheKey))
			{
				AudioCacheMap map = findCache(filename);

				if (map != null)
				{
					if (map != null)
					{
						map.deleteListener = deleteListener;
						map.statusListener = statusListener;

						if (map != cache && cache != null) map.merge(cache);

						cache = map;

						registerCache(currentCacheKey, cache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					file = getFileStreamPath(filename);

					filepath = file.getAbsolutePath();

					if (file.exists())
					{
						// the deletion result is ignored
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{@Override public final void onComplete(boolean success) {}}).execute(filepath);
					}

					// mark the merged cache file as not found
					markNotFound(AudioCacheService.this, filename);

					// The map now lives under currentCacheKey, so the old name is removed from the
					// registry.
					if (filename != null && filename.length() > 0 && caches != null) caches.remove(filename);

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Copies every extra of the downloader broadcast, then overrides the cache filename, key and
	 * path, and starts AudioCacheUpdater with SET_DOWNLOADED as a foreground service. Nothing is
	 * sent if any of the three strings is null or empty.
	 */
	private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent intent)
	{
		if (filename != null && !filename.isEmpty())
		{
			if (fromUri != null && !fromUri.isEmpty())
			{
				if (toPath != null && !toPath.isEmpty())
				{
					Intent internalIntent = new Intent("com.soltarix.vgz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

					if (intent != null) internalIntent.putExtras(intent.getExtras());

					internalIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
					internalIntent.putExtra(EXTRA_KEY, fromUri);
					internalIntent.putExtra(EXTRA_PATH, toPath);

					ContextCompat.startForegroundService(this, internalIntent);
				}
			}
		}
	}

	/**
	 * Always returns START_NOT_STICKY. START and SET_ITEM do nothing beyond the service being
	 * created, and actions not listed are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int result = Service.START_NOT_STICKY;

		final String action = intent.getAction();

		if (action.equals(AUDIOCACHE_START_ACTION));

		else if (action.equals(AUDIOCACHE_SAVE_ACTION))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			// An empty name falls back to currentCacheKey; if that is empty too, startSaving
			// ignores the request.
			if (filename == null || filename.length() == 0)
			{
				if (currentCacheKey != null && currentCacheKey.length() > 0) filename = currentCacheKey;
			}

			// With ONLY_IF_CHANGED the save runs only when a change was stamped after the start of
			// the last completed save.
			if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}

		else if (action.equals(AUDIOCACHE_LOAD_ACTION))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

			if (filename == null || filename.length() == 0)
			{
				if (currentCacheKey != null && currentCacheKey.length() > 0) filename = currentCacheKey;
			}

			// a load that comes while a save runs waits for the save to end
			if (savingFileName != null && savingFileName.length() > 0) queuedLoad = filename;

			else loadFile(filename);
		}

		else if (action.equals(AUDIOCACHE_SET_ITEM_ACTION));

		else if (action.equals(AUDIOCACHE_DOWNLOAD_ACTION))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

			startDownload(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(AUDIOCACHE_DELETE_ACTION))
		{
			// DELETE takes the cache key from the FROM_URI extra.
			String path = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

			deleteItem(path);
		}

		return result;
	}

	/**
	 * Local broadcasts this service sends to its listeners.
	 */
	public static final String AUDIOCACHE_DOWNLOADED_ACTION            = "com.soltarix.vgz.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIOCACHE_DOWNLOADING_ACTION           = "com.soltarix.vgz.AudioCache.broadcast.DOWNLOADING";
	public static final String AUDIOCACHE_ALREADY_IN_CACHE_ACTION      = "com.soltarix.vgz.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String AUDIOCACHE_LOADED_ACTION                = "com.soltarix.vgz.AudioCache.broadcast.LOADED";
	public static final String AUDIOCACHE_SAVED_ACTION                 = "com.soltarix.vgz.AudioCache.broadcast.SAVED";
	public static final String AUDIOCACHE_DELETED_ACTION               = "com.soltarix.vgz.AudioCache.broadcast.DELETED";
	public static final String AUDIOCACHE_ERROR_ACTION                 = "com.soltarix.vgz.AudioCache.broadcast.ERROR";
	public static final String AUDIOCACHE_CANCELLED_ACTION             = "com.soltarix.vgz.AudioCache.broadcast.CANCELLED";
	public static final String AUDIOCACHE_STATUS_CHANGE_ACTION         = "com.soltarix.vgz.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String AUDIOCACHE_START_ACTION                 = "com.soltarix.vgz.AudioCache.action.START";
	public static final String AUDIOCACHE_SAVE_ACTION                  = "com.soltarix.vgz.AudioCache.action.SAVE_CACHE";
	public static final String AUDIOCACHE_LOAD_ACTION                  = "com.soltarix.vgz.AudioCache.action.LOAD_CACHE";
	public static final String AUDIOCACHE_SET_ITEM_ACTION              = "com.soltarix.vgz.AudioCache.action.SET_ITEM";
	public static final String AUDIOCACHE_DOWNLOAD_ACTION              = "com.soltarix.vgz.AudioCache.action.DOWNLOAD";
	public static final String AUDIOCACHE_DELETE_ACTION                = "com.soltarix.vgz.AudioCache.action.DELETE";

	public static final String EXTRA_FILENAME                          = "com.soltarix.vgz.extra.FILENAME";
	public static final String EXTRA_FILE                              = "com.soltarix.vgz.extra.FILE";
	public static final String EXTRA_KEY                               = "com.soltarix.vgz.extra.KEY";
	public static final String EXTRA_AUDIO_CACHE_FILENAME              = "com.soltarix.vgz.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_ERROR_MESSAGE                     = "com.soltarix.vgz.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS                            = "com.soltarix.vgz.extra.STATUS";
	public static final String EXTRA_FROM_URI                          = "com.soltarix.vgz.extra.FROM_URI";
	public static final String EXTRA_TO_PATH                           = "com.soltarix.vgz.extra.TO_PATH";
	public static final String EXTRA_PATH                              = "com.soltarix.vgz.extra.PATH";
	public static final String EXTRA_PROGRESS_BYTES                    = "com.soltarix.vgz.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES                       = "com.soltarix.vgz.extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER                     = "com.soltarix.vgz.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY                          = "com.soltarix.vgz.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT                   = "com.soltarix.vgz.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE                         = "com.soltarix.vgz.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES           = "com.soltarix.vgz.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_MERGE_AND_DELETE                  = "com.soltarix.vgz.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED                   = "com.soltarix.vgz.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_TIMESTAMP                         = "com.soltarix.vgz.extra.TIMESTAMP";

	/**
	 * Prefix of the preference keys markNotFound writes.
	 */
	static final String NOT_FOUND_PREFIX                               = "notfound_";

	/**
	 * Id of the download notification channel, also used by the notification builder.
	 */
	public static final String INTENT_FILTER_CATEGORY_AUDIO_CACHE      = "audio_cache";

	@Override
	public void onTaskRemoved(Intent intent) 
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Receivers are removed first, so results arriving later, including the result of the save
	 * started here, are not handled by this instance. Listeners are detached because the map may
	 * stay in the static registry, and the map is then dropped, so the public getters return
	 * defaults.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}
}

package com.soltarix.vgz;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: on SET_DOWNLOADED it
 * marks KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the
 * file, else a new map), saves that file, and answers with the AudioCacheUpdater broadcasts SAVED,
 * CANCELLED or ERROR, carrying the extras it was started with.
 */
public class AudioCacheUpdater extends CacheTaskService
{
	public static final String ACTION_SET_DOWNLOADED = "com.soltarix.vgz.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped with no broadcast.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

			File file = getFileStreamPath(filename);

			AudioCacheMap map = AudioCacheService.findCache(filename);

			String result = "ERROR";

			try
			{
				// A missing file starts a fresh map. A file that can't be read answers ERROR, and
				// nothing is written.
				if (map == null && file.exists()) map = AudioCacheMap.load(file, AudioCacheService.getCacheCapacity());

				// This new map is saved but not registered.
				if (map == null) map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);

				if (cancelled) result = "CANCELLED";

				else
				{
					map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
					map.setFlag(key, true);
					// A map read from the file or made here has no status listener, so only the
					// registered map tells one.
					map.setStatus(key, CacheItem.Status.DOWNLOADED);
					map.save(file);

					result = "SAVED";
				}
			}

			catch (IOException e)
			{
				// answered as ERROR
			}

			broadcast(result, intent, null);
		}
	}
}

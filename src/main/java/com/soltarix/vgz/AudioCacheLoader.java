package com.soltarix.vgz;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name, and answers with the AudioCacheLoader broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, carrying FILENAME and MERGE_AND_DELETE back. A merge of a file that an earlier merge
 * marked as not found is answered FILE_NOT_FOUND at once.
 */
public class AudioCacheLoader extends CacheTaskService
{
	public AudioCacheLoader()
	{
		// It is not started with startForegroundService, so it never goes to the foreground.
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

		File file = getFileStreamPath(filename);

		// This stays when the file is missing or marked. A file that vanishes between the check
		// and the read throws inside load and is answered ERROR.
		String result = "FILE_NOT_FOUND";

		// only a merge looks for the mark that an earlier merge of the file left
		boolean marked = merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean(AudioCacheService.NOT_FOUND_PREFIX.concat(filename), false);

		if (!marked && file.exists())
		{
			try
			{
				AudioCacheMap map = AudioCacheMap.load(file, AudioCacheService.getCacheCapacity());

				// The stop is checked only after the whole file is read. A stop then drops the map
				// without registering it.
				if (cancelled) result = "CANCELLED";

				else
				{
					AudioCacheService.registerCache(filename, map);

					result = "LOADED";
				}
			}

			catch (IOException e)
			{
				result = "ERROR";
			}
		}

		broadcast(result, intent, null);
	}
}

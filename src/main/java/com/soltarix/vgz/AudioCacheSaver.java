package com.soltarix.vgz;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file among the app's
 * files, and answers with the AudioCacheSaver broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheTaskService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

		AudioCacheMap map = AudioCacheService.findCache(filename);

		// When no map is registered under the name, the answer is ERROR.
		String result = "ERROR";

		// The stop is checked only before writing; a save that has begun runs to its end.
		if (cancelled) result = "CANCELLED";

		else if (map != null)
		{
			try
			{
				map.save(getFileStreamPath(filename));

				result = "SAVED";
			}

			catch (IOException e)
			{
				// answered as ERROR
			}
		}

		broadcast(result, intent, null);
	}
}

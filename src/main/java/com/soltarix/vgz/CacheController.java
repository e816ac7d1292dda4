package com.soltarix.vgz;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it, and hands
 * itself out through a ServiceBinder.
 */
public interface CacheController
{
	/**
	 * Told of every status change of an item in the current cache.
	 */
	interface StatusListener
	{
		/**
		 * AudioCacheMap.setStatus calls this after releasing the map's lock. setStatusAt, setFlag
		 * and setSize call nothing.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean queueDownload(String url);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	boolean isItemReady(String key);

	boolean isItemCached(String key);

	String getCacheDirectory();

	String getItemPath(String key);

	String getItemName(String key);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemStateAt(String key, int index, CacheItem.Status status);

	void setItemFlag(String key, boolean status);

	void setItemSize(String key, int size);

	void setStatusListener(StatusListener listener);
}

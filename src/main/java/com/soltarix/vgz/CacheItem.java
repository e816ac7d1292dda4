package com.soltarix.vgz;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of an AudioCacheMap: where the file is kept, whether it was downloaded, its size and
 * its status, with a further status for each index that setStatusAt sets.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY; // READY: nothing is being done with the item
	public String path = ""; // Path of the cached file
	public String name = ""; // Name of the cached file
	public boolean downloaded; // True once the file is in the cache
	public int size; // Size set by setSize
	/**
	 * AudioCacheMap.save does not write these, so the map is empty after a load.
	 */
	public final Map<Integer, Status> states = new HashMap<>(); // Status at each index

	/**
	 * The item that a map gives for a key it does not hold.
	 */
	public static CacheItem empty()
	{
		// A new object is made each call, so changing it never affects another key.
		return new CacheItem();
	}
}

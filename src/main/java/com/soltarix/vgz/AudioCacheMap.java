package com.soltarix.vgz;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items keyed by URL. It holds at most capacity items: past that, the least
 * recently used one is dropped and its file deleted. It is also the one format of the cache files
 * that the saver, the loader and the updater share. The services' worker threads read and write it
 * while the main thread does, so every access is synchronized.
 */
public class AudioCacheMap
{
	/**
	 * Told when an item is dropped, with whether its file is gone.
	 */
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, each item is dropped in the same put that adds it. Setters reach an item
	 * the map no longer holds, and merging into EMPTY deletes the merged items' files.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener; // Told of dropped items
	CacheController.StatusListener statusListener; // Told of status changes

	private final LinkedHashMap<String, CacheItem> items; // Items in order of use, the eldest first

	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;

		// Access order: get and put move a key to the newest end, so reads through getItem count
		// as uses; containsKey does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// This is asked after a put. With capacity 3, adding a fourth key drops the least
				// recently used item and deletes its file.
				boolean result = size() > capacity;

				// This runs inside put, so under the caller's lock on this map, and the delete
				// listener is called while that lock is held.
				if (result) drop(eldest.getKey(), eldest.getValue().path);

				return result;
			}
		};
	}

	private void drop(String key, String path)
	{
		File file = new File(path);

		// the file counts as deleted once it is gone
		boolean success = path.isEmpty() || !file.exists() || file.delete();

		// success is false only when a file existed at a non-empty path and could not be deleted.
		if (deleteListener != null) deleteListener.onDeleted(key, path, success);
	}

	/**
	 * The item under key, added with the ready status when there is none.
	 */
	private CacheItem obtain(String key)
	{
		// Callers hold the lock. Adding a key may drop the eldest item.
		CacheItem result = items.get(key);

		if (result == null)
		{
			result = CacheItem.empty();

			items.put(key, result);
		}

		return result;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem result = items.get(key);

		// A missing key gives a fresh item that is not stored, so changes to it are lost.
		if (result == null) result = CacheItem.empty();

		return result;
	}

	public synchronized boolean isCached(String key)
	{
		return getItem(key).downloaded;
	}

	/**
	 * False for a key that the map does not hold.
	 */
	public synchronized boolean isReady(String key)
	{
		// containsKey comes first because a fresh item's status is READY.
		return items.containsKey(key) && getItem(key).status == CacheItem.Status.READY;
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized String getName(String key)
	{
		return getItem(key).name;
	}

	/**
	 * A cache folder in external storage, where the app's external cache lives.
	 */
	public String getDirectory()
	{
		// The folder is built from the storage root, not from a Context, and is the same for every
		// map.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.soltarix.vgz/cache").getAbsolutePath();
	}

	/**
	 * A file in the cache folder named after the URL's last segment.
	 */
	public String generatePath(String url)
	{
		String name = Uri.parse(url).getLastPathSegment();

		// A URL with no last segment, such as a bare host, is named by its hash in hex. URLs that
		// share a last segment share a path.
		if (name == null || name.isEmpty()) name = Integer.toHexString(url.hashCode());

		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setPath(String key, String path)
	{
		CacheItem item = obtain(key);

		item.path = path;
		// The name always follows the path's last element.
		item.name = new File(path).getName();
	}

	/**
	 * Sets the status and tells the status listener.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		// The listener is called outside the lock, so it can call back into the map.
		synchronized (this)
		{
			obtain(key).status = status;
		}

		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public synchronized void setStatusAt(String key, int index, CacheItem.Status status)
	{
		obtain(key).states.put(index, status);
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		obtain(key).downloaded = flag;
	}

	public synchronized void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	/**
	 * Puts the other map's items into this one, over any under the same keys.
	 */
	public void merge(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;

		// Only one lock is held at a time, so two maps merging into each other can't deadlock.
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}

		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// The item objects are shared, not copied, and each put can drop an eldest item
				// and delete its file. Merged keys become the newest, in the other map's order.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes every item, the eldest first, with its path, name, flag, size and status.
	 */
	public void save(File file) throws IOException
	{
		// The per-index states are not written, so a loaded item has none.
		JSONArray array = new JSONArray();

		try
		{
			// The JSON is built under the lock and written after it, so the file write doesn't
			// hold the lock.
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();

					array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("name", item.name).put("downloaded", item.downloaded).put("size", item.size).put("status", item.status.name()));
				}
			}
		}

		catch (JSONException e)
		{
			throw new IOException(e);
		}

		// Opening truncates the file, so a write that fails midway leaves a partial file.
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a file that save wrote into a new map of capacity items. A missing file throws
	 * FileNotFoundException, one that can't be read IOException.
	 */
	public static AudioCacheMap load(File file, int capacity) throws IOException
	{
		// There is no delete listener, but capacity still holds while reading. A file with more
		// items than capacity keeps the last ones and deletes the earlier ones' files.
		AudioCacheMap result = new AudioCacheMap(capacity, null);

		// The whole file is read at once, and its length is cast to int.
		byte[] data = new byte[(int) file.length()];

		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(data);

			JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);

				CacheItem item = result.obtain(object.getString("key"));

				item.path = object.getString("path");
				item.name = object.getString("name");
				item.downloaded = object.getBoolean("downloaded");
				item.size = object.getInt("size");
				// An unknown status name throws IllegalArgumentException, which is rethrown below
				// as IOException.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
			}
		}

		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}

		return result;
	}
}

/*
 * Stores cache items per URI in a LinkedHashMap kept in access order and capped at capacity. Every
 * setter goes through edit, which creates a missing item and calls trim. Adding a key can
 * therefore evict the least recently used item, delete its cached file and report that to
 * deletionListener. setStatus and setProgressAndStatus also tell statusListener. Reads never
 * create items and answer empty values for unknown keys. getDirectory, getFilePath and
 * createFileName build file locations, and writeTo and readFrom serialize the map for the saver,
 * updater and loader.
 */
package com.privinor.dir;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by URI, kept in least recently used order. Past its capacity the least
 * recently used item is dropped, and its file is deleted if it was cached. The main thread and the
 * worker services share a map, so every method is synchronized.
 */
public class AudioCacheMap implements Serializable
{
	/**
	 * Fixed, so files written earlier stay readable after changes that keep the fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	public interface DeletionListener
	{
		void afterDeletion (String key, String path, boolean success);
	}

	/**
	 * A shared empty map. It never stores an item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	/**
	 * The true flag orders entries by access: get and put move a key to the end, and the iterator
	 * starts at the least recently used. containsKey is not an access, so hasItem leaves the order
	 * alone.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Transient, so writeTo leaves both listeners out.
	 */
	transient StatusListener statusListener;
	transient DeletionListener deletionListener;

	public AudioCacheMap (int capacity, DeletionListener deletionListener)
	{
		this.capacity = capacity;
		this.deletionListener = deletionListener;
	}

	/**
	 * The key's item, created when the key is new (except in EMPTY), then the map is trimmed to
	 * its capacity.
	 */
	private CacheItem edit (String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			// EMPTY hands out a fresh detached item, so a setter called on it changes nothing that
			// a later read can see.
			if (this != EMPTY)
			{
				items.put(key, item);
				trim();
			}
		}
		return item;
	}

	/**
	 * Drops the least recently used items past the capacity. A dropped item's cached file is
	 * deleted; a file that is already gone counts as deleted.
	 */
	private void trim ()
	{
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// Entries are removed through the iterator so it stays valid. For example, with capacity 2
		// and keys a then b in access order, adding c removes only a.
		while ((items.size() > capacity) && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> eldest = iterator.next();
			iterator.remove();
			CacheItem item = eldest.getValue();
			// Only a cached item with a name owns a file; the listener hears of nothing else.
			if (item.cached && (item.fileName.length() > 0))
			{
				File file = new File(getDirectory(), item.fileName);
				// delete is false for a file that is missing, so exists tells a missing file,
				// counted as success, apart from one that could not be removed.
				boolean success = file.delete() || !file.exists();
				if (deletionListener != null)
					deletionListener.afterDeletion(eldest.getKey(), file.getPath(), success);
			}
		}
	}

	private void statusChanged (String key, CacheItem.Status status)
	{
		if (statusListener != null)
			statusListener.onUpdate(key, status);
	}

	public synchronized void setStatus (String key, CacheItem.Status status)
	{
		edit(key).status = status;
		statusChanged(key, status);
	}

	public synchronized void setProgress (String key, int progress)
	{
		edit(key).progress = progress;
	}

	public synchronized void setProgressAndStatus (String key, int progress, CacheItem.Status status)
	{
		CacheItem item = edit(key);
		item.progress = progress;
		item.status = status;
		statusChanged(key, status);
	}

	public synchronized void setCached (String key, boolean cached)
	{
		edit(key).cached = cached;
	}

	public synchronized void setFileName (String key, String name)
	{
		edit(key).fileName = (name != null) ? name : "";
	}

	public synchronized CacheItem getItem (String key)
	{
		// get counts as an access, so every read through get makes the key the most recently used.
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem (String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached (String key)
	{
		CacheItem item = items.get(key);
		return (item != null) && item.cached;
	}

	public synchronized String getFileName (String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	/**
	 * The item's file inside getDirectory(), or "" when it has no file name.
	 */
	public synchronized String getFilePath (String key)
	{
		String name = getFileName(key);
		// For example, a stored name of u_a.mp3 gives getDirectory() followed by /u_a.mp3.
		return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
	}

	/**
	 * The folder for cached audio: the app's folder on external storage (the path of
	 * getExternalFilesDir) with a subfolder. It is not created here.
	 */
	public synchronized String getDirectory ()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.privinor.dir/files/audio_cache").getPath();
	}

	/**
	 * A name derived from the whole key, so unique to it, followed by the URI's last path segment
	 * (made safe for a file name) when there is one.
	 */
	public synchronized String createFileName (String key)
	{
		// nameUUIDFromBytes hashes the key bytes, so the same key always gives the same name,
		// whichever map computes it.
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String segment = Uri.parse(key).getLastPathSegment();
		if ((segment != null) && (segment.length() > 0))
			name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
		return name;
	}

	/**
	 * Puts other's items into this map, replacing those with the same key.
	 */
	public synchronized void merge (AudioCacheMap other)
	{
		if ((other == null) || (other == this) || (this == EMPTY))
			return;
		// Locking other stops its items from changing during the copy. putAll copies references,
		// so both maps then hold the same CacheItem objects.
		synchronized (other)
		{
			items.putAll(other.items);
		}
		// putAll counts as an access for every merged key, so other's items become the newest, and
		// trim drops the oldest of this map's own items first.
		trim();
	}

	public synchronized void writeTo (OutputStream out) throws IOException
	{
		ObjectOutputStream stream = new ObjectOutputStream(out);
		// Writes the capacity and the items.
		stream.writeObject(this);
		stream.flush();
	}

	/**
	 * Reads a map written by writeTo. Its listeners are null.
	 */
	static AudioCacheMap readFrom (InputStream in) throws IOException
	{
		try
		{
			// ClassCastException covers a file that holds some other serialized object.
			return (AudioCacheMap) new ObjectInputStream(in).readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException(e);
		}
	}
}

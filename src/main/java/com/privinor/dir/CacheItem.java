/*
 * A plain serializable record; AudioCacheMap sets the package-private fields directly, and readers
 * use the getters.
 */
package com.privinor.dir;

import java.io.Serializable;

/**
 * One entry of the audio cache: the name of its file, whether that file is cached, the download
 * progress and the item's status.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Starts empty, and AudioCacheMap.setFileName turns null into "", so callers test the length
	 * rather than null.
	 */
	String fileName = "";
	boolean cached;
	int progress;
	Status status = Status.READY;

	/**
	 * An item with no file, not cached.
	 */
	public static CacheItem empty ()
	{
		return new CacheItem();
	}

	public String getFileName ()
	{
		return fileName;
	}

	public boolean isCached ()
	{
		return cached;
	}

	public int getProgress ()
	{
		return progress;
	}

	public Status getStatus ()
	{
		return status;
	}
}

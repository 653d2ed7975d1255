/*
 * A single-method callback that AudioCacheMap calls with a key and its newly set status.
 */
package com.privinor.dir;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface StatusListener
{
	void onUpdate (String key, CacheItem.Status status);
}

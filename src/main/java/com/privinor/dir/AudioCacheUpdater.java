/*
 * A background service that records a finished download. For a SET_DOWNLOADED intent it finds the
 * cache map named by AUDIO_CACHE_FILENAME, first among the registered maps and then in the stored
 * file. It marks KEY cached and DOWNLOADED with PATH's file name, writes the whole map back with
 * AudioCacheSaver.write and broadcasts SAVED or ERROR. It runs in the foreground for each intent,
 * like the saver.
 */
package com.privinor.dir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache named by AUDIO_CACHE_FILENAME and writes that
 * cache's file. Replies carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater ()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so it enters the foreground on every start.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.privinor.dir.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.privinor.dir.extra.KEY");
		String path = intent.getStringExtra("com.privinor.dir.extra.PATH");
		String result = "ERROR";
		// Any other action, a missing or empty file name or key, or a missing path skips the work
		// and replies ERROR; an empty PATH is accepted.
		if ("com.privinor.dir.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
			&& (filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0) && (path != null))
		{
			try
			{
				// The registered map is used when there is one, else the stored one, which is
				// then registered so later readers see this change.
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null)
				{
					// A missing stored file throws FileNotFoundException, an IOException, so it is
					// reported as ERROR and nothing is registered.
					cache = AudioCacheLoader.read(this, filename);
					AudioCacheService.putCache(filename, cache);
				}
				// The map keeps names inside its directory, so only the last part of PATH is stored.
				cache.setFileName(key, new File(path).getName());
				cache.setCached(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				// The whole map is written, so any other in-memory changes to it are saved too.
				AudioCacheSaver.write(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException e)
			{ /* reported as ERROR */ }
		}
		Intent update = new Intent("com.privinor.dir.AudioCacheUpdater.broadcast." + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so the receiver can match the reply to its KEY and PATH.
		if (intent.getExtras() != null)
			update.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
		stopForeground(true);
	}
}

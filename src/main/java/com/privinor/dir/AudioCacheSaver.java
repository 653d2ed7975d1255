/*
 * A background service that saves a registered cache map. onStartCommand puts the service in the
 * foreground before the queued intent is handled. onHandleIntent then looks up the map under the
 * FILENAME extra, writes it with write and broadcasts SAVED or ERROR with FILENAME echoed. write
 * and foregroundNotification are shared with AudioCacheUpdater, and write produces the format
 * AudioCacheLoader.read expects.
 */
package com.privinor.dir;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver ()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so it enters the foreground on every start.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread before super.onStartCommand queues the intent, so the
		// service is in the foreground before its work starts.
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification that the saver and AudioCacheUpdater show while they write a cache's file.
	 */
	static Notification foregroundNotification (Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.build();
	}

	/**
	 * Writes cache to the file filename of the app's files, as AudioCacheLoader reads it.
	 */
	static void write (Context context, String filename, AudioCacheMap cache) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try
		{
			cache.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// A name with no registered map is reported as ERROR, and nothing is written.
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				write(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException e)
			{ /* reported as ERROR */ }
		}
		Intent update = new Intent("com.privinor.dir.AudioCacheSaver.broadcast." + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
		// true also removes the notification, after every handled intent.
		stopForeground(true);
	}
}

/*
 * A background service that loads a stored cache map. onHandleIntent reads the file named by the
 * FILENAME extra through read, registers the map with AudioCacheService under that same name, and
 * sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply carries
 * FILENAME and MERGE_AND_DELETE (false when absent), so the receiver can act on its own request.
 */
package com.privinor.dir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map stored under FILENAME in the app's files and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader ()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Reads the map stored in the file filename of the app's files, as AudioCacheSaver writes it.
	 */
	static AudioCacheMap read (Context context, String filename) throws IOException
	{
		InputStream in = context.openFileInput(filename);
		try
		{
			return AudioCacheMap.readFrom(in);
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
		String result;
		try
		{
			AudioCacheService.putCache(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// Only a missing file lands here; every other read failure, including a file holding
			// an object of another class, is reported as ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent update = new Intent("com.privinor.dir.AudioCacheLoader.broadcast." + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FILENAME", filename);
		update.putExtra("com.privinor.dir.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.privinor.dir.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}
}

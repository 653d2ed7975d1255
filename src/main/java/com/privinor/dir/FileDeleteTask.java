/*
 * A one-shot AsyncTask that runs File.delete on the first path and hands the boolean to an
 * optional callback.
 */
package com.privinor.dir;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports the result to
 * its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted (boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask (DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths)
	{
		// Only the first path is used. delete is false for a missing file or a folder that is not
		// empty.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute (Boolean success)
	{
		if (callback != null)
			callback.onDeleted(success);
	}
}

/*
 * A background service that downloads one URL per intent over HttpURLConnection. It broadcasts
 * DOWNLOADING, then PROGRESS with byte counts, then DOWNLOADED, or ERROR with a message at any
 * step. Every reply is built by reply, which copies the request's extras so receivers can tell
 * requests apart. The optional ACCEPT_HEADER is sent as Accept, and a response whose media type is
 * listed in UNACCEPTABLE_MIME_TYPES is refused before anything is written. The connection is
 * disconnected in the final block on every path that opened it.
 */
package com.privinor.dir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH. Every reply carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader ()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;
		String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
		String to_path = intent.getStringExtra("com.privinor.dir.extra.TO_PATH");
		String accept = intent.getStringExtra("com.privinor.dir.extra.ACCEPT_HEADER");
		ArrayList<String> refused = intent.getStringArrayListExtra("com.privinor.dir.extra.UNACCEPTABLE_MIME_TYPES");
		// An empty string counts as missing, and no connection is made.
		if ((from_uri == null) || (from_uri.length() <= 0) || (to_path == null) || (to_path.length() <= 0))
		{
			broadcastError(intent, "Nothing to download");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		File file = new File(to_path);
		HttpURLConnection connection = null;
		boolean writing = false;
		try
		{
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Anything outside 2xx is an error, for example "404 Not Found: " followed by the URL.
			if ((code < 200) || (code >= 300))
			{
				broadcastError(intent, code + " " + connection.getResponseMessage() + ": " + from_uri);
				return;
			}
			// The media type is compared without its parameters, e.g. "text/html; charset=utf-8".
			String type = connection.getContentType();
			if (type != null)
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			// For example, "Audio/MPEG; x=1" becomes "audio/mpeg", so the refused list must hold
			// lowercase types.
			if ((type != null) && (refused != null) && refused.contains(type))
			{
				broadcastError(intent, "Unacceptable content type " + type + ": " + from_uri);
				return;
			}
			// This is -1 when the server sends no length; TOTAL_BYTES then carries -1, and a
			// receiver cannot work out a percentage.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// Starting at 0 makes the first chunk report at once.
			long lastReport = 0;
			File folder = file.getParentFile();
			// The result of mkdirs is ignored; a folder that cannot be made shows up as an
			// IOException from FileOutputStream.
			if (folder != null)
				folder.mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			// This is set only once the output file is open, so a failure before then leaves any
			// earlier file at TO_PATH untouched.
			writing = true;
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, count);
					bytes += count;
					// Progress is reported at most twice a second.
					long now = System.currentTimeMillis();
					if (now - lastReport >= 500)
					{
						lastReport = now;
						broadcastProgress(intent, bytes, total);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A last report after the loop ensures the receiver sees the full count, even when the
			// final chunk came within 500 ms of the previous report.
			broadcastProgress(intent, bytes, total);
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			// A partial file is not kept.
			if (writing)
				file.delete();
			// The message is the exception's class and text, for example
			// java.net.UnknownHostException followed by the host.
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent reply (Intent request, String name)
	{
		Intent update = new Intent("com.privinor.dir.FileDownloader.broadcast." + name);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null)
			update.putExtras(request.getExtras());
		return update;
	}

	private void broadcast (Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, name));
	}

	private void broadcastProgress (Intent request, long bytes, long total)
	{
		Intent update = reply(request, "PROGRESS");
		update.putExtra("com.privinor.dir.extra.PROGRESS_BYTES", bytes);
		update.putExtra("com.privinor.dir.extra.TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}

	private void broadcastError (Intent request, String message)
	{
		Intent update = reply(request, "ERROR");
		update.putExtra("com.privinor.dir.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}
}

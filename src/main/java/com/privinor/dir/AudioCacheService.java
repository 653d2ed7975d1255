/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI, and persists it to named
 * stores. Clients drive it either through start intents handled by onStartCommand or by direct
 * calls on the instance returned from onBind. Loading, saving, downloading and cross-cache updates
 * run in separate services. Their results come back as local broadcasts to four receivers
 * registered in onCreate, which update the current map, the pending-download set, the
 * active-download count and the foreground notification, then re-broadcast under AudioCache
 * actions. The load and save name fields let only one load and one save per name be in flight, and
 * a queued load can wait for a save to finish. onCreate must run before any other member, because
 * it sets broadcastManager.
 */
package com.privinor.dir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Rises by one each time showForegroundNotification runs and falls as downloads finish, are
	 * cancelled or fail. When it reaches zero or below it is clamped to 0, the map is saved if it
	 * changed, and the service leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Source URIs handed to the downloader and not yet resolved; it is reset to null whenever it
	 * empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the store being loaded, or "" when none; startLoader ignores a second request for
	 * this name, and loader results for any other name are ignored.
	 */
	private String loadingFileName;
	/**
	 * Name of the store being saved, or "" when none; it plays the same guard role for startSaver
	 * and the saver results.
	 */
	private String savingFileName;
	/**
	 * needsSave compares this with lastSaveTime: for example, a change at 200 ms after a save at
	 * 150 ms makes a save due.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private static final int defaultCapacity = 1024;
	/**
	 * Static registry from store name to map, shared by every instance of the service and created
	 * lazily as a ConcurrentHashMap by putCache.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * When non-null, it receives every status update after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private StatusListener externalListener;
	/**
	 * Turns the map's deletion results into a DELETED broadcast or an ERROR broadcast that carries
	 * a localized message naming the path.
	 */
	private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener()
	{
		@Override
		public final void afterDeletion(String key, String path, boolean success)
		{
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Attached to whichever map is current, so that every status change on it is reported and
	 * counted as an unsaved change.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onUpdate(String key, CacheItem.Status status)
		{
			Intent update;

			// Stamping the change time here is what makes saveIfChanged and SAVE_CACHE with
			// ONLY_IF_CHANGED actually save afterwards.
			lastChangeTime = System.currentTimeMillis();
			update = new Intent();
			update.setAction("com.privinor.dir.AudioCache.broadcast.STATUS_CHANGE");
			update.addCategory(Intent.CATEGORY_DEFAULT);
			// Only the enum constant's name is sent, so receivers have to map it back to
			// CacheItem.Status.
			update.putExtra("com.privinor.dir.extra.STATUS", status.name());
			update.putExtra("com.privinor.dir.extra.FILE", key);
			broadcastManager.sendBroadcast(update);
			if (externalListener != null)
				externalListener.onUpdate(key, status);
		}
	};

	/**
	 * The map currently in use; onDestroy sets it to null, which is why each accessor below checks
	 * for null before using it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity, deletionListener);
	/**
	 * Name of the store the current map belongs to; it is "" until switchCurrentCache sets it, and
	 * it tags downloads so their results can be matched to this cache.
	 */
	String currentFileName = "";
	/**
	 * A load waiting for a save to finish; each saver outcome for the in-flight save starts it and
	 * then clears it.
	 */
	private String queuedFileName = "";

	/**
	 * Set in onCreate; all broadcasts sent and received here stay inside the app's process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on. This one is low importance, hidden on the
		// lock screen, with no badge, light or vibration, and its id "audio_cache" matches the one
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map could have been replaced with null or EMPTY, so a fresh one is made, and the
		// status listener is attached in either case.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
			cacheMap = new AudioCacheMap(defaultCapacity, deletionListener);
		cacheMap.statusListener = statusListener;
		// Each receiver is registered only while its field is null, so a repeated onCreate does
		// not register the same receiver twice.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.dir.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.privinor.dir.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.privinor.dir.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.privinor.dir.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.privinor.dir.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null)
	        	broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.dir.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.privinor.dir.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.privinor.dir.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A freshly registered saver receiver starts with no save in flight, so startSaver
				// is not blocked by a stale name.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.dir.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.privinor.dir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.privinor.dir.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.privinor.dir.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, a new loader receiver starts with no load in flight.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privinor.dir.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.privinor.dir.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.privinor.dir.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (updaterReceiver != null)
	        	broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		// The binder hands this instance to clients in the same process, which then call the
		// public methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onLowMemory ()
	{
		super.onLowMemory();
	}

	static int getDefaultCapacity ()
	{
		return defaultCapacity;
	}

	/**
	 * An empty or null key is ignored, and a null cache removes the entry under that key instead
	 * of storing it.
	 */
	public static void putCache (String key, AudioCacheMap cache)
	{
		if ((key == null) || (key.length() <= 0))
			return;
		if (caches == null)
			caches = new ConcurrentHashMap<>();
		if (caches != null)
		{
			if (cache != null)
				caches.put(key, cache);
			else
				caches.remove(key);
		}
	}

	/**
	 * Returns null for an empty key, for a registry not yet created, or for a name with no map.
	 */
	public static AudioCacheMap getCache (String key)
	{
		if ((key == null) || (key.length() <= 0))
			return null;
		return (caches == null) ? null : caches.get(key);
	}

	@Override
	public void onTaskRemoved (Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Records a "notfound_" + filename flag set to true in the private "AudioCacheService"
	 * preferences; apply() writes it asynchronously.
	 */
	private static void markNotFound (Context context, String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
			return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences != null)
		{
	        SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only keep the service started.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless new
	 * start intents are pending.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.privinor.dir.AudioCache.action.START"))
		{ /* no action */ }
		else if (action.equals("com.privinor.dir.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
			// With no FILENAME extra, the save targets the current store; if that is also empty,
			// startSaver drops the request.
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
				filename = currentFileName;
			// With ONLY_IF_CHANGED set, the save happens only when a status change came after the
			// last completed save.
			if (!intent.getBooleanExtra("com.privinor.dir.extra.ONLY_IF_CHANGED", false) || needsSave())
				saveCache(filename);
		}
		else if (action.equals("com.privinor.dir.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
				filename = currentFileName;
			// The same fallback to the current store applies to loads; startLoader ignores an
			// empty name or one already loading.
			startLoader(filename);
		}
		else if (action.equals("com.privinor.dir.AudioCache.action.SET_ITEM"))
		{ /* no action */ }
		else if (action.equals("com.privinor.dir.AudioCache.action.DOWNLOAD"))
		{
			String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.privinor.dir.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.privinor.dir.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.privinor.dir.extra.AUTOPLAY_INTENT");
			// The boolean result of downloadFile is not reported back to the sender of the intent.
			downloadFile(from_uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.privinor.dir.AudioCache.action.DELETE"))
		{
			String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
			deleteCachedFile(from_uri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Receivers are unregistered first so that no result broadcast reaches the service while it is
	 * being torn down.
	 */
	@Override
	public void onDestroy ()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName here also lets the saveIfChanged call below pass
			// startSaver's in-flight guard.
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Any unsaved change is written using the current map and name; an empty currentFileName
		// makes startSaver return without saving.
		saveIfChanged();
		if (cacheMap != null)
		{
			// The map may stay reachable through the static registry, so its listeners are
			// detached to stop it calling into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deletionListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	private boolean needsSave ()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged ()
	{
		if (needsSave())
			startSaver(currentFileName, cacheMap);
	}

	/**
	 * Built once and then reused; each caller overwrites the content text, and the progress
	 * handler also sets the progress bar before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder ()
	{
		if (notificationBuilder == null)
		{
            notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call counts one more active download. startForeground with the same id replaces the
	 * one ongoing notification rather than adding another.
	 */
	private void showForegroundNotification (Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A small ArraySet is enough here, because the set holds only the downloads in flight.
	 */
	private void addPendingDownload (String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Saves the current map under the given name, subject to startSaver's guards.
	 */
	final void saveCache (String filename)
	{
		startSaver(filename, cacheMap);
	}

	public final void setCacheProgress (String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final void setCacheItemProgressStatus (String key, int progress, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(key, progress, status);
	}

	public final void setCacheItemStatus (String key, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	/**
	 * Each broadcast helper sends a local intent with the DEFAULT category, which the filters on
	 * the receiving side must include.
	 */
	final void broadcastDownloaded (String from_uri, String to_path)
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.DOWNLOADED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FROM_URI", from_uri);
		update.putExtra("com.privinor.dir.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(update);
	}

	private void broadcastAlreadyInCache (String from_uri, String to_path)
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.ALREADY_IN_CACHE");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FROM_URI", from_uri);
		update.putExtra("com.privinor.dir.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(update);
	}

	final void broadcastDeleted (String from_uri, String to_path)
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.DELETED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FROM_URI", from_uri);
		update.putExtra("com.privinor.dir.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(update);
	}

	final void broadcastLoaded (String filename)
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.LOADED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(update);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends an empty FILE extra and no ERROR_MESSAGE, so
	 * receivers cannot tell which item failed.
	 */
	final void broadcastError ()
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.ERROR");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FILE", "");
		broadcastManager.sendBroadcast(update);
	}

	final void broadcastCancelled (String filename)
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.CANCELLED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(update);
	}

	final void broadcastErrorMessage (String key, String message)
	{
		Intent update = new Intent();
		update.setAction("com.privinor.dir.AudioCache.broadcast.ERROR");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.privinor.dir.extra.ERROR_MESSAGE", message);
		update.putExtra("com.privinor.dir.extra.FILE", key);
		broadcastManager.sendBroadcast(update);
	}

	/**
	 * Makes the store named filename current. If the registry already holds its map, that map is
	 * reused, the listeners are moved onto it, and when merge is set the previous current map is
	 * folded into it. Otherwise an empty map is registered under the name and a load is started to
	 * fill it; merge has no effect in that branch.
	 */
	final void switchCurrentCache (String filename, boolean merge)
	{
		AudioCacheMap cache = getCache(filename);

		if (cache == null)
		{
			cacheMap = new AudioCacheMap(defaultCapacity, deletionListener);
			cacheMap.statusListener = statusListener;
			putCache(filename, cacheMap);
			startLoader(filename);
		}
		else
		{
			cache.deletionListener = deletionListener;
			cache.statusListener = statusListener;
			// Skipping the merge when both references are the same map avoids merging a map into
			// itself.
			if (merge && (cacheMap != null) && (cache != cacheMap))
				cache.merge(cacheMap);
			cacheMap = cache;
		}
		currentFileName = filename;
	}


	final boolean isPendingDownload (String from_uri)
	{
		return (pendingDownloads != null) && (from_uri != null) && pendingDownloads.contains(from_uri);
	}

	/**
	 * Returns true when the URI is already pending, already present on disk, or the download was
	 * started. It returns false when there is no map, the URI is empty, or the network is
	 * unavailable.
	 */
	public final boolean downloadFile (String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(from_uri))
			return true;
		if ((cacheMap == null) || (from_uri == null) || (from_uri.length() <= 0))
			return false;
		// Reuse requires both the cached flag and an existing file. A flagged entry whose file has
		// vanished falls through and is downloaded again.
		if (!overwrite && cacheMap.isCached(from_uri))
		{
			String to_path = cacheMap.getFilePath(from_uri);
			if (new File(to_path).exists())
			{
				cacheMap.setStatus(from_uri, CacheItem.Status.READY);
				broadcastAlreadyInCache(from_uri, to_path);
				return true;
			}
		}
		if (!NetworkUtils.isNetworkAvailable())
			return false;
		// The service enters the foreground before the downloader starts, so that the long-running
		// work is covered by an ongoing notification.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
		// Creates the cache directory and any missing parents; an existing directory is left as
		// is.
		new File(cacheMap.getDirectory()).mkdirs();
		// A new file name is generated and stored in the map first, so the TO_PATH sent below is
		// read back from the map.
		String to_path = cacheMap.createFileName(from_uri);
		cacheMap.setFileName(from_uri, to_path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.privinor.dir.extra.FROM_URI", from_uri);
		intent.putExtra("com.privinor.dir.extra.TO_PATH", cacheMap.getFilePath(from_uri));
		intent.putExtra("com.privinor.dir.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.privinor.dir.extra.AUTOPLAY", autoplay);
		// Tagging the request with the current store name is what lets FileDownloaderReceiver
		// decide whether a result belongs to this cache.
		intent.putExtra("com.privinor.dir.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.privinor.dir.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.privinor.dir.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.privinor.dir.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.privinor.dir.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(intent);
		// Marked pending only after the start request, so an early call while it is in flight
		// returns true without starting a second download.
		addPendingDownload(from_uri);
		return true;
	}

	public final boolean queueDownload (String from_uri)
	{
		return downloadFile(from_uri, false, false, null);
	}

	/**
	 * Returns false when there is no map, the URI is empty, or the item is not cached. It returns
	 * true otherwise, including the empty-path case, where nothing is changed.
	 */
	public final boolean deleteCachedFile (final String from_uri)
	{
		if ((cacheMap == null) || (from_uri == null) || (from_uri.length() <= 0))
			return false;
		if (!cacheMap.isCached(from_uri))
			return false;
		final String to_path = cacheMap.getFilePath(from_uri);
		if ((to_path == null) || (to_path.length() <= 0))
			return true;
		if (new File(to_path).exists())
		{
			// The file is deleted on a background task. The callback clears the cached flag and
			// resets the status only after a successful deletion, and reports an error otherwise.
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public final void onDeleted (boolean success)
				{
					if (success)
					{
						cacheMap.setCached(from_uri, false);
						cacheMap.setStatus(from_uri, CacheItem.Status.READY);
						broadcastDeleted(from_uri, to_path);
					}
					else
						broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
				}
			});
			task.execute(to_path);
		}
		else
		{
			// When the file is already gone, the flags are cleared at once and no DELETED
			// broadcast is sent.
			cacheMap.setCached(from_uri, false);
			cacheMap.setStatus(from_uri, CacheItem.Status.READY);
		}
		return true;
	}

	public final CacheItem getCacheItem (String key)
	{
		// With no map, the accessors return neutral defaults (an empty item, false or "") instead
		// of throwing.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean hasCacheItem (String key)
	{
		return (cacheMap != null) && cacheMap.hasItem(key);
	}

	public final boolean isFileCached (String key)
	{
		return (cacheMap != null) && cacheMap.isCached(key);
	}

	public final String getCachedFilePath (String key)
	{
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}

	public final String getCacheDirectory ()
	{
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	public final String getCacheFileName (String key)
	{
		return (cacheMap != null) ? cacheMap.getFileName(key) : "";
	}

	public final void setCacheItemFlag (String key, boolean flag)
	{
		if (cacheMap != null)
			cacheMap.setCached(key, flag);
	}

	//
	// Load from persistent store into the in-core cache
	final void startLoader (String filename)
	{
		// Ignores an empty name or the name already loading. loadingFileName is set before the
		// start request, so a repeat call cannot slip through.
		if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.privinor.dir.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(queuedFileName))  // in case save of old cache was pending
			queuedFileName = "";
	}

	//
	// On load finish, replace the current cache with the new cache, merging the existing cache
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver ()
		{}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			AudioCacheService service = AudioCacheService.this;
			boolean success = false;
			String action = intent.getAction();

			if ("com.privinor.dir.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				// A LOADED result without a name cannot be matched to any load, so it is dropped.
				if ((filename == null) || (filename.length() <= 0))
					return;
				// In merge-and-delete mode, a store other than the current one is absorbed. Its
				// registered map takes in the current items, becomes current under
				// currentFileName, and the old store's file, registry entry and name are retired.
				// For example, with current "a" and loaded "b", the map for "b" ends up registered
				// as "a".
				boolean mergeAndDelete = intent.getBooleanExtra("com.privinor.dir.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					if ((filename != null) && (filename.length() > 0) && !filename.equals(service.currentFileName))
					{
						// If the registry has no map under that name, nothing is merged and no
						// LOADED broadcast is sent.
						AudioCacheMap cache = getCache(filename);
						if (cache != null)
						{
							cache.deletionListener = deletionListener;
							cache.statusListener = statusListener;
							if ((cache != service.cacheMap) && (service.cacheMap != null))
								cache.merge(service.cacheMap);
							service.cacheMap = cache;
							putCache(service.currentFileName, service.cacheMap);
							// getFileStreamPath resolves the name inside the app's private files
							// directory, where the store lives.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists())
							{
								// The outcome of deleting the absorbed store's file is ignored.
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public final void onDeleted (boolean success)
									{ /* don't care */ }
								});
								task.execute(path);
							}
							// The absorbed name is flagged as not found in preferences and then
							// dropped from the registry.
							markNotFound(service, filename);
							if ((filename != null) && (filename.length() > 0) && (caches != null))
								caches.remove(filename);
							success = true;
						}
					}
					if (success)
					{
						// Stamping the change time marks the merged map as unsaved, so the next
						// saveIfChanged writes it under the current name.
						service.lastChangeTime = System.currentTimeMillis();
						service.broadcastLoaded(filename);
					}
					return;
				}
				// A plain load applies only to the current store. switchCurrentCache with merge
				// set folds in the items gathered while loading, then the change is stamped so
				// they get saved.
				if (filename.equals(currentFileName))
				{
					switchCurrentCache(filename, true);
					if (filename.equals(queuedFileName))
						queuedFileName = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFileName = "";
				}
			}
			else if ("com.privinor.dir.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				// Cancellations for a name other than the one in flight are ignored.
				if ((filename != null) && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.privinor.dir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.privinor.dir.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load a missing file is not an error; the name is only
				// flagged as not found.
				if (mergeAndDelete)
				{
					markNotFound(service, filename);
					return;
				}
				if ((filename != null) && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.privinor.dir.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.privinor.dir.extra.MERGE_AND_DELETE", false);
				// Errors during a merge-and-delete load are not reported.
				if (mergeAndDelete)
					return;
				if ((filename != null) && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Ignores an empty name, a null map, or the name already saving. The map is registered under
	 * the name first so that getCache(filename) returns it while the save runs.
	 */
	private void startSaver (String filename, AudioCacheMap cache)
	{
		if ((filename == null) || (filename.length() <= 0) || (cache == null) || filename.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(filename, cache);
		intent.putExtra("com.privinor.dir.extra.FILENAME", filename);
		savingFileName = filename;
		// ContextCompat uses startForegroundService on API 26 and later, which requires the
		// started service to call startForeground soon after it starts.
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	//
	// On save finish, start any queued load
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver ()
		{}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			AudioCacheService service = AudioCacheService.this;
			String action = intent.getAction();

			if ("com.privinor.dir.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName))
				{
					// Recording the save time makes needsSave false until the next status change:
					// with a change at 100 and a save at 150, nothing is due until a later change.
					lastSaveTime = System.currentTimeMillis();
					Intent update = new Intent();
					update.setAction("com.privinor.dir.AudioCache.broadcast.SAVED");
					update.addCategory(Intent.CATEGORY_DEFAULT);
					update.putExtra("com.privinor.dir.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(update);
					savingFileName = "";
		            if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.privinor.dir.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
		            if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.privinor.dir.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.privinor.dir.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
		            if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	//
	// When an update of another cache finishes, report the download
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver ()
		{}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.privinor.dir.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.KEY");
				if ((from_uri != null) && from_uri.length() > 0)
				{
					String to_path = intent.getStringExtra("com.privinor.dir.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.privinor.dir.extra.AUTOPLAY", false);
					// The autoplay intent is sent if present; a cancelled PendingIntent is
					// ignored.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.privinor.dir.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
								{ autoplayIntent.send(); }
							catch (PendingIntent.CanceledException e)
								{} /* not much we can do about it */
						}
					}
					// Only a download still pending here releases its slot and counts down. An
					// already released one is only re-broadcast, so the counter is not decremented
					// twice.
					if (isPendingDownload(from_uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(from_uri, to_path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(from_uri, to_path);
				}
			}
			else if ("com.privinor.dir.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.KEY");
				// Cancellations and errors only release a pending download here and send no
				// broadcast of their own.
				if ((from_uri != null) && (from_uri.length() > 0) && isPendingDownload(from_uri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.privinor.dir.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.KEY");
				if ((from_uri != null) && (from_uri.length() > 0) && isPendingDownload(from_uri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver ()
		{}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			// The store name that downloadFile stamped on the request, copied back by the
			// downloader.
			String filename = intent.getStringExtra("com.privinor.dir.extra.AUDIO_CACHE_FILENAME");
			// Results for the current cache are always handled. Results tagged with another cache
			// are applied to the current map only when it already holds the URI. A cancelled or
			// failed download that is still pending is released either way.
			boolean isCurrentFile = (filename != null) && filename.equals(currentFileName);
			//
			// Set cache state to downloading
			if ("com.privinor.dir.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					// A download is tracked when it belongs to the current store or when the
					// current map already holds the URI.
					if (isCurrentFile || cacheMap.hasItem(from_uri))
					{
						String to_path = intent.getStringExtra("com.privinor.dir.extra.TO_PATH");
						cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
						// Adding the URI makes later results count as pending even if the download
						// was not started through downloadFile here.
						addPendingDownload(from_uri);
						Intent update = new Intent();
						update.setAction("com.privinor.dir.AudioCache.broadcast.DOWNLOADING");
						update.addCategory(Intent.CATEGORY_DEFAULT);
						update.putExtra("com.privinor.dir.extra.FROM_URI", from_uri);
						update.putExtra("com.privinor.dir.extra.TO_PATH", to_path);
						broadcastManager.sendBroadcast(update);
					}
				}
			}
			//
			// Update cache and remove from pending downloads
			if ("com.privinor.dir.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (isCurrentFile || cacheMap.hasItem(from_uri))
					{
						String to_path = intent.getStringExtra("com.privinor.dir.extra.TO_PATH");
						// The cached flag is set before the status change, so listeners that see
						// DOWNLOADED also see the item as cached.
						cacheMap.setCached(from_uri, true);
						cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.privinor.dir.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.privinor.dir.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
									{ autoplayIntent.send(); }
								catch (PendingIntent.CanceledException e)
									{} /* not much we can do about it */
							}
						}
						// Computed before the removal below, because removing the URI makes
						// isPendingDownload return false.
						boolean deactivate = isCurrentFile || isPendingDownload(from_uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(from_uri, to_path);
						if (deactivate)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					//
					// Hand off the update to AudioCacheUpdater when the download belongs to another cache
					if (!isCurrentFile)
					{
						String to_path = intent.getStringExtra("com.privinor.dir.extra.TO_PATH");
						// The hand-off needs a store name, a URI and a path; without any one of
						// them the other store is not updated.
						if ((filename != null) && !filename.isEmpty() && (from_uri != null) && !from_uri.isEmpty() && (to_path != null) && !to_path.isEmpty())
						{
							Intent update = new Intent("com.privinor.dir.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras, such as the autoplay flag and
							// intent, are copied over before the name, key and path are set
							// explicitly.
							if (intent != null)
								update.putExtras(intent.getExtras());
							update.putExtra("com.privinor.dir.extra.AUDIO_CACHE_FILENAME", filename);
							update.putExtra("com.privinor.dir.extra.KEY", from_uri);
							update.putExtra("com.privinor.dir.extra.PATH", to_path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			}
			//
			// Update notification with the download progress
			else if ("com.privinor.dir.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (isCurrentFile || cacheMap.hasItem(from_uri))
					{
						// Byte counts are cast to int for the progress bar, and both default to 0
						// when missing.
						long progress = intent.getLongExtra("com.privinor.dir.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.privinor.dir.extra.TOTAL_BYTES", 0);
						String to_path = intent.getStringExtra("com.privinor.dir.extra.TO_PATH");
						String file = "";
						if (to_path != null)
						{
							file = to_path;
							// Keeps only the last path segment, for example "/cache/audio/abc.mp3"
							// gives "abc.mp3", with a backslash as fallback separator.
							int index = file.lastIndexOf('/');
							if (index < 0)
								index = file.lastIndexOf('\\');
							if (index >= 0)
								file = file.substring(index + 1);
						}
						Notification notification =
							getNotificationBuilder().setContentText(file)
								.setProgress((int) total, (int) progress, false).build();
						// Uses the foreground notification's id, so the ongoing notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			//
			// Download was cancelled, so remove it from the pending downloads
			else if ("com.privinor.dir.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					// A pending download is released even when the current map does not hold the
					// URI, but its status is changed only when the map holds it.
					if (isCurrentFile || cacheMap.hasItem(from_uri) || isPendingDownload(from_uri))
					{
						if (isCurrentFile || cacheMap.hasItem(from_uri))
							cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
						boolean deactivate = isCurrentFile || isPendingDownload(from_uri);
						if (deactivate)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			//
			// Report problems with download
			else if ("com.privinor.dir.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("com.privinor.dir.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0))
				{
					if (isCurrentFile || cacheMap.hasItem(from_uri) || isPendingDownload(from_uri))
					{
						if (isCurrentFile || cacheMap.hasItem(from_uri))
							cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
						// A non-empty message from the downloader is passed on with the URI;
						// otherwise a generic error without item details is sent.
						String message = intent.getStringExtra("com.privinor.dir.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
							broadcastErrorMessage(from_uri, message);
						else
							broadcastError();
						boolean deactivate = isCurrentFile || isPendingDownload(from_uri);
						if (deactivate)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

}

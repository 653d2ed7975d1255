/*
 * Drives the app's services under Robolectric in place of the system, as the class comment
 * describes. The constructor registers one local receiver for every sender and event pair, and it
 * records each broadcast in broadcasts. deliver creates or reuses a single controller per service
 * class and passes each intent to it with a rising start id. run then loops over started services,
 * worker loopers, the AsyncTask pool and the main looper until a full pass finds no work. stop
 * destroys services in rounds, because destroying one can start another, and it unregisters the
 * receiver last, so a host is not reused after stop.
 */
package com.privinor.dir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part, as Android (am startservice and logcat) plays it on a device: it starts the app's services with
 * intents, keeps one instance of each while it runs, starts in turn the services that they start, lets the main
 * looper, the IntentService threads and the AsyncTasks run until nothing is left, and prints each local broadcast
 * and each notification that the app shows. It is the start command (the intents come from the system property
 * "intents", in am's form, several separated by " ; ") and the tests drive the services through it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost
{
	/**
	 * Only broadcasts whose action has one of these names before ".broadcast." are heard.
	 */
	private static final String[] SENDERS = { "AudioCache", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver",
		"AudioCacheUpdater", "Audioplayer_1612615808_66884e81f2.PlaylistManager" };
	/**
	 * Each sender is paired with each event, 6 × 15 = 90 actions, whether or not a sender ever
	 * sends that event.
	 */
	private static final String[] EVENTS = { "STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE",
		"DELETED", "LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
		"PLAYLIST_EXPANDED", "PLAYLIST_SAVED" };

	/**
	 * Holds broadcasts in arrival order across starts, until a caller clears it.
	 */
	public final List<Intent> broadcasts = new ArrayList<>();
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Linked, so stop destroys services in the order they were created.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Last text printed per notification id, so only changes are printed.
	 */
	private final Map<Integer, String> shown = new HashMap<>();
	/**
	 * Start ids rise across all services, starting at 1.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Notifications are printed before the broadcast, so the log shows them in the order
			// they changed.
			showNotifications();
			broadcasts.add(intent);
			System.out.println("broadcast " + intent.getAction() + describe(intent.getExtras()));
		}
	};

	public ServiceHost ()
	{
		IntentFilter filter = new IntentFilter();
		for (String sender : SENDERS)
			for (String event : EVENTS)
				filter.addAction("com.privinor.dir." + sender + ".broadcast." + event);
		// Intents that carry the default category still match; intents with no category match
		// anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
	}

	/**
	 * The start command: each intent of the property "intents" in turn, then the services are destroyed. The app's
	 * files live in the folder that the property "files" names, if any, from one run to the next, as on a device.
	 */
	@Test
	public void start () throws IOException
	{
		String files = System.getProperty("files", "");
		if (files.length() > 0)
			copy(new File(files), application.getFilesDir());
		// Intents are separated by " ; " and words by whitespace, so no extra value can contain a
		// space.
		for (String spec : System.getProperty("intents", "").split(" ; "))
			if (spec.trim().length() > 0)
				start(parse(spec.trim().split("\\s+")));
		// Stops before copying back, so files written while services are destroyed are kept too.
		stop();
		if (files.length() > 0)
			copy(application.getFilesDir(), new File(files));
	}

	private static void copy (File from, File to) throws IOException
	{
		// listFiles returns null when from is missing or not a folder; then only the target folder
		// is created. Only top-level regular files are copied, and subfolders are skipped.
		File[] files = from.listFiles();
		to.mkdirs();
		for (File file : (files != null) ? files : new File[0])
			if (file.isFile())
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** am's form: -n package/.Class, -a ACTION, --es, --ez, --ei, --el KEY VALUE. */
	static Intent parse (String[] words)
	{
		Intent intent = new Intent();
		for (int i = 0; i < words.length; i++)
		{
			String word = words[i];
			if ("-n".equals(word))
				intent.setComponent(ComponentName.unflattenFromString(words[++i]));
			else if ("-a".equals(word))
				intent.setAction(words[++i]);
			else if ("--es".equals(word))
				intent.putExtra(words[++i], words[++i]);
			else if ("--ez".equals(word))
				intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
			else if ("--ei".equals(word))
				intent.putExtra(words[++i], Integer.parseInt(words[++i]));
			else if ("--el".equals(word))
				intent.putExtra(words[++i], Long.parseLong(words[++i]));
			else
				throw new IllegalArgumentException("unknown word in intent: " + word);
		}
		return intent;
	}

	public Intent first (String action)
	{
		// Returns the earliest match, or null if none was recorded.
		for (Intent intent : broadcasts)
			if (action.equals(intent.getAction()))
				return intent;
		return null;
	}

	public <T extends Service> T start (Intent intent)
	{
		T service = deliver(intent);
		// Runs to idle, so the intent's results are recorded before start returns.
		run();
		return service;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T bind (Class<T> type)
	{
		// onBind is called on the same instance that started intents reach; the cast requires the
		// service to return a LocalBinder.
		LocalBinder<T> binder = (LocalBinder<T>) service(type).get().onBind(new Intent(application, type));
		return binder.getService();
	}

	/** Runs the started services, the main looper, the worker threads and the AsyncTasks until none has work. */
	public void run ()
	{
		// The cast requires Robolectric's paused looper mode.
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		boolean busy = true;
		while (busy)
		{
			busy = false;
			// Picks up services that the app's own code started, so chains of starts also run.
			for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; busy = true)
				deliver(next);
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				// Idles worker loopers such as IntentService threads, skipping finished threads;
				// the main looper is handled at the end of each pass.
				if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
			// Busy-waits until the AsyncTask pool has no running or queued task.
			while ((tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty())
			{
				busy = true;
				Thread.yield();
			}
			// Checks before idling, so work posted to the main looper counts as progress and
			// forces another pass.
			busy |= !main.isIdle();
			main.idle();
			showNotifications();
		}
	}

	/**
	 * Destroys every service and runs what that starts, then stops listening: as the end of the process, so that no
	 * receiver outlives it in LocalBroadcastManager's process-wide instance.
	 */
	public void stop ()
	{
		while (!services.isEmpty())
		{
			// Copies and then clears, so services started during onDestroy get new controllers and
			// are destroyed in the next round.
			List<ServiceController<? extends Service>> running = new ArrayList<>(services.values());
			services.clear();
			for (ServiceController<? extends Service> controller : running)
				controller.destroy();
			run();
		}
		// Unregistered last, so broadcasts sent while services are destroyed are still recorded.
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> ServiceController<T> service (Class<T> type)
	{
		ServiceController<T> controller = (ServiceController<T>) services.get(type);
		if (controller == null)
		{
			// create() runs onCreate once per class, on first use.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return controller;
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> T deliver (Intent intent)
	{
		try
		{
			// Needs an explicit component; an intent without one throws NullPointerException here.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			System.out.println("start " + type.getSimpleName() + " " + intent.getAction() + describe(intent.getExtras()));
			return service(type).withIntent(intent).startCommand(0, ++startId).get();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("no such service: " + intent.getComponent(), e);
		}
	}

	private void showNotifications ()
	{
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, String> now = new HashMap<>();
		for (StatusBarNotification status : shadowOf(manager).getActiveNotifications())
		{
			Bundle extras = status.getNotification().extras;
			// A missing title or text prints as "null" and missing progress as 0, for example
			// "Title | null | 0/0".
			String text = extras.get(Notification.EXTRA_TITLE) + " | " + extras.get(Notification.EXTRA_TEXT) + " | "
				+ extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			now.put(status.getId(), text);
			if (!text.equals(shown.get(status.getId())))
				System.out.println("notification " + status.getId() + ": " + text);
		}
		// Ids shown on the previous pass but absent now are reported as removed.
		for (Integer id : shown.keySet())
			if (!now.containsKey(id))
				System.out.println("notification " + id + " removed");
		shown.clear();
		shown.putAll(now);
	}

	private static String describe (Bundle extras)
	{
		StringBuilder text = new StringBuilder();
		if (extras != null)
			for (String key : extras.keySet())
				text.append(' ').append(key).append('=').append(extras.get(key));
		return text.toString();
	}
}

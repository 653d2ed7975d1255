/*
 * Tests the audio cache service end to end against a local HTTP server on a free loopback port.
 * Each test sends intents or direct calls through ServiceHost, which runs the services and their
 * worker threads until they are idle and records every local broadcast. The test then checks those
 * broadcasts, the files on storage and the state of the bound service. The server counts requests
 * and records the Accept header, which lets a test prove that a cached or refused download made no
 * further request. store and stored write and read AudioCacheMap files in the app's private
 * storage, to seed a saved cache or inspect one.
 */
package com.privinor.dir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest
{
	/**
	 * Prefix of AudioCache broadcast actions; tests append event names such as STATUS_CHANGE or
	 * DOWNLOADED.
	 */
	private static final String P = "com.privinor.dir.AudioCache.broadcast.";
	/**
	 * Prefix of every extra key, shared by request intents and the broadcasts that answer them.
	 */
	private static final String X = "com.privinor.dir.extra.";
	/**
	 * Prefix of FileDownloader broadcast actions, used here for PROGRESS and ERROR.
	 */
	private static final String D = "com.privinor.dir.FileDownloader.broadcast.";
	/**
	 * Body of every answer; downloaded files are compared with it byte for byte.
	 */
	private static final byte[] BODY = new byte[20000];
	private final Application context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's dispatcher thread increments it while the test thread reads
	 * it.
	 */
	private volatile int requests;
	/**
	 * Accept header of the latest request that reached a handler, null if the request sent none.
	 */
	private volatile String accept;
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp () throws IOException
	{
		// A fixed pattern, so a truncated or reordered copy fails the comparison; index 9 gives
		// 279, which is stored as byte 23.
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte) (i * 31);
		// Port 0 lets the system choose a free port, which is read back below to build base;
		// backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts match by path prefix, so every /audio/ path is served as audio/mpeg; a path
		// with no context, such as /missing.mp3, gets the server's own 404 and never reaches
		// answer, so requests does not change.
		server.createContext("/audio/", exchange -> answer(exchange, "audio/mpeg"));
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new ServiceHost();
		// Bound after the host exists, so later start intents reach this same instance, because
		// the host keeps one controller per service class.
		service = host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown ()
	{
		// The host stops first, so work that destroyed services start can still reach the server.
		host.stop();
		server.stop(0);
	}

	private void answer (HttpExchange exchange, String type) throws IOException
	{
		requests++;
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declares the exact length, which lets the downloader report a total of 20000 bytes in
		// PROGRESS.
		exchange.sendResponseHeaders(200, BODY.length);
		exchange.getResponseBody().write(BODY);
		exchange.close();
	}

	private Intent action (String name)
	{
		// Explicit intent for AudioCacheService, so ServiceHost can resolve the class from its
		// component.
		return new Intent("com.privinor.dir.AudioCache.action." + name, null, context, AudioCacheService.class);
	}

	private int count (String action)
	{
		// Counts over every broadcast the host has recorded so far, including those from earlier
		// starts in the same test.
		int count = 0;
		for (Intent intent : host.broadcasts)
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	/** Stores a map holding key, DOWNLOADED, under filename. */
	private void store (String filename, String key) throws IOException
	{
		// Written through the map's own writeTo, so the file has the form that the service's
		// loader reads back.
		AudioCacheMap map = new AudioCacheMap(16, null);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		try (OutputStream out = context.openFileOutput(filename, 0))
		{
			map.writeTo(out);
		}
	}

	private AudioCacheMap stored (String filename) throws IOException
	{
		// Throws if the file is absent, which makes the test fail rather than yield null.
		try (InputStream in = context.openFileInput(filename))
		{
			return AudioCacheMap.readFrom(in);
		}
	}

	@Test
	public void downloadCachesTheServedFileAndAutoplays () throws IOException
	{
		String uri = base + "/audio/a.mp3";
		PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent download = action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
			.putExtra(X + "AUTOPLAY_INTENT", play);
		host.start(download);
		// Keeps only status changes for this uri, in the order they were sent.
		String statuses = "";
		for (Intent intent : host.broadcasts)
			if ((P + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(X + "FILE")))
				statuses += intent.getStringExtra(X + "STATUS") + " ";
		assertEquals("QUEUED DOWNLOADING DOWNLOADED ", statuses);
		Intent downloaded = host.first(P + "DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
		String path = downloaded.getStringExtra(X + "TO_PATH");
		assertEquals(service.getCachedFilePath(uri), path);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isFileCached(uri));
		// Proves the downloader asked for audio content.
		assertEquals("audio/*", accept);
		// The first PROGRESS already carries the total taken from the declared content length.
		assertEquals(BODY.length, host.first(D + "PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
		boolean played = false;
		// The autoplay PendingIntent is a system broadcast, so it shows up in the shadow context
		// and not in the host's local broadcast list.
		for (Intent intent : shadowOf(context).getBroadcastIntents())
			played |= "test.PLAY".equals(intent.getAction());
		assertTrue(played);
		// A second identical request must be answered from the cache: ALREADY_IN_CACHE is sent and
		// requests stays at 1.
		host.start(download);
		assertEquals(uri, host.first(P + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, requests);
	}

	@Test
	public void refusedAndFailedAnswersAreErrorsAndKeepNoFile ()
	{
		// page.html reaches the server but is refused for its HTML type; missing.mp3 gets a 404
		// from the server; only the first counts as a request.
		for (String uri : new String[] { base + "/page.html", base + "/missing.mp3" })
		{
			host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).getStatus());
			assertFalse(new File(service.getCachedFilePath(uri)).exists());
		}
		// One ERROR per uri.
		assertEquals(2, count(P + "ERROR"));
		assertNotNull(host.first(D + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		assertNull(host.first(P + "DOWNLOADED"));
		assertEquals(1, requests);
	}

	@Test
	public void saveWritesTheMapOnlyIfChangedSkipsAnUnchangedOne () throws IOException
	{
		// Marks the map as changed, so the first save writes it.
		service.setCacheItemStatus("k", CacheItem.Status.QUEUED);
		host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "save.cache"));
		assertEquals("save.cache", host.first(P + "SAVED").getStringExtra(X + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, stored("save.cache").getItem("k").getStatus());
		// Nothing has changed since the first save, so ONLY_IF_CHANGED skips the write and sends
		// no second SAVED.
		host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "save.cache").putExtra(X + "ONLY_IF_CHANGED", true));
		assertEquals(1, count(P + "SAVED"));
	}

	@Test
	public void switchLoadsTheStoredMapAndMergesNewEntries () throws IOException
	{
		store("switch.cache", "stored");
		// Queues a load of the stored map, which runs only when host.run is called.
		service.switchCurrentCache("switch.cache", true);
		// Added before the load runs; it must survive, which shows the load merges rather than
		// replaces.
		service.setCacheItemStatus("meanwhile", CacheItem.Status.QUEUED);
		host.run();
		assertEquals("switch.cache", host.first(P + "LOADED").getStringExtra(X + "FILENAME"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("stored").getStatus());
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("meanwhile").getStatus());
		// A missing file is reported twice: FILE_NOT_FOUND from the loader and ERROR from the
		// cache.
		host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "none.cache"));
		assertNotNull(host.first("com.privinor.dir.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
		assertNotNull(host.first(P + "ERROR"));
	}

	@Test
	public void mergeAndDeleteFoldsAnotherStoredCacheIn () throws IOException
	{
		store("other.cache", "other");
		service.setCacheItemStatus("mine", CacheItem.Status.QUEUED);
		// Starts AudioCacheLoader directly; MERGE_AND_DELETE folds the file into the current map
		// and then removes the file.
		host.start(new Intent(context, AudioCacheLoader.class).putExtra(X + "FILENAME", "other.cache")
			.putExtra(X + "MERGE_AND_DELETE", true));
		assertEquals("other.cache", host.first(P + "LOADED").getStringExtra(X + "FILENAME"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("other").getStatus());
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("mine").getStatus());
		assertFalse(context.getFileStreamPath("other.cache").exists());
	}

	/** Requests uri for old.cache, then makes new.cache current before the download runs. */
	private void downloadForOldCache (String uri)
	{
		service.switchCurrentCache("old.cache", false);
		host.run();
		// The request must be accepted; its download has not run yet at this point.
		assertTrue(service.downloadFile(uri, false, false, null));
		// The switch happens before run, so the download runs while new.cache is current.
		service.switchCurrentCache("new.cache", false);
		host.run();
	}

	@Test
	public void downloadForACacheNoLongerCurrentUpdatesThatCachesFile () throws IOException
	{
		String uri = base + "/audio/six.mp3";
		downloadForOldCache(uri);
		Intent downloaded = host.first(P + "DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// The result is read from old.cache on storage, not from the current map.
		CacheItem item = stored("old.cache").getItem(uri);
		assertTrue(item.isCached());
		assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
		assertEquals(file.getName(), item.getFileName());
	}

	@Test
	public void failedDownloadForACacheNoLongerCurrentIsReleased ()
	{
		String uri = base + "/missing.mp3";
		downloadForOldCache(uri);
		// A failed download for the old cache must not stay pending, and the service must leave
		// the foreground.
		assertFalse(service.isPendingDownload(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}

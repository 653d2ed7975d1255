/*
 * Robolectric tests of AudioCacheService run through a ServiceHost that binds, starts and stops
 * the service and keeps the broadcasts sent, which first looks up by action. Each test builds
 * state through the service's bound methods or its cacheMap, calls host.run where later work must
 * finish, then checks files on disk, the service's answers and broadcasts under the prefix P,
 * whose extras are named with the prefix X. setUp binds a fresh service and tearDown stops it, so
 * no state carries over between tests.
 */
package com.privinor.dir;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String A = "http://example.com/audio/a.mp3";
	private static final String B = "http://example.com/audio/b.mp3";
	private static final String P = "com.privinor.dir.AudioCache.broadcast.";
	private static final String X = "com.privinor.dir.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp ()
	{
		host = new ServiceHost();
		service = host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown ()
	{
		host.stop();
	}

	/** A cached item for key whose file holds three bytes. */
	private File cachedFile (String key) throws IOException
	{
		// The item gets the name createFileName derives and is flagged cached, and three bytes are
		// written at the path the service reports, after its folder is created.
		service.cacheMap.setFileName(key, service.cacheMap.createFileName(key));
		service.setCacheItemFlag(key, true);
		File file = new File(service.getCachedFilePath(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		return file;
	}

	/** Adds count new items, which evicts the least recently used ones past the capacity. */
	private void fill (int count)
	{
		// Every key is new, so each one adds an item and pushes the map one step nearer eviction.
		for (int i = 0; i < count; i++)
			service.setCacheItemFlag("http://example.com/fill/" + i, false);
		host.run();
	}

	@Test
	public void deleteActionRemovesTheFile () throws IOException
	{
		File file = cachedFile(A);
		host.start(new Intent("com.privinor.dir.AudioCache.action.DELETE", null, context, AudioCacheService.class)
			.putExtra(X + "FROM_URI", A));
		// The test expects the file to be gone as soon as start returns.
		assertFalse(file.exists());
		Intent deleted = host.first(P + "DELETED");
		assertEquals(A, deleted.getStringExtra(X + "FROM_URI"));
		// DELETED names both the key, in FROM_URI, and the removed file, in TO_PATH.
		assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
		assertFalse(service.isFileCached(A));
	}

	@Test
	public void deletingAMissingFileOnlyClearsTheFlag () throws IOException
	{
		assertTrue(cachedFile(A).delete());
		// deleteCachedFile returns true for a file that is already missing, and neither DELETED
		// nor ERROR is sent for it.
		assertTrue(service.deleteCachedFile(A));
		host.run();
		assertFalse(service.isFileCached(A));
		assertNull(host.first(P + "DELETED"));
		assertNull(host.first(P + "ERROR"));
	}

	@Test
	public void boundSettersBroadcastStatusChanges ()
	{
		service.setCacheItemStatus(A, CacheItem.Status.QUEUED);
		service.setCacheProgress(A, 10);
		service.setCacheItemProgressStatus(A, 40, CacheItem.Status.DOWNLOADING);
		service.setCacheItemFlag(A, true);
		host.run();
		// Of the four setters, only the first and third set a status, so exactly QUEUED and then
		// DOWNLOADING arrive; progress and flag changes send nothing.
		int changes = 0;
		for (Intent intent : host.broadcasts)
			if ((P + "STATUS_CHANGE").equals(intent.getAction()))
			{
				assertEquals(A, intent.getStringExtra(X + "FILE"));
				assertEquals(changes++ == 0 ? "QUEUED" : "DOWNLOADING", intent.getStringExtra(X + "STATUS"));
			}
		assertEquals(2, changes);
		CacheItem item = service.getCacheItem(A);
		assertEquals(40, item.getProgress());
		assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
		assertTrue(service.isFileCached(A) && service.hasCacheItem(A) && !service.hasCacheItem(B));
		// No file name was set for A, so its path is empty even though A is flagged cached.
		assertEquals("", service.getCachedFilePath(A));
		File directory = new File(service.getCacheDirectory());
		// mkdirs is false when the folder already exists, hence the isDirectory fallback.
		assertTrue(directory.mkdirs() || directory.isDirectory());
		assertTrue(directory.canWrite());
	}

	@Test
	public void capacityEvictsTheLeastRecentlyUsed () throws IOException
	{
		File a = cachedFile(A);
		File b = cachedFile(B);
		// Reading A makes it the most recently used, leaving B the oldest. With capacity C, A, B
		// and C-1 fill items make C+1, one over, so only B goes.
		service.getCacheItem(A);
		fill(AudioCacheService.getDefaultCapacity() - 1);
		assertFalse(b.exists());
		assertFalse(service.hasCacheItem(B));
		assertTrue(a.exists() && service.isFileCached(A));
		assertEquals(B, host.first(P + "DELETED").getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void failedEvictionIsAnError () throws IOException
	{
		File file = cachedFile(A);
		// Replacing the file by a non-empty folder of the same name makes delete fail while the
		// path still exists, so eviction counts as failed.
		assertTrue(file.delete() && new File(file, "x").mkdirs());
		// A plus C new items is one over capacity C, so A, the oldest, is evicted.
		fill(AudioCacheService.getDefaultCapacity());
		assertFalse(service.hasCacheItem(A));
		Intent error = host.first(P + "ERROR");
		assertEquals(A, error.getStringExtra(X + "FILE"));
		// The message is the unable_to_delete_file string formatted with the path.
		assertEquals(context.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(X + "ERROR_MESSAGE"));
		assertNull(host.first(P + "DELETED"));
	}

	@Test
	public void mergeReplacesItemsWithTheSameKey ()
	{
		AudioCacheMap stored = new AudioCacheMap(16, null);
		stored.setStatus(A, CacheItem.Status.ERROR);
		stored.setStatus(B, CacheItem.Status.QUEUED);
		AudioCacheService.putCache("merge.cache", stored);
		service.setCacheItemStatus(A, CacheItem.Status.DOWNLOADED);
		// After the switch A keeps the service's DOWNLOADED, while B comes from the stored map, so
		// on a clash the service's own item wins.
		service.switchCurrentCache("merge.cache", true);
		host.run();
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(A).getStatus());
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(B).getStatus());
	}

	@Test
	public void destroySavesChangesThatReadBack () throws IOException
	{
		assertSame(service, host.start(new Intent("com.privinor.dir.AudioCache.action.START", null, context, AudioCacheService.class)));
		// Setting currentFileName directly chooses the file that the service saves to when
		// stopped.
		service.currentFileName = "destroy.cache";
		cachedFile(A);
		service.setCacheItemProgressStatus(A, 100, CacheItem.Status.DOWNLOADED);
		// Stopping the started service must write its current map to that file.
		host.stop();
		File saved = context.getFileStreamPath("destroy.cache");
		assertTrue(saved.exists());
		AudioCacheMap map;
		try (InputStream in = new FileInputStream(saved))
		{
			map = AudioCacheMap.readFrom(in);
		}
		CacheItem item = map.getItem(A);
		assertTrue(item.isCached());
		assertEquals(100, item.getProgress());
		assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
		// createFileName depends only on the key, so any map, here one of capacity 1, reproduces
		// the stored name.
		assertEquals(new AudioCacheMap(1, null).createFileName(A), item.getFileName());
		// The listener field is transient, so the map read back has none.
		assertNull(map.statusListener);
	}
}

/*
 * Checks the service end to end through AudioCacheHost against a local HttpServer on a free port.
 * The server answers every path with the same seeded random payload: .html paths as text/html,
 * /missing paths as 404, and /held paths stop after 1000 bytes until release opens. Tests send
 * intents or call the bound api and let settle run the services. They then inspect the broadcasts
 * through heard, or check the api, the notification manager or the files on disk.
 */
package com.E.L.I.lab.dev3939.andapps027;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each job from the start, through AudioCacheHost, with an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * 20000 bytes, filled in setUp from a fixed seed, so every run serves the same content.
	 */
	private static final byte[] AUDIO = new byte[20000];
	private final AudioCacheHost host = new AudioCacheHost();
	/**
	 * Opened by a test or by tearDown to let a held response finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		new Random(1).nextBytes(AUDIO);
		// Port 0 picks a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		// A thread pool lets a held response wait without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/",exchange ->
		{
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type",path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The 404 still carries the full body, so only the status code sets it apart from a
			// success.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200,AUDIO.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				// /held.mp3 sends a part, then waits until the test releases it.
				out.write(AUDIO,0,1000);
				out.flush();
				// Waits at most 20 s; a test that never releases still gets the rest of the body
				// after that.
				if(path.startsWith("/held")) release.await(20,TimeUnit.SECONDS);
				out.write(AUDIO,1000,AUDIO.length - 1000);
			}
			catch(Exception ex) {}
		});
		server.start();
		// host.start binds the service before each test, so tests can call host.api directly.
		host.start();
	}

	@After
	public void tearDown()
	{
		// Lets any held handler finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Collects one extra, as a string, from every heard broadcast whose action ends in the given
	 * word; a missing extra shows as null.
	 */
	private List<String> heard(String action, String extra)
	{
		final List<String> values = new ArrayList<>();
		for(Intent intent : host.broadcasts)
		{
			if(intent.getAction().endsWith("." + action))
			{
				values.add(String.valueOf(intent.getExtras().get("com.E.L.I.lab.dev3939.andapps027.extra." + extra)));
			}
		}
		return values;
	}

	/**
	 * Writes a one-item cache file through the saver's own writer, so the format matches what the
	 * loader reads.
	 */
	private void writeCache(String name, String fromUri, int value) throws Exception
	{
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setValue(fromUri,value);
		AudioCacheSaver.write(host.application,name,map);
	}

	@Test
	public void startsAndBinds() throws Exception
	{
		host.send("START");
		host.settle(false);
		assertSame(host.service,host.api);
		assertNotNull(host.application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
		// The downloader's receiver is registered: its DOWNLOADING comes back as the service's.
		final Intent downloading = new Intent("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI","u");
		downloading.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUDIO_CACHE_FILENAME","");
		// The printer listens only to AudioCache actions, so FROM_URI u is heard only if the
		// service re-sends the downloader's broadcast as its own.
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading);
		host.settle(false);
		assertEquals(Arrays.asList("u"),heard("DOWNLOADING","FROM_URI"));
	}

	@Test
	public void tracksItems() throws Exception
	{
		final List<String> changes = new ArrayList<>();
		host.api.setStatusListener((file, status) -> changes.add(file + " " + status));
		host.api.setItemValue("a",7);
		host.api.setStatus("a",CacheItem.Status.QUEUED);
		// A repeated status must not report again: one listener call and one STATUS_CHANGE
		// broadcast.
		host.api.setStatus("a",CacheItem.Status.QUEUED);
		host.api.setDownloaded("b",true);
		host.settle(false);
		assertEquals(7,host.api.getItem("a").getValue());
		assertEquals(CacheItem.Status.QUEUED,host.api.getItem("a").getStatus());
		assertTrue(host.api.containsItem("b"));
		assertFalse(host.api.containsItem("c"));
		assertTrue(host.api.isDownloaded("b"));
		assertFalse(host.api.isDownloaded("a"));
		// a has a value and a status but no file name, so it has no path.
		assertEquals("",host.api.getPath("a"));
		assertEquals(Arrays.asList("a QUEUED"),changes);
		assertEquals(Arrays.asList("a"),heard("STATUS_CHANGE","FILE"));
		assertEquals(Arrays.asList("QUEUED"),heard("STATUS_CHANGE","STATUS"));
	}

	@Test
	public void downloadsAudio() throws Exception
	{
		// Two URIs share the last segment a.mp3; the test expects /dir/a.mp3, queued first, to
		// take a.mp3 and /a.mp3 to get a-1.mp3.
		assertTrue(host.api.download(url("/dir/a.mp3")));
		host.send("DOWNLOAD FROM_URI=" + url("/a.mp3") + " AUTOPLAY=true");
		host.settle(true);
		assertArrayEquals(AUDIO,Files.readAllBytes(new File(host.api.getPath(url("/a.mp3"))).toPath()));
		assertArrayEquals(AUDIO,Files.readAllBytes(new File(host.api.getPath(url("/dir/a.mp3"))).toPath()));
		assertEquals("a-1.mp3",host.api.getItem(url("/a.mp3")).getFileName());
		// Both are queued before either runs, and the downloader takes them one after the other,
		// hence QUEUED twice followed by two DOWNLOADING, DOWNLOADED pairs.
		assertEquals(Arrays.asList("QUEUED","QUEUED","DOWNLOADING","DOWNLOADED","DOWNLOADING","DOWNLOADED"),heard("STATUS_CHANGE","STATUS"));
		assertEquals(2,heard("DOWNLOADED","TO_PATH").size());
		// Only the request with AUTOPLAY fires its PendingIntent.
		assertEquals(1,heard("AUTOPLAY","SENT").size());
		assertTrue(shadowOf(host.service).isForegroundStopped());
		// A second request for a downloaded URI is answered ALREADY_IN_CACHE and must not bring
		// the foreground back.
		host.send("DOWNLOAD FROM_URI=" + url("/a.mp3"));
		host.settle(false);
		assertEquals(Arrays.asList(url("/a.mp3")),heard("ALREADY_IN_CACHE","FROM_URI"));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void refusesHtmlHttpErrorsAndUnmountedStorage() throws Exception
	{
		// The HTML page and the 404 must both end as ERROR, with no file left at the HTML item's
		// path.
		host.api.download(url("/page.html"));
		host.api.download(url("/missing.mp3"));
		host.settle(true);
		assertEquals(CacheItem.Status.ERROR,host.api.getItem(url("/page.html")).getStatus());
		assertEquals(CacheItem.Status.ERROR,host.api.getItem(url("/missing.mp3")).getStatus());
		assertFalse(new File(host.api.getPath(url("/page.html"))).exists());
		assertEquals(Arrays.asList(url("/page.html"),url("/missing.mp3")),heard("ERROR","FILE"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, download returns false right away.
		assertFalse(host.api.download(url("/a.mp3")));
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void cancelsDownload() throws Exception
	{
		host.send("DOWNLOAD FROM_URI=" + url("/held.mp3"));
		// settle(false) returns after a quiet second while /held.mp3 waits, so the progress
		// notification shows the first 1000 of 20000 bytes.
		host.settle(false);
		final Notification progress = host.application.getSystemService(NotificationManager.class)
			.getActiveNotifications()[0].getNotification();
		assertEquals(1000,progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length,progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Destroying the downloader breaks the blocked read, which must end as CANCELLED with the
		// .part file removed.
		host.send("stop FileDownloader");
		host.settle(true);
		assertEquals(CacheItem.Status.CANCELLED,host.api.getItem(url("/held.mp3")).getStatus());
		assertTrue(shadowOf(host.service).isForegroundStopped());
		assertFalse(new File(host.api.getPath(url("/held.mp3")) + ".part").exists());
	}

	@Test
	public void deletesDownloadedFile() throws Exception
	{
		// An unknown URI cannot be deleted.
		assertFalse(host.api.deleteItem(url("/a.mp3")));
		host.api.download(url("/a.mp3"));
		host.settle(true);
		final String path = host.api.getPath(url("/a.mp3"));
		host.send("DELETE FROM_URI=" + url("/a.mp3"));
		host.settle(false);
		assertFalse(new File(path).exists());
		assertFalse(host.api.isDownloaded(url("/a.mp3")));
		// Deleting clears downloaded and sets the status back to READY; DELETED carries the
		// removed path.
		assertEquals(CacheItem.Status.READY,host.api.getItem(url("/a.mp3")).getStatus());
		assertEquals(Arrays.asList(path),heard("DELETED","TO_PATH"));
	}

	@Test
	public void savesCacheFile() throws Exception
	{
		host.api.setStatus("a",CacheItem.Status.QUEUED);
		host.send("SAVE_CACHE FILENAME=save6");
		host.settle(false);
		// Nothing changed since the first save, so ONLY_IF_CHANGED must produce no second SAVED.
		host.send("SAVE_CACHE FILENAME=save6 ONLY_IF_CHANGED=true");
		host.settle(false);
		assertEquals(Arrays.asList("save6"),heard("SAVED","FILENAME"));
		final AudioCacheMap saved = new AudioCacheMap(null);
		try(InputStream in = new FileInputStream(host.application.getFileStreamPath("save6")))
		{
			saved.read(in);
		}
		assertEquals(CacheItem.Status.QUEUED,saved.getItem("a").getStatus());
		// The current file is saved when the service is destroyed after a change.
		host.send("LOAD_CACHE FILENAME=save6");
		host.settle(false);
		host.api.setStatus("a",CacheItem.Status.ERROR);
		// No SAVE_CACHE is sent after the change, so only the destroy can have written ERROR.
		host.stop("AudioCacheService");
		host.settle(true);
		try(InputStream in = new FileInputStream(host.application.getFileStreamPath("save6")))
		{
			// saved already holds a, and read overwrites it with the newer status.
			saved.read(in);
		}
		assertEquals(CacheItem.Status.ERROR,saved.getItem("a").getStatus());
	}

	@Test
	public void loadsAndSwitchesCacheFiles() throws Exception
	{
		writeCache("main7","a",3);
		host.send("LOAD_CACHE FILENAME=main7");
		host.settle(false);
		assertEquals(3,host.api.getItem("a").getValue());
		// other7 has no file, so switching to it leaves an empty map in which a is absent.
		host.send("LOAD_CACHE FILENAME=other7");
		host.settle(false);
		assertFalse(host.api.containsItem("a"));
		host.send("LOAD_CACHE FILENAME=main7");
		host.settle(false);
		assertEquals(3,host.api.getItem("a").getValue());
		// Rewrites main7 with only b, then reloads the current file: b arrives, and a, already in
		// memory, stays.
		writeCache("main7","b",4);
		host.send("LOAD_CACHE");
		host.settle(false);
		assertEquals(4,host.api.getItem("b").getValue());
		assertEquals(3,host.api.getItem("a").getValue());
		// Two LOADED answers for main7 are expected across the four loads.
		assertEquals(Arrays.asList("main7","main7"),heard("LOADED","FILENAME"));
		// A lone brace makes read throw, so the loader answers ERROR; the test expects two service
		// ERROR broadcasts with an empty FILE extra.
		Files.write(host.application.getFileStreamPath("bad7").toPath(),"{".getBytes());
		host.send("LOAD_CACHE FILENAME=bad7");
		host.settle(false);
		assertEquals(Arrays.asList("",""),heard("ERROR","FILE"));
	}

	@Test
	public void reloadWaitsForTheSaveInFlight() throws Exception
	{
		host.send("LOAD_CACHE FILENAME=queue7");
		host.settle(false);
		host.api.setItemValue("a",2);
		// SAVE_CACHE and LOAD_CACHE go out with no settle between them; the reload must still see
		// value 2, so it has to run after the save.
		host.send("SAVE_CACHE");
		host.send("LOAD_CACHE");
		host.settle(false);
		assertEquals(Arrays.asList("queue7"),heard("SAVED","FILENAME"));
		assertEquals(Arrays.asList("queue7"),heard("LOADED","FILENAME"));
		assertEquals(2,host.api.getItem("a").getValue());
	}

	@Test
	public void mergesAndDeletesAnotherFile() throws Exception
	{
		writeCache("old8","b",5);
		host.send("LOAD_CACHE FILENAME=main8");
		host.settle(false);
		host.api.setItemValue("a",1);
		// Clears earlier broadcasts, so heard counts only what follows.
		host.broadcasts.clear();
		// Starts the loader directly with MERGE_AND_DELETE, as another part of the app would.
		host.send("AudioCacheLoader FILENAME=old8 MERGE_AND_DELETE=true");
		host.settle(false);
		assertEquals(5,host.api.getItem("b").getValue());
		assertEquals(1,host.api.getItem("a").getValue());
		assertFalse(host.application.getFileStreamPath("old8").exists());
		// After the merge, old8 is gone from disk and marked not found.
		assertTrue(AudioCacheService.isMarkedNotFound(host.application,"old8"));
		// A second merge of old8 stops at the not-found mark: no second LOADED and no ERROR.
		host.send("AudioCacheLoader FILENAME=old8 MERGE_AND_DELETE=true");
		host.settle(false);
		assertEquals(Arrays.asList("old8"),heard("LOADED","FILENAME"));
		assertTrue(heard("ERROR","FILE").isEmpty());
	}

	@Test
	public void recordsDownloadEndedUnderAnotherFile() throws Exception
	{
		host.send("LOAD_CACHE FILENAME=main9");
		// Sent together, so the download starts while main9 is current.
		host.send("DOWNLOAD FROM_URI=" + url("/held.mp3"));
		host.settle(false);
		// Switching files while /held.mp3 still waits, then releasing it, makes the download end
		// while other9 is current.
		host.send("LOAD_CACHE FILENAME=other9");
		host.settle(false);
		release.countDown();
		host.settle(true);
		assertEquals(Arrays.asList(url("/held.mp3")),heard("DOWNLOADED","FROM_URI"));
		assertTrue(shadowOf(host.service).isForegroundStopped());
		final AudioCacheMap saved = new AudioCacheMap(null);
		try(InputStream in = new FileInputStream(host.application.getFileStreamPath("main9")))
		{
			saved.read(in);
		}
		// The finished download is recorded in main9's file, not in the current one.
		assertTrue(saved.isDownloaded(url("/held.mp3")));
		host.send("LOAD_CACHE FILENAME=main9");
		host.settle(false);
		// Reloading main9 finds the item's path with the full payload there.
		assertArrayEquals(AUDIO,Files.readAllBytes(new File(host.api.getPath(url("/held.mp3"))).toPath()));
	}
}

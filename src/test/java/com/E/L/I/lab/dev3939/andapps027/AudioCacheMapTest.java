/*
 * Runs AudioCacheMap on its own, with Robolectric supplying external storage and the main looper
 * that FileDeleteTask reports on.
 */
package com.E.L.I.lab.dev3939.andapps027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map's rules that downloads, loads and merges rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void createFileNameSkipsTakenNames() throws Exception
	{
		final AudioCacheMap map = new AudioCacheMap(null);
		new File(map.getDirectory()).mkdirs();
		new File(map.getDirectory(),"a.mp3").createNewFile();
		map.setFileName("http://h/x/a.mp3","a-1.mp3");
		// a.mp3 exists on disk and a-1.mp3 belongs to another URI, so the first free name is
		// a-2.mp3.
		assertEquals("a-2.mp3",map.createFileName("http://h/a.mp3"));
		// a-1.mp3 is this URI's own name and has no file, so it comes back unchanged.
		assertEquals("a-1.mp3",map.createFileName("http://h/x/a.mp3"));
		// With no last path segment, the name falls back to audio, with no extension.
		assertEquals("audio",map.createFileName("http://h/"));
	}

	@Test
	public void mergeKeepsDownloadsAndDeletesTheLosingFile() throws Exception
	{
		final List<String> deleted = new ArrayList<>();
		final AudioCacheMap map = new AudioCacheMap((fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
		new File(map.getDirectory()).mkdirs();
		final File old = new File(map.getDirectory(),"a.mp3");
		old.createNewFile();
		map.setFileName("a","a.mp3");
		map.setDownloaded("a",true);
		map.setFileName("b","b.mp3");
		map.setDownloaded("b",true);
		final AudioCacheMap current = new AudioCacheMap(null);
		current.setFileName("a","a-1.mp3");
		current.setDownloaded("a",true);
		current.setValue("b",2);
		current.setValue("c",3);
		map.merge(current);
		// Waits up to 5 s for the delete to run in the background, idling the main looper so
		// onPostExecute can call back.
		for(int i = 0; i < 500 && deleted.isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// a was downloaded in both maps under different names: the incoming name wins and a.mp3 is
		// removed.
		assertEquals("a-1.mp3",map.getItem("a").getFileName());
		// b stays downloaded with value 0, because the incoming b, with value 2, was not
		// downloaded; c is new and simply taken in.
		assertTrue(map.isDownloaded("b"));
		assertEquals(0,map.getItem("b").getValue());
		assertEquals(3,map.getItem("c").getValue());
		assertFalse(old.exists());
		assertEquals(Arrays.asList("a true"),deleted);
	}
}

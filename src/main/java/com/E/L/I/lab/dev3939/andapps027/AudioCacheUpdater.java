/*
 * Applies one finished download to a named cache map and writes it back, all on the worker thread.
 * It prefers the live registered map, so the in-memory copy and the file stay equal. Otherwise it
 * falls back to a fresh map filled from the file, or left empty when no file exists.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that ended under another cache file than the current one: KEY becomes
 * downloaded to PATH's file in AUDIO_CACHE_FILENAME's map, which is written as AudioCacheSaver
 * writes it. Answers SAVED, ERROR or CANCELLED with the extras that it came with.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Shares the saver's notification, under its own id.
		startForeground(R.id.audio_updater_notification,AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.KEY");
		final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.PATH");
		String action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.ERROR";
		try
		{
			// The map in memory, else the one saved in the file, else a new one.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if(map == null)
			{
				map = new AudioCacheMap(null);
				final File file = getFileStreamPath(fileName);
				if(file.exists())
				{
					try(InputStream in = new FileInputStream(file))
					{
						map.read(in);
					}
				}
			}
			// Checked after the map is found but before any change, so a destroyed updater neither
			// edits nor writes.
			if(cancelled)
			{
				action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.CANCELLED";
			}
			else
			{
				// Only the last path segment is kept, since getFilePath rebuilds the path from
				// getDirectory; for .../AudioCache/a-1.mp3 the item stores a-1.mp3.
				map.setFileName(key,new File(path).getName());
				map.setDownloaded(key,true);
				// On a registered map, this also reaches its status listener when the status
				// changes.
				map.setStatus(key,CacheItem.Status.DOWNLOADED);
				// Written even when the map came from the file, so the file gains the item either
				// way.
				AudioCacheSaver.write(this,fileName,map);
				action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.SAVED";
			}
		}
		catch(IOException ex) {}
		final Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied into the answer, so receivers get KEY, PATH and
		// AUDIO_CACHE_FILENAME back.
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}

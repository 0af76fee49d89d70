/*
 * Runs one load request per intent on the IntentService worker thread. It checks the file, parses
 * it into a fresh map and, unless the service was destroyed meanwhile, hands that map over before
 * broadcasting the outcome locally. The answer echoes both request extras, so a receiver can tell
 * which request, and which mode, it answers.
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
 * Reads the private file FILENAME into a new AudioCacheMap on its worker thread, registers it
 * under that name (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set by onDestroy on the main thread and read by the worker thread after parsing, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		final String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
		final boolean merge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.MERGE_AND_DELETE",false);
		final File file = getFileStreamPath(fileName);
		// Stays ERROR when opening, reading or parsing throws, because map.read turns JSON faults
		// into IOException too.
		String action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.ERROR";
		// A merge request for a file already marked not found is answered FILE_NOT_FOUND without
		// reading the file, even if it exists.
		if((merge && AudioCacheService.isMarkedNotFound(this,fileName)) || !file.exists())
		{
			action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else
		{
			// The map gets no delete callback here.
			final AudioCacheMap map = new AudioCacheMap(null);
			try(InputStream in = new FileInputStream(file))
			{
				map.read(in);
				// Checked after the parse, so a destroy during a long read drops the result
				// instead of registering it.
				if(cancelled)
				{
					action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.CANCELLED";
				}
				else
				{
					AudioCacheService.putCacheMap(fileName,map);
					action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.LOADED";
				}
			}
			catch(IOException ex) {}
		}
		final Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
		answer.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.MERGE_AND_DELETE",merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}

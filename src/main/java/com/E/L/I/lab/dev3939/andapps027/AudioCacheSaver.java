/*
 * Persists one registered map per intent and runs in the foreground from onCreate onward.
 * buildNotification and write are shared with AudioCacheUpdater, so both services write the same
 * format to the same private file names. Each intent gets exactly one answer broadcast, whatever
 * happens to the write.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, on its worker thread, and answers SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they run in the foreground.
	 */
	static Notification buildNotification(Context context)
	{
		// The test checks that a channel with this id, audio_cache, exists once the service has
		// started.
		return new NotificationCompat.Builder(context,"audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOnlyAlertOnce(true)
			.build();
	}

	/**
	 * Writes map to the private file fileName, where AudioCacheLoader reads it.
	 */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content, and the stream is closed even when map.write
		// throws.
		try(OutputStream out = context.openFileOutput(fileName,Context.MODE_PRIVATE))
		{
			map.write(out);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Foreground starts before the first intent is handled.
		startForeground(R.id.audio_saver_notification,buildNotification(this));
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
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.ERROR";
		// Checked before writing only; once the write has begun, it runs to the end.
		if(cancelled)
		{
			action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.CANCELLED";
		}
		else if(map != null)
		{
			try
			{
				write(this,fileName,map);
				action = "com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.SAVED";
			}
			catch(IOException ex) {}
		}
		final Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}

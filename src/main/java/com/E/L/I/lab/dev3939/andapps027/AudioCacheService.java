/*
 * Keeps the download state of audio items in a named cache map, publishes every change as an
 * in-process broadcast, and runs the download notification and foreground state. Work goes to
 * other services by intent: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records downloads that belong to a cache file
 * that is not current. Four inner receivers take their result broadcasts and update shared state:
 * the current map and file name, the pending-download set, the active-download count and the
 * change and save timestamps. Maps live in a static registry keyed by cache file name, so they
 * outlive any one service instance and are handed to the saver by name.
 */
package com.E.L.I.lab.dev3939.andapps027;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheApi
{
	/**
	 * Set on every status change, merge or load, and on each successful save. A save counts as
	 * needed only while the change time is later than the save time, so a failed or cancelled save
	 * leaves the data marked as changed.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Name of the cache file whose save or load is in flight, or empty. Result broadcasts are
	 * acted on only when their FILENAME matches, so replies for other or older requests are
	 * ignored.
	 */
	private String savingFileName, loaderFileName;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Downloads counted by this instance and not yet finished. Each end path clamps it at zero,
	 * and when it reaches zero the service saves if needed and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * URIs this instance started downloading. Created lazily and set back to null once emptied, so
	 * isPendingDownload has to handle null.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Static registry shared by all instances, created on the first put. A map stays here after
	 * onDestroy, which is why its callbacks are detached there and attached again on reuse.
	 */
	private static Map<String, AudioCacheMap> cacheMapsByName;

	/**
	 * Name of the cache file backing cacheMap. Empty means no file is selected, and then saves and
	 * loads that fall back to it do nothing.
	 */
	String currentFileName;

	/**
	 * A load asked for while the same file was being saved. It starts when the saver reports
	 * saved, cancelled or error for that file.
	 */
	private String queuedFileName;
	/**
	 * External listener set through setStatusListener. It is called after the STATUS_CHANGE
	 * broadcast and may be null.
	 */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Turns map delete results into a DELETED broadcast, or an ERROR broadcast with a formatted
	 * message naming the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success)
		{
			if(success)
			{
				broadcastDeleted(fromUri,toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Attached to the current map as its status listener. It records the change time so the map is
	 * later seen as unsaved, then broadcasts the file and the status enum name.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.STATUS",status.name());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILE",file);
			localBroadcastManager.sendBroadcast(intent);
			if(statusListener != null) statusListener.onStatusChanged(file,status);
		}
	};

	/**
	 * Map the service API works on. It is null after onDestroy, so the public accessors check for
	 * null first.
	 */
	AudioCacheMap cacheMap;

	/**
	 * Field initialisers have already run here, so deleteCallback exists when it is passed to the
	 * first map.
	 */
	public AudioCacheService()
	{
		currentFileName = queuedFileName = "";
		cacheMap = new AudioCacheMap(deleteCallback);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The low-importance channel with no lights,
		// vibration or badge keeps progress updates quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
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

		// Replaces a map that is missing or is the shared EMPTY instance, so status changes are
		// never sent to the shared sentinel.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		// The listener is attached here and not in the constructor, because statusCallback uses
		// localBroadcastManager, which is only set in onCreate.
		cacheMap.statusListener = statusCallback;

		IntentFilter filter;

		// Each receiver is registered only while its field is null, so the service never registers
		// the same receiver twice. onDestroy nulls the fields so a new onCreate registers again.
		if(downloaderReceiver == null)
		{
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver,filter);
		}

		if(saverReceiver == null)
		{
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver,filter);
			// No save can be in flight for a freshly registered receiver, so the name is reset to
			// match.
			savingFileName = "";
		}

		if(loaderReceiver == null)
		{
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver,filter);
			loaderFileName = "";
		}

		if(updaterReceiver == null)
		{
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver,filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save, so no late download or loader broadcast can
		// change the map while it is being handed over.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFileName is cleared before saveCurrentIfChanged, so startSave's guard against
			// a running save of the same name does not block this final save.
			savingFileName = "";
		}

		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}

		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cacheMap is still set. startSave puts the map into the static registry,
		// where it stays reachable after this instance is gone.
		saveCurrentIfChanged();

		if(cacheMap != null)
		{
			// The map may stay in the static registry, so its callbacks into this dead instance
			// are cut. selectCache and the loader receiver attach them again when the map is
			// reused.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind on a later bind instead of onBind again.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every action is compared against fixed strings. An unknown action does nothing and still
		// returns START_NOT_STICKY.
		final String action = intent.getAction();
		if(action.equals("com.E.L.I.lab.dev3939.andapps027.AudioCache.action.START"))
		{
			// Nothing to do for this action.
		}
		else if(action.equals("com.E.L.I.lab.dev3939.andapps027.AudioCache.action.SAVE_CACHE"))
		{
			// An empty or missing FILENAME extra falls back to the current file name. If that is
			// empty too, startSave ignores the request.
			String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
			if((file == null || file.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				file = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
			// successful save.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.ONLY_IF_CHANGED",false);
			if(!onlyIfChanged || isChangedSinceSave())
			{
				saveCache(file);
			}
		}
		else if(action.equals("com.E.L.I.lab.dev3939.andapps027.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
			if((file == null || file.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				file = currentFileName;
			}
			// A different name switches maps through selectCache. The current name is deferred
			// while a save of it is running, otherwise it is reloaded. Example: current "a" and
			// saving "a", a request with no name resolves to "a" and is queued until the saver
			// replies.
			if(file != null && file.length() > 0 && !file.equals(currentFileName)) selectCache(file,false);
			else if(file != null && file.equals(savingFileName)) queuedFileName = file;
			else loadFile(file);
		}
		else if(action.equals("com.E.L.I.lab.dev3939.andapps027.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do for this action.
		}
		else if(action.equals("com.E.L.I.lab.dev3939.andapps027.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.OVERWRITE",false);
			boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY",false);
			// The PendingIntent is carried through the downloader and sent on completion when
			// AUTOPLAY is true.
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY_INTENT");
			startDownload(url,overwrite,autoPlay,autoPlayIntent);
		}
		else if(action.equals("com.E.L.I.lab.dev3939.andapps027.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY: if the process dies, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	private void addPendingDownload(String fromUri)
	{
		if(pendingDownloads == null)
		{
			// ArraySet keeps the small set of URIs compact, and adding a URI twice keeps one
			// entry.
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * One builder serves both the startForeground notification and the progress updates. Both use
	 * the same notification id, so progress replaces the foreground notification and does not add
	 * a second one.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder =
			new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCurrentIfChanged()
	{
		// Also used when the download count reaches zero and from onDestroy, so saves happen in
		// batches and not on every status change.
		if(isChangedSinceSave())
		{
			startSave(currentFileName,cacheMap);
		}
	}

	private boolean isChangedSinceSave()
	{
		// Example: a change at 1000 ms and a save at 900 ms gives true. A successful save at 1100
		// ms gives false until the next change.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Applies AudioCacheLoader results. Plain loads are honoured only for the file still current.
	 * Merge-and-delete loads fold another cache file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				if(file != null && file.length() > 0)
				{
					// A merge-and-delete load brings a different cache file's map into the current
					// one, keeps the current name, then deletes the source file and marks it not
					// found.
					if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.MERGE_AND_DELETE",false))
					{
						boolean merged = false;
						if(!file.equals(currentFileName))
						{
							// The loaded map is taken from the static registry under the source
							// file name. If none is there, nothing is merged and no LOADED
							// broadcast is sent.
							AudioCacheMap map = getCacheMap(file);
							if(map != null)
							{
								map.deleteCallback = deleteCallback;
								map.statusListener = statusCallback;
								// Calls map.merge with the current map, so entries from both files
								// end up in the map that becomes current.
								if(map != cacheMap && cacheMap != null)
								{
									map.merge(cacheMap);
								}
								cacheMap = map;
								// The merged map is registered under the current name, so later
								// saves write it to the current file and not the source.
								putCacheMap(currentFileName,cacheMap);
								final File fileObj = getFileStreamPath(file);
								final String path = fileObj.getAbsolutePath();
								if(fileObj.exists())
								{
									// Deletion runs in the background and its result is ignored.
									// The source is marked not found either way.
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener(){
										@Override
										public void onDeleteResult(boolean success) {}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this,file);
								if(cacheMapsByName != null)
								{
									cacheMapsByName.remove(file);
								}
								merged = true;
							}
						}
						if(merged)
						{
							// The merged content counts as unsaved, so the next save trigger
							// writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else
					{
						// A load for a file that is no longer current is dropped, which covers the
						// user switching files while a load was running.
						if(file.equals(currentFileName))
						{
							// merge=true calls merge on the registry map with the current map when
							// they differ, so items set while the load was running are kept.
							selectCache(file,true);
							if(file.equals(queuedFileName)) queuedFileName = "";
							// The change time is bumped after a load too, so the next save trigger
							// writes the file back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
							loaderFileName = "";
						}
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				if(file != null && file.equals(loaderFileName))
				{
					broadcastCancelled(file);
					loaderFileName = "";
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				// Merge loads have no waiting caller. A missing source file is only recorded as
				// not found, with no error broadcast.
				if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.MERGE_AND_DELETE",false))
				{
					markNotFound(AudioCacheService.this,file);
				}
				else if(file != null && file.equals(loaderFileName))
				{
					broadcastGenericError();
					loaderFileName = "";
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				// Errors from merge loads are dropped silently. Only an error for the plain load
				// being tracked is reported.
				if(!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.MERGE_AND_DELETE",false)
					&& file != null && file.equals(loaderFileName))
				{
					broadcastGenericError();
					loaderFileName = "";
				}
			}
		}
	}

	/**
	 * Every result for the tracked save clears savingFileName and starts any load that was queued
	 * behind it. Only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				if(file != null && file.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(file);
					savingFileName = "";
					// The queued load starts only after the save has ended, so the load sees the
					// file as the saver left it.
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				if(file != null && file.equals(savingFileName))
				{
					broadcastCancelled(file);
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME");
				if(file != null && file.equals(savingFileName))
				{
					broadcastGenericError();
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * The cache file name a download was started under is compared with the current one. Downloads
	 * for the current file, or for URIs the current map holds, update the map. Other finished
	 * downloads go to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = (file != null) && file.equals(currentFileName);
			if("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					// Downloads of other cache files can still update this map when it holds the
					// same URI.
					if(forCurrentFile || cacheMap.contains(url))
					{
						final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH");
						cacheMap.setStatus(url,CacheItem.Status.DOWNLOADING);
						// Adding a URI again is harmless because the set keeps one entry.
						// activeDownloads is not changed here, since startDownload already counted
						// it.
						addPendingDownload(url);
						broadcastDownloading(url,path);
					}
				}
			}
			if("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(forCurrentFile || cacheMap.contains(url))
					{
						final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH");
						// Downloaded is set before the status, so a listener that reacts to
						// DOWNLOADED sees the item already flagged.
						cacheMap.setDownloaded(url,true);
						cacheMap.setStatus(url,CacheItem.Status.DOWNLOADED);
						final boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY",false);
						if(autoPlay)
						{
							final PendingIntent autoPlayIntent =
								intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY_INTENT");
							if(autoPlayIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored and the download is
									// still recorded.
									autoPlayIntent.send();
								}
								catch(PendingIntent.CanceledException ex) {}
							}
						}
						boolean countDownload = false;
						// Only downloads this instance counted are subtracted. A stranger URI that
						// merely exists in the map does not lower the count.
						if(forCurrentFile || isPendingDownload(url)) countDownload = true;
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							// The URI leaves the pending set before the updater hand-off below.
							// When the updater replies, isPendingDownload is false and the
							// download is not subtracted twice.
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(url,path);
						if(countDownload)
						{
							activeDownloads--;
							// Example: two downloads raise the count to 2. The first completion
							// leaves 1 and stays in the foreground, the second reaches 0, saves if
							// changed and removes the notification.
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the map step above matched, so the owning cache file
					// also records the download.
					if(!forCurrentFile)
					{
						final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH");
						// The download belongs to another cache file, so let the updater record it there.
						if(file != null && file.length() > 0 && url != null && url.length() > 0
							&& path != null && path.length() > 0)
						{
							Intent updateIntent = new Intent("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
							// All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT
							// included, and the updater is given the KEY and PATH names it
							// expects.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUDIO_CACHE_FILENAME",file);
							updateIntent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.KEY",url);
							updateIntent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.PATH",path);
							ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
						}
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(forCurrentFile || cacheMap.contains(url))
					{
						long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps027.extra.PROGRESS_BYTES",0L);
						long max = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps027.extra.TOTAL_BYTES",0L);
						String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH");
						if(text != null)
						{
							// Keeps only the file name for the notification text, cutting at the
							// last '/' or else the last '\'. Example: "/a/b/track.mp3" becomes
							// "track.mp3".
							int x = text.lastIndexOf('/');
							if(x < 0)
							{
								x = text.lastIndexOf('\\');
							}
							if(x >= 0)
							{
								text = text.substring(x + 1);
							}
						}
						else
						{
							text = "";
						}
						// Byte counts are cast to int for setProgress.
						final Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int)max,(int)progress,false)
							.build();
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(forCurrentFile || cacheMap.contains(url))
					{
						cacheMap.setStatus(url,CacheItem.Status.CANCELLED);
						if(forCurrentFile || isPendingDownload(url))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(url);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							// A cancelled download ends its slot the same way as a completed one.
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(forCurrentFile || cacheMap.contains(url))
					{
						cacheMap.setStatus(url,CacheItem.Status.ERROR);
						// A downloader message is passed on with the URI as FILE. Otherwise the
						// generic error with an empty FILE is sent.
						String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.ERROR_MESSAGE");
						if(message != null && message.length() > 0)
						{
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.ERROR_MESSAGE",message);
							errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILE",url);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastGenericError();
						}
						if(forCurrentFile || isPendingDownload(url))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(url);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads handed off above. Only keys still pending
	 * lower the count. A successful save also broadcasts DOWNLOADED and may fire autoplay.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.KEY");
				if(key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY",false);
					if(autoPlay)
					{
						final PendingIntent autoPlayIntent =
							intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY_INTENT");
						if(autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch(PendingIntent.CanceledException ex) {}
						}
					}
					// A key is still pending here only if the map step in the downloader receiver
					// did not already count it.
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key,path);
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key,path);
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps027.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the map is first published in the static registry
	 * under that name. A second request for the name already being saved is dropped, not queued.
	 */
	private void startSave(String fileName, AudioCacheMap map)
	{
		if(fileName != null && fileName.length() > 0
			&& map != null
			&& !fileName.equals(savingFileName))
		{
			Intent saver = new Intent(this,AudioCacheSaver.class);
			putCacheMap(fileName,map);
			saver.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this,saver);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was registered, or when the name has
	 * no map.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheMapsByName != null)
			{
				return cacheMapsByName.get(fileName);
			}
		}
		return null;
	}

	/**
	 * A null map removes the entry. ConcurrentHashMap rejects null keys and values, so both cases
	 * are guarded here.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheMapsByName == null)
			{
				cacheMapsByName = new ConcurrentHashMap<>();
			}
			if(map != null)
			{
				cacheMapsByName.put(fileName,map);
			}
			else
			{
				cacheMapsByName.remove(fileName);
			}
		}
	}

	/**
	 * fileName must not be null, since length() is called on it. The flag is stored per name as
	 * "notfound_" plus the name in the private "AudioCacheService" preferences.
	 */
	static boolean isMarkedNotFound(Context context, String fileName)
	{
		boolean notFound = false;
		if(fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if(prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + fileName,false);
			}
		}
		return notFound;
	}

	/**
	 * apply() writes the flag in the background. Nothing in this class clears it once set.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileName,true);
					editor.apply();
				}
			}
		}
	}

	void saveCache(final String cacheName)
	{
		startSave(cacheName,cacheMap);
	}

	/**
	 * On a registry miss a fresh empty map is made current and registered before the loader
	 * starts, and the LOADED handler later merges into it. On a hit the cached map is reused and
	 * its callbacks, which onDestroy may have cut, are attached again.
	 */
	final void selectCache(String fileName, boolean merge)
	{
		AudioCacheMap map = getCacheMap(fileName);
		if(map == null)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;
			putCacheMap(fileName,cacheMap);
			loadFile(fileName);
		}
		else
		{
			map.deleteCallback = deleteCallback;
			map.statusListener = statusCallback;
			if(merge && cacheMap != null && map != cacheMap)
			{
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// currentFileName is set last, and the loader reply is delivered later, so the LOADED
		// check against the current name sees the new name.
		currentFileName = fileName;
	}

	/**
	 * The map setters and getters act on whichever map is current at the call. With no map, writes
	 * are dropped and reads return defaults.
	 */
	public final void setItemValue(String fromUri, int value)
	{
		if(cacheMap != null)
		{
			cacheMap.setValue(fromUri,value);
		}
	}

	public final void setStatusListener(AudioCacheApi.StatusListener listener)
	{
		statusListener = listener;
	}

	public final void setStatus(String fromUri, CacheItem.Status status)
	{
		if(cacheMap != null)
		{
			cacheMap.setStatus(fromUri,status);
		}
	}

	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if(cacheMap != null)
		{
			cacheMap.setDownloaded(fromUri,downloaded);
		}
	}

	/**
	 * Returns true at once for a URI already pending, without counting it. A download is counted and
	 * the foreground entered only when the downloader is started. Returns false when there is no
	 * map, the URI is empty, or storage is unavailable.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// The pending check comes first, so a second request for the same URI starts nothing and
		// does not raise the count.
		if(isPendingDownload(fromUri))
		{
			return true;
		}
		if(cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// With overwrite false, an item flagged downloaded whose file still exists is reported
			// as ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it
			// again.
			if(!overwrite && cacheMap.isDownloaded(fromUri))
			{
				final String path = cacheMap.getFilePath(fromUri);
				if(new File(path).exists())
				{
					cacheMap.setStatus(fromUri,CacheItem.Status.READY);
					final Intent intent = new Intent();
					intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI",fromUri);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH",path);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if(StorageState.isAvailable())
			{
				final Notification notification = getNotificationBuilder().setContentText("").build();
				// The count rises before startForeground, so the end handlers can match every
				// foreground entry with a decrement.
				activeDownloads++;
				startForeground(R.id.audio_download_notification,notification);
				cacheMap.setStatus(fromUri,CacheItem.Status.QUEUED);
				// The cache directory is created before the downloader runs. mkdirs is also called
				// when the directory already exists.
				new File(cacheMap.getDirectory()).mkdirs();
				final String fileName = cacheMap.createFileName(fromUri);
				// The new file name is stored before getFilePath is read for TO_PATH below.
				cacheMap.setFileName(fromUri,fileName);
				final Intent downloader = new Intent(this,FileDownloader.class);
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI",fromUri);
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH",cacheMap.getFilePath(fromUri));
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.ACCEPT_HEADER","audio/*");
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY",autoPlay);
				// The current cache file name travels with the download and comes back on the
				// downloader broadcasts, where it decides forCurrentFile.
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUDIO_CACHE_FILENAME",currentFileName);
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TIMESTAMP",System.currentTimeMillis());
				if(autoPlayIntent != null)
				{
					downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.AUTOPLAY_INTENT",autoPlayIntent);
				}
				downloader.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.OVERWRITE",false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				downloader.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps027.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
				startService(downloader);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Shortcut for startDownload with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri,false,false,null);
	}

	public final boolean deleteItem(final String fromUri)
	{
		// Works only on downloaded items while storage is available, otherwise it returns false.
		// It returns true even when the stored path is empty and nothing is done.
		if(cacheMap != null && fromUri != null && fromUri.length() > 0
			&& StorageState.isAvailable() && cacheMap.isDownloaded(fromUri))
		{
			final String path = cacheMap.getFilePath(fromUri);
			if(path != null && path.length() > 0)
			{
				if(new File(path).exists())
				{
					// The map is captured so the background result updates the map that was
					// current at the call, even if another cache is selected meanwhile.
					final AudioCacheMap map = cacheMap;
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener(){
						@Override
						public final void onDeleteResult(boolean success)
						{
							if(success)
							{
								map.setDownloaded(fromUri,false);
								map.setStatus(fromUri,CacheItem.Status.READY);
								broadcastDeleted(fromUri,path);
								return;
							}
							broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				// A file already gone from disk is simply marked not downloaded and READY, with no
				// DELETED broadcast.
				cacheMap.setDownloaded(fromUri,false);
				cacheMap.setStatus(fromUri,CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getItem(fromUri);
		}
		// With no current map an empty CacheItem is returned, not null.
		return CacheItem.empty();
	}

	public final boolean containsItem(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	public final boolean isDownloaded(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.isDownloaded(fromUri);
		}
		return false;
	}

	public final String getPath(String fromUri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * All broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process get them.
	 */
	void broadcastSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI",fromUri);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI",fromUri);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI",fromUri);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String file, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILE",file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorMessage, no ERROR_MESSAGE extra is set and FILE is empty.
	 */
	void broadcastGenericError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILE","");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null URI and whenever the set has been nulled after emptying.
	 */
	boolean isPendingDownload(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	void loadFile(String fileName)
	{
		// A repeat request for the load already running is ignored. loaderFileName is recorded so
		// the loader receiver honours only replies for this file.
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName))
		{
			final Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
			loaderFileName = fileName;
			startService(intent);
			// A queued load for this same file is cleared, so the saver receiver does not start it
			// a second time.
			if(fileName.equals(queuedFileName)) queuedFileName = "";
		}
	}

	void broadcastLoaded(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps027.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.FILENAME",fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
}

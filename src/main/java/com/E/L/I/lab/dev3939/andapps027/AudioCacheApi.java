/*
 * Declares the calls a bound client makes on the cache, all keyed by the audio's URI string, plus
 * a listener for status changes. The test host reaches them through ServiceBinder.getService and
 * gets the service object itself back.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.app.PendingIntent;

/**
 * What a bound client can do with AudioCacheService, which ServiceBinder hands out.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String file, CacheItem.Status status);
	}

	void setItemValue(String fromUri, int value);

	void setStatus(String fromUri, CacheItem.Status status);

	void setDownloaded(String fromUri, boolean downloaded);

	void setStatusListener(StatusListener listener);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean download(String fromUri);

	boolean deleteItem(String fromUri);

	CacheItem getItem(String fromUri);

	boolean containsItem(String fromUri);

	boolean isDownloaded(String fromUri);

	String getPath(String fromUri);
}

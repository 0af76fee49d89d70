/*
 * A plain holder of one item's fields, with READY and an empty file name as defaults.
 */
package com.E.L.I.lab.dev3939.andapps027;

/**
 * One cached audio item. AudioCacheMap changes it; a client gets a copy.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	int value;
	Status status = Status.READY;
	boolean downloaded;
	/**
	 * Never null from construction or from read, so getFilePath can test its length.
	 */
	String fileName = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		final CacheItem item = new CacheItem();
		item.value = value;
		item.status = status;
		item.downloaded = downloaded;
		item.fileName = fileName;
		return item;
	}

	public int getValue()
	{
		return value;
	}

	public Status getStatus()
	{
		return status;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public String getFileName()
	{
		return fileName;
	}
}

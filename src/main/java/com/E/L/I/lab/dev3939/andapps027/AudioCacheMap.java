/*
 * Holds per-URI cache items behind the instance lock and keeps their on-disk names apart. Clients
 * read copies through getItem, and writers go through obtain, which creates an item on first
 * touch, so any setter adds the URI. createFileName and getFilePath tie names to one directory on
 * external storage. write and read round-trip the items as JSON, and merge folds another map in,
 * deletes files that lose out and reports each deletion through deleteCallback.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the audio's URI (fromUri). Every method locks the map,
 * since the helper services' worker threads read and write maps too. Listeners are called outside
 * the lock.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Both hooks are volatile and read once into a local before use, so another thread can swap
	 * them while a status change or a delete result is being delivered.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;
	/**
	 * Insertion-ordered, so iteration follows the order in which URIs were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * A copy of the item, or CacheItem.empty() for an unknown URI.
	 */
	public synchronized CacheItem getItem(String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	public synchronized boolean isDownloaded(String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	/**
	 * The caller must hold the lock; every caller is synchronized or inside synchronized(this).
	 */
	private CacheItem obtain(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(fromUri,item);
		}
		return item;
	}

	public synchronized void setValue(String fromUri, int value)
	{
		obtain(fromUri).value = value;
	}

	public synchronized void setDownloaded(String fromUri, boolean downloaded)
	{
		obtain(fromUri).downloaded = downloaded;
	}

	public synchronized void setFileName(String fromUri, String fileName)
	{
		obtain(fromUri).fileName = fileName;
	}

	/**
	 * Tells statusListener only when the status changes.
	 */
	public void setStatus(String fromUri, CacheItem.Status status)
	{
		synchronized(this)
		{
			final CacheItem item = obtain(fromUri);
			// Returning here also skips the listener, so repeating a status produces no callback.
			if(item.status == status) return;
			item.status = status;
		}
		// The listener runs after the lock is released, so a slow listener does not hold up other
		// threads that use the map.
		final AudioCacheApi.StatusListener listener = statusListener;
		if(listener != null) listener.onStatusChanged(fromUri,status);
	}

	public String getDirectory()
	{
		// Computed on each call, so it follows Environment's current external storage root;
		// nothing here creates the directory.
		return new File(Environment.getExternalStorageDirectory(),"AudioCache").getAbsolutePath();
	}

	/**
	 * The item's file in getDirectory(), or "" when it has no file name.
	 */
	public synchronized String getFilePath(String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		// An item created only by setValue or setStatus keeps the empty default name and so has no
		// path.
		if(item == null || item.fileName.length() == 0) return "";
		return new File(getDirectory(),item.fileName).getAbsolutePath();
	}

	/**
	 * The URI's last path segment, with -1, -2 and so on before its extension while a file in
	 * getDirectory() or another item already has that name.
	 */
	public synchronized String createFileName(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		if(name == null || name.length() == 0) name = "audio";
		// dot > 0 keeps a name that starts with its only dot whole as the base, so .ogg becomes
		// .ogg-1, not -1.ogg.
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0,dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		for(int i = 1; isTaken(fromUri,candidate); i++)
		{
			candidate = base + "-" + i + extension;
		}
		return candidate;
	}

	private boolean isTaken(String fromUri, String fileName)
	{
		// An existing file counts as taken whoever owns it, so an item whose own file exists gets
		// a fresh suffix.
		if(new File(getDirectory(),fileName).exists()) return true;
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			// The URI's own entry is skipped, so an item that has reserved a name but has no file
			// yet gets that same name back.
			if(!entry.getKey().equals(fromUri) && fileName.equals(entry.getValue().fileName)) return true;
		}
		return false;
	}

	/**
	 * Takes in other's items, each replacing this map's, but a downloaded item is never replaced by
	 * one that is not. When both are downloaded under different files, this map's file is deleted
	 * and deleteCallback hears of it.
	 */
	public void merge(AudioCacheMap other)
	{
		final Map<String, CacheItem> theirs = new LinkedHashMap<>();
		// Other's items are copied under other's lock alone, and this lock is taken afterwards, so
		// the two locks are never held together and two maps merging each other cannot deadlock.
		synchronized(other)
		{
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				theirs.put(entry.getKey(),entry.getValue().copy());
			}
		}
		final Map<String, String> losers = new HashMap<>();
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : theirs.entrySet())
			{
				final CacheItem mine = items.get(entry.getKey());
				final CacheItem item = entry.getValue();
				// Per URI: if the item is absent or not downloaded here, theirs wins; if it is
				// downloaded here but not there, ours stays; if both are downloaded, theirs wins
				// and, when the names differ, our old file is queued for deletion.
				if(mine != null && mine.downloaded)
				{
					if(!item.downloaded) continue;
					// getFilePath runs before the put below, so it resolves our old file name, not
					// theirs.
					if(!mine.fileName.equals(item.fileName)) losers.put(entry.getKey(),getFilePath(entry.getKey()));
				}
				items.put(entry.getKey(),item);
			}
		}
		// Deletion starts only after the lock is released and runs on the AsyncTask's background
		// thread; each result comes back on the main thread.
		for(final Map.Entry<String, String> loser : losers.entrySet())
		{
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener(){
				@Override
				public void onDeleteResult(boolean success)
				{
					// Read per result, so a callback set after merge still hears of the deletions.
					final DeleteCallback callback = deleteCallback;
					if(callback != null) callback.onDeleted(loser.getKey(),loser.getValue(),success);
				}
			}).execute(loser.getValue());
		}
	}

	/**
	 * Writes the items as one JSON object keyed by URI.
	 */
	public synchronized void write(OutputStream out) throws IOException
	{
		try
		{
			final JSONObject json = new JSONObject();
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				final CacheItem item = entry.getValue();
				final JSONObject object = new JSONObject();
				object.put("value",item.value);
				// The status is stored by enum name, so renaming a Status constant makes older
				// files fail in read.
				object.put("status",item.status.name());
				object.put("downloaded",item.downloaded);
				object.put("fileName",item.fileName);
				json.put(entry.getKey(),object);
			}
			// One write of the whole document; the stream is not closed here, because the caller
			// owns it.
			out.write(json.toString().getBytes("UTF-8"));
		}
		catch(JSONException ex)
		{
			throw new IOException(ex);
		}
	}

	/**
	 * Adds the items that write wrote to the stream.
	 */
	public void read(InputStream in) throws IOException
	{
		// The whole stream is buffered before parsing, so no I/O happens under the lock.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) > 0)
		{
			bytes.write(buffer,0,count);
		}
		try
		{
			final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// Only the item updates run under the lock; items already present that are not in the
			// stream are left as they are.
			synchronized(this)
			{
				for(Iterator<String> keys = json.keys(); keys.hasNext();)
				{
					final String key = keys.next();
					final JSONObject object = json.getJSONObject(key);
					// obtain updates a URI already present field by field; if a later entry is
					// malformed, the entries already applied stay.
					final CacheItem item = obtain(key);
					item.value = object.getInt("value");
					// valueOf throws IllegalArgumentException for an unknown name, which is caught
					// below with the JSON errors.
					item.status = CacheItem.Status.valueOf(object.getString("status"));
					item.downloaded = object.getBoolean("downloaded");
					item.fileName = object.getString("fileName");
				}
			}
		}
		catch(JSONException | IllegalArgumentException ex)
		{
			throw new IOException(ex);
		}
	}
}

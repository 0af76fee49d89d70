/*
 * Fetches one URL per intent over HttpURLConnection into a .part file beside the target and
 * renames it into place on success. Each outcome goes out as a local broadcast built from the
 * request's extras plus any result extras: DOWNLOADING first, PROGRESS after each buffer, then one
 * of CANCELLED, ERROR or DOWNLOADED. onDestroy, on the main thread, shares two volatile fields
 * with the worker to abort a transfer.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent after another on its worker thread, and reports each
 * step as a local broadcast that carries the intent's extras. Stopping the service cancels the
 * download in hand.
 */
public class FileDownloader extends IntentService
{
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		// Disconnecting breaks a blocked read, so a cancel takes effect even while no data
		// arrives; the worker then sees cancelled in its catch.
		final HttpURLConnection current = connection;
		if(current != null) current.disconnect();
		super.onDestroy();
	}

	private void broadcast(Intent request, String action, Intent extras)
	{
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		// Result extras are added last and override request extras with the same key.
		if(extras != null) intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		final Intent extras = new Intent();
		extras.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.ERROR_MESSAGE",message);
		broadcast(request,"com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.ERROR",extras);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.TO_PATH"));
		// Sent before any check, so even a request that fails at once first reports DOWNLOADING.
		broadcast(intent,"com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADING",null);
		// An existing target is refused unless OVERWRITE is true, and no connection is made in
		// that case.
		if(file.exists() && !intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps027.extra.OVERWRITE",false))
		{
			broadcastError(intent,file.getPath() + " exists");
			return;
		}
		// Bytes land in name.part, so a half-written download never carries the final name; for
		// /x/a.mp3 the temporary file is /x/a.mp3.part.
		final File part = new File(file.getPath() + ".part");
		HttpURLConnection request = null;
		String error = null;
		boolean stopped = false;
		try
		{
			request = (HttpURLConnection)new URL(fromUri).openConnection();
			// Published for onDestroy before getResponseCode, which is the first call that
			// connects.
			connection = request;
			final String accept = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps027.extra.ACCEPT_HEADER");
			if(accept != null) request.setRequestProperty("Accept",accept);
			final int code = request.getResponseCode();
			final String type = request.getContentType();
			final ArrayList<String> unacceptable =
				intent.getStringArrayListExtra("com.E.L.I.lab.dev3939.andapps027.extra.UNACCEPTABLE_MIME_TYPES");
			if(code >= 400)
			{
				error = "HTTP " + code + " " + request.getResponseMessage();
			}
			else if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				error = "Unacceptable content type " + type;
			}
			else
			{
				final Intent progress = new Intent();
				// getContentLengthLong gives -1 when the server sends no length.
				progress.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.TOTAL_BYTES",request.getContentLengthLong());
				long bytes = 0;
				try(InputStream in = request.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					final byte[] buffer = new byte[8192];
					int count;
					// cancelled is tested before each read, so a stop between buffers ends the
					// loop without an exception.
					while(!cancelled && (count = in.read(buffer)) > 0)
					{
						out.write(buffer,0,count);
						bytes += count;
						// The same extras Intent is reused; PROGRESS_BYTES is overwritten with the
						// running total before every broadcast.
						progress.putExtra("com.E.L.I.lab.dev3939.andapps027.extra.PROGRESS_BYTES",bytes);
						broadcast(intent,"com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.PROGRESS",progress);
					}
				}
				// A loop ended by a cancel skips the rename and is reported as CANCELLED.
				stopped = cancelled;
				if(!stopped && !part.renameTo(file)) error = "Unable to write " + file.getPath();
			}
		}
		catch(IOException | RuntimeException ex)
		{
			// An exception caused by the disconnect in onDestroy counts as cancelled, not as an
			// error.
			stopped = cancelled;
			// String.valueOf turns a null message into the text null; leaving error null here
			// would report success.
			error = String.valueOf(ex.getMessage());
		}
		finally
		{
			if(request != null) request.disconnect();
			connection = null;
			// Always deleted; after a successful rename nothing is left under this name, so only
			// failed or cancelled downloads lose a file here.
			part.delete();
		}
		if(stopped)
		{
			broadcast(intent,"com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.CANCELLED",null);
		}
		else if(error != null)
		{
			broadcastError(intent,error);
		}
		else
		{
			broadcast(intent,"com.E.L.I.lab.dev3939.andapps027.FileDownloader.broadcast.DOWNLOADED",null);
		}
	}
}

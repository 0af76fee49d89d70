/*
 * A one-shot AsyncTask: a path goes in, and the delete result comes out on the main thread to a
 * listener fixed at construction.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path that it is given off the main thread and hands the result to its listener on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; the result is false when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The listener is called without a null check, so one must be given.
		listener.onDeleteResult(success);
	}
}

/*
 * Deletes the file at the path given to execute on a background thread. The boolean from
 * File.delete then goes to the callback on the main thread.
 */
package com.teldeto.bossjassmanak;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * Deletes one file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	interface Callback
	{
		void onDeleted(boolean success);
	}

	private final @NonNull Callback callback;

	public FileDeleteTask(final @NonNull Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// Only the first path is used. A missing file also yields false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		callback.onDeleted(success);
	}
}

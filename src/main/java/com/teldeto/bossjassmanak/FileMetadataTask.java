/*
 * Reads the tags of one local or remote media file on a background thread with
 * MediaMetadataRetriever. The TrackInfo it builds, or null when the source cannot be read, goes to
 * the listener on the main thread.
 */
package com.teldeto.bossjassmanak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a local file (given by path) or of a remote http(s) file. Only the first uri
 * given to execute is read.
 */
final class FileMetadataTask extends MetadataTask<String>
{
	private final TrackInfoListener listener;

	FileMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String lower = uri.toLowerCase(Locale.ROOT);
			if (lower.startsWith("http://") || lower.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			// Missing, unreachable or not a media file the retriever can read.
			return null;
		}
		finally
		{
			// release runs after success and failure alike, so the retriever is freed on every
			// path.
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A failed read reaches the listener as null.
		listener.onTrackInfo((TrackInfo)result);
	}
}

/*
 * Reads an asset's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * asset descriptor's byte range and builds a TrackInfo from it; onPostExecute hands that
 * TrackInfo, or null, to the listener.
 */
package com.teldeto.bossjassmanak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. Only the first file given to execute is read; the task
 * closes it.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor>
{
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length are needed because an asset descriptor covers a slice of the
			// packaged file, not a whole file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			// Not a media file the retriever can read.
			return null;
		}
		finally
		{
			// Runs on both success and failure, so the retriever and the descriptor are always
			// released; a close error is only logged.
			try
			{
				retriever.release();
				file.close();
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
		// The listener receives null when the asset could not be read.
		listener.onTrackInfo((TrackInfo)result);
	}
}

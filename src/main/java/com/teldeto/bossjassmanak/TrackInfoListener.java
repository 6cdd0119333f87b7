package com.teldeto.bossjassmanak;

/**
 * Receives the tags of a file on the main thread.
 */
interface TrackInfoListener
{
	/**
	 * @param info the tags, or null when none could be read
	 */
	void onTrackInfo(TrackInfo info);
}

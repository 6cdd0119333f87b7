/*
 * Collects the title, artist, album and year tags that a MediaMetadataRetriever extracts, treating
 * empty tags as missing.
 */
package com.teldeto.bossjassmanak;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A field is null when the file has no such tag.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever whose data source is set. Returns null when it has none.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file with no tags at all gives null rather than an all-null TrackInfo, so callers only
		// have to test one reference.
		if (title == null && artist == null && album == null && year == null)
			return null;
		return new TrackInfo(title, artist, album, year);
	}

	/**
	 * An empty tag counts as missing.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		// extractMetadata returns null for a key the file lacks.
		String value = retriever.extractMetadata(key);
		return value != null && value.length() > 0 ? value : null;
	}
}

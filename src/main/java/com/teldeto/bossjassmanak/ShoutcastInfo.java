/*
 * Immutable snapshot of a live stream's listener counts, bitrate and current song title.
 */
package com.teldeto.bossjassmanak;

/**
 * Status of a live stream as its server reports it. The single empty() instance stands for
 * "no status" and is recognised by reference.
 */
final class ShoutcastInfo
{
	/**
	 * The shared instance that empty() returns; another instance built with the same zero values
	 * is still not recognised as empty.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** 0 = offline (no source), otherwise online. */
	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	/** kbps */
	final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
				  int maxListeners, int bitrate, String songTitle)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null title is stored as empty, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * The song now on the stream; empty when the server names none.
	 */
	String getSongTitle()
	{
		return songTitle;
	}
}

/*
 * Formats playback positions for display.
 */
package com.teldeto.bossjassmanak;

import java.util.Locale;

public final class TimeFormatter
{
	/**
	 * Milliseconds as "m:ss", e.g. 75000 gives "1:15". Minutes are not wrapped into hours.
	 */
	public static String format(final int ms)
	{
		// Integer division drops partial seconds, e.g. 59999 gives "0:59" and 3600000 gives
		// "60:00".
		final int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

/*
 * Runs a given Runnable on the main thread every half second until stopped. The constructor wraps
 * it in a tick that posts itself again after each run, and start and stop add or remove that one
 * tick on a single Handler.
 */
package com.teldeto.bossjassmanak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every PERIOD_MS while started. The screens' runnables toggle
 * the elapsed time on each run, so one blink (hidden, then shown) takes two periods.
 */
public final class BlinkController
{
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkController(final Runnable runnable)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				// Reposting only after the run keeps at most one tick pending, and that tick is
				// the one stop removes.
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	/**
	 * A second start restarts the timer instead of adding another one.
	 */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}

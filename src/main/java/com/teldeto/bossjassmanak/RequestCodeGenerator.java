/*
 * Hands out PendingIntent request codes from one counter shared by the whole process.
 */
package com.teldeto.bossjassmanak;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator
{
	/**
	 * Seeded from the clock, so codes from an earlier run of the process, whose PendingIntents may
	 * still exist, are not handed out again.
	 */
	private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

	/**
	 * A new PendingIntent request code on each call.
	 */
	public static int next()
	{
		// Atomic, so two concurrent calls get different codes; past Integer.MAX_VALUE the counter
		// wraps to negative values.
		return counter.incrementAndGet();
	}
}

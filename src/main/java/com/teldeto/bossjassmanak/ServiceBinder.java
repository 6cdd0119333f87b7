/*
 * Carries a service to clients that bind to it from the same process.
 */
package com.teldeto.bossjassmanak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by onBind. It hands the bound service to the client, which casts
 * serviceRef.get(). The reference is weak, so it yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service)
	{
		// No strong reference is kept, so a client that holds the binder does not keep a destroyed
		// service in memory.
		serviceRef = new WeakReference<>(service);
	}
}

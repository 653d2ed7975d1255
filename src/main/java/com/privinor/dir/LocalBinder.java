/*
 * A generic binder that returns the service instance it was built with, so a bound client in the
 * same process calls it directly.
 */
package com.privinor.dir;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the service itself to a bound client.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder (T service)
	{
		this.service = service;
	}

	public T getService ()
	{
		return service;
	}
}

package com.soltarix.vgz;

import android.os.Binder;

/**
 * A binder for clients in the same process: it hands back the service it was made with.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service; // The bound service

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	/**
	 * Returns the same instance given to the constructor, so it only works within one process.
	 */
	public T getService()
	{
		return service;
	}
}

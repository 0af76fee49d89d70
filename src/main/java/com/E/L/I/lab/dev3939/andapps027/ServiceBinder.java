/*
 * Hands the service object itself to clients in the same process, with no marshalling, just a
 * typed reference.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; a bound client takes the service from it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}

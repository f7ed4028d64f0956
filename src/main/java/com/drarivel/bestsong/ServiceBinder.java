package com.drarivel.bestsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to bound clients; it holds its service weakly, so get() may yield null. */
public class ServiceBinder<T> extends Binder {

	/**
	 * The binder never keeps the service alive; clients must check get() for null.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

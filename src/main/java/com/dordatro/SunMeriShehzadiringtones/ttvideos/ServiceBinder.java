package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a bound service: it gives them the service itself. The reference is
 * weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() gives null once the service is collected, so clients must check it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

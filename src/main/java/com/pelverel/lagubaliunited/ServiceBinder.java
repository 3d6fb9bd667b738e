package com.pelverel.lagubaliunited;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. Clients cast the IBinder they receive and take the
 * service from {@link #serviceRef}. The reference is weak so a binder kept by the system does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

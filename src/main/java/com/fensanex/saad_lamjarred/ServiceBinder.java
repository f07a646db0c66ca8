/*
 * Holds the service through a weak reference, so the binder alone does not keep it alive, and
 * get() returns null once it is collected.
 */
package com.fensanex.saad_lamjarred;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}

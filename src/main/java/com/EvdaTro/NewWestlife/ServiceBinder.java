/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive; get() may return null.
 */
package com.EvdaTro.NewWestlife;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns: it hands the service itself to the client. */
public class ServiceBinder<T extends Service> extends Binder
{
  public final WeakReference<T> serviceRef;
  
  public ServiceBinder(T service)
  {
    this.serviceRef = new WeakReference<T>(service);
  }
}

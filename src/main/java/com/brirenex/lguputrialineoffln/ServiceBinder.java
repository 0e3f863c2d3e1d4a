/*
 * A generic Binder that hands back the object given to its constructor, so an in-process client
 * can call the service directly.
 */
package com.brirenex.lguputrialineoffln;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: a bound client gets the service itself.
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}

/*
 * Disposal contract usable in try-with-resources, as close() delegates to dispose(); DO_NOTHING
 * does nothing.
 */
package com.bellavio.helpers;

import java.io.Closeable;

@FunctionalInterface
public interface IDisposable extends Closeable {
  public void dispose();
  
  @Override
  public default void close() {
    dispose();
  }
  
  public static final IDisposable DO_NOTHING = () -> { };
}

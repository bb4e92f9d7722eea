package com.bellavio.helpers;

/** One-boolean function that has no return value, with java.util.function.Consumer-like interface */
@FunctionalInterface
public interface BoolConsumer {
  /**
   * Primitive form avoids boxing to Boolean for each call.
   */
  void accept (boolean v);
}

package com.bellavio.helpers;

/** Two-boolean function that has no return value, with java.util.function.BiConsumer-like interface */
@FunctionalInterface
public interface BiBoolConsumer {
  /**
   * Both flags are passed together so callers can react to a pair of state changes in one call.
   */
  void accept (boolean v1, boolean v2);
}

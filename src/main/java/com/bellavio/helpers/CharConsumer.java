package com.bellavio.helpers;

/** One-char function that has no return value, like java.util.function.Consumer */
@FunctionalInterface
public interface CharConsumer {
  /**
   * Primitive form avoids boxing to Character for each call.
   */
  void accept (char ch);
}

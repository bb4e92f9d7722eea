/*
 * Boolean-argument test, shaped like java.util.function.Predicate for a primitive boolean.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface BoolPredicate {
  boolean test (boolean v);
}

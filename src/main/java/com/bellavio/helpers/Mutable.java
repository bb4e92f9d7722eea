/*
 * Mutable single-value holder usable wherever a Supplier is expected.
 */
package com.bellavio.helpers;

import java.util.function.Supplier;

public class Mutable<T> implements Supplier<T> { public T Value;
  public Mutable () { }
  public Mutable (T val) { Value = val; }
  public T get() { return Value; }


}

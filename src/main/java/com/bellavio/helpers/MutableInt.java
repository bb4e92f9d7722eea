/*
 * Mutable int holder usable as an IntSupplier, printed with a mut_ prefix.
 */
package com.bellavio.helpers;

import java.util.function.IntSupplier;

public class MutableInt implements IntSupplier { public int Value;

  public MutableInt(int val) { Value = val; }
  public MutableInt() { }
  public int getAsInt() { return Value; }
  public String toString() { return "mut_" + Value; }

  /**
   * Shared static instance, so a write here would be seen by every other user.
   */
  public static final MutableInt Dummy = new MutableInt(); // do not set anything to this one
}

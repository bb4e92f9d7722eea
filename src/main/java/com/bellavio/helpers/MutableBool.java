package com.bellavio.helpers;

import java.util.function.BooleanSupplier;

/** Mutable boolean; compare to Mutable<Boolean> */
public class MutableBool implements BooleanSupplier { public boolean Value;
  public MutableBool() { }
  public MutableBool(boolean val) { Value = val; }
  public boolean getAsBoolean() { return Value; }

  /**
   * Shared instance for callers that must pass a flag they ignore; writing it would affect every
   * user.
   */
  public static final MutableBool Dummy = new MutableBool(false); // do not set anything to this one
}

/*
 * Mutable double holder usable as a DoubleSupplier; getAsDouble reads the current Value.
 */
package com.bellavio.helpers;

import java.util.function.DoubleSupplier;

public class MutableDouble implements DoubleSupplier { public double Value;
  public MutableDouble(double val) { Value = val; }
  public MutableDouble() { }
  public double getAsDouble() { return Value; }

}

/*
 * Pair of two public, freely reassignable fields of independent types.
 */
package com.bellavio.helpers;

public class MutablePair<A,B> { 
  public A V1;
  public B V2;

  public MutablePair () { }
  public MutablePair (A value1, B value2) {
    V1 = value1;
    V2 = value2;
  }
}

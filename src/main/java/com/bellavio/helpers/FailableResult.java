/*
 * Immutable holder for either a value or a thrown exception; callers tell them apart by checking
 * Exception against null.
 */
package com.bellavio.helpers;

public class FailableResult<R,E extends Throwable> {
  public final R Value; // available if Exception == null
  public final E Exception; // available if Exception != null
  
  public FailableResult(R value, E exception) {
    Value = value;
    Exception = exception;
  }
  
  public FailableResult(R value) {
    Value = value;
    Exception = null;
  }
  
  public FailableResult(E exception) {
    Value = null;
    Exception = exception;
  }
}

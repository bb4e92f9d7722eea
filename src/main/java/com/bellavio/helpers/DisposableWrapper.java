/*
 * Holds a replaceable disposable; disposing clears the field before calling dispose, so a second
 * call returns false and does nothing.
 */
package com.bellavio.helpers;

public class DisposableWrapper implements IDisposable {
  public IDisposable Object;
  
  public DisposableWrapper() { }
  
  public DisposableWrapper(IDisposable object) {
    Object = object;
  }

  @Override
  public void dispose() {
    tryDispose();
  }
  
  public boolean tryDispose() {
    if (Object == null) return false;
    IDisposable d = Object;
    Object = null;
    d.dispose();
    return true;
  }
}

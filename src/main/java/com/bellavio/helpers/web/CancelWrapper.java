/*
 * Shared cancellation state: a cancel flag plus a disposable to close on cancel, with reads taking
 * the instance's lock.
 */
package com.bellavio.helpers.web;

import com.bellavio.helpers.IDisposable;

public final class CancelWrapper
{
  public IDisposable Disposable;
  public boolean     Canceled;

  boolean wasCanceledSync()
  {
    synchronized (this)
    {
      return Canceled;
    }
  }
}

/*
 * One-shot gate: waiting threads block on the lock's monitor until fulfill() sets a flag and wakes
 * them all; the flag is never cleared, so any later wait returns at once.
 */
package com.bellavio.helpers;

/** One-way blocker: waiters block until fulfill() has been called */
public class Blocker implements VWaiter {
  private final Object _lock;
  private boolean _fulfilled = false;
  
  public Blocker() {
    this (new Object());
  }
  
  public Blocker (Object lock) {
    _lock = lock;
  }

  public void fulfill() {
    synchronized (_lock) {
      _fulfilled = true;
      _lock.notifyAll();
    }
  }
  
  @Override
  public void waitBlockingInterruptible() throws InterruptedException {
    synchronized (_lock) {
      while (!_fulfilled)
        _lock.wait();
    }
  }

  @Override
  public boolean waitBlockingWasInterrupted() {
    boolean wasInterrupted = false;
    synchronized (_lock) {
      while (!_fulfilled) {
        try {
          _lock.wait();
        } catch (InterruptedException ex) {
          // The interrupt is only recorded; waiting resumes until the gate is fulfilled.
          wasInterrupted = true;
        }
      }
      return wasInterrupted;
    }
  }
}

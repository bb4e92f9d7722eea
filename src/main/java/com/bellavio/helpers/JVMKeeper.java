package com.bellavio.helpers;

/** Keeps the JVM running, through a non-daemon thread, until the returned handle is disposed. */
public final class JVMKeeper {
  private JVMKeeper() { }
  
  /** By creating the thread, keeps the JVM running. */
  public static IDisposable createThread() {
    Blocker blocker = new Blocker();
    // Non-daemon thread; the JVM cannot exit while it waits on the blocker.
    new Thread(() -> {
      try {
        blocker.waitBlockingInterruptible();
      } catch (InterruptedException ex) {
        throw new WrapException(ex);
      }
    }, "Keep JVM running").start();
    // Disposing fulfills the blocker, letting the thread end so the JVM may exit.
    return blocker::fulfill;
  }
}

package io.aldaza;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Defers any operation which may block the main thread.
 */
public final class Worker {
  /**
   * Threads are created as needed and idle ones are reused; the pool is never shut down.
   */
  private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

  public void async(Runnable work) {
    // Exceptions thrown by the work are kept in the discarded Future and never reported.
    cachedThreadPool.submit(work);
  }
}

package io.aldaza;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Defers any operation which may block the main thread.
 */
public final class Worker {
  /**
   * One thread at most, so the tasks run one after another in the order queued; it is created as
   * needed and ends after a minute idle, and the pool is never shut down.
   */
  private final ExecutorService cachedThreadPool =
    new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

  public void async(Runnable work) {
    // Exceptions thrown by the work are kept in the discarded Future and never reported.
    cachedThreadPool.submit(work);
  }
}

package io.aldaza;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Future container.
 *
 * Use {@code set} to set the values.
 * Use {@code then} to set a callback to receive values.
 * Use {@code Future::get} to block the thread until the value is set.
 * You can reset <code>Future</code> instances by calling {@code Future::reset}.
 *
 * <code>Future</code> is thread-safe.
 */
public class Future<T> {
  private T value;
  /**
   * Whether a value was set, so a null value counts as set too.
   */
  private boolean hasValue;
  private Exception exception;
  private final List<Consumer<T>> thenCallbacks = new ArrayList<Consumer<T>>();
  private final List<Consumer<Exception>> onErrorCallbacks = new ArrayList<Consumer<Exception>>();

  public Future() {
  }

  public Future(T value) {
    this.value = value;
    this.hasValue = true;
  }

  public Future(Exception exception) {
    this.exception = exception;
  }

  /**
   * Resets a future.
   */
  public synchronized void reset() {
    // Callbacks already consumed are not restored by reset.
    value = null;
    hasValue = false;
    exception = null;
  }

  /**
   * Checks for resolution.
   *
   * <code>true</code> is returned once the value or an exception is set.
   */
  public synchronized boolean isDone() {
    // A null value counts as set, so setting null marks the future as done too.
    return hasValue || exception != null;
  }

  /**
   * Gets the value set.
   *
   * This method may block until a value or an exception is set.
   * Exceptions provided in <code>Future::set</code> are thrown as <code>RuntimeException</code>.
   *
   * @return the value.
   */
  public synchronized T get() {
    try {
      if (hasValue) {
        return value;
      } else if (exception != null) {
        throw new RuntimeException(exception);
      } else {
        // Waits again after a spurious wakeup, until a value or an exception is set.
        while (!isDone()) {
          wait();
        }
        if (exception != null) {
          throw new RuntimeException(exception);
        }
        return value;
      }
    } catch (InterruptedException e) {
      // Interruption keeps the thread's interrupt status and throws, as no value was set.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets the value set.
   *
   * This method may block until a value or an exception is set.
   * Exceptions provided in <code>Future::set</code> are thrown as <code>RuntimeException</code>.
   *
   * @param timeout the maximum time to wait.
   * @param unit the unit of {@code timeout}.
   * @return the value.
   */
  public synchronized T get(long timeout, TimeUnit unit) {
    try {
      if (hasValue) {
        return value;
      } else if (exception != null) {
        throw new RuntimeException(exception);
      } else {
        // If the timeout runs out, this returns null. Waits again after a spurious wakeup, for
        // what is left of the timeout; timedWait waits a timeout under one millisecond too,
        // rather than turning it into 0, which would wait with no limit.
        long left = unit.toNanos(timeout);
        final long deadline = System.nanoTime() + left;
        while (!isDone() && left > 0) {
          TimeUnit.NANOSECONDS.timedWait(this, left);
          left = deadline - System.nanoTime();
        }

        if (exception != null) {
          throw new RuntimeException(exception);
        }

        return value;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets the value.
   *
   * The callbacks will be called on the thread calling this method.
   * You may want to call this from another thread if you do not control subscribing
   * the operation.
   *
   * @param value the value.
   */
  public synchronized void set(T value) {
    this.value = value;
    this.hasValue = true;
    for (Consumer<T> callback : thenCallbacks) {
      callback.accept(value);
    }
    // Callbacks run once; the list is cleared so a later set does not run them again.
    thenCallbacks.clear();
    notifyAll();
  }

  /**
   * Sets the exception.
   *
   * The callbacks will be called on the thread calling this method.
   * You may want to call this from another thread if you do not control subscribing
   * the operation.
   *
   * @param exception the exception.
   */
  public synchronized void set(Exception exception) {
    this.exception = exception;
    for (Consumer<Exception> callback : onErrorCallbacks) {
      callback.accept(exception);
    }
    onErrorCallbacks.clear();
    notifyAll();
  }

  /**
   * Sets the operation to subscribe any incoming value.
   *
   * It is better to set this before the value is set.
   * The operation is immediately called if a value was already set.
   *
   * @param callback the operation to subscribe.
   */
  public synchronized Future<T> then(Consumer<T> callback) {
    // Callbacks run while holding this future's lock.
    if (hasValue) {
      callback.accept(value);
    } else {
      thenCallbacks.add(callback);
    }
    return this;
  }

  /**
   * Sets the operation to subscribe any incoming exception.
   *
   * It is better to set this before the value is set.
   * The operation is immediately called if an exception was already set.
   *
   * @param callback the operation to subscribe.
   */
  public synchronized Future<T> onError(Consumer<Exception> callback) {
    if (exception != null) {
      callback.accept(exception);
    } else {
      onErrorCallbacks.add(callback);
    }
    return this;
  }
}

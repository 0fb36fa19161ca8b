package io.aldaza;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A non-blocking cache.
 *
 * This class keeps a local lookup table of futures to synchronize the retrieval of values.
 */
public class Cache<S, T> implements Serializable {
  private final Map<S, Future<T>> map = new HashMap<>();
  private final Consumer<T> notifier;

  public Cache() {
    this((T t) -> {});
  }

  public Cache(Consumer<T> notifier) {
    this.notifier = notifier;
  }

  /**
   * Gets all the keys.
   *
   * @return the set of keys.
   */
  public Set<S> keys() {
    // Returns the live key view of the map, so changes to the cache show through it.
    return map.keySet();
  }

  /**
   * Gets all the values.
   *
   * @return the list of values.
   */
  public Collection<Future<T>> values() {
    return map.values();
  }

  /**
   * Checks for value existence.
   *
   * @param key the key associated with the value.
   */
  public boolean has(S key) {
    // A key whose future is still pending counts as absent, even though get would return it
    // without creating a new one.
    return map.containsKey(key) && map.get(key).isDone();
  }

  /**
   * Gets a value.
   *
   * @param key the key associated with the value.
   */
  public Future<T> get(S key) {
    if (map.containsKey(key)) {
      return map.get(key);
    } else {
      // A missing key creates and stores a pending future, so a later put for the same key
      // resolves this same instance and fires the notifier.
      Future<T> future = new Future<T>().then(notifier);
      map.put(key, future);
      return future;
    }
  }

  /**
   * Sets a value.
   *
   * @param key the key associated with the value.
   */
  public void put(S key, Future<T> future) {
    // Replaces any existing future; callers waiting on the old one are not resolved.
    map.put(key, future);
  }

  /**
   * Sets a value.
   *
   * @param key the key associated with the value.
   */
  public void put(S key, T value) {
    if (map.containsKey(key)) {
      map.get(key).set(value);
    } else {
      // A value put for a new key gets a future with the notifier too, which runs at once.
      map.put(key, new Future<T>(value).then(notifier));
    }
  }

  /**
   * Sets an exception on the future identified by {@code key}.
   *
   * @param key the key associated with the value.
   * @param e the exception.
   */
  public void put(S key, AldazaException e) {
    if (map.containsKey(key)) {
      map.get(key).set(e);
    } else {
      map.put(key, new Future<T>(e));
    }
  }
}

/*
 * Builds a Whitelist from two lambdas, handing each call straight to its callback; the new-key
 * callback is optional.
 */
package io.aldaza.riks;

import io.aldaza.Future;

public class WhitelistAdapter implements Whitelist {

  private final AllowedForKey allowedForKey;
  private final NewKey newKey;

  /**
   * With no NewKey callback, newKey calls are ignored.
   */
  public WhitelistAdapter(AllowedForKey allowedForKey) {
    if (allowedForKey == null) throw new IllegalArgumentException("allowedForKey cannot be null.");
    this.allowedForKey = allowedForKey;
    this.newKey = null;
  }

  public WhitelistAdapter(AllowedForKey allowedForKey, NewKey newKey) {
    if (allowedForKey == null) throw new IllegalArgumentException("allowedForKey cannot be null.");
    this.allowedForKey = allowedForKey;
    this.newKey = newKey;
  }

  @Override
  public Future<Boolean> allowedForKey(String uid, String keySpace, String keyID) {
    return allowedForKey.call(uid, keySpace, keyID);
  }

  @Override
  public void newKey(String keySpace, String keyID) {
    if (newKey != null) newKey.call(keySpace, keyID);
  }

  @FunctionalInterface
  public interface NewKey {
    void call(String keySpace, String keyID);
  }

  /**
   * Answers through the returned Future whether a user may receive a given key.
   */
  @FunctionalInterface
  public interface AllowedForKey {
    Future<Boolean> call(String uid, String keySpace, String keyID);
  }
}

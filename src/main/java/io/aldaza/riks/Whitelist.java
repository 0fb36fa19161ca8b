/*
 * Lets the host approve key requests and learn of newly created keys.
 */
package io.aldaza.riks;

import io.aldaza.Future;

public interface Whitelist {

  Future<Boolean> allowedForKey(String uid, String keySpace, String keyID);

  void newKey(String keySpace, String keyID);
}

/*
 * Checked exception with a formatted message, subtype of the base exception.
 */
package io.aldaza;

public class KDSException extends AldazaException {
  public KDSException(String message, Object... args) {
    super(message, args);
  }
}

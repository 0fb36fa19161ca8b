/*
 * Checked exception built from a format pattern and arguments, or wrapping another exception.
 */
package io.aldaza;

public class AldazaException extends Exception {
  public AldazaException(String message, Object... args) {
    super(String.format(message, args));
  }

  public AldazaException(Exception e) {
    super(e);
  }
}

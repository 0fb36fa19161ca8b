/*
 * Callback type testing a payload and its JSON options, returning a boolean.
 */
package io.aldaza;

@FunctionalInterface
public interface Filter {
  boolean call(byte[] payload, Json options);
}

/*
 * Callback type receiving a payload and its JSON options, returning nothing.
 */
package io.aldaza;

@FunctionalInterface
public interface Inbox {
  void call(byte[] payload, Json options);
}

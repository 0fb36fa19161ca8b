/*
 * Checks two edge cases of Future: a null value completes the future like any other value, and a
 * sub-millisecond timeout still expires.
 */
package io.aldaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FutureTest {

  @Test
  void aNullValueIsSetLikeAnyOther() {
    Future<String> future = new Future<>();
    future.set((String) null);
    assertTrue(future.isDone());
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(future.get()));
    List<String> called = new ArrayList<>();
    // The future is already done, so then must run the callback at once, before it returns; the
    // next line checks this right away.
    future.then(value -> called.add("then"));
    assertEquals(List.of("then"), called);
  }

  @Test
  void aTimeoutUnderAMillisecondRunsOut() {
    // Ten microseconds is less than one millisecond, yet get must still give up and return null
    // well inside the five-second limit.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(new Future<String>().get(10, TimeUnit.MICROSECONDS)));
  }
}

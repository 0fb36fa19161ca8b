package io.aldaza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.aldaza.stubs.StandIns;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins once per test run, on ports of their own, and gives each test the settings
 * of default.config pointed at them and at a storage folder of its own.
 */
public final class StandInsSupport {
  private static StandIns standIns;

  public static StandIns standIns() throws Exception {
    // config() starts the instance on its first call, so the field is set once it returns.
    config();
    return standIns;
  }

  /**
   * default.config with the test ports and a fresh storage folder, once the stand-ins run.
   */
  public static synchronized Json config() throws Exception {
    // The file is read again on every call, so each caller gets its own Json to change. The ports
    // are fixed.
    Json config = Json.parse(Files.readAllBytes(Path.of("default.config")))
      .set("kds_port", 28443)
      .set("msg_port", 28444)
      .set("delegate_port", 28445)
      .set("storage_path", new File("target/test-storage", UUID.randomUUID().toString()).getPath());
    if (standIns == null) {
      // Built from the first caller's settings. Later callers get the same ports but other
      // folders.
      standIns = new StandIns(config);
    }
    return config;
  }

  public static String fresh(String name) {
    return name + "-" + UUID.randomUUID();
  }

  /**
   * Waits until the Worker reached through the fields from owner has run what was queued on it.
   */
  public static void drain(Object owner, String... fields) throws Exception {
    Object object = owner;
    for (String name : fields) {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      object = field.get(object);
    }
    CountDownLatch done = new CountDownLatch(1);
    ((Worker) object).async(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }
}

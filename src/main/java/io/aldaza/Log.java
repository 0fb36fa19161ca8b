package io.aldaza;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Library logging through java.util.logging. Messages with arguments are String.format patterns;
 * a message without arguments is logged as it is.
 */
public abstract class Log {
  private static final Logger logger = Logger.getLogger("io.aldaza");

  public static void debug(String format, Object... args) {
    log(Level.FINE, format, args);
  }

  public static void info(String format, Object... args) {
    log(Level.INFO, format, args);
  }

  public static void error(String format, Object... args) {
    log(Level.SEVERE, format, args);
  }

  /**
   * The message is the exception's string form, and the stack trace is logged along with it.
   */
  public static void exception(Throwable e) {
    logger.log(Level.SEVERE, String.valueOf(e), e);
  }

  private static void log(Level level, String format, Object... args) {
    // Checking the level first means String.format runs only for messages that will be written.
    if (logger.isLoggable(level)) {
      // A message without arguments is not formatted, so a literal '%' in it stays as it is.
      logger.log(level, args.length == 0 ? format : String.format(format, args));
    }
  }
}

/*
 * Holds a protocol version as three integers, parses it from dotted text, and compares it with
 * another version part by part, major first.
 */
package io.aldaza;

/**
 * A protocol version "major.minor.patch". It is part of signed data, so toString gives "3.2.0"
 * back for "3.2.0".
 */
public class Version {
  public final int major;
  public final int minor;
  public final int patch;

  public Version(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * Parses "3.2.0"; anything else throws IllegalArgumentException.
   */
  public Version(String version) {
    // The limit of -1 keeps empty trailing parts, so "3.2." splits into three parts and its empty
    // last part fails in parseInt with a NumberFormatException, which is an
    // IllegalArgumentException.
    String[] parts = version.split("\\.", -1);
    if (parts.length != 3) {
      throw new IllegalArgumentException(String.format("%s is not a valid version.", version));
    }
    this.major = Integer.parseInt(parts[0]);
    this.minor = Integer.parseInt(parts[1]);
    this.patch = Integer.parseInt(parts[2]);
  }

  /**
   * Compares major, then minor, then patch, and stops at the first part that differs; for example,
   * 3.2.0 against 3.1.9 returns true at the minor part because 2 > 1.
   */
  public boolean newerOrSame(int major, int minor, int patch) {
    if (this.major != major) return this.major > major;
    if (this.minor != minor) return this.minor > minor;
    return this.patch >= patch;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}

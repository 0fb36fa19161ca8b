package io.aldaza;

import java.io.IOException;

/**
 * Generic persistent storage system.
 *
 * The caller can use any file system supported by the implementor of <code>Storage</code>.
 */
public interface Storage {
  /**
   * Path segments are joined under the storage root, and the object is opened for both reading and
   * writing.
   */
  public Stream open(String first, String... more) throws IOException;

  /**
   * Checks a path resolved the same way as in open.
   */
  public boolean exists(String first, String... more);

  /**
   * Provides an API to read and write arbitrary data on an abstract concept of
   * storage such as the file system.
   *
   * The notion of object is abstracted by <code>Stream</code> to give access to its size
   * and position (seeking, skipping).
   */
  public interface Stream {
    /**
     * @return the current position in the stream.
     */
    public long pos() throws IOException;

    /**
     * @return the size of the stream.
     */
    public long size() throws IOException;

    /**
     * Moves the offset to a new position in the stream.
     *
     * @param position the new position from the beginning of the stream.
     */
    public void seek(long position) throws IOException;

    /**
     * Moves the offset relatively to the current position by a number of bytes.
     *
     * The specified number of bytes may be positive to skip forward, or negative to skip
     * backward.
     *
     * @param count the number of bytes to skip.
     */
    public void skip(int count) throws IOException;

    /**
     * Gets all the data starting from the current position to the end of the stream.
     *
     * @return a copy of the data.
     */
    public byte[] read() throws IOException;

    /**
     * Gets <code>length</code> bytes of data starting from the current position.
     *
     * @return a copy of the data.
     */
    public byte[] read(int length) throws IOException;

    /**
     * Writes a byte at the offset.
     */
    public void write(byte data) throws IOException;

    /**
     * Writes data at the position.
     */
    public void write(byte[] data) throws IOException;

    /**
     * Copies data from the stream to another position in the stream.
     */
    public void copy(long from, long to, int count) throws IOException;

    /**
     * Flushes the stream to drain any buffer used.
     */
    public void flush() throws IOException;

    /**
     * Closes the stream.
     */
    void close() throws IOException;
  }
}

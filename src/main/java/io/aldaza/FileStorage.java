/*
 * Maps path segments onto files below an optional root directory and opens each one as a
 * read-write RandomAccessFile. open creates missing parent directories first; exists only checks
 * the resolved path. FileStream forwards position, size, seek, read and write to that file.
 */
package io.aldaza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Persistent storage system relating to an on-disk file system.
 */
public class FileStorage implements Storage {
  private final File root;

  public FileStorage() {
    // With no root, paths resolve against the process working directory.
    this.root = null;
  }

  public FileStorage(File root) {
    this.root = root;
  }

  @Override
  public Stream open(String first, String... more) throws IOException {
    // Mode "rw" creates the file if it is missing, so open never fails just because the file does
    // not exist yet.
    File file = resolve(first, more);
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    return new FileStream(file);
  }

  @Override
  public boolean exists(String first, String... more) {
    return resolve(first, more).exists();
  }

  private File resolve(String first, String... more) {
    File file = root != null
      ? new File(root, first)
      : new File(first);
    // Each extra segment is a child of the previous one, so ("a", "b", "c") resolves to a/b/c.
    for (String child : more) {
      file = new File(file, child);
    }
    return file;
  }

  class FileStream implements Stream {
    private final RandomAccessFile file;

    FileStream(File file) throws FileNotFoundException {
      this.file = new RandomAccessFile(file, "rw");
    }

    @Override
    public long pos() throws IOException {
      return file.getFilePointer();
    }

    @Override
    public long size() throws IOException {
      return file.length();
    }

    @Override
    public void seek(long position) throws IOException {
      file.seek(position);
    }

    @Override
    public void skip(int count) throws IOException {
      // skipBytes may skip fewer bytes near the end; a negative count seeks back, and a result
      // before 0 makes seek throw.
      if (count >= 0) {
        file.skipBytes(count);
      } else {
        seek(pos() + count);
      }
    }

    @Override
    public byte[] read() throws IOException {
      // Reads from the current position to the end; the remainder is cast to int.
      return read((int)(size() - pos()));
    }

    @Override
    public byte[] read(int length) throws IOException {
      byte[] data = new byte[length];
      // readFully throws EOFException if fewer than length bytes remain.
      file.readFully(data);
      return data;
    }

    @Override
    public void write(byte data) throws IOException {
      file.write(data);
    }

    @Override
    public void write(byte[] data) throws IOException {
      file.write(data);
    }

    @Override
    public void copy(long from, long to, int count) throws IOException {
      // The whole range is read into memory before writing, so overlapping ranges copy correctly;
      // the position ends just past the written bytes.
      seek(from);
      byte[] data = read(count);
      seek(to);
      write(data);
    }

    @Override
    public void flush() throws IOException {
      // Forces the written bytes to the storage device, since RandomAccessFile writes are
      // unbuffered.
      file.getFD().sync();
    }

    @Override
    public void close() throws IOException {
      file.close();
    }
  }
}

/*
 * Keeps the local, external and current symmetric keys in memory, and persists local and external
 * keys with their nonces to one password-protected file. The file has a 192-byte header followed
 * by appended key entries. Each key is encrypted under a file key derived from the password and a
 * random salt, and the header and each nonce are checked by an HMAC keyed with the password.
 * Writes run on a private worker; before a header or nonce is rewritten, the old bytes are copied
 * to a backup area and a volatile flag is raised, and load restores from the backup when it finds
 * a flag still set. The local and external caches call add for keys they receive, and a change to
 * a key's nonce rewrites its entry in place.
 */
package io.aldaza.riks;

import io.aldaza.Cache;
import io.aldaza.Data;
import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.util.Base64;
import io.aldaza.util.HmacSHA1;
import io.aldaza.util.Pbkdf2;
import io.aldaza.util.Random;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class SymKeyCache {

  private final Cache<String, SymKey> externalKeys;
  private final Cache<String, SymKey> localKeys;
  /**
   * Maps a key space to the future of its current local key; it isn't written to the file and is
   * rebuilt by load.
   */
  private final Cache<String, SymKey> currentKeys = new Cache<>();
  private final Storage.Stream file;
  private final String password;
  private final Worker worker;
  /**
   * File offset of each key's entry, by key ID; an ID present here counts as already written.
   */
  private final Map<String, Long> fileIndices = new HashMap<>();
  /**
   * Derived from the salt stored in the header, in create or load.
   */
  private byte[] fileKey;

  SymKeyCache(Storage.Stream file, String password) throws IOException {
    this.file = file;
    this.password = password;
    this.worker = new Worker();
    // Each cache's callback appends its keys through add, marking entries from the local cache as
    // local.
    this.externalKeys = new Cache<>((symKey) -> add(symKey, false));
    this.localKeys = new Cache<>((symKey) -> add(symKey, true));
    // An empty file gets a fresh header; otherwise the header and entries are read and checked.
    if (file.size() == 0) create();
    else load();
  }

  /**
   * Header layout by offset: volatile flag at 0, version at 1, key count at 2, header HMAC at 6,
   * header backup at 26, first entry backup at 51, file key salt at 75 and reserved bytes from
   * 107, so entries start at 192.
   */
  private void create() throws IOException {
    // Header
    file.seek(0);
    file.write((byte) 0);                               // volatile_header (1)
    byte[] fileVersion = new byte[]{Constants.CACHE_FILE_VERSION}; // File version (1)
    file.write(fileVersion);
    byte[] numberOfKeys = Data.fromInt(0);            // Number of keys (4)
    assert (numberOfKeys.length == 4);
    file.write(numberOfKeys);
    byte[] headerHash = HmacSHA1.hash(                   // HMAC(File version, Number of keys) (20)
      Data.concat(
        fileVersion,
        numberOfKeys
      ),
      password.getBytes(StandardCharsets.UTF_8)
    );
    assert (headerHash.length == 20);
    file.write(headerHash);

    // File header
    file.write(new byte[25]);                         // Reserved (25)
    file.write(new byte[24]);                         // First entry backup

    // File key
    byte[] fileKeySalt = Random.generateRandom(32);
    fileKey = Pbkdf2.hash(fileKeySalt, password);
    assert (fileKeySalt.length == 32);
    file.write(fileKeySalt);                          // File key salt (32)
    file.write(new byte[85]);                         // Reserved (85)
    file.flush();
  }

  private void load() throws IOException {
    // Header
    file.seek(0);
    // When the flag is set, the 25-byte copy at offset 26 is read in place of the version, count
    // and HMAC, since the primary bytes may be half-written.
    boolean volatileHeader = file.read(1)[0] > 0;            // volatile_header (1)
    if (volatileHeader) {
      file.seek(26 /* 1 + 1 + 4 + 20 */);
    }
    byte[] fileVersion = file.read(1);                       // File version (1)
    if (fileVersion[0] != Constants.CACHE_FILE_VERSION) {
      throw new IOException("Couldn't load RIKS file: Incompatible file version.");
    }
    byte[] numberOfKeys = file.read(4);                 // Number of keys (4)
    byte[] headerHash = file.read(20);                  // HMAC(File version, Number of keys) (20)
    if (!Arrays.equals(headerHash, HmacSHA1.hash(
      Data.concat(
        fileVersion,
        numberOfKeys
      ),
      password.getBytes(StandardCharsets.UTF_8)
    ))) {
      throw new IOException("Couldn't load RIKS file: Header hash doesn't match.");
    }
    // Copies the backup back over the primary header and clears the flag, flushing after each
    // step, and leaves the position at 26 as in the unflagged path.
    if (volatileHeader) {
      file.seek(1);
      file.write(fileVersion);
      file.write(numberOfKeys);
      file.write(headerHash);
      file.flush();
      file.seek(0);
      file.write((byte) 0);
      file.flush();
      file.skip(25 /* 1 + 4 + 20, after the flag just written */);
    }

    // File header
    file.skip(25);                                    // Reserved (25)
    file.skip(24);                                    // First entry backup

    // File key
    byte[] fileKeySalt = file.read(32);                 // File key salt (32)
    fileKey = Pbkdf2.hash(fileKeySalt, password);
    file.skip(85);                                    // Reserved (85)

    // Keys
    for (int i = 0; i < Data.toInt(numberOfKeys); i++) {
      long fileIndex = file.pos();
      boolean volatileEntry = file.read(1)[0] > 0;             // volatile_entry (1)
      byte[] localByte = file.read(1);              // local_byte (1)
      boolean local = localByte[0] > 0;
      byte[] binaryKeyID = file.read(8);            // key_id (8)
      String keyID = Base64.encode(binaryKeyID);
      // A flagged entry was in the middle of an update, so its nonce and HMAC are read from the
      // first entry backup at 51 instead.
      if (volatileEntry) {
        file.seek(51 /* First entry backup */);
      }
      byte[] nonce = file.read(4);                  // Nonce (4)
      byte[] nonceHash = file.read(20);             // Nonce HMAC (20)
      if (!Arrays.equals(nonceHash, HmacSHA1.hash(
        nonce,
        password.getBytes(StandardCharsets.UTF_8)
      ))) {
        throw new IOException("Couldn't load RIKS file: Nonce hash doesn't match.");
      }
      // Repairs the entry from the backup and clears its flag, leaving the position right after
      // the nonce HMAC, as in the unflagged case.
      if (volatileEntry) {
        file.seek(fileIndex + 10);
        file.write(nonce);
        file.write(nonceHash);
        file.flush();
        file.seek(fileIndex);
        file.write((byte) 0);
        file.flush();
        file.skip(33 /* 1 + 8 + 4 + 20, after the flag just written */);
      }
      byte[] keySpaceLength = file.read(4);         // Key space length (4)
      byte[] keySpaceBytes = file.read(Data.toInt(keySpaceLength));
      String keySpace = new String(keySpaceBytes, StandardCharsets.UTF_8); // Key space (key_space_length)
      byte[] order = file.read(4);                  // Order (4)
      byte[] keySalt = file.read(32);                 // Key salt (32)
      byte[] encrypted = file.read(48);               // Encrypted key (32), authentication tag (16)
      // The local byte, key ID, key space length, key space and order are passed as associated
      // data, in the same order that add builds them.
      byte[] key = io.aldaza.util.Crypto.decrypt(                     // Key (32)
        encrypted,
        fileKey,
        keySalt,
        Constants.TAG_LENGTH_IN_BITS,
        Data.concat(
          localByte,
          binaryKeyID,
          keySpaceLength,
          keySpaceBytes,
          order
        )
      );
      SymKey symKey = new SymKey(keySpace, keyID, key, new Nonce(nonce));
      // The file index comes first, so the add that the caches' notifier runs finds the key in the
      // file already.
      fileIndices.put(keyID, fileIndex);
      // Local keys become their key space's current key in turn, in file order, which is the order
      // add appended them.
      if (local) {
        localKeys.put(keyID, symKey);
        currentKeys.put(keySpace, localKeys.get(keyID));
      } else externalKeys.put(keyID, symKey);
      // Loaded keys get the same nonce listener that add registers for new ones.
      symKey.getNonce().onChange(() -> update(symKey));
    }
  }

  /**
   * Appends one entry at the end of the file, then raises the key count. The entry is written with
   * a clear flag before the count changes, and the header rewrite is guarded by the header backup
   * and flag. IOExceptions are logged, not thrown.
   */
  private void add(SymKey key, boolean local) {
    worker.async(() -> {
      try {
        if (fileIndices.containsKey(key.getKeyID())) {
          return; // This key is already in the file
        }

        // Registered here so that later nonce changes reach this entry through update.
        key.getNonce().onChange(() -> update(key));
        long fileIndex = file.size();
        fileIndices.put(key.getKeyID(), fileIndex);
        file.seek(fileIndex);
        byte[] volatileEntry = new byte[]{0x00};           // volatile_entry (1)
        byte[] localByte = new byte[]{local ? (byte) 0x01 : (byte) 0x00};   // local_byte (1)
        byte[] binaryKeyID = Base64.decode(key.getKeyID());     // key_id (8)
        assert (binaryKeyID.length == 8);
        byte[] nonce = key.getNonce().getBytes();                 // Nonce (4)
        assert (nonce.length == 4);
        byte[] nonceHash = HmacSHA1.hash(                           // Nonce HMAC (20)
          nonce,
          password.getBytes(StandardCharsets.UTF_8)
        );
        assert (nonceHash.length == 20);
        byte[] keySalt = Random.generateRandom(32);
        byte[] keySpaceBytes = key.getKeySpace().getBytes(StandardCharsets.UTF_8);
        byte[] keySpaceLength = Data.fromInt(keySpaceBytes.length);     // Key space length (4)
        // Order is written as four zero bytes here.
        byte[] order = new byte[4];                           // Order (4)
        file.write(volatileEntry);
        file.write(localByte);
        file.write(binaryKeyID);
        file.write(nonce);
        file.write(nonceHash);
        file.write(keySpaceLength);
        file.write(keySpaceBytes);
        file.write(order);
        file.write(keySalt);
        // Associated data in the same order that load passes it: local byte, key ID, key space
        // length, key space, order; for a 5-byte key space that is 1+8+4+5+4 = 22 bytes.
        byte[] aad = new byte[1 + 8 + 4 + keySpaceBytes.length + 4];
        System.arraycopy(localByte, 0, aad, 0, 1);
        System.arraycopy(binaryKeyID, 0, aad, 1, binaryKeyID.length);
        System.arraycopy(keySpaceLength, 0, aad, 1 + 8, keySpaceLength.length);
        System.arraycopy(keySpaceBytes, 0, aad, 1 + 8 + 4, keySpaceBytes.length);
        System.arraycopy(order, 0, aad, 1 + 8 + 4 + keySpaceBytes.length, order.length);
        byte[] encrypted = io.aldaza.util.Crypto.encrypt(                             // Encrypted key (32), authentication tag (16)
          key.getKey(),
          fileKey,
          keySalt,
          Constants.TAG_LENGTH_IN_BITS,
          aad
        );
        assert (encrypted.length == 48);
        file.write(encrypted);

        file.flush();
        // Copies the version, count and HMAC at offsets 1 to 25 into the backup at 26 before the
        // header flag is raised, so load can recover if the rewrite below is cut short.
        file.copy(1, 26, 25);
        file.flush();
        file.seek(0);
        file.write((byte) 1);
        file.flush();
        file.seek(2);
        // Reads the stored count and writes back one more, followed by a new HMAC over version and
        // count; a stored count of 3 becomes 4.
        byte[] numberOfKeys = Data.fromInt(Data.toInt(file.read(4)) + 1);    // Number of keys (4)
        file.seek(2);
        file.write(numberOfKeys);                                               // Number of keys (4)
        file.write(HmacSHA1.hash(                                               // HMAC(File version, Number of keys) (20)
          Data.concat(
            new byte[]{Constants.CACHE_FILE_VERSION},
            numberOfKeys
          ),
          password.getBytes(StandardCharsets.UTF_8)
        ));
        file.flush();
        file.seek(0);
        file.write((byte) 0);
        file.flush();
      } catch (IOException e) {
        Log.exception(e);
      }
    });
  }

  /**
   * Rewrites one entry's nonce and HMAC in place at index + 10, just after its flags and key ID.
   * The old 24 bytes go to the first entry backup and the entry's flag is raised first, so load
   * can restore them if the write is cut short. Every entry uses the same backup slot at 51.
   */
  private void update(SymKey key) {
    worker.async(() -> {
      try {
        if (!fileIndices.containsKey(key.getKeyID())) {
          return; // No corresponding entry in the file
        }
        long fileIndex = fileIndices.get(key.getKeyID());
        // Back up the entry's nonce and HMAC into the first entry backup
        file.copy(fileIndex + 10, 51, 24);
        file.flush();
        file.seek(fileIndex);
        file.write((byte) 1);
        file.flush();
        file.seek(fileIndex + 10);
        file.write(key.getNonce().getBytes());
        file.write(HmacSHA1.hash(
          key.getNonce().getBytes(),
          password.getBytes(StandardCharsets.UTF_8)
        ));
        file.flush();
        file.seek(fileIndex);
        file.write((byte) 0);
        file.flush();
      } catch (IOException e) {
        Log.exception(e);
      }
    });
  }

  /**
   * Creates a random key, puts it in the local cache, whose callback appends it to the file, and
   * makes it the key space's current key; returns the new key ID. Synchronized so that two rekeys
   * don't interleave their puts.
   */
  synchronized String rekey(String keySpace) {
    SymKey key = new SymKey(keySpace);
    localKeys.put(key.getKeyID(), key);
    currentKeys.put(keySpace, localKeys.get(key.getKeyID()));
    return key.getKeyID();
  }

  Cache<String, SymKey> getExternalKeys() {
    return externalKeys;
  }

  Cache<String, SymKey> getLocalKeys() {
    return localKeys;
  }

  Cache<String, SymKey> getCurrentKeys() {
    return currentKeys;
  }
}

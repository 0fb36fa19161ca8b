/*
 * Encrypts and decrypts signed messages under per-key-space symmetric keys, running each encrypt
 * and decrypt on a background worker and returning a Future. The constructors resolve a JSON
 * configuration and a storage, then build a Cryptobox for identity and signatures, a SymKeyCache
 * and ReplayProtector backed by files in that storage, and a KeySharer that exchanges keys with
 * other users subject to the Whitelist. encrypt takes the key space's current key, creating one
 * through rekey on first use. decrypt verifies the sender's signature, checks for replay and then
 * waits for the key, asking the sender for it when it isn't cached. The preshare methods push keys
 * to a recipient without a request.
 */
package io.aldaza.riks;

import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

public class RiksKit {

  /**
   * Worker that runs the encrypt and decrypt tasks off the caller's thread.
   */
  private final Worker worker = new Worker();
  private final Cryptobox cryptobox;
  private final SymKeyCache cache;
  private final ReplayProtector replayProtector;
  private final KeySharer keySharer;
  private final Whitelist whitelist;

  /**
   * Gives each user a separate storage directory under the configured storage path, named by the
   * hex SHA-256 of the UTF-8 uid, so different uids get different cache and replay files.
   */
  private static Storage openStorage(Json config, String uid) {
    if (!config.has(Configuration.STORAGE_PATH)) {
      throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", Configuration.STORAGE_PATH));
    }
    if (!config.get(Configuration.STORAGE_PATH).isString()) {
      throw new IllegalArgumentException(String.format("[Configuration] %s must be a string.", Configuration.STORAGE_PATH));
    }
    return new FileStorage(new File(config.get(Configuration.STORAGE_PATH).toString(), Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8)))));
  }

  /**
   * Reads the configuration from the file default.config through a FileStorage.
   */
  public RiksKit(String uid, String password, Whitelist whitelist) throws IOException, KDSException, CertificateException {
    this(uid, password, whitelist, "default.config");
  }

  public RiksKit(String uid, String password, Whitelist whitelist, String config) throws IOException, KDSException, CertificateException {
    this(uid, password, whitelist, Json.parse(new FileStorage().open(config).read()));
  }

  /**
   * The configuration is checked before openStorage reads it, since Java evaluates the arguments
   * left to right; openStorage still rejects a missing or non-string storage path on its own.
   */
  public RiksKit(String uid, String password, Whitelist whitelist, Json config) throws IOException, KDSException, CertificateException {
    this(uid, password, whitelist, Configuration.checkConfiguration(config), openStorage(config, uid));
  }

  public RiksKit(String uid, String password, Whitelist whitelist, String config, Storage storage) throws IOException, KDSException, CertificateException {
    this(uid, password, whitelist, Json.parse(new FileStorage().open(config).read()), storage);
  }

  /**
   * Every argument is checked here because the other constructors end in this one; the
   * configuration is checked again for callers that supply their own storage.
   */
  public RiksKit(String uid, String password, Whitelist whitelist, Json config, Storage storage) throws IOException, KDSException, CertificateException {
    if (uid == null) throw new IllegalArgumentException("uid cannot be null.");
    if (uid.length() == 0) throw new IllegalArgumentException("uid cannot be empty.");
    if (password == null) throw new IllegalArgumentException("password cannot be null.");
    if (whitelist == null) throw new IllegalArgumentException("whitelist cannot be null.");
    if (storage == null) throw new IllegalArgumentException("storage cannot be null.");
    if (config == null) throw new IllegalArgumentException("config cannot be null.");
    Configuration.checkConfiguration(config);
    this.whitelist = whitelist;

    cryptobox = new Cryptobox(
      uid,
      password,
      config,
      storage
    );
    // The cache and the replay protector each get their own file in the user's storage, and both
    // use the password.
    cache = new SymKeyCache(storage.open(Constants.CACHE_FILE), password);
    replayProtector = new ReplayProtector(config.get(Configuration.REPLAY_PROTECTOR_WINDOW_SIZE).toInt(), storage.open(Constants.REPLAY_FILE), password);
    keySharer = new KeySharer(
      cryptobox,
      cache,
      whitelist,
      config.get(Configuration.KEY_RELAY_ENABLED).toBoolean()
    );
    // The Cryptobox is started only after the KeySharer that holds it has been built.
    cryptobox.start();
  }

  public Future<byte[]> encrypt(Message message, String keySpace) {
    Future<byte[]> future = new Future<>();
    worker.async(() -> {
      try {
        // The first message in a key space creates its key through rekey, which tells the
        // whitelist. Later messages reuse the current key until rekey.
        if (!cache.getCurrentKeys().has(keySpace)) rekey(keySpace);
        SymKey key = cache.getCurrentKeys().get(keySpace).get();
        // The nonce for this message comes from the key's nonce counter; the same nonce goes into
        // the ciphertext and the signed message, so the receiver can decrypt with it and check it
        // for replay.
        Nonce nonce = key.getNonce().increment();
        // The sender UID is used both in the encryption and in the message, and the message signs
        // its data string with the Cryptobox's key.
        RiksMessage riksMessage = new RiksMessage(
          key.getKeyID(),
          cryptobox.getUID(),
          Crypto.encrypt(message.getSecretData(), key, nonce, cryptobox.getUID()),
          message.getImmutableData(),
          message.getMutableData(),
          nonce,
          cryptobox::sign
        );
        // An error from any step completes the future with the exception instead of being thrown
        // to the caller.
        future.set(riksMessage.toJson().toUTF8());
      } catch (Exception e) {
        future.set(e);
      }
    });
    return future;
  }

  public Future<Message> decrypt(byte[] message) {
    Future<Message> future = new Future<>();
    worker.async(() -> {
      try {
        RiksMessage riksMessage = new RiksMessage(Json.parse(message));
        // The signature check and then the replay check run before any key lookup, so a rejected
        // message never triggers a key request, and one that doesn't verify never moves the
        // replay window.
        if (!cryptobox.verify(riksMessage.getDataString(), riksMessage.getSignature(), riksMessage.getUID())) {
          throw new AldazaException("Message signature could not be verified.");
        }
        replayProtector.check(riksMessage.getKeyID(), riksMessage.getNonce());
        Future<SymKey> futureKey;
        // Key lookup prefers a local key, then an external key already known. When the ID is in
        // neither cache, the external entry's future is reset and a key request goes to the
        // message's sender, and decryption resumes only when that future completes or fails.
        if (cache.getLocalKeys().has(riksMessage.getKeyID())) {
          futureKey = cache.getLocalKeys().get(riksMessage.getKeyID());
        } else if (!cache.getExternalKeys().has(riksMessage.getKeyID())) {
          cache.getExternalKeys().get(riksMessage.getKeyID()).reset();
          keySharer.sendRequest(riksMessage.getKeyID(), riksMessage.getUID());
          futureKey = cache.getExternalKeys().get(riksMessage.getKeyID());
        } else {
          futureKey = cache.getExternalKeys().get(riksMessage.getKeyID());
        }
        // Decryption runs in the key future's callback, so a key that arrives later still finishes
        // this call; a failed key future passes its error on to the result.
        futureKey
          .then((key) -> {
            byte[] secretData = Crypto.decrypt(
              riksMessage.getSecretData(),
              key,
              riksMessage.getNonce(),
              riksMessage.getUID(),
              riksMessage.getVersion()
            );
            future.set(new Message(
              secretData,
              riksMessage.getImmutableData(),
              riksMessage.getMutableData()
            ));
          })
          .onError(future::set);

      } catch (Exception e) {
        future.set(e);
      }
    });
    return future;
  }

  /**
   * Shares a key that is already available, looking first in the local cache and then in the
   * external one; a key whose future hasn't completed counts as missing and throws.
   */
  public void preshareKey(String recipientUid, String keyID) {
    Future<SymKey> future = cache.getLocalKeys().get(keyID);
    if (!future.isDone()) future = cache.getExternalKeys().get(keyID);
    if (!future.isDone()) throw new IllegalArgumentException(String.format("Key %s does not exist.", keyID));
    keySharer.sendPositiveResponse(future.get(), recipientUid);
  }

  /**
   * With all set, every completed local and external key of the key space goes to the recipient;
   * otherwise only the key space's current key does, and an incomplete current key throws.
   */
  public void preshareKeySpace(String recipientUID, String keySpace, boolean all) {
    if (all) {
      for (Future<SymKey> future : cache.getLocalKeys().values()) {
        if (future.isDone()) {
          SymKey key = future.get();
          if (key.getKeySpace().equals(keySpace))
            keySharer.sendPositiveResponse(key, recipientUID);
        }
      }
      for (Future<SymKey> future : cache.getExternalKeys().values()) {
        if (future.isDone()) {
          SymKey key = future.get();
          if (key.getKeySpace().equals(keySpace))
            keySharer.sendPositiveResponse(key, recipientUID);
        }
      }
    } else {
      Future<SymKey> future = cache.getCurrentKeys().get(keySpace);
      if (future.isDone()) {
        keySharer.sendPositiveResponse(future.get(), recipientUID);
      } else {
        throw new IllegalArgumentException(String.format("No local keys for key space %s.", keySpace));
      }
    }
  }

  /**
   * Older keys stay in the local cache, so messages already sealed with them still decrypt. The
   * whitelist is told of the new key.
   */
  public void rekey(String keySpace) {
    whitelist.newKey(keySpace, cache.rekey(keySpace));
  }

  /**
   * Resets only the window of the key space's current key, and does nothing when the key space has
   * no current key yet.
   */
  public void resetReplayProtector(String keySpace) {
    if (cache.getCurrentKeys().has(keySpace)) {
      replayProtector.reset(cache.getCurrentKeys().get(keySpace).get().getKeyID());
    }
  }

  /**
   * Resets the replay protector as a whole instead of for a single key.
   */
  public void resetReplayProtector() {
    replayProtector.reset();
  }

  public String getUID() {
    return cryptobox.getUID();
  }
}

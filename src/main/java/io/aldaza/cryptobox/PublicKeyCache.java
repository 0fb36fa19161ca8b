/*
 * Keeps each address's public negotiation and verification keys in two in-memory caches and
 * mirrors them into a file authenticated with the password, along with a ticket value. The
 * constructor creates the file when it is empty and otherwise loads it, checking an HMAC-SHA1 over
 * the header and over each entry, keyed with the password. fetch asks the lookup server, fills the
 * caches and fetch time, then save appends the entry through the worker; updateTicket rewrites the
 * header the same way. Header changes go through a backup copy guarded by a flag byte, so an
 * interrupted write can be recovered on the next load.
 */
package io.aldaza.cryptobox;

import io.aldaza.Cache;
import io.aldaza.Data;
import io.aldaza.KDSException;
import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.util.HmacSHA1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PublicKeyCache {

	/**
	 * Source of fresh keys; in this class only fetch calls it.
	 */
	private final PublicKeyLookup publicKeyLookup;
	/**
	 * Address to key bytes, filled by load and fetch; the getters return these same cache objects,
	 * so callers see later updates.
	 */
	private final Cache<String, byte[]> publicNegotiationKeys;
	private final Cache<String, byte[]> verificationKeys;

	/**
	 * Shared by load, create and the worker tasks, so every step seeks to an explicit offset
	 * before reading or writing.
	 */
	private final Storage.Stream file;
	/**
	 * Key for every HMAC-SHA1 in the file, taken as UTF-8 bytes; with a different password, load
	 * rejects the header and throws.
	 */
	private final String password;

	/**
	 * The file writes of save and updateTicket are handed to it as async tasks rather than run
	 * inline.
	 */
	private final Worker worker;

	/**
	 * Zero until load reads it or updateTicket sets it; create writes the current value, so a new
	 * file starts with ticket 0.
	 */
	private long ticket;

	/**
	 * Where the next entry goes: the end of the counted entries, so a tail left uncounted by an
	 * interrupted save is written over.
	 */
	private long entriesEnd;

	/**
	 * Seconds a key is kept before it is fetched again, and when each address's keys were fetched or
	 * loaded.
	 */
	private final long expiration;
	private final Map<String, Long> fetchTimes = new ConcurrentHashMap<>();

	PublicKeyCache(PublicKeyLookup publicKeyLookup, long expiration, Storage.Stream file, String password) throws IOException {
		this.publicKeyLookup = publicKeyLookup;
		this.expiration = expiration;
		this.publicNegotiationKeys = new Cache<String, byte[]>();
		this.verificationKeys = new Cache<String, byte[]>();

		this.file = file;
		this.password = password;

		this.worker = new Worker();

		// An empty file gets a fresh header with zero entries; any other file must pass the
		// version and header hash checks or the constructor throws IOException.
		if(file.size() == 0)
			create();
		else
			load();
	}

	// Header layout: volatile flag (1 byte), then a 33 byte header (version, ticket, entry count, HMAC)
	// followed by a backup copy of that header at offset 34, which is used while the flag is set.
	private void create() throws IOException {
		file.seek(0);
		file.write((byte) 0);
		final byte[] fileVersion = new byte[] {Constants.CACHE_FILE_VERSION};
		file.write(fileVersion);
		final byte[] ticketBytes = Data.fromLong(ticket);
		file.write(ticketBytes);
		final byte[] numberOfEntries = Data.fromInt(0);
		file.write(numberOfEntries);
		// The hash covers version, ticket and count (13 bytes) and is 20 bytes long, so the
		// primary header spans offsets 1 to 33: version at 1, ticket at 2 to 9, count at 10 to 13,
		// hash at 14 to 33.
		final byte[] headerHash = HmacSHA1.hash(Data.concat(fileVersion, ticketBytes, numberOfEntries), password.getBytes(StandardCharsets.UTF_8));
		file.write(headerHash);

		// Fills the backup slot at offset 34 with the same 33 bytes, so a later set flag always
		// finds a valid header there.
		file.copy(1, 34, 33);
		file.write(new byte[65]);
		file.flush();
		entriesEnd = file.pos();
	}

	private void load() throws IOException {
		file.seek(0);
		// A nonzero flag means a header update was cut off, so the verified backup at offset 34 is
		// read instead of the possibly half-written primary.
		final boolean volatileHeader = file.read(1)[0] > 0;
		if (volatileHeader)
			file.seek(34);
		final byte[] fileVersion = file.read(1);
		if (fileVersion[0] != Constants.CACHE_FILE_VERSION)
			throw new IOException("Couldn't load PEP file: File version is incompatible.");
		final byte[] ticket = file.read(8);
		this.ticket = Data.toLong(ticket);
		final byte[] numberOfEntries = file.read(4);
		final byte[] headerHash = file.read(20);
		final byte[] calculatedHash = HmacSHA1.hash(Data.concat(fileVersion, ticket, numberOfEntries), password.getBytes(StandardCharsets.UTF_8));
		if (!Arrays.equals(calculatedHash, headerHash))
			throw new IOException("Couldn't load PEP file: Header hash doesn't match.");

		// The backup is written back over the primary and flushed before the flag is cleared, so a
		// crash here still leaves the flag set and the backup intact.
		if (volatileHeader) {
			file.seek(1);
			file.write(fileVersion);
			file.write(ticket);
			file.write(numberOfEntries);
			file.write(headerHash);
			file.flush();
			file.seek(0);
			file.write((byte) 0x00);
			file.flush();
			file.seek(34);
		}
		// Both paths are now at offset 34; skipping the 33-byte backup and the following 65 bytes
		// puts the first entry at offset 132.
		file.skip(33);
		file.skip(65);

		for(long i = 0; i < Data.toUnsignedInt(numberOfEntries); ++i) {
			// Each length is 4 bytes with the sign bit masked off, so a negative stored value
			// never reaches file.read as a negative size.
			final int addressLength = Data.toInt(file.read(4)) & Integer.MAX_VALUE;
			final byte[] addressBytes = file.read(addressLength);
			final String address = new String(addressBytes, StandardCharsets.UTF_8);
			final int encryptionKeyLength = Data.toInt(file.read(4)) & Integer.MAX_VALUE;
			final byte[] encryptionKey = file.read(encryptionKeyLength);
			final int verificationKeyLength = Data.toInt(file.read(4)) & Integer.MAX_VALUE;
			final byte[] verificationKey = file.read(verificationKeyLength);
			final byte[] entryHash = file.read(20);
			final byte[] expectedHash = HmacSHA1.hash(Data.concat(addressBytes, encryptionKey, verificationKey), password.getBytes(StandardCharsets.UTF_8));
			// A bad entry is logged and skipped, and reading goes on after its hash.
			if(Arrays.equals(expectedHash, entryHash)) {
				publicNegotiationKeys.put(address, encryptionKey);
				verificationKeys.put(address, verificationKey);
				// Loaded keys count as just fetched, so they stay fresh for a full expiration
				// period after loading.
				fetchTimes.put(address, System.currentTimeMillis());
			} else {
				Log.error("Couldn't load PEP entry %s: Hash doesn't match.", address);
			}
		}
		// Just past the last counted entry, which is where save appends.
		entriesEnd = file.pos();
	}

	/**
	 * The field changes at once; the file header changes later on the worker, using the same flag
	 * and backup steps as save.
	 */
	void updateTicket(long ticket) {
		this.ticket = ticket;
		worker.async(() -> {
			try {
				file.seek(0);
				file.write((byte) 0x01);
				file.flush();
				file.copy(1, 34, 33);
				file.flush();
				// After the ticket is written at offset 2, the stream sits at the count at offset
				// 10, which is read so the hash can be recomputed over version, ticket and count.
				file.seek(2);
				final byte[] ticketBytes = Data.fromLong(ticket);
				file.write(ticketBytes);
				final byte[] numberOfEntries = file.read(4);
				file.write(HmacSHA1.hash(Data.concat(new byte[]{Constants.CACHE_FILE_VERSION}, ticketBytes, numberOfEntries), password.getBytes(StandardCharsets.UTF_8)));
				file.flush();
				file.seek(0);
				file.write((byte) 0x00);
				file.flush();
			} catch (IOException e) {
				Log.exception(e);
			}
		});
	}

	private void save(String address, byte[] encryptionKey, byte[] verificationKey) {
		worker.async(() -> {
			try {
				// The entry is written after the counted ones and flushed before the count is raised;
				// a crash in between leaves an uncounted tail that load never reads and the next save
				// writes over.
				file.seek(entriesEnd);
				final byte[] addressBytes = address.getBytes(StandardCharsets.UTF_8);
				file.write(Data.fromInt(addressBytes.length));
				file.write(addressBytes);
				file.write(Data.fromInt(encryptionKey.length));
				file.write(encryptionKey);
				file.write(Data.fromInt(verificationKey.length));
				file.write(verificationKey);
				file.write(HmacSHA1.hash(Data.concat(addressBytes, encryptionKey, verificationKey), password.getBytes(StandardCharsets.UTF_8)));
				file.flush();
				final long end = file.pos();

				file.seek(0);
				file.write((byte) 0x01);
				file.flush();
				file.copy(1, 34, 33);
				file.flush();
				file.seek(2);
				final byte[] ticketBytes = file.read(8);
				// The count rises by one, for example 5 becomes 6; skip(-4) steps back over the
				// bytes just read so the new count overwrites them, followed by the new hash.
				final byte[] numberOfEntries = Data.fromInt(Data.toInt(file.read(4)) + 1);
				file.skip(-4);
				file.write(numberOfEntries);
				file.write(HmacSHA1.hash(Data.concat(new byte[]{Constants.CACHE_FILE_VERSION}, ticketBytes, numberOfEntries), password.getBytes(StandardCharsets.UTF_8)));

				file.flush();
				file.seek(0);
				file.write((byte) 0x00);
				file.flush();
				// Moved forward only after the header is committed; if an IOException stops the
				// task, the next save writes over the partial entry.
				entriesEnd = end;
			} catch (IOException e) {
				Log.error(e.toString());
			}
		});
	}

	/**
	 * A lookup failure throws KDSException before any cache is touched; on success memory is
	 * updated at once, while the file write follows through save.
	 */
	void fetch(String address) throws KDSException {
		final PublicKeyLookupResponse response = publicKeyLookup.fetch(address);
		verificationKeys.put(address, response.getVerificationKey());
		publicNegotiationKeys.put(address, response.getPublicNegotiationKey());
		fetchTimes.put(address, System.currentTimeMillis());
		save(address, response.getPublicNegotiationKey(), response.getVerificationKey());
	}

	/**
	 * Keys fetched or loaded more than the expiration ago are stale and must be fetched again.
	 */
	boolean isExpired(String address) {
		// With expiration 3600, keys fetched at time T are expired from T + 3,600,000 ms on; an
		// address never fetched or loaded is always expired.
		final Long fetched = fetchTimes.get(address);
		return fetched == null || System.currentTimeMillis() - fetched >= expiration * 1000;
	}

	Cache<String, byte[]> getPublicNegotiationKeys() {
		return publicNegotiationKeys;
	}

	Cache<String, byte[]> getVerificationKeys() {
		return verificationKeys;
	}

	long getTicket() {
		return ticket;
	}
}

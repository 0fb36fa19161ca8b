/*
 * Checks a JSON configuration before Cryptobox reads it. checkConfiguration runs the helpers key
 * by key, and each helper first calls checkMissing and then checks the value's type. The first
 * failure throws IllegalArgumentException naming the key. As a side effect, the storage directory
 * is created when it does not exist. The root certificate may be given either as PEM text or as
 * the path to a file.
 */
package io.aldaza.cryptobox;

import io.aldaza.Json;

import java.io.File;

/**
 * Utility class to check configuration
 */
abstract class Configuration {
    static final String KDS_HOST = "kds_host";
    static final String KDS_PORT = "kds_port";
    static final String KDS_API_KEY = "kds_api_key";
    static final String KDS_ROOT_CERTIFICATE = "kds_root_certificate";
    static final String KDS_CACHE_EXPIRATION = "kds_cache_expiration";

    static final String MSG_HOST = "msg_host";
    static final String MSG_PORT = "msg_port";
    static final String MSG_API_KEY = "msg_api_key";

    static final String STORAGE_PATH = "storage_path";

    /**
     * Keys are checked in a fixed order and the first bad one stops the check, so later problems
     * are reported only after earlier ones are corrected.
     */
    static void checkConfiguration(Json config) {
        checkString(config, MSG_HOST);
        checkPort(config, MSG_PORT);
        checkString(config, MSG_API_KEY);
        // Only the message API key has a length rule: its text must be exactly 64 characters. The
        // KDS API key is only checked to be a string.
        if (config.get(MSG_API_KEY).toString().length() != 64) {
            throw new IllegalArgumentException(String.format("[Configuration] %s is not a valid API key.", MSG_API_KEY));
        }
        checkString(config, KDS_HOST);
        checkPort(config, KDS_PORT);
        checkString(config, KDS_API_KEY);
        checkString(config, KDS_ROOT_CERTIFICATE);
        checkNumber(config, KDS_CACHE_EXPIRATION);
        checkString(config, STORAGE_PATH);
        // A missing path is created together with any missing parents. An existing path that is a
        // file, rather than a directory, is rejected.
        File storagePath = new File(config.get(STORAGE_PATH).toString());
        if (!storagePath.exists()) {
            storagePath.mkdirs();
        } else if (!storagePath.isDirectory()) {
            throw new IllegalArgumentException(String.format("%s already exists but is not a valid directory.",
                    config.get(STORAGE_PATH).toString()));
        }
        String kdsRootCertificate = config.get(KDS_ROOT_CERTIFICATE).toString();
        // Text that is not PEM is treated as a file path, and only its existence as a regular file
        // is checked here. Cryptobox later reads the file and checks that its contents are PEM.
        if (!CertificateParser.isPEM(kdsRootCertificate)) {
            File rootCertificateFile = new File(kdsRootCertificate);
            if (!rootCertificateFile.exists() || !rootCertificateFile.isFile()) {
                throw new IllegalArgumentException("KDS root certificate is neither a valid PEM nor a valid file.");
            }
        }
    }

    /**
     * This is the shared first step of every type check, so a missing key and a mistyped key give
     * different messages.
     */
    private static void checkMissing(Json config, String key) {
        if (!config.has(key)) {
            throw new IllegalArgumentException(
                    String.format("[Configuration] %s is missing.", key));
        }
    }

    private static void checkString(Json config, String key) {
        checkMissing(config, key);
        if (!config.get(key).isString()) {
            throw new IllegalArgumentException(
                    String.format("[Configuration] %s is missing or must be a string.", key));
        }
    }

    private static void checkPort(Json config, String key) {
        checkMissing(config, key);
        // A value that is not a number, or a number outside the range, is refused.
        if (!config.get(key).isNumber() || config.get(key).toInt() < 1 || config.get(key).toInt() > 65535) {
            throw new IllegalArgumentException(
                    String.format("[Configuration] %s is missing or must be a number between 1 and 65535.", key));
        }
    }

    /**
     * Any number passes, with no range check, so a zero or negative cache expiration is accepted.
     */
    private static void checkNumber(Json config, String key) {
        checkMissing(config, key);
        if (!config.get(key).isNumber()) {
            throw new IllegalArgumentException(
                    String.format("[Configuration] %s is missing or must be a number.", key));
        }
    }
}

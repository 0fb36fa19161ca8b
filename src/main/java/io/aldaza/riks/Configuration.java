/*
 * Validates a parsed configuration object before use. It requires a boolean relay flag and a
 * numeric replay window size, and throws an IllegalArgumentException naming the first key that is
 * missing or of the wrong type.
 */
package io.aldaza.riks;

import io.aldaza.Json;

abstract class Configuration {
    static final String KEY_RELAY_ENABLED               = "key_relay_enabled";
    static final String REPLAY_PROTECTOR_WINDOW_SIZE    = "replay_protector_window_size";
    static final String STORAGE_PATH                    = "storage_path";

    /**
     * The checks run in a fixed order, so only the first problem is reported. Keys other than
     * these two, such as the storage path, are not looked at here. The same object is returned, so
     * the call can wrap the value being passed on.
     */
    static Json checkConfiguration(Json config) {
        if (!config.has(KEY_RELAY_ENABLED))
            throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", KEY_RELAY_ENABLED));
        if (!config.get(KEY_RELAY_ENABLED).isBoolean())
            throw new IllegalArgumentException(String.format("[Configuration] %s must be a boolean.", KEY_RELAY_ENABLED));

        if (!config.has(REPLAY_PROTECTOR_WINDOW_SIZE))
            throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", REPLAY_PROTECTOR_WINDOW_SIZE));
        if (!config.get(REPLAY_PROTECTOR_WINDOW_SIZE).isNumber())
            throw new IllegalArgumentException(String.format("[Configuration] %s must be a number.", REPLAY_PROTECTOR_WINDOW_SIZE));

        return config;
    }
}

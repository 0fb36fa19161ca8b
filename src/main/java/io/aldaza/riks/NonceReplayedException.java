/*
 * Thrown when a nonce inside the replay window was already seen.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;

class NonceReplayedException extends AldazaException {
    NonceReplayedException() {
        super("Nonce has already been used.");
    }
}

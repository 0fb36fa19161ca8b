/*
 * Thrown when a nonce is older than the replay window of its key ID allows.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;

class NonceOutsideReplayWindowException extends AldazaException {
    NonceOutsideReplayWindowException() {
        super("Nonce is outside the range of the replay window.");
    }
}

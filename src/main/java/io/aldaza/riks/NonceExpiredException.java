/*
 * Thrown by Nonce.increment once the counter has no values left.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;

class NonceExpiredException extends AldazaException {
    NonceExpiredException() {
        super("Nonce has expired.");
    }
}

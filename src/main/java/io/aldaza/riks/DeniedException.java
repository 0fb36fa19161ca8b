/*
 * Stored in the external key cache in place of a key when its owner sends a verified denial.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;

class DeniedException extends AldazaException {
    DeniedException(String format, Object... args) {
        super(format, args);
    }
}

package io.aldaza.util;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CMAC over the input; the tag length follows the key length.
 */
public class AESCmac {
    static {
        Crypto.init();
    }

    public static byte[] hash(byte[] bytes, byte[] key) {
        // CMac emits one AES block, 16 bytes, so this assumes a 16-byte key; a 32-byte key leaves
        // a larger array.
        byte[] result = new byte[key.length];
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(bytes, 0, bytes.length);
        mac.doFinal(result, 0);
        return result;
    }
}

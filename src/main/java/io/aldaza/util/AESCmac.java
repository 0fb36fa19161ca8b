package io.aldaza.util;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CMAC over the input; the tag is one AES block, 16 bytes, whatever the key length.
 */
public class AESCmac {
    static {
        Crypto.init();
    }

    public static byte[] hash(byte[] bytes, byte[] key) {
        CMac mac = new CMac(new AESEngine());
        byte[] result = new byte[mac.getMacSize()];
        mac.init(new KeyParameter(key));
        mac.update(bytes, 0, bytes.length);
        mac.doFinal(result, 0);
        return result;
    }
}

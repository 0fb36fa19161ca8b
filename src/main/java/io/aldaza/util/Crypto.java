/*
 * Provides elliptic-curve and AES primitives through the Bouncy Castle provider, which the static
 * initializer registers before it fetches the shared EC key factory and ECDH key agreement.
 * Byte-array overloads decode X.509 public and PKCS#8 private encodings with that shared factory,
 * then delegate to the key-object overloads. AES-GCM uses the lightweight cipher API with a
 * caller-chosen nonce, tag length and optional associated data. secp256r1 points also convert to
 * and from the 65-byte uncompressed form.
 */
package io.aldaza.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public abstract class Crypto {

    /**
     * Shared by the byte-array overloads and the point decoder to turn encoded key bytes into key
     * objects.
     */
    private static final KeyFactory keyFactory;
    private static final KeyAgreement keyAgreement;

    static {
        // The provider must be registered before the getInstance calls below name it as "BC", or
        // they fail with NoSuchProviderException.
        init();
        try {
            keyFactory = KeyFactory.getInstance("EC", "BC");
            keyAgreement = KeyAgreement.getInstance("ECDH", "BC");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    /**
     * Also called from other classes' static initializers; the lookup by name keeps repeated calls
     * from adding a second provider instance.
     */
    public static void init() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * macSize is the tag length in bits, as AEADParameters expects; the result is the ciphertext
     * followed by the tag, so 10 bytes of data with macSize 128 give 26 bytes.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, int macSize, byte[] aad) {
        try {
            GCMBlockCipher encryptCipher = new GCMBlockCipher(new AESEngine());
            encryptCipher.init(true, new AEADParameters(new KeyParameter(key), macSize, iv));
            byte[] encryptedData = new byte[encryptCipher.getOutputSize(data.length)];
            // Associated data is authenticated but not encrypted, and it must be fed before any
            // plaintext; null means none.
            if (aad != null) {
                encryptCipher.processAADBytes(aad, 0, aad.length);
            }
            int encryptedDataLength = encryptCipher.processBytes(data, 0, data.length, encryptedData, 0);
            encryptCipher.doFinal(encryptedData, encryptedDataLength);
            return encryptedData;
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Expects the layout that encrypt produces, with the same key, nonce, tag length and
     * associated data; the tag is stripped, so 26 input bytes with macSize 128 yield 10.
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, int macSize, byte[] aad) {
        try {
            GCMBlockCipher decryptCipher = new GCMBlockCipher(new AESEngine());
            decryptCipher.init(false, new AEADParameters(new KeyParameter(key), macSize, iv));
            if (aad != null) {
                decryptCipher.processAADBytes(aad, 0, aad.length);
            }
            byte[] decryptedData = new byte[decryptCipher.getOutputSize(data.length)];
            int decryptedDataLength = decryptCipher.processBytes(data, 0, data.length, decryptedData, 0);
            // The tag is checked here; tampered data or a wrong key, nonce or associated data
            // throws InvalidCipherTextException, rethrown as IllegalArgumentException.
            decryptCipher.doFinal(decryptedData, decryptedDataLength);
            return decryptedData;
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Uses a fresh Signature per call, so no state is shared; an unsuitable key throws
     * InvalidKeyException, while the other checked failures become RuntimeException.
     */
    public static byte[] sign(byte[] data, PrivateKey signingKey) throws InvalidKeyException {
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA", "BC");
            signer.initSign(signingKey);
            signer.update(data);
            return signer.sign();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    public static byte[] sign(byte[] data, byte[] signingKey) throws InvalidKeyException {
        try {
            // signingKey is a PKCS#8 encoding; bytes that don't parse surface as RuntimeException
            // rather than InvalidKeyException.
            return sign(data, keyFactory.generatePrivate(new PKCS8EncodedKeySpec(signingKey)));
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    /**
     * The key bytes must be an X.509 SubjectPublicKeyInfo encoding; a wrong signature, or one that
     * doesn't decode, returns false.
     */
    public static boolean verify(byte[] data, byte[] signature, byte[] verificationKey) throws InvalidKeyException {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA", "BC");
            // Key bytes that fail to parse throw RuntimeException here instead of returning false;
            // only signature problems map to false.
            verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(verificationKey)));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    /**
     * This shares one KeyAgreement instance across calls, so calls take turns with it.
     */
    public static synchronized byte[] agree(PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException {
        try {
            // init clears any earlier state, so each call starts a fresh two-party agreement;
            // doPhase with true marks the peer key as the last phase, which generateSecret
            // requires.
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            return keyAgreement.generateSecret("AES256").getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    public static byte[] agree(byte[] publicKey, byte[] privateKey) throws InvalidKeyException {
        try {
            // Takes the public key as X.509 SubjectPublicKeyInfo and the private key as PKCS#8; a
            // parse failure becomes RuntimeException, while mismatched keys still throw
            // InvalidKeyException.
            return agree(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)), keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
            // Keys lie on secp256r1, which fixes each coordinate at 32 bytes, as the uncompressed
            // encoders below assume.
            keyPairGenerator.initialize(ECNamedCurveTable.getParameterSpec("secp256r1"), new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }

    /**
     * A non-EC key throws ClassCastException; the output is 0x04, then X, then Y, 65 bytes in all.
     */
    public static byte[] encodeUncompressedPublicKey(PublicKey publicKey) {
        byte[] x = ((ECPublicKey) publicKey).getW().getAffineX().toByteArray();
        byte[] y = ((ECPublicKey) publicKey).getW().getAffineY().toByteArray();
        byte[] uncompressed = new byte[65];
        uncompressed[0] = 4;
        // Coordinates are right-aligned in 32 bytes: drop a sign byte, left-pad short values with zeros
        System.arraycopy(x, Math.max(0, x.length - 32), uncompressed, 1 + Math.max(0, 32 - x.length), Math.min(32, x.length));
        // For example, a 33-byte value copies 32 bytes from source offset 1 to the start of its
        // slot, and a 31-byte value copies all 31 bytes one position in, leaving a zero in front.
        System.arraycopy(y, Math.max(0, y.length - 32), uncompressed, 33 + Math.max(0, 32 - y.length), Math.min(32, y.length));
        return uncompressed;
    }

    public static PublicKey decodeUncompressedPublicKey(byte[] publicKey) {
        try {
            // Only the 65-byte uncompressed form is accepted; compressed points, which start with
            // 2 or 3, are rejected here.
            if (publicKey.length != 65 || publicKey[0] != 0x4) {
                throw new IllegalArgumentException("Not a valid uncompressed public key.");
            }
            ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec("secp256r1");
            EllipticCurve ellipticCurve = EC5Util.convertCurve(params.getCurve(), params.getSeed());
            ECPoint point = ECPointUtil.decodePoint(ellipticCurve, publicKey);
            return keyFactory.generatePublic(new ECPublicKeySpec(point, EC5Util.convertSpec(ellipticCurve, params)));
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Aldaza security provider has not been initiated properly.", e);
        }
    }
}

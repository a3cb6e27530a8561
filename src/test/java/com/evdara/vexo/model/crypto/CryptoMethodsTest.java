/*
 * Robolectric tests of CryptoMethods as the app calls it: elliptic key pairs and their
 * conversions, asymmetric sealing and signatures, authenticated AES, and digest fingerprints. Key
 * generation is the one asynchronous call, so generate waits on the main looper for its callback.
 * Every other call returns its result directly, and a failed decryption shows up as null.
 */
package com.evdara.vexo.model.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdara.vexo.Screens;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native crypto calls as the app makes them through CryptoMethods. */
@RunWith(RobolectricTestRunner.class)
public class CryptoMethodsTest {

    /** Generation answers on the main looper, as it does for CryptoHelper. */
    private static CryptoMethods.KeyPair generate() {
        AtomicReference<CryptoMethods.KeyPair> pair = new AtomicReference<>();
        // pair::set stores the pair the callback delivers, and waitUntil idles the main looper
        // where that callback runs.
        CryptoMethods.generateEllipticKeys(pair::set);
        Screens.waitUntil(() -> pair.get() != null);
        return pair.get();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void pairValidatesOnlyWithItsOwnHalvesAndSurvivesExponentAndPointRoundTrips() {
        CryptoMethods.KeyPair pair = generate();
        CryptoMethods.KeyPair other = generate();

        assertTrue(CryptoMethods.validateKeyPair(pair.privateKey, pair.publicKey));
        // A private key paired with another pair's public key must fail validation.
        assertFalse(CryptoMethods.validateKeyPair(pair.privateKey, other.publicKey));

        // The exponent is the QR code's text, read back as UTF-8
        String exponent = new String(CryptoMethods.privateExponentForPrivateKey(pair.privateKey), StandardCharsets.UTF_8);
        // 64 lowercase hex digits are 32 bytes; the text is also the failure message, so a
        // mismatch shows what was read.
        assertTrue(exponent, exponent.matches("[0-9a-f]{64}"));
        // Loading from the exponent alone must rebuild both halves byte for byte.
        CryptoMethods.KeyPair restored = CryptoMethods.loadKeyPairWithPrivateExponent(bytes(exponent));
        assertArrayEquals(pair.privateKey, restored.privateKey);
        assertArrayEquals(pair.publicKey, restored.publicKey);

        byte[] point = CryptoMethods.publicPointForPublicKey(pair.publicKey);
        // The public point converts back to the same public key bytes.
        assertArrayEquals(pair.publicKey, CryptoMethods.loadPublicKeyFromPublicPoint(point));
    }

    @Test
    public void ellipticKeysEncryptAndSignForTheirHolderOnly() {
        CryptoMethods.KeyPair pair = generate();
        CryptoMethods.KeyPair other = generate();
        byte[] symKey = CryptoMethods.generateRandomSymmetricKey();

        byte[] sealed = CryptoMethods.encryptDataAsymmetric(symKey, pair.publicKey);
        assertArrayEquals(symKey, CryptoMethods.decryptDataAsymmetric(sealed, pair.privateKey));
        // Opening with the wrong private key gives null rather than an exception.
        assertNull(CryptoMethods.decryptDataAsymmetric(sealed, other.privateKey));

        byte[] signature = CryptoMethods.signData(bytes("hello"), pair.privateKey);
        assertTrue(CryptoMethods.verifyData(bytes("hello"), pair.publicKey, signature));
        // Changing one letter's case breaks the signature, and so does checking with another
        // pair's public key.
        assertFalse(CryptoMethods.verifyData(bytes("hellO"), pair.publicKey, signature));
        assertFalse(CryptoMethods.verifyData(bytes("hello"), other.publicKey, signature));
    }

    @Test
    public void authenticatedAesOpensOnlyWithTheSameAuthDataAndCiphertext() {
        byte[] key = CryptoMethods.generateRandomSymmetricKey();
        byte[] iv = CryptoMethods.generateRandomInitializationVector();
        // 32 bytes make a 256-bit key; the IV is one AES block long.
        assertEquals(32, key.length);
        assertEquals(CryptoMethods.AESBlockSize(), iv.length);

        byte[] sealed = CryptoMethods.encryptDataSymmetric(bytes("picture"), bytes("sender1"), key, iv);
        assertArrayEquals(bytes("picture"), CryptoMethods.decryptDataSymmetric(sealed, bytes("sender1"), key, iv));
        // The auth data must match exactly: "sender2" in place of "sender1" makes decryption
        // return null.
        assertNull(CryptoMethods.decryptDataSymmetric(sealed, bytes("sender2"), key, iv));
        // Flipping the lowest bit of the first ciphertext byte must also make decryption return
        // null.
        sealed[0] ^= 1;
        assertNull(CryptoMethods.decryptDataSymmetric(sealed, bytes("sender1"), key, iv));
    }

    @Test
    public void fingerprintsAreLowercaseHexDigests() {
        // Known digests of "abc": 32 hex digits for MD5's 16 bytes and 40 for SHA-1's 20, all
        // lowercase.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoMethods.calculateMD5Fingerprint(bytes("abc")));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoMethods.calculateSHA1Fingerprint(bytes("abc")));
    }
}

/*
 * Declares the JNI entry points implemented in the native libraries that the static block loads;
 * the Java side holds no state and no logic. Functions that need randomness take an entropy array
 * parameter. Key material crosses the boundary as raw byte arrays, and KeyPair is the only
 * structured result.
 */
package com.evdara.vexo.model.crypto;

/*
 * Native Crypto++ bindings. The class is package-private; callers go through
 * the wrappers in <CryptoMethods>, which run these on a background thread.
 */

final class CryptoPP {

    static {
        // Runs once when the class initializes, loading stlport_shared before pdcrypto. If a load
        // throws UnsatisfiedLinkError, class initialization fails. The first CryptoMethods task
        // that touches CryptoPP then ends in ExecutionException, which is logged and mapped to
        // that wrapper's default result.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("pdcrypto");
    }

    /**
     * Returned by the generateEllipticKeys and loadKeyPairWithPrivateExponent natives.
     * CryptoMethods copies its fields into its own public KeyPair.
     */
    public static class KeyPair {
        public byte[] privateKey;
        public byte[] publicKey;
    }
    public static native KeyPair generateEllipticKeys(byte[] entropy);

    public static native boolean validateKeyPair(byte[] privateKey, byte[] publicKey, byte[] entropy);

    public static native byte[] privateExponentForPrivateKey(byte[] privateKey);
    public static native byte[] publicPointForPublicKey(byte[] publicKey);
    public static native KeyPair loadKeyPairWithPrivateExponent(byte[] privateExponent);
    public static native byte[] loadPublicKeyFromPublicPoint(byte[] publicPoint);

    public static native byte[] encryptDataAsymmetric(byte[] data, byte[] publicKey, byte[] entropy);
    public static native byte[] decryptDataAsymmetric(byte[] encryptedData, byte[] privateKey, byte[] entropy);

    public static native byte[] signData(byte[] data, byte[] privateKey, byte[] entropy);
    public static native boolean verifyData(byte[] data, byte[] publicKey, byte[] signature, byte[] entropy);

    public static native byte[] generateRandomSymmetricKey(byte[] entropy);
    public static native byte[] generateRandomInitializationVector(byte[] entropy);
    public static native int AESBlockSize();
    public static native byte[] encryptDataSymmetric(byte[] data, byte[] symKey, byte[] iv);
    public static native byte[] encryptDataSymmetric(byte[] data, byte[] authData, byte[] symKey, byte[] iv);
    public static native byte[] decryptDataSymmetric(byte[] encryptedData, byte[] symKey, byte[] iv);
    public static native byte[] decryptDataSymmetric(byte[] encryptedData, byte[] authData, byte[] symKey, byte[] iv);

    public static native String calculateMD5Fingerprint(byte[] data);
    public static native String calculateSHA1Fingerprint(byte[] data);
}

/*
 * Runs each CryptoPP native call as a task on one shared single-thread executor, so native crypto
 * work started here never overlaps. The callback forms of bcryptHash and generateEllipticKeys
 * return at once. All the others submit a Callable and block on Future.get(). They turn an
 * interruption or a thrown exception into a log line and a default result of null, false or -1.
 * Calls that need randomness get a fresh block of SecureRandom bytes from entropy(), drawn on the
 * worker thread itself.
 */
package com.evdara.vexo.model.crypto;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mindrot.jbcrypt.BCrypt;

/*
 * Low-level cryptographic methods, executed on a single background thread.
 * Also contains static BCrypt hash functions.
 */
public class CryptoMethods {

    /**
     * Main-looper handler created at class load; generateEllipticKeys posts its result through it
     * so GenerationCallback runs on the UI thread.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface BcryptCallback {
        void done(String hash);
    }

    /**
     * The single worker for all tasks here, so bcrypt hashing and native calls queue behind each
     * other in submission order. A blocking wrapper called from code already running on this
     * thread would wait forever, because its task sits behind the current one.
     */
    private final static ExecutorService mRunService = Executors.newSingleThreadExecutor();

    /**
     * Hashes on the worker and calls callback there, not on the main thread as
     * generateEllipticKeys does. If hashpw throws, the exception stays in the discarded Future and
     * callback is never called.
     */
    public static void bcryptHash(final String password, final String salt, final BcryptCallback callback) {
        mRunService.submit(new Runnable() {
            public void run() {
                final String result = BCrypt.hashpw(password, salt);
                callback.done(result);
            }
        });
    }
    /**
     * Runs BCrypt directly on the calling thread, bypassing the executor. The salt must be in
     * BCrypt's own salt format, such as a value from BCrypt.gensalt().
     */
    public static String bcryptHash(String password, String salt) {
        return BCrypt.hashpw(password, salt);
    }

    private final static int ENTROPY_SIZE = 128;
    private final static SecureRandom mRandom = new SecureRandom();
    /**
     * Fills a new 128-byte array on every call, so no two native calls share an entropy buffer. It
     * is only reached from tasks on the worker thread.
     */
    private static byte[] entropy() {
        byte[] tmp = new byte[ENTROPY_SIZE];
        mRandom.nextBytes(tmp);
        return tmp;
    }

    /**
     * Public copy of a native result, so code outside the package never handles the
     * package-private CryptoPP.KeyPair. Its fields reference the same arrays the native call
     * returned; they are not duplicated.
     */
    public static class KeyPair {
        public byte[] privateKey;
        public byte[] publicKey;
    }
    public interface GenerationCallback {
        void done(KeyPair keyPair);
    }
    /**
     * The native call and the copy into a KeyPair run on the worker, then the result is posted to
     * the main thread. If the native call throws or returns null, the failure stays inside the
     * discarded Future and callback is never invoked.
     */
    public static void generateEllipticKeys(final GenerationCallback callback) {
        mRunService.submit(new Runnable() {
            public void run() {
                final CryptoPP.KeyPair keyPairPP = CryptoPP.generateEllipticKeys(entropy());
                final KeyPair keyPair = new KeyPair();
                keyPair.privateKey = keyPairPP.privateKey;
                keyPair.publicKey = keyPairPP.publicKey;

                mMainHandler.post(new Runnable() {
                    public void run() {
                        callback.done(keyPair);
                    }
                });
            }
        });
    }

    /**
     * Pattern shared by the blocking wrappers below: submit a Callable, wait on get(), and on
     * InterruptedException or ExecutionException log and fall back to a default. Here the default
     * is false, so a failed call and an invalid pair look the same to the caller.
     */
    public static boolean validateKeyPair(final byte[] privateKey, final byte[] publicKey) {
        final Future<Boolean> result = mRunService.submit(new Callable<Boolean>() {
            public Boolean call() {
                return CryptoPP.validateKeyPair(privateKey, publicKey, entropy());
            }
        });
        boolean toRet = false;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error validating key pair");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error validating key pair");
        }
        return toRet;
    }

    /**
     * Blocks the caller; null if the native call fails. Its result has the type that
     * loadKeyPairWithPrivateExponent takes to return a full KeyPair.
     */
    public static byte[] privateExponentForPrivateKey(final byte[] privateKey) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.privateExponentForPrivateKey(privateKey);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error getting private exponent");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error getting private exponent");
        }
        return toRet;
    }

    /**
     * CryptoHelper.generateKeys uses this to get the bytes it saves for the user.
     * loadPublicKeyFromPublicPoint takes bytes of this kind and returns public key bytes.
     */
    public static byte[] publicPointForPublicKey(final byte[] publicKey) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.publicPointForPublicKey(publicKey);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error getting public point");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error getting public point");
        }
        return toRet;
    }

    /**
     * The copy into a KeyPair happens on the worker. A null native result makes that copy throw,
     * which comes back as ExecutionException and a null return.
     */
    public static KeyPair loadKeyPairWithPrivateExponent(final byte[] privateExponent) {
        final Future<KeyPair> result = mRunService.submit(new Callable<KeyPair>() {
            public KeyPair call() {
                final CryptoPP.KeyPair keyPairPP = CryptoPP.loadKeyPairWithPrivateExponent(privateExponent);
                final KeyPair keyPair = new KeyPair();
                keyPair.privateKey = keyPairPP.privateKey;
                keyPair.publicKey = keyPairPP.publicKey;
                return keyPair;
            }
        });
        KeyPair toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error loading key pair from private exponent");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error loading key pair from private exponent");
        }
        return toRet;
    }

    /**
     * Blocking; null on failure, so the result must be checked before it is used as a key.
     */
    public static byte[] loadPublicKeyFromPublicPoint(final byte[] publicPoint) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.loadPublicKeyFromPublicPoint(publicPoint);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error loading public key from public point");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error loading public key from public point");
        }
        return toRet;
    }

    /**
     * Hands the native encryptor a fresh entropy() block on the worker; null on any failure.
     */
    public static byte[] encryptDataAsymmetric(final byte[] data, final byte[] publicKey) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.encryptDataAsymmetric(data, publicKey, entropy());
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error encrypting data (asymmetric)");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error encrypting data (asymmetric)");
        }
        return toRet;
    }
    /**
     * Also passes entropy bytes. A null return covers both a native exception and an interrupted
     * wait, and the two cannot be told apart here.
     */
    public static byte[] decryptDataAsymmetric(final byte[] encryptedData, final byte[] privateKey) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.decryptDataAsymmetric(encryptedData, privateKey, entropy());
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error decrypting data (asymmetric)");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error decrypting data (asymmetric)");
        }
        return toRet;
    }

    /**
     * Signature bytes, or null if signing fails or the wait is interrupted.
     */
    public static byte[] signData(final byte[] data, final byte[] privateKey) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.signData(data, privateKey, entropy());
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error signing data");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error signing data");
        }
        return toRet;
    }
    /**
     * Returns false on any failure, which the caller cannot tell apart from a signature that does
     * not verify.
     */
    public static boolean verifyData(final byte[] data, final byte[] publicKey, final byte[] signature) {
        final Future<Boolean> result = mRunService.submit(new Callable<Boolean>() {
            public Boolean call() {
                return CryptoPP.verifyData(data, publicKey, signature, entropy());
            }
        });
        boolean toRet = false;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error verifying data");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error verifying data");
        }
        return toRet;
    }

    /**
     * Key bytes come from the native generator, which is given a fresh entropy() block; null on
     * failure.
     */
    public static byte[] generateRandomSymmetricKey() {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.generateRandomSymmetricKey(entropy());
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error generating random sym key");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error generating random sym key");
        }
        return toRet;
    }
    /**
     * Same pattern as generateRandomSymmetricKey, with its own entropy block; null on failure.
     */
    public static byte[] generateRandomInitializationVector() {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.generateRandomInitializationVector(entropy());
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error generating random IV");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error generating random IV");
        }
        return toRet;
    }
    /**
     * Returns -1 if the worker call fails, a value no block size can take. Check for it before
     * using the result to size a buffer.
     */
    public static int AESBlockSize() {
        final Future<Integer> result = mRunService.submit(new Callable<Integer>() {
            public Integer call() {
                return CryptoPP.AESBlockSize();
            }
        });
        int toRet = -1;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error getting AES block size");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error getting AES block size");
        }
        return toRet;
    }
    /**
     * Takes no entropy; the output depends only on data, symKey and iv. Returns null on failure.
     */
    public static byte[] encryptDataSymmetric(final byte[] data, final byte[] symKey, final byte[] iv) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.encryptDataSymmetric(data, symKey, iv);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error encrypting data (symmetric, no auth)");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error encrypting data (symmetric, no auth)");
        }
        return toRet;
    }
    /**
     * Same pattern as the three-argument form, but it also forwards authData to the native
     * overload. The matching decryptDataSymmetric overload takes authData as well.
     */
    public static byte[] encryptDataSymmetric(final byte[] data, final byte[] authData, final byte[] symKey, final byte[] iv) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.encryptDataSymmetric(data, authData, symKey, iv);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error encrypting data (symmetric, auth)");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error encrypting data (symmetric, auth)");
        }
        return toRet;
    }
    /**
     * Counterpart of the three-argument encryptDataSymmetric; null whenever the native call throws
     * or the wait is interrupted.
     */
    public static byte[] decryptDataSymmetric(final byte[] encryptedData, final byte[] symKey, final byte[] iv) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.decryptDataSymmetric(encryptedData, symKey, iv);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error decrypting data (symmetric, no auth)");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error decrypting data (symmetric, no auth)");
        }
        return toRet;
    }
    /**
     * Forwards authData along with the ciphertext. As elsewhere, any exception from the native
     * side becomes a null return.
     */
    public static byte[] decryptDataSymmetric(final byte[] encryptedData, final byte[] authData, final byte[] symKey, final byte[] iv) {
        final Future<byte[]> result = mRunService.submit(new Callable<byte[]>() {
            public byte[] call() {
                return CryptoPP.decryptDataSymmetric(encryptedData, authData, symKey, iv);
            }
        });
        byte[] toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error decrypting data (symmetric, auth)");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error decrypting data (symmetric, auth)");
        }
        return toRet;
    }

    /**
     * Runs on the worker like the others and returns the native fingerprint string, or null on
     * failure.
     */
    public static String calculateMD5Fingerprint(final byte[] data) {
        final Future<String> result = mRunService.submit(new Callable<String>() {
            public String call() {
                return CryptoPP.calculateMD5Fingerprint(data);
            }
        });
        String toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error calculating MD5 digest");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error calculating MD5 digest");
        }
        return toRet;
    }
    /**
     * Same as calculateMD5Fingerprint but with the SHA-1 native routine; null on failure.
     */
    public static String calculateSHA1Fingerprint(final byte[] data) {
        final Future<String> result = mRunService.submit(new Callable<String>() {
            public String call() {
                return CryptoPP.calculateSHA1Fingerprint(data);
            }
        });
        String toRet = null;
        try {
            toRet = result.get();
        } catch (final InterruptedException e) {
            Log.d("vexo", "error calculating SHA1 digest");
        } catch (final ExecutionException e) {
            Log.d("vexo", "error calculating SHA1 digest");
        }
        return toRet;
    }
}

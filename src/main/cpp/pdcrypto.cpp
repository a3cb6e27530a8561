// The native pdcrypto library: the JNI side of com.evdara.vexo.model.crypto.CryptoPP, built on Crypto++.

#include <jni.h>
#include <signal.h>

#include <stdexcept>
#include <string>

#define CRYPTOPP_ENABLE_NAMESPACE_WEAK 1
#include <cryptopp/aes.h>
#include <cryptopp/asn.h>
#include <cryptopp/eccrypto.h>
#include <cryptopp/filters.h>
#include <cryptopp/gcm.h>
#include <cryptopp/hex.h>
#include <cryptopp/md5.h>
#include <cryptopp/modes.h>
#include <cryptopp/oids.h>
#include <cryptopp/osrng.h>
#include <cryptopp/sha.h>

using namespace CryptoPP;

typedef DL_PrivateKey_EC<ECP> PrivKey;
typedef DL_PublicKey_EC<ECP> PubKey;

/*
 * Keys are secp256r1, stored as DER (PKCS #8 private, X.509 public). The server holds the public
 * key as an uncompressed point; the QR code carries the private exponent as lowercase hex text.
 * Every failure reaches Java as a RuntimeException, except in the two boolean checks, which
 * return false.
 */

static const size_t GCM_TAG_SIZE = 16;

// ---- JNI helpers ----

static std::string fromJava(JNIEnv *env, jbyteArray array) {
    if (array == NULL) {
        throw std::invalid_argument("null byte array");
    }
    std::string s(env->GetArrayLength(array), '\0');
    env->GetByteArrayRegion(array, 0, (jsize) s.size(), (jbyte *) &s[0]);
    return s;
}

static jbyteArray toJava(JNIEnv *env, const std::string &s) {
    jbyteArray array = env->NewByteArray((jsize) s.size());
    if (array != NULL) {
        env->SetByteArrayRegion(array, 0, (jsize) s.size(), (const jbyte *) s.data());
    }
    return array;
}

static const byte *bytes(const std::string &s) {
    return (const byte *) s.data();
}

static void throwJava(JNIEnv *env, const char *message) {
    if (!env->ExceptionCheck()) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), message);
    }
}

/**
 * Runs body and turns any C++ exception into a pending Java RuntimeException (or, when raise is
 * false, into a silent onError result), so nothing unwinds through the JNI boundary.
 */
template <class R, class F>
static R guard(JNIEnv *env, R onError, bool raise, F body) {
    try {
        return body();
    } catch (const CryptoPP::Exception &e) {
        if (raise) throwJava(env, e.what());
    } catch (const std::exception &e) {
        if (raise) throwJava(env, e.what());
    } catch (...) {
        if (raise) throwJava(env, "unknown native error");
    }
    return onError;
}

// ---- Crypto helpers ----

/** The OS-seeded generator of one call, with that call's entropy mixed in. */
static void seed(JNIEnv *env, AutoSeededRandomPool &rng, jbyteArray entropy) {
    std::string e = fromJava(env, entropy);
    rng.IncorporateEntropy(bytes(e), e.size());
}

template <class Key>
static void loadKey(Key &key, const std::string &der) {
    StringSource source(der, true);
    key.Load(source);
    if (source.AnyRetrievable()) {
        throw std::invalid_argument("trailing bytes after key");
    }
}

template <class Key>
static std::string saveKey(const Key &key) {
    std::string der;
    StringSink sink(der);
    key.Save(sink);
    return der;
}

static jobject toJavaKeyPair(JNIEnv *env, const PrivKey &privateKey) {
    PubKey publicKey;
    privateKey.MakePublicKey(publicKey);
    jbyteArray privateBytes = toJava(env, saveKey(privateKey));
    jbyteArray publicBytes = toJava(env, saveKey(publicKey));
    jclass cls = env->FindClass("com/evdara/vexo/model/crypto/CryptoPP$KeyPair");
    if (privateBytes == NULL || publicBytes == NULL || cls == NULL) return NULL;
    jobject pair = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    if (pair == NULL) return NULL;
    env->SetObjectField(pair, env->GetFieldID(cls, "privateKey", "[B"), privateBytes);
    env->SetObjectField(pair, env->GetFieldID(cls, "publicKey", "[B"), publicBytes);
    return pair;
}

static std::string hex(const std::string &data) {
    std::string out;
    StringSource(data, true, new HexEncoder(new StringSink(out), false));
    return out;
}

template <class Hash>
static jstring fingerprint(JNIEnv *env, jbyteArray data) {
    return guard<jstring>(env, NULL, true, [&]() -> jstring {
        std::string message = fromJava(env, data);
        Hash hash;
        std::string digest(hash.DigestSize(), '\0');
        hash.CalculateDigest((byte *) &digest[0], bytes(message), message.size());
        return env->NewStringUTF(hex(digest).c_str());
    });
}

// ---- Native methods ----

/**
 * Crypto++ probes CPU features when it loads by catching SIGILL, then puts the previous handler
 * back with signal(), which drops SA_SIGINFO. The JVM's handler needs that flag (on arm64 the JIT
 * uses SIGILL itself), so it is set again here.
 */
extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *, void *) {
    struct sigaction action;
    if (sigaction(SIGILL, NULL, &action) == 0 && action.sa_handler != SIG_DFL && action.sa_handler != SIG_IGN
            && !(action.sa_flags & SA_SIGINFO)) {
        action.sa_flags |= SA_SIGINFO;
        sigaction(SIGILL, &action, NULL);
    }
    return JNI_VERSION_1_6;
}

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_evdara_vexo_model_crypto_CryptoPP_##name

NATIVE(jobject, generateEllipticKeys)(JNIEnv *env, jclass, jbyteArray entropy) {
    return guard<jobject>(env, NULL, true, [&]() -> jobject {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        PrivKey privateKey;
        privateKey.Initialize(rng, ASN1::secp256r1());
        return toJavaKeyPair(env, privateKey);
    });
}

NATIVE(jboolean, validateKeyPair)(JNIEnv *env, jclass, jbyteArray privateKey, jbyteArray publicKey, jbyteArray entropy) {
    return guard<jboolean>(env, JNI_FALSE, false, [&]() -> jboolean {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        PrivKey priv;
        PubKey pub, derived;
        loadKey(priv, fromJava(env, privateKey));
        loadKey(pub, fromJava(env, publicKey));
        if (!priv.Validate(rng, 3) || !pub.Validate(rng, 3)) return JNI_FALSE;
        priv.MakePublicKey(derived);
        return derived.GetGroupParameters() == pub.GetGroupParameters()
                && derived.GetPublicElement() == pub.GetPublicElement();
    });
}

NATIVE(jbyteArray, privateExponentForPrivateKey)(JNIEnv *env, jclass, jbyteArray privateKey) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        PrivKey priv;
        loadKey(priv, fromJava(env, privateKey));
        std::string exponent(priv.GetGroupParameters().GetSubgroupOrder().ByteCount(), '\0');
        priv.GetPrivateExponent().Encode((byte *) &exponent[0], exponent.size());
        return toJava(env, hex(exponent));
    });
}

NATIVE(jbyteArray, publicPointForPublicKey)(JNIEnv *env, jclass, jbyteArray publicKey) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        PubKey pub;
        loadKey(pub, fromJava(env, publicKey));
        const ECP &curve = pub.GetGroupParameters().GetCurve();
        std::string point(curve.EncodedPointSize(false), '\0');
        curve.EncodePoint((byte *) &point[0], pub.GetPublicElement(), false);
        return toJava(env, point);
    });
}

NATIVE(jobject, loadKeyPairWithPrivateExponent)(JNIEnv *env, jclass, jbyteArray privateExponent) {
    return guard<jobject>(env, NULL, true, [&]() -> jobject {
        std::string text = fromJava(env, privateExponent);
        if (text.empty() || text.find_first_not_of("0123456789abcdefABCDEF") != std::string::npos) {
            throw std::invalid_argument("private exponent is not hex text");
        }
        DL_GroupParameters_EC<ECP> params(ASN1::secp256r1());
        Integer x((text + "h").c_str());
        if (x.IsZero() || x >= params.GetSubgroupOrder()) {
            throw std::invalid_argument("private exponent out of range");
        }
        PrivKey priv;
        priv.Initialize(params, x);
        return toJavaKeyPair(env, priv);
    });
}

NATIVE(jbyteArray, loadPublicKeyFromPublicPoint)(JNIEnv *env, jclass, jbyteArray publicPoint) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        std::string encoded = fromJava(env, publicPoint);
        DL_GroupParameters_EC<ECP> params(ASN1::secp256r1());
        ECP::Point point;
        if (!params.GetCurve().DecodePoint(point, bytes(encoded), encoded.size())) {
            throw std::invalid_argument("undecodable public point");
        }
        PubKey pub;
        pub.Initialize(params, point);
        AutoSeededRandomPool rng;
        if (!pub.Validate(rng, 3)) {
            throw std::invalid_argument("invalid public point");
        }
        return toJava(env, saveKey(pub));
    });
}

NATIVE(jbyteArray, encryptDataAsymmetric)(JNIEnv *env, jclass, jbyteArray data, jbyteArray publicKey, jbyteArray entropy) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        ECIES<ECP>::Encryptor encryptor;
        loadKey(encryptor.AccessKey(), fromJava(env, publicKey));
        std::string plain = fromJava(env, data);
        std::string cipher(encryptor.CiphertextLength(plain.size()), '\0');
        encryptor.Encrypt(rng, bytes(plain), plain.size(), (byte *) &cipher[0]);
        return toJava(env, cipher);
    });
}

NATIVE(jbyteArray, decryptDataAsymmetric)(JNIEnv *env, jclass, jbyteArray encryptedData, jbyteArray privateKey, jbyteArray entropy) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        ECIES<ECP>::Decryptor decryptor;
        loadKey(decryptor.AccessKey(), fromJava(env, privateKey));
        std::string cipher = fromJava(env, encryptedData);
        if (cipher.size() < decryptor.CiphertextLength(0)) {
            throw std::invalid_argument("ciphertext too short");
        }
        std::string plain(decryptor.MaxPlaintextLength(cipher.size()), '\0');
        DecodingResult result = decryptor.Decrypt(rng, bytes(cipher), cipher.size(), (byte *) &plain[0]);
        if (!result.isValidCoding) {
            throw std::runtime_error("asymmetric decryption failed");
        }
        plain.resize(result.messageLength);
        return toJava(env, plain);
    });
}

NATIVE(jbyteArray, signData)(JNIEnv *env, jclass, jbyteArray data, jbyteArray privateKey, jbyteArray entropy) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        ECDSA<ECP, SHA256>::Signer signer;
        loadKey(signer.AccessKey(), fromJava(env, privateKey));
        std::string message = fromJava(env, data);
        std::string signature(signer.MaxSignatureLength(), '\0');
        signature.resize(signer.SignMessage(rng, bytes(message), message.size(), (byte *) &signature[0]));
        return toJava(env, signature);
    });
}

NATIVE(jboolean, verifyData)(JNIEnv *env, jclass, jbyteArray data, jbyteArray publicKey, jbyteArray signature, jbyteArray entropy) {
    return guard<jboolean>(env, JNI_FALSE, false, [&]() -> jboolean {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        ECDSA<ECP, SHA256>::Verifier verifier;
        loadKey(verifier.AccessKey(), fromJava(env, publicKey));
        if (!verifier.AccessKey().Validate(rng, 3)) return JNI_FALSE;
        std::string message = fromJava(env, data);
        std::string sig = fromJava(env, signature);
        if (sig.size() != verifier.SignatureLength()) return JNI_FALSE;
        return verifier.VerifyMessage(bytes(message), message.size(), bytes(sig), sig.size());
    });
}

NATIVE(jbyteArray, generateRandomSymmetricKey)(JNIEnv *env, jclass, jbyteArray entropy) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        std::string key(AES::MAX_KEYLENGTH, '\0');
        rng.GenerateBlock((byte *) &key[0], key.size());
        return toJava(env, key);
    });
}

NATIVE(jbyteArray, generateRandomInitializationVector)(JNIEnv *env, jclass, jbyteArray entropy) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        AutoSeededRandomPool rng;
        seed(env, rng, entropy);
        std::string iv(AES::BLOCKSIZE, '\0');
        rng.GenerateBlock((byte *) &iv[0], iv.size());
        return toJava(env, iv);
    });
}

NATIVE(jint, AESBlockSize)(JNIEnv *, jclass) {
    return AES::BLOCKSIZE;
}

/** Without auth data: AES-CBC with PKCS #7 padding. */
template <class Mode>
static jbyteArray cbc(JNIEnv *env, jbyteArray data, jbyteArray symKey, jbyteArray iv) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        std::string key = fromJava(env, symKey), vector = fromJava(env, iv), out;
        Mode mode;
        mode.SetKeyWithIV(bytes(key), key.size(), bytes(vector), vector.size());
        StringSource(fromJava(env, data), true, new StreamTransformationFilter(mode, new StringSink(out)));
        return toJava(env, out);
    });
}

NATIVE(jbyteArray, encryptDataSymmetric___3B_3B_3B)(JNIEnv *env, jclass, jbyteArray data, jbyteArray symKey, jbyteArray iv) {
    return cbc<CBC_Mode<AES>::Encryption>(env, data, symKey, iv);
}

NATIVE(jbyteArray, decryptDataSymmetric___3B_3B_3B)(JNIEnv *env, jclass, jbyteArray encryptedData, jbyteArray symKey, jbyteArray iv) {
    return cbc<CBC_Mode<AES>::Decryption>(env, encryptedData, symKey, iv);
}

/** With auth data: AES-GCM, authData as associated data, the 16-byte tag appended. */
NATIVE(jbyteArray, encryptDataSymmetric___3B_3B_3B_3B)(JNIEnv *env, jclass, jbyteArray data, jbyteArray authData, jbyteArray symKey, jbyteArray iv) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        std::string plain = fromJava(env, data), aad = fromJava(env, authData);
        std::string key = fromJava(env, symKey), vector = fromJava(env, iv);
        GCM<AES>::Encryption gcm;
        gcm.SetKeyWithIV(bytes(key), key.size(), bytes(vector), vector.size());
        std::string cipher(plain.size() + GCM_TAG_SIZE, '\0');
        byte *out = (byte *) &cipher[0];
        gcm.EncryptAndAuthenticate(out, out + plain.size(), GCM_TAG_SIZE, bytes(vector), (int) vector.size(),
                bytes(aad), aad.size(), bytes(plain), plain.size());
        return toJava(env, cipher);
    });
}

NATIVE(jbyteArray, decryptDataSymmetric___3B_3B_3B_3B)(JNIEnv *env, jclass, jbyteArray encryptedData, jbyteArray authData, jbyteArray symKey, jbyteArray iv) {
    return guard<jbyteArray>(env, NULL, true, [&]() -> jbyteArray {
        std::string cipher = fromJava(env, encryptedData), aad = fromJava(env, authData);
        std::string key = fromJava(env, symKey), vector = fromJava(env, iv);
        if (cipher.size() < GCM_TAG_SIZE) {
            throw std::invalid_argument("ciphertext too short");
        }
        size_t length = cipher.size() - GCM_TAG_SIZE;
        GCM<AES>::Decryption gcm;
        gcm.SetKeyWithIV(bytes(key), key.size(), bytes(vector), vector.size());
        std::string plain(length, '\0');
        if (!gcm.DecryptAndVerify((byte *) &plain[0], bytes(cipher) + length, GCM_TAG_SIZE, bytes(vector), (int) vector.size(),
                bytes(aad), aad.size(), bytes(cipher), length)) {
            throw std::runtime_error("authenticated decryption failed");
        }
        return toJava(env, plain);
    });
}

/** Fingerprints are lowercase hex digests without separators. */
NATIVE(jstring, calculateMD5Fingerprint)(JNIEnv *env, jclass, jbyteArray data) {
    return fingerprint<Weak::MD5>(env, data);
}

NATIVE(jstring, calculateSHA1Fingerprint)(JNIEnv *env, jclass, jbyteArray data) {
    return fingerprint<SHA1>(env, data);
}

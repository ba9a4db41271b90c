/*
 * Stand-in for the native crypto library "fsclm" (JNI side of com.telteno.ms.cryptography.Cryptography):
 * key derivation (PBKDF2 over the chosen hash) and symmetric ciphers, done by OpenSSL's libcrypto.
 * Only AES is served; the other cipher ids answer an error. Functions return 0 on success.
 */
#include <jni.h>
#include <openssl/evp.h>

enum { HASH_SHA1, HASH_MD5, HASH_SHA256, HASH_RMD160 };
enum { MODE_ECB, MODE_CBC, MODE_CFB, MODE_OFB, MODE_CNT, MODE_IWEC };
enum { CIPHER_AES };

static const EVP_MD *hash_for(jint id)
{
    switch (id) {
    case HASH_SHA1: return EVP_sha1();
    case HASH_MD5: return EVP_md5();
    case HASH_SHA256: return EVP_sha256();
    case HASH_RMD160: return EVP_get_digestbyname("RIPEMD160");
    default: return NULL;
    }
}

/* The key length is given in bytes (16, 24 or 32) or in bits (128, 192, 256). */
static const EVP_CIPHER *aes_for(jint keyLength, jint mode)
{
    int bits = (keyLength <= 32) ? keyLength * 8 : keyLength;
    switch (mode) {
    case MODE_ECB: return bits == 128 ? EVP_aes_128_ecb() : bits == 192 ? EVP_aes_192_ecb() : bits == 256 ? EVP_aes_256_ecb() : NULL;
    case MODE_CBC: return bits == 128 ? EVP_aes_128_cbc() : bits == 192 ? EVP_aes_192_cbc() : bits == 256 ? EVP_aes_256_cbc() : NULL;
    case MODE_CFB: return bits == 128 ? EVP_aes_128_cfb128() : bits == 192 ? EVP_aes_192_cfb128() : bits == 256 ? EVP_aes_256_cfb128() : NULL;
    case MODE_OFB: return bits == 128 ? EVP_aes_128_ofb() : bits == 192 ? EVP_aes_192_ofb() : bits == 256 ? EVP_aes_256_ofb() : NULL;
    case MODE_CNT: return bits == 128 ? EVP_aes_128_ctr() : bits == 192 ? EVP_aes_192_ctr() : bits == 256 ? EVP_aes_256_ctr() : NULL;
    default: return NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_telteno_ms_cryptography_Cryptography_deriveSymmetricKey(JNIEnv *env, jclass cls, jbyteArray password,
        jint hashId, jint iterations, jbyteArray salt, jbyteArray derivedKey)
{
    const EVP_MD *md = hash_for(hashId);
    if (md == NULL || password == NULL || salt == NULL || derivedKey == NULL || iterations < 1)
        return -1;
    jsize pwLen = (*env)->GetArrayLength(env, password);
    jsize saltLen = (*env)->GetArrayLength(env, salt);
    jsize outLen = (*env)->GetArrayLength(env, derivedKey);
    jbyte *pw = (*env)->GetByteArrayElements(env, password, NULL);
    jbyte *sl = (*env)->GetByteArrayElements(env, salt, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, derivedKey, NULL);
    int ok = PKCS5_PBKDF2_HMAC((const char *) pw, pwLen, (const unsigned char *) sl, saltLen,
                               iterations, md, outLen, (unsigned char *) out);
    (*env)->ReleaseByteArrayElements(env, password, pw, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, salt, sl, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, derivedKey, out, ok ? 0 : JNI_ABORT);
    return ok ? 0 : -1;
}

/* Runs the cipher over in into out (same length, no padding). */
static jint run_cipher(JNIEnv *env, int encrypt, jint cipherId, jbyteArray in, jbyteArray out,
                  jbyteArray key, jint keyLength, jbyteArray iv, jint mode)
{
    if (cipherId != CIPHER_AES || in == NULL || out == NULL || key == NULL)
        return -1;
    const EVP_CIPHER *cipher = aes_for(keyLength, mode);
    if (cipher == NULL)
        return -1;
    jsize inLen = (*env)->GetArrayLength(env, in);
    if ((*env)->GetArrayLength(env, out) < inLen
            || (*env)->GetArrayLength(env, key) < EVP_CIPHER_key_length(cipher)
            || (EVP_CIPHER_iv_length(cipher) > 0 && (iv == NULL || (*env)->GetArrayLength(env, iv) < EVP_CIPHER_iv_length(cipher))))
        return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *v = iv != NULL ? (*env)->GetByteArrayElements(env, iv, NULL) : NULL;
    int len = 0, fin = 0, ok = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx != NULL
            && EVP_CipherInit_ex(ctx, cipher, NULL, (unsigned char *) k, (unsigned char *) v, encrypt)
            && EVP_CIPHER_CTX_set_padding(ctx, 0)
            && EVP_CipherUpdate(ctx, (unsigned char *) dst, &len, (unsigned char *) src, inLen)
            && EVP_CipherFinal_ex(ctx, (unsigned char *) dst + len, &fin))
        ok = 1;
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, ok ? 0 : JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    if (v != NULL)
        (*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_telteno_ms_cryptography_Cryptography_cipherEncryptBuffer(JNIEnv *env, jclass cls, jint cipherId,
        jbyteArray rawData, jbyteArray encryptedData, jbyteArray key, jint keyLength, jbyteArray iv, jint opModeId)
{
    return run_cipher(env, 1, cipherId, rawData, encryptedData, key, keyLength, iv, opModeId);
}

JNIEXPORT jint JNICALL
Java_com_telteno_ms_cryptography_Cryptography_cipherDecryptBuffer(JNIEnv *env, jclass cls, jint cipherId,
        jbyteArray encryptedData, jbyteArray decryptedData, jbyteArray key, jint keyLength, jbyteArray iv, jint opModeId)
{
    return run_cipher(env, 0, cipherId, encryptedData, decryptedData, key, keyLength, iv, opModeId);
}

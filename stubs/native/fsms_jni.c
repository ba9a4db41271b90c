/*
 * Stand-in for the native library "fsms_jni": the HMAC of com.telteno.common.Hmac (HMAC-SHA1 by
 * OpenSSL's libcrypto). Returns null when the digest cannot be computed.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

JNIEXPORT jbyteArray JNICALL
Java_com_telteno_common_Hmac_nativeHmacDigest(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray message)
{
    if (key == NULL || message == NULL)
        return NULL;
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int digestLen = 0;
    jsize keyLen = (*env)->GetArrayLength(env, key);
    jsize msgLen = (*env)->GetArrayLength(env, message);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *m = (*env)->GetByteArrayElements(env, message, NULL);
    unsigned char *ok = HMAC(EVP_sha1(), k, keyLen, (unsigned char *) m, msgLen, digest, &digestLen);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, message, m, JNI_ABORT);
    if (ok == NULL)
        return NULL;
    jbyteArray result = (*env)->NewByteArray(env, digestLen);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, digestLen, (jbyte *) digest);
    return result;
}

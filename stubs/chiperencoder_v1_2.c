/*
 * Stand-in for the native cipher library "chiperencoder_v1_2" (the real one cannot be had), loaded by
 * com.baidu.util.ChiperEncrypt with System.loadLibrary. It does real AES and Base64 by calling the
 * JDK (javax.crypto.Cipher, java.util.Base64) through JNI: AES/ECB/PKCS5Padding with the stand-in's
 * own 128-bit key, the ASCII bytes of "stand-in-aes-key". Only the natives the code calls are here
 * (no RSA: encryptRsa has no caller). Built by the pom with gcc for the machine's own architecture.
 */
#include <jni.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_baidu_util_ChiperEncrypt_##name

static const char KEY[] = "stand-in-aes-key";
static int ready;

static jbyteArray clear_fail(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return NULL;
}

/* mode 1 = Cipher.ENCRYPT_MODE, 2 = Cipher.DECRYPT_MODE */
static jbyteArray aes(JNIEnv *env, jbyteArray in, int mode) {
    if (!in) return NULL;
    jclass cc = (*env)->FindClass(env, "javax/crypto/Cipher");
    jobject c = (*env)->CallStaticObjectMethod(env, cc,
        (*env)->GetStaticMethodID(env, cc, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
        (*env)->NewStringUTF(env, "AES/ECB/PKCS5Padding"));
    if ((*env)->ExceptionCheck(env) || !c) return clear_fail(env);
    jbyteArray kb = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, kb, 0, 16, (const jbyte *)KEY);
    jclass ks = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject key = (*env)->NewObject(env, ks, (*env)->GetMethodID(env, ks, "<init>", "([BLjava/lang/String;)V"),
                                    kb, (*env)->NewStringUTF(env, "AES"));
    (*env)->CallVoidMethod(env, c, (*env)->GetMethodID(env, cc, "init", "(ILjava/security/Key;)V"), mode, key);
    if ((*env)->ExceptionCheck(env)) return clear_fail(env);
    jbyteArray out = (jbyteArray)(*env)->CallObjectMethod(env, c, (*env)->GetMethodID(env, cc, "doFinal", "([B)[B"), in);
    if ((*env)->ExceptionCheck(env)) return clear_fail(env);
    return out;
}

/* java.util.Base64 encoder (getEncoder) or decoder (getDecoder) on bytes */
static jbyteArray b64(JNIEnv *env, jbyteArray in, int encode) {
    if (!in) return NULL;
    jclass bc = (*env)->FindClass(env, "java/util/Base64");
    const char *cls = encode ? "java/util/Base64$Encoder" : "java/util/Base64$Decoder";
    char sig[64];
    strcpy(sig, encode ? "()Ljava/util/Base64$Encoder;" : "()Ljava/util/Base64$Decoder;");
    jobject coder = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, encode ? "getEncoder" : "getDecoder", sig));
    jclass kc = (*env)->FindClass(env, cls);
    jbyteArray out = (jbyteArray)(*env)->CallObjectMethod(env, coder, (*env)->GetMethodID(env, kc, encode ? "encode" : "decode", "([B)[B"), in);
    if ((*env)->ExceptionCheck(env)) return clear_fail(env);
    return out;
}

FN(jboolean, nativeChiperInit)(JNIEnv *env, jobject o) {
    /* a round trip of one block proves the JDK cipher is there */
    jbyteArray probe = (*env)->NewByteArray(env, 1);
    jbyteArray e = aes(env, probe, 1);
    ready = e && aes(env, e, 2) != NULL;
    return ready ? JNI_TRUE : JNI_FALSE;
}
FN(void, nativeChiperDestroy)(JNIEnv *env, jobject o) { ready = 0; }
FN(jbyteArray, nativeAESEncrypt)(JNIEnv *env, jobject o, jbyteArray in) { return aes(env, in, 1); }
FN(jbyteArray, nativeAESDecrypt)(JNIEnv *env, jobject o, jbyteArray in) { return aes(env, in, 2); }
FN(jbyteArray, nativeAESB64Encrypt)(JNIEnv *env, jobject o, jbyteArray in) {
    jbyteArray e = aes(env, in, 1);
    return e ? b64(env, e, 1) : NULL;
}
FN(jbyteArray, nativeAESB64Decrypt)(JNIEnv *env, jobject o, jbyteArray in) {
    jbyteArray d = b64(env, in, 0);
    return d ? aes(env, d, 2) : NULL;
}
FN(jbyteArray, nativeB64Encode)(JNIEnv *env, jclass c, jbyteArray in) { return b64(env, in, 1); }
FN(jint, nativeB64GetVersion)(JNIEnv *env, jclass c) { return 1; }

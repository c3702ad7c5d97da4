/*
 * Stand-in for the native barcode library "rabjni-1" (the real one cannot be had), loaded by
 * com.baidu.android.barcode with System.loadLibrary. decode(pixels, out, width, height) hands the
 * grey ARGB pixels to ZXing (com.google.zxing:core, a Maven dependency) through JNI:
 * RGBLuminanceSource -> HybridBinarizer -> MultiFormatReader. The payload bytes (the byte segments
 * of the code, else its text as UTF-8) are copied into out followed by a NUL; the return value is
 * that length including the NUL, 0 when nothing was found or out is too small. Built by the pom
 * with gcc for the machine's own architecture.
 */
#include <jni.h>

static int fail(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_android_barcode_decode(JNIEnv *env, jobject self, jintArray pixels,
                                                             jbyteArray out, jint width, jint height) {
    if (!pixels || !out || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < width * height) return 0;
    jclass srcC = (*env)->FindClass(env, "com/google/zxing/RGBLuminanceSource");
    if (!srcC) return fail(env);
    jobject src = (*env)->NewObject(env, srcC, (*env)->GetMethodID(env, srcC, "<init>", "(II[I)V"), width, height, pixels);
    if ((*env)->ExceptionCheck(env)) return fail(env);
    jclass binC = (*env)->FindClass(env, "com/google/zxing/common/HybridBinarizer");
    jobject bin = (*env)->NewObject(env, binC, (*env)->GetMethodID(env, binC, "<init>", "(Lcom/google/zxing/LuminanceSource;)V"), src);
    jclass bmpC = (*env)->FindClass(env, "com/google/zxing/BinaryBitmap");
    jobject bmp = (*env)->NewObject(env, bmpC, (*env)->GetMethodID(env, bmpC, "<init>", "(Lcom/google/zxing/Binarizer;)V"), bin);
    jclass rdC = (*env)->FindClass(env, "com/google/zxing/MultiFormatReader");
    jobject rd = (*env)->NewObject(env, rdC, (*env)->GetMethodID(env, rdC, "<init>", "()V"));
    if ((*env)->ExceptionCheck(env)) return fail(env);
    jobject res = (*env)->CallObjectMethod(env, rd,
        (*env)->GetMethodID(env, rdC, "decode", "(Lcom/google/zxing/BinaryBitmap;)Lcom/google/zxing/Result;"), bmp);
    if ((*env)->ExceptionCheck(env) || !res) return fail(env);

    /* payload bytes: the byte segments when the code has them, else the text in UTF-8 */
    jclass resC = (*env)->GetObjectClass(env, res);
    jbyteArray payload = NULL;
    jobject meta = (*env)->CallObjectMethod(env, res, (*env)->GetMethodID(env, resC, "getResultMetadata", "()Ljava/util/Map;"));
    if (meta) {
        jclass typeC = (*env)->FindClass(env, "com/google/zxing/ResultMetadataType");
        jobject key = (*env)->GetStaticObjectField(env, typeC,
            (*env)->GetStaticFieldID(env, typeC, "BYTE_SEGMENTS", "Lcom/google/zxing/ResultMetadataType;"));
        jclass mapC = (*env)->FindClass(env, "java/util/Map");
        jobject segs = (*env)->CallObjectMethod(env, meta, (*env)->GetMethodID(env, mapC, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), key);
        if (segs) {
            jclass listC = (*env)->FindClass(env, "java/util/List");
            jint n = (*env)->CallIntMethod(env, segs, (*env)->GetMethodID(env, listC, "size", "()I"));
            jmethodID get = (*env)->GetMethodID(env, listC, "get", "(I)Ljava/lang/Object;");
            jint total = 0;
            for (jint i = 0; i < n; i++) total += (*env)->GetArrayLength(env, (jbyteArray)(*env)->CallObjectMethod(env, segs, get, i));
            payload = (*env)->NewByteArray(env, total);
            jint at = 0;
            for (jint i = 0; i < n; i++) {
                jbyteArray seg = (jbyteArray)(*env)->CallObjectMethod(env, segs, get, i);
                jint len = (*env)->GetArrayLength(env, seg);
                jbyte *b = (*env)->GetByteArrayElements(env, seg, NULL);
                (*env)->SetByteArrayRegion(env, payload, at, len, b);
                (*env)->ReleaseByteArrayElements(env, seg, b, JNI_ABORT);
                at += len;
            }
        }
    }
    if (!payload) {
        jstring text = (jstring)(*env)->CallObjectMethod(env, res, (*env)->GetMethodID(env, resC, "getText", "()Ljava/lang/String;"));
        if (!text) return fail(env);
        jclass strC = (*env)->FindClass(env, "java/lang/String");
        payload = (jbyteArray)(*env)->CallObjectMethod(env, text, (*env)->GetMethodID(env, strC, "getBytes", "(Ljava/lang/String;)[B"),
                                                       (*env)->NewStringUTF(env, "UTF-8"));
        if ((*env)->ExceptionCheck(env) || !payload) return fail(env);
    }
    jint len = (*env)->GetArrayLength(env, payload);
    if (len + 1 > (*env)->GetArrayLength(env, out)) return 0;
    jbyte *b = (*env)->GetByteArrayElements(env, payload, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, len, b);
    (*env)->ReleaseByteArrayElements(env, payload, b, JNI_ABORT);
    jbyte zero = 0;
    (*env)->SetByteArrayRegion(env, out, len, 1, &zero);
    return len + 1;
}

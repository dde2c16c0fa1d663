/*
 * Stand-in for the native library "upper" that UpperUtils loads; the real one is not to be had.
 * decodeSpecJNI decodes through SpecDecoder.decodeSpec, photoWrapperJNI gives three plain values
 * of the array, and testFromJNI a plain test number.
 */
#include <jni.h>

/* Big-endian unsigned bytes as a non-negative BigInteger. */
static jobject unsigned_big_integer(JNIEnv *env, const jbyte *bytes, jsize len) {
    jclass big_integer = (*env)->FindClass(env, "java/math/BigInteger");
    jmethodID init = (*env)->GetMethodID(env, big_integer, "<init>", "(I[B)V");
    jbyteArray magnitude = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, magnitude, 0, len, bytes);
    return (*env)->NewObject(env, big_integer, init, 1, magnitude);
}

static jobject big_integer_of_array(JNIEnv *env, jbyteArray array) {
    jsize len = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    jobject value = unsigned_big_integer(env, bytes, len);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return value;
}

/* spec: two big-endian bytes an entry; key: 4 bytes; token: 8 bytes. */
JNIEXPORT jfloatArray JNICALL
Java_com_calrorel_upper_1tool_utils_UpperUtils_decodeSpecJNI(JNIEnv *env, jclass cls, jbyteArray spec, jshort n,
                                                             jfloat frequency, jbyteArray key, jbyteArray token) {
    jclass big_integer = (*env)->FindClass(env, "java/math/BigInteger");
    jsize count = (*env)->GetArrayLength(env, spec) / 2;
    jbyte *spec_bytes = (*env)->GetByteArrayElements(env, spec, NULL);
    jobjectArray in_spec = (*env)->NewObjectArray(env, count, big_integer, NULL);
    for (jsize i = 0; i < count; i++) {
        jobject entry = unsigned_big_integer(env, spec_bytes + 2 * i, 2);
        (*env)->SetObjectArrayElement(env, in_spec, i, entry);
        (*env)->DeleteLocalRef(env, entry);
    }
    (*env)->ReleaseByteArrayElements(env, spec, spec_bytes, JNI_ABORT);

    jclass decoder = (*env)->FindClass(env, "com/calrorel/upper_tool/utils/SpecDecoder");
    jmethodID decode = (*env)->GetStaticMethodID(env, decoder, "decodeSpec",
            "([Ljava/math/BigInteger;SFLjava/math/BigInteger;Ljava/math/BigInteger;)"
            "Lcom/calrorel/upper_tool/utils/SpecDecoder$Result;");
    jobject result = (*env)->CallStaticObjectMethod(env, decoder, decode, in_spec, n, frequency,
            big_integer_of_array(env, key), big_integer_of_array(env, token));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jclass result_class = (*env)->GetObjectClass(env, result);
    jmethodID get_out_spec = (*env)->GetMethodID(env, result_class, "getOutSpec", "()[I");
    jintArray out_spec = (jintArray) (*env)->CallObjectMethod(env, result, get_out_spec);

    jsize out_len = (*env)->GetArrayLength(env, out_spec);
    jint *values = (*env)->GetIntArrayElements(env, out_spec, NULL);
    jfloatArray decoded = (*env)->NewFloatArray(env, out_len);
    jfloat *floats = (*env)->GetFloatArrayElements(env, decoded, NULL);
    for (jsize i = 0; i < out_len; i++)
        floats[i] = (jfloat) values[i];
    (*env)->ReleaseFloatArrayElements(env, decoded, floats, 0);
    (*env)->ReleaseIntArrayElements(env, out_spec, values, JNI_ABORT);
    return decoded;
}

/* Three values of the array: its least, its greatest and its mean (all 0 for an empty one). */
JNIEXPORT jfloatArray JNICALL
Java_com_calrorel_upper_1tool_utils_UpperUtils_photoWrapperJNI(JNIEnv *env, jclass cls, jfloatArray spec,
                                                               jint begin_wl, jint key) {
    jsize len = (*env)->GetArrayLength(env, spec);
    jfloat *values = (*env)->GetFloatArrayElements(env, spec, NULL);
    jfloat three[3] = {0, 0, 0};
    double sum = 0;
    for (jsize i = 0; i < len; i++) {
        if (i == 0 || values[i] < three[0])
            three[0] = values[i];
        if (i == 0 || values[i] > three[1])
            three[1] = values[i];
        sum += values[i];
    }
    if (len > 0)
        three[2] = (jfloat) (sum / len);
    (*env)->ReleaseFloatArrayElements(env, spec, values, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, result, 0, 3, three);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_calrorel_upper_1tool_utils_UpperUtils_testFromJNI(JNIEnv *env, jclass cls) {
    return 42;
}

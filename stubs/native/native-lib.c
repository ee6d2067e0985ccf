/*
 * Stand-in for the payment SDK's native library libnative-lib.so, which is not in the project.
 * com.quarenia.api.SecureApi loads it and calls getK1() for the key that encrypts the payloads
 * shared with the payment apps (DataMovil, micropagos). The real key lives in that library; this
 * stand-in returns the key this machine is given in the JVM property secureapi.key (null when unset,
 * so no payload is encrypted). The build compiles it with gcc into target/native.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_quarenia_api_SecureApi_getK1(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "secureapi.key"));
}
